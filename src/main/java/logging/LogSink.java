/*
 * An empty interface that declares no methods.
 */
package logging;

public interface LogSink {
}
