// Stands in for the browser page that hosts DownloadApplet.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class AppletPage implements AppletStub {

    private final String pks, url;

    public AppletPage(String pks, String url) {
        this.pks = pks;
        this.url = url;
    }

    @Override
    public String getParameter(String name) {
        return "pks".equals(name) ? pks : "url".equals(name) ? url : null;
    }

    @Override public boolean isActive() { return true; }
    @Override public URL getDocumentBase() { return null; }
    @Override public URL getCodeBase() { return null; }
    /**
     * Gives null, where a browser hosting an applet supplies its context.
     */
    @Override public AppletContext getAppletContext() { return null; }
    @Override public void appletResize(int width, int height) {}

    public static void main(String[] args) {
        DownloadApplet applet = new DownloadApplet();
        applet.setStub(new AppletPage(args[0], args[1]));
        JPanel buttons = new JPanel();
        for (String label : new String[] {"Browse", "Download", "Cancel"}) {
            JButton button = new JButton(label);
            button.addActionListener(EventHandler.create(ActionListener.class, applet, label.toLowerCase()));
            buttons.add(button);
        }
        JFrame frame = new JFrame("DownloadApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        applet.init();
    }
}
