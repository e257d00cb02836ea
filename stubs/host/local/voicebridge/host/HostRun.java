// Host stand-in: the app's start under Robolectric, which plays the device. Opens MainActivity,
// logs in with -Drole, -Drelay and -Daccount, grants what the login guide asks for as a user
// would, and runs the app (with Services, Telephony and Device) until the relay closes the link.
// Not a test: surefire runs it only when named, as in the README.
package local.voicebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import java.time.Duration;

import local.voicebridge.MainActivity;
import local.voicebridge.R;
import local.voicebridge.RelayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Cable.Recorder.class, Cable.Track.class})
public class HostRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String role = System.getProperty("role", "phone");
        Device.pacedMicrophone();
        if ("audio".equals(role)) Device.usbHeadset(app);
        Telephony telephony = "phone".equals(role) ? new Telephony(app) : null;
        Services services = new Services(app);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.server)).setText(System.getProperty("relay", "ws://127.0.0.1:8765"));
        ((EditText) activity.findViewById(R.id.account)).setText(System.getProperty("account", "host"));
        ((RadioGroup) activity.findViewById(R.id.role)).check("phone".equals(role) ? R.id.role_phone
                : "audio".equals(role) ? R.id.role_audio : R.id.role_operator);
        ((Switch) activity.findViewById(R.id.remote)).setChecked(true);
        activity.findViewById(R.id.login).performClick();
        boolean connected = false;
        ShadowActivity.PermissionsRequest answered = null;
        while (!connected || RelayService.connected()) {
            connected |= RelayService.connected();
            if (shadowOf(activity).getNextStartedActivity() != null) {
                // The dialer role request: the user accepts it, which also grants the permissions.
                Device.holdDialerRole(app);
                Device.grantPermissions(app);
                screen.pause().resume();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                Device.grantPermissions(app);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            services.step();
            if (telephony != null) telephony.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("host: the relay closed the link");
        services.stop();
    }
}
