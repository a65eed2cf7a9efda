// Stand-in for Capacitor's Android runtime (npm @capacitor/android): a JSON object whose put calls
// need no try/catch.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Only these overloads are unchecked here; Capacitor's JSObject also has put overloads for
     * String and Object.
     */
    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
