/*
 * Runnable with two modes chosen by taskType. Mode 0 runs on the main looper as the delayed retry:
 * it clears scheduled and submits a mode-1 task if no pass is in flight. Any other value runs
 * flushOnce on the executor. After a pass that scheduled no retry, it checks storage again and
 * starts another pass if events remain.
 */
package com.dortaren.anywhere.telemetry;

import java.util.concurrent.ExecutorService;

public final class FlushTask implements Runnable {
    public final byte taskType;
    public final EventQueue queue;

    public FlushTask(EventQueue eventQueue, byte b) {
        this.taskType = b;
        this.queue = eventQueue;
    }

    @Override
    public final void run() {
        int i = this.taskType;
        EventQueue eventQueue = this.queue;

        switch (i) {
            case 0:
                // Cleared before the pass starts, so a send failure in that pass can post a fresh
                // retry.
                eventQueue.scheduled.set(false);
                if (eventQueue.flushing.compareAndSet(false, true)) {
                    ExecutorService executorService = eventQueue.executor;
                    FlushTask task = new FlushTask(eventQueue, (byte) 1);
                    executorService.execute(task);
                    return;
                }
                return;
            default:
                boolean retryScheduled;
                try {
                    retryScheduled = eventQueue.flushOnce();
                } finally {
                    // Cleared in finally, so an exception from flushOnce cannot leave flushing
                    // stuck at true, which would block every later flush.
                    eventQueue.flushing.set(false);
                }

                if (!retryScheduled) {
                    EventStorage eventStorage = eventQueue.storage;
                    boolean drained;
                    synchronized (eventStorage) {
                        if (eventStorage.loadEvents().length() != 0) {
                            drained = false;
                        } else {
                            drained = true;
                        }
                    }

                    // Events arrived while flushing; run another pass
                    if (!drained) {
                        eventQueue.scheduleFlush(0L);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
