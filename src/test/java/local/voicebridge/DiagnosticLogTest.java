/*
 * Exercises DiagnosticLog on its own. The static clean method redacts secrets by field name and by
 * pattern, masks phone-like digit runs, escapes line breaks and truncates. An instance writes
 * plain or throttled records to memory or to rotating files, and reads time only from the injected
 * clock, so throttle windows can be stepped exactly.
 */
package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticLogTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Moved only by hand; the throttle test advances it by exactly one interval.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000);

    @Test
    public void cleanRedactsSecretsAndMasksNumbersButKeepsCorrelationIds() {
        // A field whose name marks it as secret is redacted whole, whatever its value.
        assertEquals("[REDACTED]", DiagnosticLog.clean("roomToken", "abc"));
        assertEquals("login token=[REDACTED] ok", DiagnosticLog.clean("message", "login token=abc123 ok"));
        // The header form loses its scheme too and becomes a single key=value pair.
        assertEquals("Authorization=[REDACTED]", DiagnosticLog.clean("message", "Authorization: Bearer xyz.1"));
        assertEquals("sent Bearer [REDACTED]", DiagnosticLog.clean("message", "sent Bearer xyz.1"));
        // A five-digit number keeps its first and last digit around four stars; the eleven-digit
        // run below keeps three in front and four behind.
        assertEquals("number=1****6", DiagnosticLog.clean("message", "number=10086"));
        assertEquals("call 138****8000 now", DiagnosticLog.clean("message", "call 13800138000 now"));
        // The plus sign stays, and the longer run is masked the same way: three digits kept in
        // front and four behind.
        assertEquals("+861****8000", DiagnosticLog.clean("localPhone", "+8613800138000"));
        // Clock times and short counts are not treated as numbers to mask.
        assertEquals("at 12:30 x3", DiagnosticLog.clean("message", "at 12:30 x3"));
        // callId is exempt, so a call can be followed across records even when its id is all
        // digits.
        assertEquals("13800138000", DiagnosticLog.clean("callId", "13800138000"));
    }

    @Test
    public void cleanEscapesLineBreaksAndCutsAt512() {
        assertEquals("a\\nb\\rc d", DiagnosticLog.clean("message", "a\nb\rc\td"));
        String cut = DiagnosticLog.clean("message", "x".repeat(600));
        // 512 kept characters plus one ellipsis character gives 513.
        assertEquals(513, cut.length());
        assertTrue(cut.endsWith("x…"));
    }

    @Test
    public void throttledWritesOncePerIntervalThenSummarisesTheSuppressed() {
        // A null directory keeps records in memory only.
        DiagnosticLog log = new DiagnosticLog(null, 4096, clock::get);
        log.throttled("k", "level", 5000, "n", 1);
        log.throttled("k", "level", 5000, "n", 2);
        log.throttled("k", "level", 5000, "n", 3);
        // One full interval later the window reopens, so n=4 is written, preceded by a summary of
        // the two calls dropped.
        clock.addAndGet(5000);
        log.throttled("k", "level", 5000, "n", 4);
        String text = log.recent();
        assertFalse(text.contains("n=2"));
        assertTrue(text.indexOf("event=log.repeated key=k originalEvent=level suppressed=2")
                < text.indexOf("n=4"));
        log.throttled("k", "level", 5000, "n", 5);
        // n=5 falls inside the new window; export still reports that one held-back call, although
        // no later write has closed the window.
        assertTrue(log.export().contains("suppressed=1"));
    }

    @Test
    public void filesRotateToPreviousAndReloadTheLast128Lines() throws Exception {
        File dir = folder.newFolder("logs");
        DiagnosticLog log = new DiagnosticLog(dir, 1024, clock::get);
        // Two hundred records overflow the 1024-byte limit, so current.log is moved to
        // previous.log at least once and stays within the limit.
        for (int i = 0; i < 200; i++) log.record("e", "i", i);
        assertTrue(new File(dir, "previous.log").exists());
        assertTrue(new File(dir, "current.log").length() <= 1024);
        // A new instance on the same directory reloads from disk, keeping only the newest 128
        // lines, the last being i=199.
        DiagnosticLog reloaded = new DiagnosticLog(dir, 512 * 1024, clock::get);
        String recent = reloaded.recent();
        assertTrue(recent.contains("i=199"));
        assertTrue(recent.split("\n").length <= 128);
    }

    @Test
    public void unusableDirectoryFallsBackToMemory() throws Exception {
        // A plain file where the directory should be makes file storage fail with IOException.
        File notADirectory = folder.newFile("taken");
        DiagnosticLog log = new DiagnosticLog(notADirectory, 4096, clock::get);
        log.record("kept", "n", 1);
        String export = log.export();
        // The export leads with the storage error and still holds the record kept in memory.
        assertTrue(export.startsWith("storage.error=IOException (memory fallback)\n"));
        assertTrue(export.contains("event=kept"));
        // No .log file may appear beside the blocking file.
        assertEquals(0, Files.list(folder.getRoot().toPath()).filter(p -> p.toString().endsWith(".log")).count());
    }
}
