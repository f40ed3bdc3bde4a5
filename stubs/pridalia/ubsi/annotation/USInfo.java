// Stand-in for the UBSI framework's annotation USInfo (the management call for run-time information): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USInfo {}
