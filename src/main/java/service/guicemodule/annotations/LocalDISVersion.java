/*
 * Guice binding annotation, kept at runtime, that qualifies an injected parameter or field so it
 * binds separately from other values of its type.
 */
package service.guicemodule.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalDISVersion {
}
