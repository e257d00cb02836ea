/*
 * Keeps redacted one-line events in a 128-line memory ring and appends them to current.log, which
 * is moved to previous.log when the next line would push it past maxBytes. Each event name and
 * field value passes through clean before it is stored. throttled rate-limits events by key and
 * later writes a log.repeated line counting the calls it dropped. After any file failure,
 * storageError is set and the instance stops writing files; recent() and export() then serve
 * memory only. The public instance methods are synchronized on the log.
 */
package local.voicebridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded, redact-before-append diagnostic ring retained across one file rotation. */
public final class DiagnosticLog {

  /**
   * Matches a secret-looking key, an optional quote and ':' or '=', then a value that is a Bearer
   * token, a quoted string or a run up to whitespace, ';', ',' or '}'; only the key is kept, e.g.
   * pwd=x1 becomes pwd=[REDACTED].
   */
  private static final Pattern SECRET = Pattern.compile(
      "(?i)(password|passwd|pwd|token|authorization|cookie|secret|密码|令牌)[\\\"']?\\s*[:=]\\s*(?:Bearer\\s+[^\\s;,}]+|\\\"[^\\\"]*\\\"|'[^']*'|[^\\s;,}]+)");
  private static final Pattern BEARER =
      Pattern.compile("(?i)Bearer\\s+[A-Za-z0-9._~+/-]+=*");
  /**
   * A digit run of 7 to 37 characters that may include spaces, parentheses and hyphens, with an
   * optional leading '+', not touching letters or digits; clean masks it only if it holds seven or
   * more digits.
   */
  private static final Pattern PHONE =
      Pattern.compile("(?<![A-Za-z0-9])\\+?[0-9][0-9 ()-]{5,35}[0-9](?![A-Za-z0-9])");
  /**
   * Group 1 keeps the label, the separator (ASCII or full-width colon, or '=') and an optional
   * quote; group 2 may be a single digit, so labelled numbers are masked whatever their length.
   */
  private static final Pattern LABELLED_PHONE = Pattern.compile(
      "(?i)((?:tel(?:ephone)?|phone|number|号码)[\\\"']?\\s*[:=：]\\s*[\\\"']?)"
          + "(\\+?[0-9](?:[0-9 ()-]{0,35}[0-9])?)");

  /**
   * Per-key throttle state: time of the last written event, its name, and how many calls were
   * dropped since then.
   */
  private static final class Gate {
    long suppressed;
    long last;
    String event;
    Gate(long last, String event) {
      this.last = last;
      this.event = event;
    }
  }

  private final File current;
  private final File previous;
  private final int maxBytes;
  private final LongSupplier clock;
  private final long started = System.nanoTime();
  /**
   * Eight characters of a random UUID tag every line, so lines from different instances sharing
   * the same files stay distinguishable; seq and elapsedMs restart for each instance.
   */
  private final String process = UUID.randomUUID().toString().substring(0, 8);
  private final ArrayDeque<String> recent = new ArrayDeque<>();
  private final Map<String, Gate> gates = new LinkedHashMap<>();
  private long sequence;
  /**
   * Empty while storage works; otherwise it holds the simple class name of the failure, and file
   * writes stop.
   */
  private String storageError = "";

  public DiagnosticLog(File directory, int maxBytes, LongSupplier clock) {
    // Clamped to 1024 to 524288 bytes; e.g. 100 becomes 1024, while 128 * 1024 is kept.
    this.maxBytes = Math.max(1024, Math.min(512 * 1024, maxBytes));
    this.clock = clock;
    current = directory == null ? null : new File(directory, "current.log");
    previous = directory == null ? null : new File(directory, "previous.log");
    if (directory != null) {
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("directory unavailable");
        }
        // Reads previous before current so the ring is in write order; each file contributes at
        // most its last maxBytes bytes.
        loadRecent(readFile(previous) + readFile(current));
      } catch (Exception error) {
        storageError = error.getClass().getSimpleName();
      }
    }
  }

  public static String clean(String key, Object value) {
    String name = key.toLowerCase(Locale.ROOT);
    // Checked before the null and Number cases, so a secret-looking key is redacted even for null
    // or numeric values; the match is on a substring, e.g. accessToken lowercases to contain
    // "token".
    if (name.matches(".*(password|passwd|token|authorization|cookie|secret|密码|令牌).*")) {
      return "[REDACTED]";
    }
    if (value == null) {
      return "null";
    }
    if (value instanceof Number || value instanceof Boolean) {
      return String.valueOf(value);
    }
    // The whole value is masked as one number and the pattern passes are skipped; e.g. key
    // remoteNumber with "+12 3456 7890" keeps the digits 1234567890 and becomes "+123****7890".
    if (name.matches(".*(?:number|phone|handle)$")) {
      return maskedNumber(String.valueOf(value));
    }
    String text = String.valueOf(value);
    // Secrets are replaced before any phone masking, so a digit-only token becomes [REDACTED]
    // rather than a partly visible masked number.
    text = SECRET.matcher(text).replaceAll("$1=[REDACTED]");
    text = BEARER.matcher(text).replaceAll("Bearer [REDACTED]");
    Matcher labelled = LABELLED_PHONE.matcher(text);
    StringBuffer maskedLabels = new StringBuffer();
    while (labelled.find()) {
      labelled.appendReplacement(maskedLabels,
          Matcher.quoteReplacement(labelled.group(1) + maskedNumber(labelled.group(2))));
    }
    labelled.appendTail(maskedLabels);
    text = maskedLabels.toString();
    // Correlation IDs are left unmasked; other digit runs of seven or more digits are masked.
    if (!name.matches("(?:callid|pendingcallid|requestid|connectionid)")) {
      Matcher matcher = PHONE.matcher(text);
      StringBuffer masked = new StringBuffer();
      while (matcher.find()) {
        String number = matcher.group();
        // Matches with fewer than seven digits are written back unchanged, e.g. "12-34 56".
        if (number.replaceAll("\\D", "").length() >= 7) {
          number = maskedNumber(number);
        }
        matcher.appendReplacement(masked, Matcher.quoteReplacement(number));
      }
      matcher.appendTail(masked);
      text = masked.toString();
    }
    // Escaping CR and LF keeps each event on one line, which loadRecent's split on newline relies
    // on.
    text = text.replace("\r", "\\r").replace("\n", "\\n").replace("\t", " ");
    return text.length() > 512 ? text.substring(0, 512) + "…" : text;
  }

  private static String maskedNumber(String value) {
    String digits = value.replaceAll("\\D", "");
    // Two or fewer digits are replaced by a fixed "***".
    if (digits.length() <= 2) {
      return "***";
    }
    String plus = value.trim().startsWith("+") ? "+" : "";
    // Up to seven digits keeps the first and last digit ("1234567" gives "1****7"); longer keeps
    // the first three and last four, and the leading '+' is kept.
    String visible = digits.length() <= 7
        ? digits.substring(0, 1) + "****" + digits.substring(digits.length() - 1)
        : digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    return plus + visible;
  }

  public synchronized void record(String event, Object... fields) {
    append(event, fields);
  }

  public synchronized void throttled(String key, String event, long intervalMs, Object... fields) {
    long now = clock.getAsLong();
    Gate gate = gates.get(key);
    // Suppresses only inside the interval after the last write; if the clock moved backwards (now
    // < last), the event passes and the gate restarts.
    if (gate != null && now - gate.last < intervalMs && now >= gate.last) {
      gate.suppressed++;
      return;
    }
    if (gate != null) {
      // Flushes a log.repeated line for the calls dropped in the window that is ending, before the
      // gate is replaced.
      summary(key, gate);
    }
    // Caps the map at 64 keys; LinkedHashMap iterates in insertion order, so the key inserted
    // earliest is evicted, after its pending count is summarised.
    if (gates.size() >= 64 && !gates.containsKey(key)) {
      String oldest = gates.keySet().iterator().next();
      summary(oldest, gates.remove(oldest));
    }
    gates.put(key, new Gate(now, event));
    append(event, fields);
  }

  private void summary(String key, Gate gate) {
    if (gate.suppressed > 0) {
      append("log.repeated", "key", key, "originalEvent", gate.event,
          "suppressed", gate.suppressed);
      gate.suppressed = 0;
    }
  }

  private void append(String event, Object... fields) {
    // Timestamp from the injected clock, formatted in UTC to milliseconds.
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    StringBuilder line = new StringBuilder()
        .append(utc.format(new Date(clock.getAsLong())))
        .append(" process=").append(process)
        .append(" seq=").append(++sequence)
        .append(" elapsedMs=").append((System.nanoTime() - started) / 1_000_000L)
        .append(" event=").append(clean("event", event)).append(' ');
    // Fields are key/value pairs; an unpaired trailing key is dropped, and at most 20 pairs are
    // written.
    for (int i = 0; i + 1 < fields.length && i < 40; i += 2) {
      // Characters outside letters, digits, '_', '.' and '-' become '_', so a key cannot add
      // spaces or '=' to the line; the sanitized key also selects clean's rules.
      String key = String.valueOf(fields[i]).replaceAll("[^A-Za-z0-9_.-]", "_");
      line.append(key).append('=').append(clean(key, fields[i + 1])).append(' ');
    }
    String text = line.toString();
    // One byte is reserved for the newline; characters are trimmed one at a time, re-encoding each
    // time, until the UTF-8 length fits below min(maxBytes, 4096).
    int limit = Math.min(maxBytes, 4096) - 1;
    while (text.getBytes(StandardCharsets.UTF_8).length > limit) {
      text = text.substring(0, text.length() - 1);
    }
    text += "\n";
    recent.addLast(text);
    // The memory ring keeps only the newest 128 lines.
    while (recent.size() > 128) {
      recent.removeFirst();
    }
    if (current != null && storageError.isEmpty()) {
      try {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Rotation happens before the write and replaces any previous.log, so a line never spans
        // the two files; a missing file reports length 0.
        if (current.length() + bytes.length > maxBytes && current.exists()) {
          Files.move(current.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (FileOutputStream output = new FileOutputStream(current, true)) {
          output.write(bytes);
        }
      } catch (Exception error) {
        // After this, file writes stop for this instance; the line is still kept in the memory
        // ring.
        storageError = error.getClass().getSimpleName();
      }
    }
  }

  private String readFile(File file) throws IOException {
    if (file == null || !file.exists()) {
      return "";
    }
    try (FileInputStream input = new FileInputStream(file)) {
      // Seeks to the last maxBytes bytes; a skip that returns 0 ends early. The first line read
      // can start mid-line, or in the middle of a UTF-8 character.
      long skip = Math.max(0, file.length() - maxBytes);
      while (skip > 0) {
        long skipped = input.skip(skip);
        if (skipped <= 0) {
          break;
        }
        skip -= skipped;
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      // Each read is limited to the space left under maxBytes, so at most maxBytes bytes are
      // returned.
      while ((count = input.read(buffer, 0, Math.min(buffer.length, maxBytes - output.size())))
          > 0) {
        output.write(buffer, 0, count);
        if (output.size() >= maxBytes) {
          break;
        }
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private void loadRecent(String value) {
    // Empty segments are skipped, and the ring is trimmed after each line, so at most 128 lines
    // remain.
    for (String line : value.split("\n")) {
      if (!line.isEmpty()) {
        recent.addLast(line + "\n");
      }
      while (recent.size() > 128) {
        recent.removeFirst();
      }
    }
  }

  public synchronized String recent() {
    StringBuilder output = new StringBuilder();
    // A header line signals that the output comes from memory because storage failed.
    if (!storageError.isEmpty()) {
      output.append("storage.error=").append(storageError).append(" (memory fallback)\n");
    }
    for (String line : recent) {
      output.append(line);
    }
    return output.toString();
  }

  public synchronized String export() {
    // Writes pending suppressed counts first so they appear in the export; summary zeroes each
    // count, so a later export does not repeat them.
    for (Map.Entry<String, Gate> entry : gates.entrySet()) {
      summary(entry.getKey(), entry.getValue());
    }
    // With no directory, or after a storage failure, only the memory lines are returned; a read
    // failure here also switches to memory.
    if (current == null || !storageError.isEmpty()) {
      return recent();
    }
    try {
      return readFile(previous) + readFile(current);
    } catch (Exception error) {
      storageError = error.getClass().getSimpleName();
      return recent();
    }
  }
}
