package unnamed;

/**
 * How short the phone is of memory, for the page caches: 0 plenty, 1 low (keep only the page
 * shown), 2 too low to load another page.
 */
public final class ClientState {
    private static final long LOW_MEMORY = 64 * 1024;
    private static final long NO_MEMORY = 16 * 1024;

    public static int memoryLevel() {
        long free = Runtime.getRuntime().freeMemory();
        if (free < LOW_MEMORY) {
            System.gc();
            free = Runtime.getRuntime().freeMemory();
        }
        if (free < NO_MEMORY) {
            return 2;
        }
        return free < LOW_MEMORY ? 1 : 0;
    }
}
