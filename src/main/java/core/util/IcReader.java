package core.util;

import android.content.Context;

import com.felicanetworks.mfc.Felica;

import waon.app.App;

import java.io.IOException;

/** Reads the card's balance and points for the widget through the bound FeliCa service. */
public class IcReader {

    /** 0 when the card was read. */
    public int read(Context context) {
        Felica felica = App.getFelicaService();
        if (felica == null) {
            return 1;
        }
        try {
            felica.open();
            CardData.load(felica);
            return 0;
        }
        catch (IOException e) {
            return 2;
        }
        finally {
            felica.close();
        }
    }

    public int getPoint() {
        return CardData.pointBalance;
    }
}
