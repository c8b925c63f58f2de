package testing;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/**
 * A test of the app against the stand-in server, which starts before the first Application.
 */
public abstract class ServerTest extends AppTest {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void restoreServer() {
        System.setProperty("policeradio.server", server.getAddress());
    }
}
