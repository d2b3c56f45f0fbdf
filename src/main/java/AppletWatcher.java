/*
 * Shows a loading message with cycling dots and a repeating progress bar until another applet on
 * the page reports itself active. start launches a thread that polls the applet context, sets the
 * shared message and active fields and requests repaints. update draws into an offscreen image
 * that paint copies to the screen. stop clears the thread field so the loop exits, then waits for
 * run's notify. Once active is true, start launches no new thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;

public class AppletWatcher extends Applet implements Runnable {
    long sleepInterval = 500, maxDuration = 120000;
    Thread thread = null;
    boolean active = false;
    String message = "";
    long start_time;
    FontMetrics fontMetrics = null;
    Dimension size = null;
    String text = "loading applet";
    int pos=0;
    Image offscreenImage = null;
    Graphics offscreenGraphics = null;
    /**
     * Accepts hex with or without a leading '#'; for example "#FF0000" gives red. Bad hex throws,
     * and init's catch then skips the remaining parameters.
     */
    Color parseColor(String color) throws NumberFormatException {
        if (color.startsWith("#")) {
            color = color.substring(1);
        }
        return new Color(Integer.parseInt(color, 16));
    }

    public void destroy() {
        stop();

        // offscreenGraphics is created together with offscreenImage in update, so it is non-null
        // here.
        if (offscreenImage != null) {
            offscreenImage.flush();
            offscreenImage = null;
            offscreenGraphics.dispose();
        }
    }

    public void init() {
        try {
            String color = getParameter("BACKGROUND");
            if (color != null) {
                setBackground(parseColor(color));
            }
            color = getParameter("FOREGROUND");
            if (color != null) {
                setForeground(parseColor(color));
            }

            String s = getParameter("INFOTEXT");
            if (s != null) {
                text = s;
            }
            s = getParameter("MAXDURATION");
            if (s != null && Integer.parseInt(s) != 0) {
                // Parameter is in seconds; stored in milliseconds. Zero keeps the default because
                // update divides by it.
                maxDuration = Integer.parseInt(s) * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        if (offscreenImage != null && g != null) {
            g.drawImage(offscreenImage, 0, 0, null);
        }
    }

    public void run() {
        try {
            runBody();
        } catch (Exception e) {
            if (!(e instanceof InterruptedException)) {
                e.printStackTrace();
            }
        } finally {
            // Only clears the field if no newer thread has replaced this one since.
            if (thread == Thread.currentThread()) {
                thread = null;
            }
        }
        // Wakes stop, which may be waiting for this thread to finish.
        synchronized (this) {
            notify();
        }
    }

    void runBody() throws Exception {
        Thread current = Thread.currentThread();
        int tick = 0;
        int dot_count = 0;
        String watchName = getParameter("WATCHNAME");

        start_time = System.currentTimeMillis();
        // Ends when stop or a later start replaces thread, or when a watched applet reports
        // active.
        while (current == thread && !active) {
            // poll the applet context every fourth tick
            if (tick == 0) {
                Enumeration<Applet> applets = getAppletContext().getApplets();
                while (applets != null && applets.hasMoreElements()) {
                    Applet a = applets.nextElement();
                    // Other watchers are skipped. Without WATCHNAME, the first other applet
                    // enumerated decides active.
                    if (a != null && !(a instanceof AppletWatcher)
                            && (watchName == null
                                    || watchName.equalsIgnoreCase(a.getParameter("NAME")))) {
                        active = a.isActive();
                        break;
                    }
                }
                // Advances once per poll, so every four ticks (2 s at 500 ms), giving 0 to 3 dots.
                dot_count = (dot_count + 1) % 4;
            }
            tick = (tick + 1) % 4;

            if (!active) {
                message = text + "...".substring(0, dot_count);
            } else {
                message = "";
            }

            repaint();

            Thread.sleep(sleepInterval);
        }
    }

    public void start() {
        if (!active) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread = null;

            try {
                // wait releases the monitor so run can notify. It returns after at most 2500 ms
                // even if no notify comes.
                wait(sleepInterval * 5L);
            } catch (InterruptedException e) {
                //Ok
            }
        }
    }

    public void update(Graphics g) {
        if (g == null) {
            return;
        }

        // Font metrics and size are read on the first call and kept for later calls.
        if (fontMetrics == null) {
            fontMetrics = g.getFontMetrics();
            if (fontMetrics == null) {
                return;
            }
        }

        if (size == null) {
            size = size();
            if (size == null) {
                return;
            }
        }

		/* sanity check */
        if (message == null) {
            return;
        }

        if (offscreenImage == null) {
            offscreenImage = createImage(size.width, size.height);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        offscreenGraphics.setColor(getBackground());
        offscreenGraphics.fillRect(0, 0, size.width, size.height);
        offscreenGraphics.setColor(getForeground());
        // Centres the text vertically. With height 20, descent 4 and ascent 12, the baseline is
        // (20-4+12)/2 = 14.
        offscreenGraphics.drawString(message, 4,
                (size.height - fontMetrics.getMaxDescent()
                + fontMetrics.getMaxAscent()) / 2);

        if (!active) {
            // Fills the fraction of elapsed time within the current maxDuration cycle. With width
            // 200 and 30000 of 120000 ms elapsed, the bar is 50 px; it restarts at 0 every 120 s.
            int barWidth = (int) (size.width * ((System.currentTimeMillis() - start_time) % maxDuration)
                    / maxDuration);
            // XOR against the background inverts the covered area, so the text stays readable
            // under the bar.
            offscreenGraphics.setXORMode(getBackground());
            offscreenGraphics.fillRect(0, 0, barWidth, size.height);
            offscreenGraphics.setPaintMode();
        }

        paint(g);
    }
}
