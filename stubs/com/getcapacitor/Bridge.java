// Stand-in for Capacitor's Android runtime (npm @capacitor/android): creates the registered plugins
// and runs the web layer's calls on them by plugin and method name.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + cls.getName(), e);
            }
        }
    }

    /** Runs the plugin's @PluginMethod at once, as the web layer's call does. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not registered");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " is not implemented on " + pluginId);
            return;
        }
        try {
            // Runs on the caller's thread and finishes before returning; Capacitor's bridge posts
            // each call to its plugin handler thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(pluginId + "." + methodName + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
