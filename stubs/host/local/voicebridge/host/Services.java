// Host stand-in (Robolectric plays the device): runs RelayService when the app starts it and ends
// it when the app stops it, as the system would.
package local.voicebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import local.voicebridge.RelayService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Services {
    private final Application app;
    private ServiceController<RelayService> relay;

    public Services(Application app) {
        this.app = app;
    }

    public void step() {
        while (shadowOf(app).getNextStoppedService() != null) stop();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (relay == null) relay = Robolectric.buildService(RelayService.class, started).create();
            // Every start passes flags 0 and start id 1, whereas the system gives each start a
            // new, rising id.
            relay.startCommand(0, 1);
        }
    }

    public void stop() {
        if (relay != null) relay.destroy();
        relay = null;
    }
}
