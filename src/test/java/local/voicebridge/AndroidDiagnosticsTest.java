package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.telecom.Call;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The names the diagnostics and the status line give to devices and call states. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDiagnosticsTest {
    @Test
    public void routesListEveryDeviceByName() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_IN_BUILTIN_MIC, "mic", ""))));
        shadowOf(audio).setOutputDevices(List.of(new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "jack", ""))));
        assertEquals("type=BUILTIN_MIC,source=true,sink=false;type=WIRED_HEADPHONES_OUTPUT_ONLY,"
                + "source=false,sink=true", AndroidDiagnostics.routes(app));
        assertEquals("TYPE_99", AndroidDiagnostics.audioType(99));
    }

    @Test
    public void stateNamesShowUnlistedStatesByNumber() {
        assertEquals("本机来电", PhoneController.stateName(Call.STATE_RINGING));
        assertEquals("本机拨号中", PhoneController.stateName(Call.STATE_CONNECTING));
        assertEquals("本机电话状态：" + Call.STATE_AUDIO_PROCESSING,
                PhoneController.stateName(Call.STATE_AUDIO_PROCESSING));
    }
}
