// Stands in for the Java Plug-in's LiveConnect JSException.
package netscape.javascript;

public class JSException extends RuntimeException {
}
