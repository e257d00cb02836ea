/*
 * Checks Protocol: a plus-prefixed number is valid but one containing a semicolon is not, and # is
 * a keypad key while A is not.
 */
package local.voicebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {
    @Test
    public void numbersAndKeys() {
        assertTrue(Protocol.validNumber("+8613800138000"));
        assertFalse(Protocol.validNumber("10086;drop"));
        assertTrue(Protocol.validDtmf('#'));
        assertFalse(Protocol.validDtmf('A'));
    }
}
