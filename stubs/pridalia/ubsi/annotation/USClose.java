// Stand-in for the UBSI framework's annotation USClose (the method the container calls at stop): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USClose {}
