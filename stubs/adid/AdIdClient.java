// Stand-in for an advertising-id service: it answers the id that the caller's own code (a test, or
// the example playing the device) set with setId, and null while none is set.
package adid;

import android.content.Context;

public final class AdIdClient {
    private static volatile String id;

    private AdIdClient() {
    }

    public static void setId(String id) {
        AdIdClient.id = id;
    }

    public static Info getInfo(Context context) {
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
