/*
 * Stand-in for io.vokal.soong.annotation.Unique: soong (the ORM under LanravoDBHelper) is not
 * served by the Maven registry, so io.vokal.soong is a small working replacement.
 */
package io.vokal.soong.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field: the column is unique. On a model class: the named columns together are unique.
 * A row saved with the same unique value(s) as a stored row replaces it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Unique {
    String[] columns() default {};
}
