/*
 * Runtime-visible class annotation carrying an int priority that defaults to -10. Because of
 * @Inherited, subclasses of an annotated class report it too.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProcessorPriority {
    int priority() default -10;
}
