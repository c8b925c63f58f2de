package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.media.RadioService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server, waiting for the app's background work, and the
 * RadioService that Robolectric hands to bindService.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server and points the app at it. Call it before the Application is
     * created (in @BeforeClass), since the Application starts loading feeds at once.
     */
    public static StandInServer startServer() throws IOException {
        StandInServer server = new StandInServer(0, new File("stubs/standin/feeds.tsv"));
        System.setProperty("policeradio.server", server.getAddress());
        return server;
    }

    public static PoliceRadioApplication app() {
        return (PoliceRadioApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition has held the given number of times in a row, 20 ms
     * apart, while background threads do their work.
     */
    private static void waitUntil(String what, int times, BooleanSupplier condition) {
        int held = 0;
        for (int i = 0; i < 500 && held < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            held = condition.getAsBoolean() ? held + 1 : 0;
            if (held < times) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (held < times) {
            fail("Timed out waiting until " + what);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 1, condition);
    }

    /**
     * Runs the main looper until the AsyncTasks' thread pool has been idle for a while: a task
     * just handed to a new thread does not count as active yet.
     */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("the background work is done", 3, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Creates the RadioService that binding to it yields, as the Android host would.
     */
    public static RadioService createRadioService() {
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RadioService.class), service.onBind(new Intent()));
        return service;
    }
}
