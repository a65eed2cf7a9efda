// Stand-in for Capacitor's Android runtime (npm @capacitor/android), which needs AndroidX AARs that
// no registry here serves: names a plugin class for the Bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capacitor's also declares permissions and requestCodes, absent here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name the web layer reaches the plugin by. */
    String name();
}
