// Stand-in for App Inventor's runtime (the host that loads this extension): only what WebUI and its example call.
package com.google.appinventor.components.runtime;

public class EventDispatcher {

    /** Hands the event to the component's screen, whose blocks handle it. */
    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        return component.form.dispatchEvent(component, eventName, args);
    }
}
