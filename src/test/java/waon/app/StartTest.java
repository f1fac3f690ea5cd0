package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void registeredCardReachesTheTopScreen() throws Exception {
        Host.center();
        Host.chip();
        Host.start(true);
        String shown = Host.at("TOP");
        assertTrue(shown, shown.contains("[KDFSZ1]") && shown.contains("ﾒﾆｭｰ"));
    }
}
