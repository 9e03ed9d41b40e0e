/*
 * Holds the log options depth, level, logger, enabled flag and count, with setters that return
 * this so calls can be chained. Nothing shown changes enabled or count, so they keep true and 0.
 */
package logging;

public final class LogSettings {

    private int depth = 2;
    private Logger logger;
    private boolean enabled = true;
    private int count = 0;
    private LogLevel level = LogLevel.FULL;

    public LogSettings() {

    }

    public LogSettings setDepth(int depth) {
        // Negative depths are clamped, so -2 becomes 0.
        this.depth = depth < 0 ? 0 : depth;
        return this;
    }

    public Logger getLogger() {
        // The logger is created on first request and then reused.
        if (logger == null)
            logger = new AndroidLogger();
        return logger;
    }

    public int getDepth() {
        return depth;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LogSettings setLevel(LogLevel level) {
        this.level = level;
        return this;
    }

    public LogLevel getLevel() {
        return level;
    }

}
