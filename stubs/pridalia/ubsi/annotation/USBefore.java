// Stand-in for the UBSI framework's annotation USBefore (the method called on each request's instance before its entry): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USBefore {}
