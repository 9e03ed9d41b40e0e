/*
 * Implements Logger by passing each call unchanged to the android.util.Log method of the same
 * priority. The tag and message end up in logcat, and wtf goes to Log.wtf.
 */
package logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

}
