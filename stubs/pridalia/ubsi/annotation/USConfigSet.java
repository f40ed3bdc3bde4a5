// Stand-in for the UBSI framework's annotation USConfigSet (the management call that changes the configuration): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USConfigSet {}
