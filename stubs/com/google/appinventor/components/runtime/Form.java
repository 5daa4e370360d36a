// Stand-in for App Inventor's runtime (the host that loads this extension): only what WebUI and its example call.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** An app's screen; its subclass overrides dispatchEvent with its blocks. */
public class Form extends Activity implements ComponentContainer {

    @Override
    public Form $form() {
        return this;
    }

    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        return false;
    }
}
