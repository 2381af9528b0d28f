package t3.utils.export.base;

/**
 * How many documents an export has written so far.
 */
public class ExportStats {
    private long count;

    /**
     * Every method is synchronized, so progress read from another thread sees the current count.
     */
    public synchronized void resetStats() {
        count = 0;
    }

    public synchronized void increment() {
        count++;
    }

    public synchronized long getCount() {
        return count;
    }
}
