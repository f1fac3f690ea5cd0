package framework.core;

import waon.core.MessageDialog;

/** The message screen under its other name; MessageDialog holds it. */
public class MessageScreen extends MessageDialog {

    public MessageScreen(int type, String text) {
        super(type, text);
    }
}
