/*
 * Accumulates level statistics over 16-bit little-endian PCM chunks, and drain() returns a
 * snapshot and resets the counters, so each Stats covers only the audio observed since the
 * previous drain; both methods hold the object lock.
 */
package local.voicebridge;

/** 16位小端PCM的采样数、静音数、峰值和均方根统计。 */
public final class AudioLevelMeter {
  private long samples;
  private long zeroSamples;
  private double squares;
  private int peak;

  public synchronized void observe(byte[] data, int length) {
    // Clamps to the array size and clears the low bit, so a trailing odd byte is ignored; e.g.
    // length 7 on an 8-byte array reads 6 bytes, three samples.
    int usable = Math.min(data.length, length) & ~1;
    for (int i = 0; i < usable; i += 2) {
      short value = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
      // The short is widened to int before Math.abs, so -32768 yields a magnitude of 32768.
      int magnitude = Math.abs(value);
      samples++;
      if (value == 0) {
        zeroSamples++;
      }
      peak = Math.max(peak, magnitude);
      squares += (double) value * value;
    }
  }

  public synchronized Stats drain() {
    // RMS is the rounded square root of the mean square, and is zero when no samples were seen;
    // e.g. samples 3 and -4 give sqrt(25 / 2) ≈ 3.54, rounded to 4.
    Stats result = new Stats(samples, zeroSamples, peak,
        samples == 0 ? 0 : (int) Math.round(Math.sqrt(squares / samples)));
    samples = 0;
    zeroSamples = 0;
    squares = 0;
    peak = 0;
    return result;
  }

  public static final class Stats {
    public final long samples;
    public final long zeroSamples;
    public final int peak;
    public final int rms;

    Stats(long samples, long zeroSamples, int peak, int rms) {
      this.samples = samples;
      this.zeroSamples = zeroSamples;
      this.peak = peak;
      this.rms = rms;
    }
  }
}
