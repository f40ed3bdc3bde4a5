// Stand-in for the UBSI framework's annotation USNote (describes a model field): only the elements that the script service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USNote {
	String value();
}
