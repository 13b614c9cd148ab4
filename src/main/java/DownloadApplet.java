/*
 * A Swing applet that lets page JavaScript pick a local directory and download a list of files
 * into it, reporting back by evaluating script calls in the browser window. browse() stores the
 * chosen directory in path, which download() later reads, so a directory should be chosen first.
 * download() works on its own thread, turning each key from the "pks" parameter into a URL via the
 * "url" parameter and saving each OK response under the name from its content-disposition header.
 * cancel() sets a flag that the loop checks before each key.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class DownloadApplet extends JApplet {

    private String path;
    /**
     * Set by cancel() on the calling thread and read by the download thread; download() resets it
     * at the start of each run.
     */
    private boolean cancelled;

    @Override
    public void init() {
        exec("init()");
    }
    
    public void browse() {
        // Applet must have all-permissions to perform I/O operations.
        path = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override public String run() {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fc.showOpenDialog(DownloadApplet.this) == JFileChooser.APPROVE_OPTION)
                    return fc.getSelectedFile().getPath();
                else
                    return null;
            }
        });
        // A dismissed dialog leaves path null, so selected() is called only for an approved
        // directory that exists.
        if (path != null && new File(path).exists())
            selected(path);
    }

    public void download() {
        cancelled = false;
        new Thread() {
            @Override public void run() {
                try {
                    // Applet must be full-trust.
                    complete(AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                        @Override public Boolean run() throws Exception {
                            // The bracket makes the pipe literal, so "a|b" yields two keys.
                            String[] pks = getParameter("pks").split("[|]");
                            for (int i=0; i<pks.length; i++) {
                                // Checked only between files, so a copy already in progress
                                // finishes; returning true reports complete(true).
                                if (cancelled) return true;
                                log(String.format("Downloading %s/%s", i+1, pks.length));
                                String pk = pks[i];
                                // MessageFormat puts the key in place of {0}, so "/files/{0}" with
                                // key "7" becomes "/files/7".
                                String url = MessageFormat.format(getParameter("url"), pk);
                                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    // The appended quotes guarantee index 1 exists, and -1 keeps
                                    // trailing empty pieces. From attachment; filename="a.txt" the
                                    // name is a.txt; with no header the text is null"" and the
                                    // name is empty, which then fails the isInside check.
                                    String filename = (connection.getHeaderField("content-disposition") + "\"\"").split("\"", -1)[1];
                                    File target = new File(path, filename);
                                    // Rejects names such as "../x" that would resolve outside the
                                    // chosen directory.
                                    if (isInside(path, target)) {
                                        copy(connection.getInputStream(), new FileOutputStream(target), true, true);
                                    } else {
                                        connection.getInputStream().close();
                                        failure(pk);
                                    }
                                } else {
                                    failure(pk);
                                }
                            }
                            return false;
                        }
                    }));
                } catch (PrivilegedActionException e) {
                    // Unwraps the checked exception thrown inside run, such as an IOException from
                    // the connection.
                    error(e.getException().getMessage());
                }
            }
        }.start();
    }

    public void cancel() {
        cancelled = true;
    }

    private static boolean isInside(String base, File file) throws IOException {
        String dir = new File(base == null ? "" : base).getCanonicalPath();
        // The trailing separator keeps "/a/bc" from counting as inside "/a/b".
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
    
    private void failure(String pk) {
        exec(String.format("failure('%s')", escape(pk)));
    }
    
    private void error(String error) {
        exec(String.format("error('%s')", escape(error)));
    }
    
    private void log(String message) {
        exec(String.format("log('%s')", escape(message.trim())));
    }
    
    private void complete(Boolean cancelled) {
        exec(String.format("complete(%s)", cancelled));        
    }

    private void selected(String path) {
        exec(String.format("selected('%s')", escape(path)));
    }

    // Makes a value safe to embed in a single-quoted JavaScript string literal.
    private static String escape(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
    
    private void exec(String cmd) {
        System.out.println(cmd);
        // A JSException is ignored, so a script failure does not stop the download loop.
        try { JSObject.getWindow(this).eval(cmd); } catch (JSException e) {}
    }

    public static void copy(InputStream input, OutputStream output, boolean closeOutput, boolean closeInput) throws IOException {
        byte[] buffer = new byte[4096];
        int n = 0;
        // Copies in 4096-byte chunks until read returns -1; the streams are closed only once this
        // loop ends normally.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        if (closeInput)
            input.close();
        if (closeOutput)
            output.close();
    }
    
}
