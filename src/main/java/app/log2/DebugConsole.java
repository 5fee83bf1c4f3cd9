/*
 * Keeps every log entry in memory, filed both under an all-entries key and under its level, and
 * echoes matching entries into a colored Swing text view. Each log call stores the entry, then
 * checks it against the category set, level and keyword filters before appending it to the panel.
 * It can also pass the call on to the plain stream output of the parent class. The panel is built
 * in the constructor and may be shown in its own window, on a secondary screen when one exists.
 */
package app.log2;

import com.valletro.util.Log2;
import com.valletro.util.Log2.Level2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;

public class DebugConsole extends StreamLogSink {
    private static String ALL_KEY = "ALL";
    // configuration
    private boolean forwardToSuper;
    // ui
    private LogView panel;
    // data buffer
    private Map<Level2, Color> levelColors;
    /**
     * Keys are ALL_KEY and each Level2 constant; the lists are Vectors, and the adds in log also
     * run under this object's lock.
     */
    private Map<Object, List<LogEntry>> entriesByKey;
    // filters
    private Set<String> entities = null;
    /**
     * A null value in entities, levelFilter or keyword turns that filter off; category and keyword
     * matches are exact and case sensitive.
     */
    private Level2 levelFilter = null;
    private String keyword = null;

    public DebugConsole(MessageFormatter2 f, boolean forwardToSuper, boolean showWindow) {
        super(f);
        this.forwardToSuper = forwardToSuper;

        // Built first and given this, so LogPanel's constructor calls getLevels here; that works
        // because getLevels reads only the enum and the static ALL_KEY, not the maps set up below.
        this.panel = new LogPanel(this);
        // initialize
        this.levelColors = new HashMap<>();

        this.entriesByKey = new ConcurrentHashMap<>();
        // Every key gets its list before any log call, so the get calls in log find a list for any
        // non-null level.
        this.entriesByKey.put(ALL_KEY, new Vector<LogEntry>());
        for (Level2 level : Level2.values()) {
            entriesByKey.put(level, new Vector<LogEntry>());
            levelColors.put(level, colorOf(level));
        }

        if (showWindow) {
            showWindow();
        }
    }

    /**
     * The four-way test equals: category in entities or no entity filter, and level equal to
     * levelFilter or no level filter. For example, with entities {net} and no level filter, a
     * DEBUG entry in category net passes and one in db does not. The keyword is then searched in
     * the formatted line, timestamp and padding included.
     */
    private void showIfMatches(LogEntry entry) {
        String msg = formatter.formatEntry(entry);

        Color color = colorOf(entry.getLevel());

        boolean shouldShow = (this.entities == null && this.levelFilter == null)
                || (this.entities != null && this.levelFilter == null && this.entities.contains(entry.getCategory()))
                || (this.entities == null && this.levelFilter != null && entry.getLevel() == levelFilter)
                || (this.entities != null && this.levelFilter != null && entry.getLevel() == levelFilter && this.entities.contains(entry.getCategory()));
        if (shouldShow) {
            synchronized (this) {
                if (this.keyword == null) {
                    panel.appendLine(color, msg);
                } else if (msg.contains(keyword)) {
                    panel.appendLine(color, msg);
                }
            }
        }
    }

    @Override
    public void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream) {
        LogEntry entry = new LogEntry(category, tag, msg, levelCode);
        // store
        synchronized (this) {
            // The level must be non-null, since ConcurrentHashMap.get throws NullPointerException
            // on a null key.
            entriesByKey.get(ALL_KEY).add(entry);
            entriesByKey.get(levelCode).add(entry);
        }

        // show
        showIfMatches(entry);
        // The parent prints only when stream is non-null, so with a null stream the entry appears
        // in the window alone.
        if (forwardToSuper) {
            super.log(category, tag, msg, levelCode, stream);
        }
    }

    @Override
    public List<String> getLevels() {
        // Returns ALL followed by each level name in enum order, one more entry than there are
        // levels.
        int numOfLevels = Level2.values().length;
        Level2[] levels = Level2.values();
        List<String> ret = new ArrayList<>();
        ret.add(ALL_KEY);
        for (int i = 0; i < numOfLevels; i++) {
            ret.add(levels[i].name());
        }
        return ret;
    }

    /**
     * Any level without its own case falls back to red, like ERROR.
     */
    Color colorOf(Level2 level) {
        switch (level) {
        case DEBUG:
            return Color.BLUE;
        case INFO:
            return Color.MAGENTA;
        case ERROR:
            return Color.RED;
        case VERBOSE:
            return Color.BLACK;
        default:
            return Color.RED;
        }
    }

    protected void showWindow() {

        GraphicsEnvironment grEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice mainGrDevice = grEnv.getDefaultScreenDevice();
        GraphicsDevice[] grdevices = grEnv.getScreenDevices();
        GraphicsConfiguration grConfig = mainGrDevice.getDefaultConfiguration();
        // prefer the first screen that is not the default one
        for (int i = 0; i < grdevices.length; i++) {
            if (grdevices[i] != mainGrDevice) {
                grConfig = grdevices[i].getDefaultConfiguration();
                break;
            }
        }

        JFrame frame = new JFrame("Acme debug console", grConfig) {};

        // The window spans the chosen screen's full width and half its height, so a 1920 by 1080
        // screen gives a 1920 by 540 frame.
        Rectangle rect = grConfig.getBounds();
        frame.setSize(rect.width, rect.height / 2);

        // Closing disposes this frame instead of exiting the JVM.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new BorderLayout());

        Container container = panel.getContainer();
        frame.add(container);
        frame.setVisible(true);
    }
}
