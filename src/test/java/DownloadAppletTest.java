/*
 * Tests DownloadApplet by capturing all it prints to System.out, where its reports show as call
 * lines such as init(), selected(...), log(...), failure(...) and complete(...). browse hosts an
 * applet in AppletPage and answers its file chooser from a Swing timer, so no person is needed.
 * ended polls the captured text until a complete( or error( line shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadAppletTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    {
        // JUnit makes a new instance for each test, so this redirect gives every test an empty
        // buffer of its own.
        System.setOut(new PrintStream(out, true));
    }

    // Makes an applet whose chooser approves folder, or cancels where it is null.
    private static DownloadApplet browse(String pks, String url, final File folder) {
        DownloadApplet applet = new DownloadApplet();
        applet.setStub(new AppletPage(pks, url));
        // The timer repeats every 100 ms on the event thread; each showing window is taken to be
        // the chooser's dialog with the JFileChooser as its first content component, or the casts
        // throw.
        Timer answer = new Timer(100, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                for (Window window : Window.getWindows())
                    if (window.isShowing()) {
                        JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                        chooser.setSelectedFile(folder);
                        if (folder == null)
                            chooser.cancelSelection();
                        else
                            chooser.approveSelection();
                    }
            }
        });
        answer.start();
        applet.browse();
        answer.stop();
        return applet;
    }

    private String ended() throws InterruptedException {
        // Gives up after 100 sleeps of 100 ms, about 10 s; (?s) lets .* cross the newlines of
        // earlier reports.
        for (int i = 0; i < 100 && !out.toString().matches("(?s).*(complete|error)\\(.*"); i++)
            Thread.sleep(100);
        return out.toString();
    }

    @Test
    public void start() {
        DownloadApplet applet = new DownloadApplet();
        applet.setStub(new AppletPage("a", "b"));
        applet.init();
        assertEquals("init()\n", out.toString());
    }

    @Test
    public void browseReportsAnApprovedFolderOnly() {
        browse("a", "b", null);
        assertEquals("", out.toString());
        browse("a", "b", temp.getRoot());
        assertEquals("selected('" + temp.getRoot() + "')\n", out.toString());
    }

    @Test
    public void cancelStopsBeforeTheNextKey() throws Exception {
        ServerSocket site = new ServerSocket(0);
        DownloadApplet applet = browse("a|b", "http://127.0.0.1:" + site.getLocalPort() + "/{0}", temp.getRoot());
        applet.download();
        // accept returns once the applet has asked for key a, so cancel arrives while a is still
        // in flight.
        Socket fetch = site.accept();
        applet.cancel();
        // An answer that names no file fails its key.
        fetch.getOutputStream().write("HTTP/1.0 200 \r\n\r\n".getBytes());
        assertTrue(ended().endsWith("failure('a')\ncomplete(true)\n"));
        site.close();
        // Without reset, ended would find the first run's complete( line and return at once.
        out.reset();
        // The next download runs, and tells why it failed.
        applet.download();
        assertTrue(ended().endsWith("error('Connection refused')\n"));
    }

    @Test
    public void downloadSavesEachFileAndReportsAMissingKey() throws Exception {
        for (String name : new String[] {"a.txt", "b.txt"})
            Files.write(temp.newFile(name).toPath(), name.getBytes());
        String url = "http://127.0.0.1:" + FileServer.start(temp.getRoot(), 0).getAddress().getPort() + "/{0}";
        File folder = temp.newFolder();
        // it's names no file in the folder, so it alone fails, reported with its quote escaped by
        // a backslash.
        browse("a.txt|it's|b.txt", url, folder).download();
        assertTrue(ended().endsWith("log('Downloading 1/3')\nlog('Downloading 2/3')\nfailure('it\\'s')\n"
                + "log('Downloading 3/3')\ncomplete(false)\n"));
        for (String name : new String[] {"a.txt", "b.txt"})
            assertEquals(name, new String(Files.readAllBytes(new File(folder, name).toPath())));
    }
}
