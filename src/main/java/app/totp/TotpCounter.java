package app.totp;

/**
 * Calculates time based counter/factor for TOTP algorithm.
 */
public class TotpCounter {
    private final long timeStep;
    private final long startTime;

    /**
     * 00:00:00 UTC, January 1, 1970.
     */
    public TotpCounter(long timeStep) {
        this(timeStep, 0);
    }

    public TotpCounter(long timeStep, long startTime) {
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }
        checkNonNegative(startTime);
        this.timeStep = timeStep;
        this.startTime = startTime;
    }

    private static void checkNonNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative time: " + value);
        }
    }

    /**
     * timeStep is in seconds. For example, 30 becomes 30000 ms.
     */
    private long toMillis(long seconds) {
        return seconds * 1000;
    }

    /**
     * Returns the fraction of the current time step that remains.
     *
     * @param timeInMillis The current time, in milliseconds.
     * @return  the remaining fraction of time step.
     */
    public float getRemainingFraction(long timeInMillis ) {
        long timeSinceStart = timeInMillis - startTime;
        long timeStepInMillis = toMillis(timeStep);
        // Java's % keeps the dividend's sign, so a negative remainder is shifted into range. The
        // result lies in (0, 1]. For example, with a 30 s step and 10 s elapsed, it gives
        // 20000/30000 ≈ 0.667.
        long timeRemainder = timeSinceStart % timeStepInMillis;
        return (float) (timeStepInMillis - (timeRemainder < 0 ? timeRemainder + timeStepInMillis : timeRemainder))
                / timeStepInMillis;
    }

    /**
     * Returns the current counter calculated for the given point in time.
     *
     * @param timeInMillis Time(in millis) to calculate the counter for.
     * @return Time based factor/counter.
     */
    public long getCounter(long timeInMillis) {
        // Negative times are rejected here, but timeInMillis may still be earlier than startTime.
        checkNonNegative(timeInMillis);
        long timeSinceStart = timeInMillis - startTime;

        // The negative branch floors instead of truncating toward zero. With a 30000 ms step, -1
        // and -30000 both give -1.
        return timeSinceStart >= 0
                ? timeSinceStart / toMillis(timeStep)
                : (timeSinceStart + 1) / toMillis(timeStep) - 1;
    }
}
