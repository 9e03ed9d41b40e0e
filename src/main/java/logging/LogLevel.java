/*
 * Two levels: LogSetup.create picks FULL when active and NONE otherwise.
 */
package logging;

public enum LogLevel {
    FULL, NONE;
}
