// Stand-in for App Inventor's runtime (the host that loads this extension): only what WebUI and its example call.
package com.google.appinventor.components.annotations;

public @interface DesignerProperty {
    String editorType();

    String defaultValue() default "";
}
