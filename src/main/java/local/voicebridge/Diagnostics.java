/*
 * Static front end that runs log calls against one DiagnosticLog on a single daemon worker with a
 * 512-task queue, so callers do not wait on disk. A rejected task is dropped and counted, and the
 * next task that runs first records log.queue_dropped with that count. Each event is prefixed with
 * the role and account set by the last context() call. Until initialize() runs, the log has no
 * directory and keeps lines in memory only.
 */
package local.voicebridge;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Process-wide asynchronous front end to a single DiagnosticLog. */
public final class Diagnostics {
  public static final String VERSION = "0.1.10";

  /**
   * Tasks read this field when they run, so tasks queued before initialize() may write to the new
   * log.
   */
  private static volatile DiagnosticLog store =
      new DiagnosticLog(null, 128 * 1024, System::currentTimeMillis);
  private static volatile String[] context = {"none", "none"};
  private static final AtomicLong dropped = new AtomicLong();
  private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1,
      1,
      0,
      TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<Runnable>(512),
      task -> {
        Thread thread = new Thread(task, "voice-diagnostics");
        thread.setDaemon(true);
        return thread;
      },
      new ThreadPoolExecutor.AbortPolicy());

  private Diagnostics() {}

  public static synchronized void initialize(File directory) {
    store = new DiagnosticLog(directory, 128 * 1024, System::currentTimeMillis);
    event("process.start", "version", VERSION);
  }

  public static void context(String role, String localPhone) {
    // A single array is swapped in so fields() always reads a role and account from the same call.
    context = new String[] {role, localPhone};
  }

  private static Object[] fields(Object... extra) {
    String[] value = context;
    // Role and account come first, then the caller's pairs; the objects are only formatted later,
    // on the worker.
    Object[] output = new Object[extra.length + 4];
    output[0] = "role";
    output[1] = value[0];
    output[2] = "account";
    output[3] = value[1];
    System.arraycopy(extra, 0, output, 4, extra.length);
    return output;
  }

  private static void submit(Runnable task) {
    try {
      worker.execute(() -> {
        try {
          // getAndSet(0) claims the drop count, so each batch of drops is reported once.
          long count = dropped.getAndSet(0);
          if (count > 0) {
            store.record("log.queue_dropped", "count", count);
          }
          // Exceptions from the task are swallowed so a failing record call does not propagate out
          // of the worker task.
          task.run();
        } catch (Exception ignored) {
        }
      });
    } catch (RejectedExecutionException rejected) {
      dropped.incrementAndGet();
    }
  }

  public static void event(String name, Object... fields) {
    Object[] value = fields(fields);
    submit(() -> store.record(name, value));
  }

  public static void limited(String name, String event, Object... fields) {
    Object[] value = fields(fields);
    // Every name uses a fixed 5-second throttle window.
    submit(() -> store.throttled(name, event, 5_000, value));
  }

  public static void failure(String event, Throwable error, Object... fields) {
    // Appends errorClass and error pairs after the caller's fields; a null message is written as
    // "null" by clean.
    Object[] value = Arrays.copyOf(fields, fields.length + 4);
    value[fields.length] = "errorClass";
    value[fields.length + 1] = error.getClass().getSimpleName();
    value[fields.length + 2] = "error";
    value[fields.length + 3] = error.getMessage();
    event(event, value);
  }

  public static String recent() {
    return store.recent();
  }

  public static String export() {
    try {
      // Queued behind earlier tasks on the same worker, so the export includes events submitted
      // before it.
      return worker.submit(() -> {
        long count = dropped.getAndSet(0);
        if (count > 0) {
          store.record("log.queue_dropped", "count", count);
        }
        return "声桥诊断日志 V" + VERSION + "\n"
            + "时间为UTC；每行process/seq/elapsedMs可关联事件顺序。\n"
            + "号码已遮盖；无密码、令牌、按键内容或录音。\n"
            + store.export();
      }).get(4, TimeUnit.SECONDS);
    } catch (Exception ignored) {
      // On timeout, a full queue or any other failure, the memory lines are returned instead of
      // the files.
      return "日志快照未完全同步，队列可能繁忙。\n" + store.recent();
    }
  }
}
