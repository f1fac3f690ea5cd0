/*
 * Shows a waiting message while a second thread loads CardData and three more values from value
 * block 2. The thread closes the screen itself, and display then waits for the thread and shows
 * error KMMZ3U when the read failed. The results sit in static fields that isLoaded and getValue
 * expose after display returns.
 */
package framework.core;

import com.felicanetworks.mfc.Felica;

import waon.app.App;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A short screen that reads the card into CardData and its own values (REM_VAL_LMT, SCRTY_CD,
 * JMB_NO), shows the error when it can't, and closes.
 */
public class CardInfo extends Screen {

    private static boolean loaded;
    private static final Hashtable<String, String> values = new Hashtable<String, String>();

    public CardInfo(String id) {
        super(id);
        drawText(Config.getMessage("MSG_KMMZ3W"), 8, drawHeader(MessageScreen.headerImage, 0, 0) + 16);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String getValue(String key) {
        return values.get(key);
    }

    @Override
    public void display() {
        // Cleared first so that a success from an earlier display is not reported.
        loaded = false;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                loaded = read();
                // Closing from the reader thread ends the key loop in super.display without any
                // key press.
                close();
            }
        });
        reader.start();
        super.display();
        try {
            reader.join();
        }
        catch (InterruptedException e) {
            throw new App.StopThreadException();
        }
        if (!loaded) {
            Util.showErrorCode("KMMZ3U");
        }
    }

    private static boolean read() {
        Felica felica = App.getFelicaService();
        if (felica == null) {
            return false;
        }
        try {
            felica.open();
            CardData.load(felica);
            // load took only the first four bytes of this block; bytes 4 to 14 are decoded here.
            byte[] block = felica.read(0x2000, 2);
            values.put("REM_VAL_LMT", String.valueOf(CardData.number(block, 4, 4)));
            values.put("SCRTY_CD", CardData.bcd(block, 8, 2));
            values.put("JMB_NO", CardData.bcd(block, 10, 5));
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
