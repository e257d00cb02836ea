package local.voicebridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioLevelMeterTest {
    @Test
    public void littleEndianSamplesGivePeakRmsAndZerosThenReset() {
        AudioLevelMeter meter = new AudioLevelMeter();
        meter.observe(new byte[] {0, 0, 0x00, (byte) 0x80, 0x10, 0x00, 0x7f}, 99);
        AudioLevelMeter.Stats stats = meter.drain();
        assertEquals(3, stats.samples);
        assertEquals(1, stats.zeroSamples);
        assertEquals(32768, stats.peak);
        assertEquals(18919, stats.rms);
        assertEquals(0, meter.drain().samples);
    }
}
