/*
 * Persists JSON events in SharedPreferences and delivers them in batches through a BatchSender on
 * one background thread. enqueue appends under the storage monitor, trims the oldest events beyond
 * capacity, then asks scheduleFlush for an immediate pass. flushOnce reads a batch, sends it
 * outside the lock, then removes it, and loops until storage is empty. The flushing and scheduled
 * flags keep at most one pass queued or running and at most one delayed retry posted, and failed
 * sends back off through retryDelayMs.
 */
package com.dortaren.anywhere.telemetry;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.NamedThreadFactory;

public final class EventQueue {
    public final EventStorage storage;
    public final BatchSender sender;
    public final byte batchSize;
    public final ExecutorService executor;
    public final Handler handler;
    /**
     * Set by the compare-and-set that submits a flush task and cleared once flushOnce returns, so
     * flush requests made while a pass is queued or running are ignored.
     */
    public final AtomicBoolean flushing = new AtomicBoolean(false);
    /**
     * True from posting a delayed FlushTask until that task runs on the main thread; other delayed
     * requests in that window are dropped.
     */
    public final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Delay used for the next failed send. The first failure waits 15 s, the following ones 30,
     * 60, 120 and 240 s, and every one after that 300 s; a successful batch resets it.
     */
    public volatile long retryDelayMs = 15000;

    public EventQueue(String threadName, SharedPreferences sharedPreferences, String storageKey, int capacity, int batchSize, BatchSender batchSender) {
        this.storage = new EventStorage(sharedPreferences, storageKey, capacity);
        this.batchSize = (byte) batchSize;
        this.sender = batchSender;
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(threadName, (byte) 1));
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Counts every discarded event as dropped, so a batch position taken by a running flushOnce
     * lands at or below droppedCount and that pass removes nothing after its send.
     */
    public final void clearStorage() {

        EventStorage eventStorage = this.storage;
        synchronized (eventStorage) {
            eventStorage.droppedCount = ((long) eventStorage.loadEvents().length()) + eventStorage.droppedCount;
            eventStorage.prefs.edit().remove(eventStorage.storageKey).apply();
        }
    }

    /**
     * A null event stores nothing but still requests a flush. Trimming removes from the head: with
     * capacity 100 and 100 events stored, a new event evicts the oldest and raises droppedCount by
     * one.
     */
    public final void enqueue(JSONObject jSONObject) {

        EventStorage eventStorage = this.storage;
        synchronized (eventStorage) {
            if (jSONObject != null) {
                JSONArray jsonArray = eventStorage.loadEvents();
                jsonArray.put(jSONObject);
                while (jsonArray.length() > eventStorage.capacity) {
                    jsonArray.remove(0);
                    eventStorage.droppedCount++;
                }
                eventStorage.saveEvents(jsonArray, false);
            }
        }
        scheduleFlush(0L);
    }

    /**
     * Returns true only when a send failed and a retry was scheduled, and false once a read finds
     * no events. The monitor is released during sendBatch, so network I/O does not block enqueue.
     */
    public final boolean flushOnce() {

        EventStorage eventStorage = this.storage;
        ArrayList jSONObjectArrayList = null;
        byte b = this.batchSize;
        while (true) {

            int i = 0;
            long j = 0;
            synchronized (eventStorage) {
                JSONArray loadEvents = eventStorage.loadEvents();
                int iMin = Math.min((int) b, loadEvents.length());
                ArrayList<JSONObject> arrayList = new ArrayList<>(iMin);
                while (i < iMin) {
                    JSONObject jSONObjectOptJSONObject = loadEvents.optJSONObject(i);
                    if (jSONObjectOptJSONObject != null) {
                        arrayList.add(jSONObjectOptJSONObject);
                    }
                    i++;
                }
                // Absolute position just past this batch, so drops made meanwhile are accounted for
                j = eventStorage.droppedCount + iMin;
                jSONObjectArrayList = arrayList;
            }
            // i is iMin here: a batch of only non-object entries is removed without a send
            if (i == 0) {
                return false;
            }
            if (!jSONObjectArrayList.isEmpty() && !sender.sendBatch(jSONObjectArrayList)) {
                // Retry later with exponential backoff, capped at five minutes
                long delay = this.retryDelayMs;
                this.retryDelayMs = Math.min(this.retryDelayMs * 2L, 300000L);
                scheduleFlush(delay);
                return true;
            }

            synchronized (eventStorage) {
                JSONArray jSONArrayLoadEvents = eventStorage.loadEvents();
                // Example: droppedCount 5 and a batch of 10 give j = 15. If enqueue trimmed 3
                // events during the send, droppedCount is now 8, so only the 7 batch events still
                // present are removed, and newer events behind them stay.
                int min = (int) Math.max(0L, Math.min(j - eventStorage.droppedCount, jSONArrayLoadEvents.length()));
                for (int i2 = 0; i2 < min; i2++) {
                    jSONArrayLoadEvents.remove(0);
                }
                eventStorage.droppedCount += min;
                eventStorage.saveEvents(jSONArrayLoadEvents, false);
            }
            this.retryDelayMs = 15000L;
        }

    }

    /**
     * A positive delay posts to the main looper and moves to the executor only when the post
     * fires. A zero or negative delay submits at once, so an enqueue while a retry is pending
     * still starts an immediate pass.
     */
    public final void scheduleFlush(long j) {
        if (j > 0) {
            if (this.scheduled.compareAndSet(false, true)) {
                this.handler.postDelayed(new FlushTask(this, (byte) 0), j);
                return;
            }
            return;
        }
        if (this.flushing.compareAndSet(false, true)) {
            this.executor.execute(new FlushTask(this, (byte) 1));
        }
    }
}
