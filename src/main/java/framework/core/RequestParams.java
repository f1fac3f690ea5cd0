package framework.core;

/** Request fields under their other name; the mode is waon.core's type. */
public class RequestParams extends waon.core.RequestParams {

    public void setMode(int mode) {
        setType(mode);
    }
}
