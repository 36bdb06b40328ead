/*
 * Memberless marker for methods, kept at runtime so reflection can read it; unlike its neighbours
 * it is not a Guice binding annotation.
 */
package service.guicemodule.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})

public @interface ValidatConnected {
}
