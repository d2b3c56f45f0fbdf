/*
 * Drives AppletWatcher through the AppletViewer stub. Each test writes an HTML page of applet tags
 * to a temporary file, opens it with AppletViewer.main, and then checks the watcher's fields or
 * pixels. watcher and applet build the tags, and load records each newly shown viewer window and
 * returns the watcher in the newest one. waitFor polls a condition because the watcher changes
 * state from its own thread. Every viewer opened during a test is closed afterwards, and the tests
 * are skipped where there is no display.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;

public class AppletWatcherTest {
    static final String COLORS = "<param name=BACKGROUND value='#000080'><param name=FOREGROUND value=FFFF00>";
    List<AppletViewer> viewers = new ArrayList<>();

    static String watcher(String params) {
        return "<applet code=AppletWatcher width=200 height=20>" + params + "</applet>";
    }

    static String applet(String name) {
        return "<applet code=java.applet.Applet name=" + name + " width=50 height=20></applet>";
    }

    /**
     * Returns only after main has loaded every applet on the page, because main runs the loading,
     * including its delays, on this thread. With seconds = 1 and three applets, that takes about 2
     * s.
     */
    AppletWatcher load(String applets, long seconds) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("page", ".html");
        file.deleteOnExit();
        Files.writeString(file.toPath(), applets);
        AppletViewer.main(new String[] {file.getPath(), "" + seconds});
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && !viewers.contains(frame)) {
                // Frames that are hidden or already recorded are skipped, so each call adds only
                // the window it just opened.
                viewers.add((AppletViewer) frame);
            }
        }
        // The newest viewer is the one just opened; get() fails the test if the page has no
        // AppletWatcher.
        return (AppletWatcher) Arrays.stream(viewers.get(viewers.size() - 1).getComponents())
                .filter(applet -> applet instanceof AppletWatcher).findFirst().get();
    }

    /**
     * Checks up to 100 times, 50 ms apart, which is about 5 s. The final assert makes a condition
     * that never holds fail the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void close() {
        // Stops and destroys every applet of every viewer, so windows and polling threads from one
        // test don't carry into the next.
        viewers.forEach(AppletViewer::close);
    }

    @Test
    public void startShowsOneWindowWithThePageAppletsAndRunsThem() throws Exception {
        AppletWatcher watcher = load(watcher("") + applet("game"), 0);
        assertEquals(1, viewers.size());
        // Both applets share the one frame: the watcher and the plain applet.
        assertEquals(2, viewers.get(0).getComponentCount());
        waitFor(() -> watcher.active);
    }

    @Test
    public void settingsComeFromTheParamsAndABadOneLeavesTheLaterAtTheirDefaults() throws Exception {
        String later = "<param name=INFOTEXT value=wait><param name=MAXDURATION value=30>";
        AppletWatcher watcher = load(watcher(COLORS + later), 0);
        assertEquals(new Color(0x000080), watcher.getBackground());
        assertEquals(new Color(0xFFFF00), watcher.getForeground());
        assertEquals("wait", watcher.text);
        // MAXDURATION is given in seconds and stored in milliseconds: 30 becomes 30000.
        assertEquals(30000, watcher.maxDuration);

        // "navy" is not a hex colour, so parsing stops at FOREGROUND. The background set before it
        // stays, and INFOTEXT and MAXDURATION keep their defaults.
        watcher = load(watcher(COLORS.replace("FFFF00", "navy") + later), 0);
        assertEquals(new Color(0x000080), watcher.getBackground());
        assertEquals("loading applet", watcher.text);
        assertEquals(120000, watcher.maxDuration);
    }

    @Test
    public void theDotsAdvanceEachPollAndTheBarGrowsWithTheElapsedTime() throws Exception {
        AppletWatcher watcher = load(watcher(COLORS + "<param name=INFOTEXT value=wait>"), 0);
        waitFor(() -> watcher.message.equals("wait."));
        waitFor(() -> watcher.message.equals("wait.."));
        watcher.stop();
        // Moves the start back by 150000 ms so that the bar's length is known when it is drawn.
        watcher.start_time = System.currentTimeMillis() - 150000;
        BufferedImage image = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
        // Draws on the AWT event thread and waits, so the image is complete before its pixels are
        // read.
        EventQueue.invokeAndWait(() -> watcher.update(image.getGraphics()));
        // 150 s wraps to 30 s of 120 s: the bar ends at 50 px; XOR swaps the two colours under it.
        assertEquals(0xFFFF00, image.getRGB(49, 1) & 0xFFFFFF);
        // The mask drops the alpha byte that getRGB adds.
        assertEquals(0x000080, image.getRGB(50, 1) & 0xFFFFFF);
        // At least one pixel in the first 50 columns still has the colour 0x000080, so that region
        // is not a solid block of the swapped colour.
        assertTrue(IntStream.range(0, 1000).anyMatch(i -> (image.getRGB(i % 50, i / 50) & 0xFFFFFF) == 0x80));
    }

    @Test
    public void onlyTheWatchedAppletClearsTheMessageAndEndsPolling() throws Exception {
        // ad starts at once, the watcher after 1 s and polls then, game after 2 s.
        AppletWatcher named = load(applet("ad") + watcher("<param name=WATCHNAME value=GAME>")
                + applet("game"), 1);
        assertEquals("loading applet.", named.message);
        // A null thread means polling ended once the watched applet was running.
        waitFor(() -> named.active && named.thread == null);
        assertEquals("", named.message);
        named.start();
        // Once the watched applet has been seen, start does not begin polling again.
        assertNull(named.thread);

        // Without WATCHNAME: the watcher polls at once, alone but for itself; ad comes after 1 s.
        AppletWatcher first = load(watcher("") + applet("ad"), 1);
        assertEquals("loading applet.", first.message);
        waitFor(() -> first.active);
    }

    @Test
    public void stopEndsPollingStartResumesItAndDestroyReleasesTheImage() throws Exception {
        AppletWatcher watcher = load(watcher(""), 0);
        waitFor(() -> watcher.offscreenImage != null);
        Thread polling = watcher.thread;
        watcher.stop();
        // Waits up to 500 ms for the polling thread to exit after stop.
        polling.join(500);
        assertFalse(polling.isAlive());
        watcher.start();
        assertTrue(watcher.thread.isAlive());
        watcher.destroy();
        assertNull(watcher.thread);
        assertNull(watcher.offscreenImage);
    }
}
