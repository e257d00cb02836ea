/*
 * Checks CaptureRouteGate, which counts incoming capture buffers against the unit size given at
 * construction and lets audio through only after enough has passed on the same route. A 640-byte
 * buffer counts as two 320-byte units, so two are held back and the third passes.
 */
package local.voicebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptureRouteGateTest {
    @Test
    public void holdsBackFourBuffersOfExternalAudioAndRestartsOnAnyOtherRoute() {
        CaptureRouteGate gate = new CaptureRouteGate(320);
        assertFalse(gate.allow(true, true, 640));
        assertFalse(gate.allow(true, true, 640));
        assertTrue(gate.allow(true, true, 640));
        // Clearing the second flag here, or a zero-length buffer at 39, starts the count over, so
        // the buffers after it are held again.
        assertFalse(gate.allow(true, false, 640));
        assertFalse(gate.allow(true, true, 1280));
        assertFalse(gate.allow(true, true, 0));
        assertFalse(gate.allow(true, true, 1280));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownBufferSizeIsRefused() {
        // A unit size of zero cannot be counted against and is refused by the constructor.
        new CaptureRouteGate(0);
    }
}
