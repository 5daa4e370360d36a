package cn.brisaria.WebUI;

import android.os.Bundle;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.WebViewer;

import java.util.Arrays;

/**
 * An example screen, as App Inventor makes one from the designer and the blocks.
 */
public class Screen1 extends Form {

    WebViewer WebViewer1;

    WebUI WebUI1;

    String lastEvent;

    Object[] lastArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewer1 = new WebViewer(this);
        WebUI1 = new WebUI(this);
        WebUI1.WebViewer(WebViewer1);
        WebUI1.AllowAlert(true);
    }

    // The blocks: each WebUI1 event prints its name and arguments.
    @Override
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        lastArgs = args;
        lastEvent = eventName + Arrays.toString(args);
        System.out.println("WebUI1." + lastEvent);
        return true;
    }
}
