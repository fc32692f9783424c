package unnamed;

/**
 * <p> A reusable worker thread. </p>
 */
public final class CommandWorker extends Thread {
    private final TaskQueue owner;

    public CommandWorker(TaskQueue owner) {
        this.owner = owner;
    }

    /**
     * Sleeps until notified on this worker, then runs owner.current's batch. Afterwards it clears
     * running and current so the owner can hand over the next task.
     */
    public final void run() {
        try {
            while (true) {
                synchronized (this) {
                    wait();
                }

                try {
                    owner.current.handler.processBatch(owner.current);
                }
                catch (RuntimeException e) {
                    // ignored so the worker keeps running
                }

                // Only RuntimeException is caught above; an Error ends the thread.
                synchronized (this) {
                    owner.running = false;
                    owner.current = null;
                }

            }
        }
        catch (InterruptedException e) {
            // an interrupt ends the worker
        }
    }
}// class CommandWorker
