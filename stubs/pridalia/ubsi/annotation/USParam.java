// Stand-in for the UBSI framework's annotation USParam (describes an entry's parameter): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
	String name();
	String tips() default "";
	String defaultValue() default "";
}
