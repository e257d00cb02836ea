package local.voicebridge;

import static android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC;
import static android.media.AudioDeviceInfo.TYPE_USB_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioRoutePolicyTest {
    @Test
    public void onlyTheAudioRoleIsStrict() {
        assertTrue(new AudioRoutePolicy("operator", -1, -1).check(TYPE_BUILTIN_MIC, 1, -1, 2));
        assertFalse(new AudioRoutePolicy("audio", -1, -1).check(TYPE_USB_HEADSET, -1, TYPE_USB_HEADSET, -1));
    }

    @Test
    public void failureLatchesOnlyAfterTheRouteWasVerified() {
        AudioRoutePolicy policy = new AudioRoutePolicy("audio", 5, 6);
        assertFalse(policy.check(TYPE_BUILTIN_MIC, 5, TYPE_USB_HEADSET, 6));
        assertFalse(policy.failed());
        assertTrue(policy.check(TYPE_USB_HEADSET, 5, TYPE_WIRED_HEADPHONES, 6));
        assertFalse(policy.check(TYPE_USB_HEADSET, 5, TYPE_USB_HEADSET, 7));
        assertTrue(policy.failed());
        assertFalse(policy.check(TYPE_USB_HEADSET, 5, TYPE_USB_HEADSET, 6));
    }

    @Test
    public void externalDevicesAreCableTypesOnlyWhileTheFlagHolds() {
        assertTrue(AudioRoutePolicy.externalInput(TYPE_USB_HEADSET, true));
        assertFalse(AudioRoutePolicy.externalInput(TYPE_USB_HEADSET, false));
        assertFalse(AudioRoutePolicy.externalInput(TYPE_WIRED_HEADPHONES, true));
        assertTrue(AudioRoutePolicy.externalOutput(TYPE_WIRED_HEADPHONES, true));
    }
}
