package logging;

/**
 * Holds the tag and the settings that LogSetup fills in.
 */
public class LogBuilder {

    private String tag;
    private final LogSettings settings = new LogSettings();

    public LogBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public LogSettings getSettings() {
        return settings;
    }
}
