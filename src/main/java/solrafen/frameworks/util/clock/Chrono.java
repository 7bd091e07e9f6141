package solrafen.frameworks.util.clock;

/**
 * Measures the time elapsed since it was created, on the monotonic clock, so changes of the wall
 * clock do not affect the result.
 */
public class Chrono {
    private final long mStartNanos;

    public Chrono() {
        mStartNanos = System.nanoTime();
    }

    public long elapsedMillis() {
        return (System.nanoTime() - mStartNanos) / 1000000L;
    }
}
