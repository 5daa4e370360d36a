/*
 * Adds page loading, JavaScript execution and page-to-blocks callbacks to the Android WebView
 * behind an App Inventor WebViewer, as a non-visible extension. The WebViewer property setter must
 * run before any load method or RunJS, because it stores the WebView in mWebView, turns on
 * JavaScript, exposes the AndroidtoJs object to pages as "WebUI" and installs WebClient. Page
 * activity comes back through two inner classes: WebClient forwards console messages and alerts,
 * and AndroidtoJs forwards WebUI.Call invocations. Both hand off to the event methods, which raise
 * block events through EventDispatcher. RunJS reports evaluation results through OnReceiveValue,
 * and the allowAlert flag, shared with WebClient, decides whether an alert shows a dialog.
 */
package cn.brisaria.WebUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.WebViewer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@SimpleObject(external = true)
@DesignerComponent(version = 1,
        description = "With this Extension you can interact more advanced with your web page."
                + "\n1. You can directly open DataURL with the LoadData method."
                + "\n2. Use BaseData Encrypted DataURL with LoadDataWithBaseURL"
                + "\nIf you think that the above two methods are too much trouble, then you can directly call LoadHTMLCode to open an html page"
                + "\n4. If you uploaded an html file, you can use LoadHTMLFile to open the web page."
                + "\n5. Of course you can use the RunJS method to execute javascript code more efficiently than the \"javascript:\" protocol."
                + "\n"
                + "\nThe most powerful function is the event."
                + "\n1. When the RunJS method finishes executing the javascript code, if there is a return value, the event \"OnReceiveValue\" is called to get the return value."
                + "\n2. The \"OnJsAlert\" event is triggered when javascript executes the \"alert\" method."
                + "\n3. The \"OnConsoleMessage\" event is triggered when javascript executes the \"console.log\" method."
                + "\n4. When the Extension is initialized"
                /******************************
                 *                            *
                 *         中文说明部分         *
                 *                            *
                 ******************************/
                + "<br/>通过这个Extension你可以与你的web页面进行更高级的交互,"
                + "\n1.你可以用其中的LoadData方法直接打开DataURL。"
                + "\n2.使用LoadDataWithBaseURL打开经过base64加密的DataURL"
                + "\n3.如果你认为以上两种方法都太麻烦，那么你可以直接调用LoadHTMLCode去打开一个html页面"
                + "\n4.如果你上传了html文件，你可以通过LoadHTMLFile去打开网页。"
                + "\n5.当然你可以使用RunJS方法比“javascript:”协议更高效地执行javascript代码。"
                + "\n"
                + "\n最强大的功能在于事件,"
                + "\n1.当RunJS方法执行完javascript代码后，如果有返回值，则会调用事件\"OnReceiveValue\"获得返回值。"
                + "\n2.当javascript执行“alert”方法时会触发\"OnJsAlert\"事件。"
                + "\n3.当javascript执行\"console.log\"方法时会触发“OnConsoleMessage”事件。"
                + "\n4.当Extension初始化后，将会向webview提交一个api叫做WebUI的对象"
                + ",其中有WebUI.Call(tag,value)方法与WebUI.Call(value)方法，当其中一个被调用时会触发OnJsCallEvent事件。"
                ,
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "images/web.png")
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
public class WebUI extends AndroidNonvisibleComponent {

    // Stays null until the WebViewer setter runs, and every load method and RunJS dereference it
    // without a check, so calling them first throws a NullPointerException.
    WebView mWebView;

    // Read by WebClient on each alert and written only by AllowAlert; with the default false,
    // alerts are confirmed at once and no dialog appears.
    boolean allowAlert = false;

    // True when the form is a ReplForm; LoadHTMLFile uses it to read relative file names from the
    // AppInventor/assets folder on external storage instead of the packaged assets.
    private boolean isRepl = false;

    public WebUI(ComponentContainer container) {
        super(container.$form());
        if (form instanceof ReplForm) {
            isRepl = true;
        }
    }

    @SimpleFunction(description = "创建临时文件,")
    public String CreateTempFile(String name, String format, String content) {
        // File.createTempFile uses name as the prefix and format as the suffix, so "page" and
        // ".html" give a path like ".../page12345.html" in the default temp directory. A prefix
        // shorter than three characters throws IllegalArgumentException, which this catch does not
        // handle.
        try {
            File file = File.createTempFile(name, format);
            // Try-with-resources closes the writer before the path is returned, so the content is
            // fully written by the time a caller loads the file.
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(content);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string signals an I/O failure to the blocks caller.
            return "";
        }
    }

    @SimpleFunction(description = "根据html代码打开网页")
    public void LoadHTMLCode(String code) {
        // Uri.encode percent-encodes the whole markup, so characters such as '#' or '%' do not cut
        // off or corrupt the data URL; for example, "<p>#1</p>" becomes "%3Cp%3E%231%3C%2Fp%3E".
        mWebView.loadUrl("data:text/html," + Uri.encode(code));
    }

    @SimpleFunction(description = "根据html文件打开网页")
    public void LoadHTMLFile(String filename) {
        if (filename.startsWith("/")) {
            mWebView.loadUrl("file://" + Environment.getExternalStorageDirectory().getPath() + filename);
        } else if (isRepl) {
            mWebView.loadUrl("file://" + Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + filename);
        } else {
            mWebView.loadUrl("file:///android_asset/" + filename);
        }
    }

    @SimpleFunction(description = "    /**\n" +
            "     * Loads the given data into this WebView using a 'data' scheme URL.\n" +
            "     * <p>\n" +
            "     * Note that JavaScript's same origin policy means that script running in a\n" +
            "     * page loaded using this method will be unable to access content loaded\n" +
            "     * using any scheme other than 'data', including 'http(s)'. To avoid this\n" +
            "     * restriction, use {@link\n" +
            "     * #loadDataWithBaseURL(String,String,String,String,String)\n" +
            "     * loadDataWithBaseURL()} with an appropriate base URL.\n" +
            "     * <p>\n" +
            "     * The encoding parameter specifies whether the data is base64 or URL\n" +
            "     * encoded. If the data is base64 encoded, the value of the encoding\n" +
            "     * parameter must be 'base64'. For all other values of the parameter,\n" +
            "     * including null, it is assumed that the data uses ASCII encoding for\n" +
            "     * octets inside the range of safe URL characters and use the standard %xx\n" +
            "     * hex encoding of URLs for octets outside that range. For example, '#',\n" +
            "     * '%', '\\', '?' should be replaced by %23, %25, %27, %3f respectively.\n" +
            "     * <p>\n" +
            "     * The 'data' scheme URL formed by this method uses the default US-ASCII\n" +
            "     * charset. If you need need to set a different charset, you should form a\n" +
            "     * 'data' scheme URL which explicitly specifies a charset parameter in the\n" +
            "     * mediatype portion of the URL and call {@link #loadUrl(String)} instead.\n" +
            "     * Note that the charset obtained from the mediatype portion of a data URL\n" +
            "     * always overrides that specified in the HTML or XML document itself.\n" +
            "     *\n" +
            "     * @param data a String of data in the given encoding\n" +
            "     * @param mimeType the MIME type of the data, e.g. 'text/html'\n" +
            "     * @param encoding the encoding of the data\n" +
            "     */打开DataURL")
    public void LoadData(String data, String mimeType, String encoding) {
        // The arguments pass straight to WebView.loadData, so the data must already match the
        // given encoding.
        mWebView.loadData(data, mimeType, encoding);
    }

    @SimpleFunction(description = "/**\n" +
            "     * Loads the given data into this WebView, using baseUrl as the base URL for\n" +
            "     * the content. The base URL is used both to resolve relative URLs and when\n" +
            "     * applying JavaScript's same origin policy. The historyUrl is used for the\n" +
            "     * history entry.\n" +
            "     * <p>\n" +
            "     * Note that content specified in this way can access local device files\n" +
            "     * (via 'file' scheme URLs) only if baseUrl specifies a scheme other than\n" +
            "     * 'http', 'https', 'ftp', 'ftps', 'about' or 'javascript'.\n" +
            "     * <p>\n" +
            "     * If the base URL uses the data scheme, this method is equivalent to\n" +
            "     * calling {@link #loadData(String,String,String) loadData()} and the\n" +
            "     * historyUrl is ignored, and the data will be treated as part of a data: URL.\n" +
            "     * If the base URL uses any other scheme, then the data will be loaded into\n" +
            "     * the WebView as a plain string (i.e. not part of a data URL) and any URL-encoded\n" +
            "     * entities in the string will not be decoded.\n" +
            "     * <p>\n" +
            "     * Note that the baseUrl is sent in the 'Referer' HTTP header when\n" +
            "     * requesting subresources (images, etc.) of the page loaded using this method.\n" +
            "     *\n" +
            "     * @param baseUrl the URL to use as the page's base URL. If null defaults to\n" +
            "     *                'about:blank'.\n" +
            "     * @param data a String of data in the given encoding\n" +
            "     * @param mimeType the MIMEType of the data, e.g. 'text/html'. If null,\n" +
            "     *                 defaults to 'text/html'.\n" +
            "     * @param encoding the encoding of the data\n" +
            "     * @param historyUrl the URL to use as the history entry. If null defaults\n" +
            "     *                   to 'about:blank'. If non-null, this must be a valid URL.\n" +
            "     */打开Base64加密的DataURL")
    public void LoadDataWithBaseURL(String data, String mimeType, String encoding) {
        // The base URL becomes "data:" only when the encoding is exactly "base64" and is null in
        // every other case; the history URL is always null.
        mWebView.loadDataWithBaseURL("base64".equals(encoding) ? "data:" : null, data, mimeType, encoding, null);
    }

    @SimpleEvent(description = "js请求事件")
    public void CallJsCallEvent(String tag, String value) {
        // Raised by AndroidtoJs on the UI thread; for the one-argument WebUI.Call, the tag is the
        // four-letter string "null".
        EventDispatcher.dispatchEvent(this, "CallJsCallEvent", tag, value);
    }
    @DesignerProperty(editorType = "boolean",
            defaultValue = "False")
    @SimpleProperty(description = "允许弹框")
    public void AllowAlert(boolean allow){
        // Takes effect from the next alert, since WebClient reads the field each time.
        allowAlert = allow;
    }

    @SimpleEvent(description = "当弹框时")
    public void OnJsAlert(String url,String msg){
        // This event fires before the dialog decision, whatever allowAlert is set to.
        EventDispatcher.dispatchEvent(this,"OnJsAlert",url,msg);
    }

    @SimpleEvent(description = "当控制台输出时")
    public void OnConsoleMessage(String message,int lineNumber,String sourceID){
        EventDispatcher.dispatchEvent(this,"OnConsoleMessage",message,lineNumber,sourceID);
    }

    @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.WebViewer")
    @SimpleProperty(description = "绑定一个WebViewer")
    public void WebViewer(WebViewer webViewer) {
        // The cast requires the WebViewer's view to be a WebView. Binding a second WebViewer
        // repoints mWebView, while the earlier WebView keeps the interface and client it was
        // given.
        mWebView = (WebView) webViewer.getView();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages reach this object as window.WebUI, and only its @JavascriptInterface methods are
        // callable. An already loaded page usually sees it only after the next load.
        mWebView.addJavascriptInterface(new AndroidtoJs(), "WebUI");
        // This replaces whatever chrome client the WebViewer had set, so alerts and console output
        // are now handled here.
        mWebView.setWebChromeClient(new WebClient());
    }

    private class WebClient extends WebChromeClient {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // Overrides the three-argument form of onConsoleMessage and forwards the message, its
            // line number and its source unchanged.
            OnConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView that the alert is handled here, so the JsResult
            // must be confirmed in both branches. Otherwise, the page's script stays blocked
            // waiting on alert().
            OnJsAlert(url, message);
            if (allowAlert) {
                alert(form, message, result);
            } else {
                result.confirm();
            }
            return true;
        }
    }

    // The dialog cannot be cancelled, so the back button cannot close it without confirming the
    // result and releasing the page's script.
    public static void alert(Context context, final String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @SimpleEvent(description = "若存在返回值，则触发该事件")
    public void OnReceiveValue(String value) {
        EventDispatcher.dispatchEvent(this, "OnReceiveValue", value);
    }

    @SimpleFunction(description = "运行js代码，若有返回值，则会调用OnReceiveValue事件")
    public void RunJS(final String code) {
        // Posting runs the code on the WebView's thread, which evaluateJavascript requires even
        // when RunJS is called from elsewhere.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Below KitKat, evaluateJavascript does not exist, so the code runs through a
                // javascript: URL that yields no result, and OnReceiveValue never fires on those
                // versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl("javascript:" + code);
                } else {
                    // The JavaScript engine parses the "javascript:" prefix as a statement label,
                    // so the code runs as written. The callback receives the result JSON-encoded:
                    // "1+1" yields "2", a string yields it in quotes, and undefined yields "null".
                    mWebView.evaluateJavascript("javascript:" + code, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            OnReceiveValue(value);
                        }
                    });
                }
            }
        });
    }

    // Scripts call these methods on a background bridge thread, so each one hops to the UI thread
    // with form.runOnUiThread before raising the block event. JavaScript picks the overload by
    // argument count.
    public class AndroidtoJs {

        @JavascriptInterface
        public void Call(final String tag, final String msg) {
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallJsCallEvent(tag, msg);
                }
            });
        }

        @JavascriptInterface
        public void Call(final String msg) {
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The literal text "null", not a null reference, marks calls made without a
                    // tag, so block handlers can compare against that string.
                    CallJsCallEvent("null", msg);
                }
            });
        }
    }
}
