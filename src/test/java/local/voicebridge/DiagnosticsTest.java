/*
 * Checks the static Diagnostics facade end to end. After initialize with a directory and context
 * with a role and account, every event and failure carries both, a failure adds the exception's
 * simple class name and message, and export puts a versioned header line before the records.
 */
package local.voicebridge;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsReachTheStoreInOrderWithRoleAndAccountUnderTheExportHeader() throws Exception {
        Diagnostics.initialize(folder.newFolder("diagnostics"));
        Diagnostics.context("audio", "acct");
        Diagnostics.event("first", "n", 1);
        Diagnostics.failure("second", new IllegalStateException("broken"), "n", 2);
        String export = Diagnostics.export();
        assertTrue(export, export.startsWith("声桥诊断日志 V" + Diagnostics.VERSION + "\n"));
        int first = export.indexOf("event=first role=audio account=acct n=1");
        int second = export.indexOf(
                "event=second role=audio account=acct n=2 errorClass=IllegalStateException error=broken");
        // first must be above zero because the header occupies the start of the export.
        assertTrue(export, first > 0 && second > first);
    }
}
