/*
 * A Runnable that walks an event iterator and removes each expired event, stopping after at most
 * limit events have been examined.
 */
package app.discovery;

import java.util.Iterator;

public final class ExpiredEventsCleaner implements Runnable {
    /**
     * Must support remove(), because expired events are removed through it during the walk.
     */
    public final Iterator iterator;
    public final int limit;
    public final EventStore owner;
    /**
     * The run's start time in milliseconds, used to measure how long the cleanup took.
     */
    public final long startTime;

    public ExpiredEventsCleaner(EventStore eventStore, Iterator iterator2, int i, long j) {
        this.owner = eventStore;
        this.iterator = iterator2;
        this.limit = i;
        this.startTime = j;
    }

    @Override
    public final void run() {
        int i = 1;
        // The counter starts at 1 and is raised before each check, so it ends one past the number
        // examined: limit 3 with 5 events checks 3 and leaves i at 4.
        while (this.iterator.hasNext() && i <= this.limit) {
            i++;
            if (EventStore.isExpired((BaseEvent) this.iterator.next())) {
                this.iterator.remove();
            }
        }
        new StringBuilder("CLEAR EXPIRED EVENTS in thread took ").append(System.currentTimeMillis() - this.startTime).append(" Sent: ").append(i);
    }
}
