/*
 * create returns a LogBuilder that carries the given tag, depth 3, and level FULL when active or
 * NONE when not.
 */
package logging;

public class LogSetup {

    public static LogBuilder create(final String tag, boolean active) {
        LogBuilder builder = new LogBuilder();
        builder.setTag(tag);
        LogLevel level = LogLevel.NONE;
        if (active) {
            level = LogLevel.FULL;
        }
        builder.getSettings().setDepth(3).setLevel(level);

        return builder;
    }

}
