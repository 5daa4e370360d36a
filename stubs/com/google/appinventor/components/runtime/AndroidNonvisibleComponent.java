// Stand-in for App Inventor's runtime (the host that loads this extension): only what WebUI and its example call.
package com.google.appinventor.components.runtime;

public class AndroidNonvisibleComponent {

    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
