package waon.app;

import center.CenterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs App under Robolectric, its host here, against the centre stand-in on localhost,
 * with the sample chip (or the one that -Dchip names) held to the reader, and prints the first
 * screen that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CenterServer.start(new File("stubs/center/data"));
        System.setProperty("felica.chip", System.getProperty("chip"));
        Host.start(true);
        System.out.println("--- " + App.class.getName() + " shows:\n" + Host.at(null));
        CenterServer.stop();
    }
}
