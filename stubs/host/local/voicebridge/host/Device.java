// Host stand-in (Robolectric plays the device): what the user and the phone's system give the app,
// that is the permissions and the dialer role granted as a user would, a microphone paced at real
// time, and a USB headset plugged in.
package local.voicebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.telecom.TelecomManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Device {
    private Device() {
    }

    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
    }

    public static void holdDialerRole(Application app) {
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
    }

    /** Each recorder reads a steady tone (samples of 1000), 20 ms per 640 bytes; counts the recorders. */
    public static AtomicInteger pacedMicrophone() {
        AtomicInteger opened = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(recorder -> {
            opened.incrementAndGet();
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    return tone(data, offset, size);
                }
            };
        });
        return opened;
    }

    /** Reads the steady tone at real time; 0 once interrupted. */
    static int tone(byte[] data, int offset, int size) {
        try {
            // Pacing assumes 32 bytes per millisecond whatever format the recorder was opened
            // with, so 640 bytes sleep 20 ms; with an odd size the last byte is left unwritten but
            // still counted in the returned size.
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = offset; i + 1 < offset + size; i += 2) {
            data[i] = (byte) 0xe8;
            data[i + 1] = 0x03;
        }
        return size;
    }

    /** A USB headset: an input and an output, also offered as a communication device. */
    public static void usbHeadset(Context context) {
        AudioDeviceInfo input = new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_IN_USB_HEADSET, "USB", "usb"));
        AudioDeviceInfo output = new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_OUT_USB_HEADSET, "USB", "usb"));
        AudioManager audio = context.getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(input));
        shadowOf(audio).setOutputDevices(List.of(output));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(output));
    }
}
