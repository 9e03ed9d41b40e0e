/*
 * Six logging calls, one per priority, each taking a tag and a message.
 */
package logging;

public interface Logger {

    public void info(String tag, String msg);

    public void error(String tag, String msg);

    public void verbose(String tag, String msg);

    public void wtf(String tag, String msg);

    public void warn(String tag, String msg);

    public void debug(String tag, String msg);

}
