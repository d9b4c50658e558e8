// Stand-in for the maker's background services SDK, which no registry serves and which talks to
// the maker's servers: it only keeps the context it is started with.
package base.services.core;

import android.content.Context;

public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();
    private Context context;

    public static ServiceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
