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
     * Runs the main looper until the condition holds, while background threads do their work.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting until " + what);
    }

    /**
     * Runs the main looper until the AsyncTasks' thread pool has no work left.
     */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("the background work is done", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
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
