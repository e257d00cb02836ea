/*
 * Plays queued DTMF digits one at a time through the injected Output and Scheduler: each tone
 * plays for 180 ms, stops, and after 80 ms the next one starts. clear() bumps a generation
 * counter, so callbacks scheduled before it do nothing.
 */
package local.voicebridge;

import java.util.ArrayDeque;

/** Serial, bounded and reset-safe DTMF player built from short independent tones. */
public final class DtmfQueue {
  public interface Output { boolean active(); void play(char digit); void stop(); }
  public interface Scheduler { void after(Runnable task, long delayMs); }

  private final Output output;
  private final Scheduler scheduler;
  private final ArrayDeque<Character> digits = new ArrayDeque<>();
  private int generation;
  private boolean busy;
  private boolean playing;

  public DtmfQueue(Output output, Scheduler scheduler) {
    this.output = output;
    this.scheduler = scheduler;
  }

  public boolean offer(char digit) {
    // Rejects an invalid digit, an inactive output, or a queue already holding 32 digits.
    if (!Protocol.validDtmf(digit) || !output.active() || digits.size() >= 32) return false;
    digits.add(digit);
    // Starts playback only when idle; otherwise the running callback chain picks the digit up.
    if (!busy) next();
    return true;
  }

  private void next() {
    // If the output became inactive partway through, the remaining digits are discarded.
    if (!output.active()) {
      clear();
      return;
    }
    if (digits.isEmpty()) {
      busy = false;
      return;
    }
    busy = true;
    playing = true;
    // Scheduled callbacks compare this against generation, so any clear() after this point cancels
    // them.
    int owner = generation;
    try {
      output.play(digits.remove());
    } catch (RuntimeException error) {
      // A throwing play clears the queue before rethrowing, so busy is not left set.
      clear();
      throw error;
    }
    scheduler.after(() -> {
      if (owner != generation) return;
      stop();
      scheduler.after(() -> {
        if (owner == generation) next();
      }, 80);
    }, 180);
  }

  private void stop() {
    if (!playing) return;
    playing = false;
    try {
      output.stop();
    } catch (RuntimeException ignored) {
    }
  }

  public void clear() {
    // Incrementing generation invalidates both pending callbacks of the current tone.
    generation++;
    digits.clear();
    busy = false;
    stop();
  }
}
