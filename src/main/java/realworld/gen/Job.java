/*
 * Tracks one generation run. A worker thread calls stage and sub to report progress, log to report
 * messages, stat to record results, and fail or finish at the end. Another thread reads the state
 * through snapshot or the accessors. The object's monitor guards all mutable fields except the
 * volatile cancel flag. Cancellation takes effect only at the next stage or sub call, which then
 * throws CancellationException. Quiet jobs keep no log lines and print nothing.
 */
package realworld.gen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

/** État d'une génération en cours. */
public final class Job {
    /**
     * The first 8 characters of a random UUID, so uniqueness across jobs is likely but not
     * enforced.
     */
    public final String id = UUID.randomUUID().toString().substring(0, 8);
    private final List<String> log = new ArrayList<>();
    private String stage = "En attente";
    private double progress = 0;
    private double stageStart = 0, stageWeight = 0;
    private String error = null;
    private boolean done = false;
    private Path worldDir;
    private final Map<String, Object> stats = new LinkedHashMap<>();
    // Annulation. Les jobs "silent" ne journalisent rien (ni liste, ni console).
    private volatile boolean cancelled = false;
    private boolean silent = false;

    public static Job quiet() { Job j = new Job(); j.silent = true; return j; }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
    private void checkCancelled() {
        if (cancelled) throw new CancellationException("Génération annulée");
    }

    public synchronized void stage(String name, double start, double weight) {
        checkCancelled();
        // Progress jumps to the stage's start, even if an earlier stage left it higher.
        this.stage = name; this.stageStart = start; this.stageWeight = weight; this.progress = start;
        log("▶ " + name);
    }
    public synchronized void sub(double f) {
        checkCancelled();
        // f is clamped to [0,1], so a stage never exceeds its share. For example, start 0.2,
        // weight 0.5 and f 0.4 give 0.2 + 0.5 × 0.4 = 0.4.
        progress = stageStart + stageWeight * Math.max(0, Math.min(1, f));
    }
    public synchronized void log(String msg) {
        if (silent) return;
        log.add(msg);
        System.out.println("[" + id + "] " + msg);
    }
    /**
     * Sets only the error and leaves done false, so callers check error and done separately.
     */
    public synchronized void fail(String msg) { this.error = msg; log("✖ " + msg); }
    /**
     * Does not check cancellation and forces progress to 1 whatever the last stage reached.
     */
    public synchronized void finish(Path dir) { this.done = true; this.worldDir = dir; progress = 1; stage = "Terminé"; }
    public synchronized void stat(String k, Object v) { stats.put(k, v); }

    /** État courant + lignes de log depuis l'index donné. */
    public synchronized Map<String, Object> snapshot(int since) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id); m.put("stage", stage); m.put("progress", progress);
        m.put("error", error); m.put("done", done);
        m.put("world", worldDir == null ? null : worldDir.toString());
        // A since past the end yields an empty list. Passing back the returned logSize as the next
        // since fetches only new lines.
        m.put("log", new ArrayList<>(log.subList(Math.min(since, log.size()), log.size())));
        m.put("logSize", log.size());
        m.put("stats", new LinkedHashMap<>(stats));
        return m;
    }
    public synchronized Path worldDir() { return worldDir; }
    public synchronized String stageName() { return stage; }
    public synchronized double progress() { return progress; }
    public synchronized String error() { return error; }
    public synchronized boolean isDone() { return done; }
    public synchronized List<String> lastLines(int n) {
        // An n larger than the log returns every line, copied so later logging cannot affect it.
        return new ArrayList<>(log.subList(Math.max(0, log.size() - n), log.size()));
    }
}
