// Stand-in for React Native's @ReactProp: React Native can't run under Robolectric and no JS sets
// props; marks a view manager's setter for a JS prop (tests call the setters directly).
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    /**
     * React Native's ReactProp also has defaultBoolean, defaultInt and defaultDouble.
     */
    String name();

    String customType() default "";

    float defaultFloat() default 0f;
}
