// Stand-in for Capacitor's Android runtime (npm @capacitor/android): base class of a native plugin;
// the Bridge creates it and hands it the Context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
