/*
 * Checks CallDiagnostics.endedReason, which turns a DisconnectCause code, label, description and
 * reason into one log line. The code appears with its constant name, line breaks are escaped, and
 * digit runs are masked and token values hidden as DiagnosticLog does.
 */
package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telecom.DisconnectCause;

import org.junit.Test;

public class CallDiagnosticsTest {
    @Test
    public void endedReasonIsRedactedOneLineAndCutAt200() {
        String reason = CallDiagnostics.endedReason(DisconnectCause.BUSY, "line\nbusy",
                "call 13800138000", "token=abc");
        assertEquals("电话已结束 code=7 BUSY label=line\\nbusy description=call 138****8000"
                + " reason=token=[REDACTED]", reason);
        // A 300-character label alone gives exactly 200 characters, so the cap holds for the whole
        // line.
        assertEquals(200, CallDiagnostics.endedReason(DisconnectCause.REMOTE, "x".repeat(300), null, null).length());
        // A code with no known constant still prints its number, followed by UNKNOWN.
        assertTrue(CallDiagnostics.endedReason(99, null, null, null).contains("code=99 UNKNOWN"));
    }
}
