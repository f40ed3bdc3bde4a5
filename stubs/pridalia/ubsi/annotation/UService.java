// Stand-in for the UBSI framework's annotation UService (marks a service class): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UService {
	String name();
	String tips() default "";
	String version() default "";
	boolean release() default false;
	String container() default "";
}
