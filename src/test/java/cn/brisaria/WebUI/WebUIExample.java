/*
 * Drives every WebUI block once on a Robolectric-built Screen1 and prints what each one handed to
 * the WebView. It then calls by hand the callbacks a loaded page would trigger, so that Screen1's
 * dispatchEvent prints each resulting event. The WebUI and the WebView come from the screen's
 * fields after onCreate has bound them, and the ShadowWebView records each load for the prints.
 * Nothing is asserted: the printed lines are the output.
 */
package cn.brisaria.WebUI;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts Screen1 and uses each WebUI block once; then plays the web page's part,
 * which Robolectric's WebView does not, so that Screen1 prints each event.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUIExample {

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which binds WebViewer1 to WebUI1 and turns on AllowAlert, so the
        // alert further down opens a dialog.
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        WebUI webUI = screen.WebUI1;
        WebView webView = (WebView) screen.WebViewer1.getView();
        ShadowWebView page = shadowOf(webView);

        String path = webUI.CreateTempFile("note", ".txt", "Hello, WebUI");
        System.out.println("CreateTempFile: " + path + " holds " + new String(Files.readAllBytes(Paths.get(path))));
        webUI.LoadHTMLCode("<h1>Hello</h1>");
        System.out.println("LoadHTMLCode loaded " + page.getLastLoadedUrl());
        webUI.LoadHTMLFile("index.html");
        System.out.println("LoadHTMLFile loaded " + page.getLastLoadedUrl());
        webUI.LoadData("<p>plain</p>", "text/html", "utf-8");
        ShadowWebView.LoadData data = page.getLastLoadData();
        System.out.println("LoadData loaded " + data.data + " as " + data.mimeType + ", " + data.encoding);
        // The data is base64 text passed with the matching encoding, the case in which the base
        // URL is set to "data:".
        webUI.LoadDataWithBaseURL("PHA+YmFzZTY0PC9wPg==", "text/html", "base64");
        ShadowWebView.LoadDataWithBaseURL based = page.getLastLoadDataWithBaseURL();
        System.out.println("LoadDataWithBaseURL loaded " + based.data + " as " + based.mimeType + ", " + based.encoding + " with base URL " + based.baseUrl);
        webUI.RunJS("document.title");
        // Idling the main looper runs any work queued on it, so the evaluated script is recorded
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RunJS evaluated " + page.getLastEvaluatedJavascript());

        // The page's part.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Hello\"");
        // This is the object the page sees under the name WebUI; a Call with one argument reports
        // null as its first value.
        WebUI.AndroidtoJs api = (WebUI.AndroidtoJs) page.getJavascriptInterface("WebUI");
        api.Call("login", "alice");
        api.Call("clicked");
        WebChromeClient chrome = page.getWebChromeClient();
        // The receiver prints once the alert's result is completed.
        JsResult result = new JsResult(r -> System.out.println("The page's alert returned, confirmed: " + r.getResult()));
        chrome.onJsAlert(webView, "file:///android_asset/index.html", "Saved!", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("The alert dialog shows " + shadowOf(dialog).getMessage() + "; pressing OK");
        // Pressing OK completes the JsResult and runs the receiver's print; idling runs any work
        // the click queued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chrome.onConsoleMessage(new ConsoleMessage("ready", "file:///android_asset/index.html", 12, ConsoleMessage.MessageLevel.LOG));
    }
}
