// Host stand-in (Robolectric plays the device): the audio cable's routing. The system accepts the
// device that the app prefers for its recorder and track and routes them to it; the recorder reads
// the paced tone of Device's microphone. Robolectric's own recorder shadow is final, so Recorder
// takes its place.
package local.voicebridge.host;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

public final class Cable {
    private Cable() {
    }

    @Implements(AudioRecord.class)
    public static class Recorder {
        private AudioDeviceInfo routed;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Fixed at 1280 bytes for any rate, channel mask or format, whereas AudioRecord's real
            // minimum depends on them and on the hardware.
            return 1280;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_get_buffer_size_in_frames() {
            return 640;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            return Device.tone(data, offset, size);
        }

        @Implementation
        protected boolean setPreferredDevice(AudioDeviceInfo device) {
            routed = device;
            // Takes any device and reports success, even an output device, whereas AudioRecord
            // returns false for a device that is not a source; getRoutedDevice then just gives
            // back this choice.
            return true;
        }

        @Implementation
        protected AudioDeviceInfo getRoutedDevice() {
            return routed;
        }
    }

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        private AudioDeviceInfo routed;

        @Implementation
        protected boolean setPreferredDevice(AudioDeviceInfo device) {
            routed = device;
            return true;
        }

        @Override
        @Implementation
        protected AudioDeviceInfo getRoutedDevice() {
            return routed;
        }
    }
}
