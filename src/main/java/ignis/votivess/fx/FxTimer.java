package ignis.votivess.fx;

/**
 * Аккумулятор тиков фиксированного шага. За кадр выдаётся не больше maxSteps шагов;
 * если после лага накопилось больше, излишек отбрасывается.
 */
public final class FxTimer {
    private final long stepNanos;
    private final int maxSteps;
    private long lastNanos = Long.MIN_VALUE;
    private long acc;
    private long steps;

    public FxTimer(long stepMs, int maxSteps) {
        // The step is stored in nanoseconds; 50 ms becomes 50,000,000.
        this.stepNanos = stepMs * 1_000_000L;
        this.maxSteps = maxSteps;
    }

    /** Сколько шагов можно сделать к этому мигу. На паузе — 0 и точка отсчёта сбрасывается. */
    public int frame(long nowNanos, boolean run) {
        long last = lastNanos;
        // A paused frame clears the reference time, so the pause length never counts as elapsed
        // time after resuming.
        lastNanos = run ? nowNanos : Long.MIN_VALUE;
        if (!run || last == Long.MIN_VALUE) return 0;
        long dt = nowNanos - last;
        // A backwards clock adds nothing rather than draining the accumulator.
        if (dt < 0) dt = 0;
        acc += dt;
        // Example: acc of 730 ms with a 50 ms step gives 14 steps, capped to 10.
        int n = (int) Math.min(maxSteps, acc / stepNanos);
        acc -= (long) n * stepNanos;
        // After a capped frame the surplus is dropped down to below one step, so 230 ms left
        // becomes 30 ms.
        if (n == maxSteps && acc >= stepNanos) acc %= stepNanos;
        steps += n;
        return n;
    }

    /** Дробь до следующего шага. */
    public float partial() {
        return (float) acc / stepNanos;
    }

    public double seconds() {
        // The total time includes the unspent accumulator, not only whole steps.
        return ((double) steps * stepNanos + acc) / 1e9;
    }

    public long steps() {
        return steps;
    }

    public void reset() {
        lastNanos = Long.MIN_VALUE;
        acc = 0L;
        steps = 0L;
    }
}
