// Stands in for the Java Plug-in's LiveConnect JSObject.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    /**
     * Always throws here, unlike the plug-in, which returns the page's window.
     */
    public static JSObject getWindow(Applet applet) {
        throw new JSException();
    }

    public abstract Object eval(String script);
}
