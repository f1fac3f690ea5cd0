/*
 * read asks the centre through the FSC client for the card's figures by Device.cardNumber and
 * keeps the parsed answer. isSuccess, parseResult and getResult all work on that answer, so read
 * must have returned 0 first, and close drops both tables.
 */
package framework.core;

import com.felicanetworks.mfc.FSC;

import waon.app.App;
import waon.core.Device;
import waon.core.Storage;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

/** The card's balance as the centre reads it through the FeliCa online client. */
public class CardReader {

    public static String resultCode;
    public static String memberStatus;

    private static Hashtable<String, String> response;
    private static Hashtable<String, String> result;

    /** 0 when the centre answered, 5 without the online client, 6 when the centre can't be reached. */
    public static int read() {
        FSC fsc = App.getFscService();
        if (fsc == null) {
            return 5;
        }
        try {
            // With Device not loaded, card_no goes out empty.
            response = Server.parse(fsc.exchange(Storage.getSetting("CENTER_SSL_URL"),
                    "func_id=31110&card_no=" + Device.cardNumber));
        }
        catch (ConnectException | SocketTimeoutException e) {
            // A refused connection or a timeout gives 6; any other I/O failure gives 7.
            return 6;
        }
        catch (IOException e) {
            return 7;
        }
        resultCode = response.get("result_cd");
        memberStatus = response.get("member_status");
        return 0;
    }

    public static boolean isSuccess() {
        return "OK".equals(response.get("read_status"));
    }

    public static void parseResult() {
        result = new Hashtable<String, String>(response);
        // The copy keeps every field and replaces moneyzandaka with its grouped form, so 12345
        // becomes 12,345.
        result.put("moneyzandaka", Util.formatNumber(response.get("moneyzandaka")));
    }

    public static Hashtable<String, String> getResult() {
        return result;
    }

    public static void close() {
        response = null;
        result = null;
    }
}
