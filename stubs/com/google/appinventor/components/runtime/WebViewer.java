// Stand-in for App Inventor's runtime (the host that loads this extension): only what WebUI and its example call.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.webkit.WebView;

public class WebViewer {

    private final WebView webview;

    /** Creates the WebView and makes it the screen's content. */
    public WebViewer(ComponentContainer container) {
        webview = new WebView(container.$form());
        container.$form().setContentView(webview);
    }

    public View getView() {
        return webview;
    }
}
