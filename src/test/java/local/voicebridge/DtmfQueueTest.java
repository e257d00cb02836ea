/*
 * Drives DtmfQueue with a fake output that records each play and stop with the current fake time,
 * and a fake scheduler that keeps tasks in a time-ordered map. runFor then runs due tasks in
 * order, so tone lengths and gaps can be asserted to the millisecond without real waiting.
 */
package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class DtmfQueueTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Keyed by due time; the earliest entry always runs first.
     */
    private final TreeMap<Long, Runnable> tasks = new TreeMap<>();
    private long now;
    private boolean active = true;
    private boolean failing;

    private final DtmfQueue queue = new DtmfQueue(new DtmfQueue.Output() {
        public boolean active() {
            return active;
        }

        public void play(char digit) {
            if (failing) throw new IllegalStateException("tone failed");
            heard.add(now + " play " + digit);
        }

        public void stop() {
            heard.add(now + " stop");
        }
    }, (task, delay) -> {
        // Two tasks due at the same instant get distinct keys by moving the later one on a
        // millisecond, so neither is lost and their order is kept.
        long at = now + delay;
        while (tasks.containsKey(at)) at++;
        tasks.put(at, task);
    });

    /**
     * Each task sets now to its own due time before running, so whatever it schedules is counted
     * from that moment; tasks due after end stay queued.
     */
    private void runFor(long ms) {
        long end = now + ms;
        while (!tasks.isEmpty() && tasks.firstKey() <= end) {
            now = tasks.firstKey();
            tasks.pollFirstEntry().getValue().run();
        }
        now = end;
    }

    @Test
    public void tonesPlayOneAtATimeFor180msWith80msGaps() {
        assertTrue(queue.offer('1'));
        assertTrue(queue.offer('2'));
        runFor(1000);
        // Digit 1 plays at once on offer and stops at 180; digit 2 starts 80 ms later at 260 and
        // stops at 440.
        assertEquals(List.of("0 play 1", "180 stop", "260 play 2", "440 stop"), heard);
    }

    @Test
    public void queueHoldsAtMost32WaitingDigits() {
        // The first offer starts playing at once, so 33 accepted offers mean 32 waiting; the next
        // is refused, and A is refused too.
        for (int i = 0; i < 33; i++) assertTrue(queue.offer('5'));
        assertFalse(queue.offer('5'));
        assertFalse(queue.offer('A'));
    }

    @Test
    public void clearStopsTheToneAndDropsLaterCallbacks() {
        queue.offer('1');
        queue.offer('2');
        queue.clear();
        runFor(1000);
        // clear stops the sounding tone at time 0, and the stop and play tasks already scheduled
        // then do nothing.
        assertEquals(List.of("0 play 1", "0 stop"), heard);
    }

    @Test
    public void inactiveOutputDropsTheRest() {
        queue.offer('1');
        queue.offer('2');
        active = false;
        runFor(1000);
        // With the output inactive by the time of the stop, digit 2 never plays and later offers
        // are refused.
        assertFalse(queue.offer('3'));
        assertEquals(List.of("0 play 1", "180 stop"), heard);
    }

    @Test
    public void failedPlayEmptiesTheQueue() {
        failing = true;
        try {
            queue.offer('1');
            fail();
        } catch (IllegalStateException expected) {
        }
        failing = false;
        assertTrue(queue.offer('2'));
        runFor(1000);
        // The failing play is followed by a stop and leaves the queue empty, so digit 2 plays at
        // once as if nothing came before.
        assertEquals(List.of("0 stop", "0 play 2", "180 stop"), heard);
    }
}
