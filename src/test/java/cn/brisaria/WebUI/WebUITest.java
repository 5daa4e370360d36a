/*
 * Checks each WebUI block against what Robolectric's ShadowWebView records, and each event against
 * the last name and arguments that Screen1's dispatchEvent stores. A fresh Screen1 is built before
 * every test, so the bound WebUI, the WebView and its shadow carry no state from one test to the
 * next. Platform state that a test changes, such as SDK_INT, is put back by hand. The page's side
 * is played by calling the captured JavaScript callback, the interface object and the
 * WebChromeClient directly.
 */
package cn.brisaria.WebUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.WebViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebUITest {

    private Screen1 screen;
    private WebUI webUI;
    private WebView webView;
    private ShadowWebView page;

    /**
     * setup() runs Screen1.onCreate, which binds the WebViewer and allows alerts; a test that
     * needs alerts off switches them off itself.
     */
    @Before
    public void startScreen() {
        screen = Robolectric.buildActivity(Screen1.class).setup().get();
        webUI = screen.WebUI1;
        webView = (WebView) screen.WebViewer1.getView();
        page = shadowOf(webView);
    }

    @Test
    public void webViewerBindingTurnsOnJavaScript() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void createTempFileHoldsTheContent() throws Exception {
        File file = new File(webUI.CreateTempFile("page", ".html", "<p>hi</p>"));
        assertTrue(file.getName().startsWith("page"));
        assertTrue(file.getName().endsWith(".html"));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void loadHTMLCodeLoadsADataURL() {
        // The '#' matters: left unencoded it would start a URI fragment and cut the
        // scheme-specific part short at "color:", so equality holds only if the code is encoded in
        // the URL and then decoded by getSchemeSpecificPart.
        String code = "<h1 style=\"color:#f00\">100% Hi</h1>";
        webUI.LoadHTMLCode(code);
        assertTrue(page.getLastLoadedUrl().startsWith("data:text/html,"));
        assertEquals("text/html," + code, Uri.parse(page.getLastLoadedUrl()).getSchemeSpecificPart());
    }

    @Test
    public void loadHTMLFileLooksWhereTheScreenKeepsIt() {
        String storage = Environment.getExternalStorageDirectory().getPath();
        // A path starting with "/" is expected under external storage and a bare name under the
        // app's assets; on a ReplForm screen a bare name maps to AppInventor/assets in external
        // storage.
        webUI.LoadHTMLFile("/Download/page.html");
        assertEquals("file://" + storage + "/Download/page.html", page.getLastLoadedUrl());
        webUI.LoadHTMLFile("page.html");
        assertEquals("file:///android_asset/page.html", page.getLastLoadedUrl());

        ReplForm companion = Robolectric.buildActivity(ReplForm.class).setup().get();
        WebViewer viewer = new WebViewer(companion);
        WebUI companionUI = new WebUI(companion);
        companionUI.WebViewer(viewer);
        companionUI.LoadHTMLFile("page.html");
        assertEquals("file://" + storage + "/AppInventor/assets/page.html",
                shadowOf((WebView) viewer.getView()).getLastLoadedUrl());
    }

    @Test
    public void loadDataHandsOnDataTypeAndEncoding() {
        webUI.LoadData("<p>hi</p>", "text/html", "utf-8");
        ShadowWebView.LoadData data = page.getLastLoadData();
        assertEquals("<p>hi</p>", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("utf-8", data.encoding);
    }

    @Test
    public void loadDataWithBaseURLLoadsBase64AsADataURL() {
        // With a non-base64 encoding no base URL is passed. With "base64" the base URL is "data:",
        // the data, type and encoding pass through unchanged, and no history URL is set.
        webUI.LoadDataWithBaseURL("<p>hi</p>", "text/html", "utf-8");
        assertNull(page.getLastLoadDataWithBaseURL().baseUrl);
        webUI.LoadDataWithBaseURL("PHA+aGk8L3A+", "text/html", "base64");
        ShadowWebView.LoadDataWithBaseURL data = page.getLastLoadDataWithBaseURL();
        assertEquals("data:", data.baseUrl);
        assertEquals("PHA+aGk8L3A+", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("base64", data.encoding);
        assertNull(data.historyUrl);
    }

    @Test
    public void runJSEvaluatesTheCodeAndReportsItsValue() {
        webUI.RunJS("1 + 2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:1 + 2", page.getLastEvaluatedJavascript());
        // Plays the page returning 3, which must fire OnReceiveValue with that value as its only
        // argument.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        assertEquals("OnReceiveValue[3]", screen.lastEvent);

        int sdk = Build.VERSION.SDK_INT;
        // Level 18 predates evaluateJavascript (level 19), so the script is expected to go through
        // loadUrl instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        webUI.RunJS("4 + 5");
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring SDK_INT before the assertion means a failure cannot leave the changed level in
        // place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals("javascript:4 + 5", page.getLastLoadedUrl());
    }

    @Test
    public void callFromThePageReachesTheScreen() {
        WebUI.AndroidtoJs api = (WebUI.AndroidtoJs) page.getJavascriptInterface("WebUI");
        api.Call("login", "alice");
        assertEquals("CallJsCallEvent[login, alice]", screen.lastEvent);
        api.Call("clicked");
        // Arrays.toString prints "null" both for null and for the string "null", so the next line
        // tells them apart: the first argument is the string.
        assertEquals("CallJsCallEvent[null, clicked]", screen.lastEvent);
        assertEquals("null", screen.lastArgs[0]);
    }

    @Test
    public void alertIsReportedAndShownOnlyWhenAllowed() {
        WebChromeClient chrome = page.getWebChromeClient();
        JsResult quiet = new JsResult(r -> { });
        webUI.AllowAlert(false);
        assertTrue(chrome.onJsAlert(webView, "file:///a.html", "quiet", quiet));
        assertEquals("OnJsAlert[file:///a.html, quiet]", screen.lastEvent);
        // Robolectric starts each test with no dialog, so null shows that the disabled alert
        // opened none, yet its JsResult is still confirmed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(quiet.getResult());

        JsResult result = new JsResult(r -> { });

        webUI.AllowAlert(true);
        assertTrue(chrome.onJsAlert(webView, "file:///a.html", "loud", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("loud", shadowOf(dialog).getMessage());
        // Pressing OK must confirm the result; idling runs any work the click queued before
        // getResult is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.getResult());
    }

    @Test
    public void consoleMessageReachesTheScreen() {
        page.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ready", "file:///a.html", 7, ConsoleMessage.MessageLevel.LOG));
        // The arguments arrive as message, line number and then source URL, which is not the
        // constructor's order.
        assertEquals("OnConsoleMessage[ready, 7, file:///a.html]", screen.lastEvent);
    }
}
