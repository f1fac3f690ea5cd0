package framework.core;

/** The screen framework under its other name; waon.core.Screen holds it. */
public class Screen extends waon.core.Screen {

    public Screen(String id) {
        super(id);
    }
}
