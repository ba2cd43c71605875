package mega.log;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library used as an app would use it. Robolectric stands in for the device, and its log goes
 * to System.out so that the lines print. It asserts nothing: run it with
 * {@code mvn -q -B test -Dtest=MLogExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MLogExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;

        // Tracing off, as in a release build: on the JVM the caller prefix would name the frame
        // above the caller, as STACK_TRACE_INDEX counts ART's frames.
        MLog.init(Log.VERBOSE, false, "ExampleApp");
        MLog.setTagDetailLevel("Network", Log.INFO);

        MLog.v("verbose, under the default tag");
        MLog.d("debug, under the default tag");
        MLog.i("Network", "connected");
        MLog.d("Network", "dropped: below the tag's level");
        MLog.w("Network", "slow response");
        MLog.e("Storage", "write failed", new java.io.IOException("disk full"));
        MLog.simpleI("Plain", "no prefix, no filter");
    }
}
