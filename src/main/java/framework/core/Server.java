package framework.core;

import java.util.Hashtable;

/** The centre's requests under their other names; waon.core.Server holds them. */
public class Server extends waon.core.Server {

    public static int send(String id, RequestParams params) {
        return request(id, params);
    }

    public static Hashtable<String, String> getResult() {
        return getResponse();
    }
}
