/*
 * Runtime field annotation that carries a view id, which ViewInjector uses to fill the field.
 */
package app.boost;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewId {
    int value();
}
