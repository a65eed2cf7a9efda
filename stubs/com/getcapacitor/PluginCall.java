// Stand-in for Capacitor's Android runtime (npm @capacitor/android): one call from the web layer,
// made from the call's options, that the plugin resolves or rejects.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // Only stores the object for getResult; Capacitor's resolve sends it back to the web
        // layer.
        result = data;
    }

    public void reject(String message) {
        error = message;
    }

    /** The resolved object, or null until the call is resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The reject message, or null. */
    public String getError() {
        return error;
    }
}
