/*
 * Stand-in for the browser's applet host: reads an HTML page and runs its applets in one window.
 */
import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.*;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Parses APPLET and PARAM tags from a local HTML file and loads each applet into one Frame,
 * waiting the given number of seconds between applets. Iconifying the window stops the applets and
 * restoring it starts them again. Unlike a real applet host, it ignores resize requests, status
 * text and showDocument, and gives no images, audio or streams.
 */
public class AppletViewer extends Frame implements AppletContext {
    URL page;
    // The page's applets, and those loaded so far.
    List<Stub> tags = new ArrayList<>(), stubs = new CopyOnWriteArrayList<>();
    Thread loader;

    class Stub implements AppletStub {
        Applet applet;
        // The tag's attributes and params, keyed by lower-case name.
        Map<String, String> params = new HashMap<>();
        boolean active;

        public boolean isActive() { return active; }
        public URL getDocumentBase() { return page; }
        public URL getCodeBase() { return page; }
        public String getParameter(String name) { return params.get(name.toLowerCase()); }
        public AppletContext getAppletContext() { return AppletViewer.this; }
        public void appletResize(int width, int height) { }

        void start() { active = true; applet.start(); }
        void stop() { active = false; applet.stop(); }
    }

    public AppletViewer(File file) throws IOException {
        super(file.getName());
        page = file.toURI().toURL();
        setLayout(new FlowLayout());
        try (Reader in = new FileReader(file)) {
            new ParserDelegator().parse(in, new HTMLEditorKit.ParserCallback() {
                Stub tag = null;

                public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                    if (t == HTML.Tag.APPLET) {
                        tags.add(tag = new Stub());
                        for (Enumeration<?> names = a.getAttributeNames(); names.hasMoreElements();) {
                            Object name = names.nextElement();
                            tag.params.put(name.toString(), a.getAttribute(name).toString());
                        }
                    }
                }

                public void handleEndTag(HTML.Tag t, int pos) {
                    if (t == HTML.Tag.APPLET) {
                        tag = null;
                    }
                }

                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                    if (t == HTML.Tag.PARAM && tag != null) {
                        tag.params.put(a.getAttribute(HTML.Attribute.NAME).toString().toLowerCase(),
                                (String) a.getAttribute(HTML.Attribute.VALUE));
                    }
                }
            }, true);
        }
        addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) { stubs.forEach(Stub::stop); }
            public void windowDeiconified(WindowEvent e) { stubs.forEach(Stub::start); }
            public void windowClosing(WindowEvent e) { close(); }
        });
    }

    void load(long seconds) throws Exception {
        loader = Thread.currentThread();
        for (Stub stub : tags) {
            if (!stubs.isEmpty()) {
                try {
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                    return; // closed while loading
                }
            }
            stub.applet = (Applet) Class.forName(stub.params.get("code")).getDeclaredConstructor().newInstance();
            stub.applet.setStub(stub);
            stub.applet.setPreferredSize(new Dimension(Integer.parseInt(stub.params.get("width")),
                    Integer.parseInt(stub.params.get("height"))));
            add(stub.applet);
            pack();
            setVisible(true);
            stubs.add(stub);
            stub.applet.init();
            stub.start();
        }
    }

    void close() {
        for (Stub stub : stubs) {
            stub.stop();
            stub.applet.destroy();
        }
        dispose();
        loader.interrupt();
    }

    public Enumeration<Applet> getApplets() {
        Vector<Applet> applets = new Vector<>();
        stubs.forEach(stub -> applets.add(stub.applet));
        return applets.elements();
    }

    /**
     * Always returns null here, whereas AppletContext.getApplet returns the applet of the document
     * that has the given name.
     */
    public Applet getApplet(String name) { return null; }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    public static void main(String[] args) throws Exception {
        new AppletViewer(new File(args[0])).load(args.length > 1 ? Long.parseLong(args[1]) : 0);
    }
}
