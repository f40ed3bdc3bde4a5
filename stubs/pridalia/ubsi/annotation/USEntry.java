// Stand-in for the UBSI framework's annotation USEntry (an entry that callers can request): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USEntry {
	String tips() default "";
	USParam[] params() default {};
	String result() default "";
	boolean readonly() default true;
}
