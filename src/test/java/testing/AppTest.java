package testing;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app as Robolectric hosts it. The Application that Robolectric creates for each
 * test starts background loads: they end with the test, so that none reaches the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void finishBackgroundWork() {
        TestSupport.finishBackgroundWork();
    }
}
