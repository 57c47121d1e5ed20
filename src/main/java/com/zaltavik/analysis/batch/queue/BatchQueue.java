/*
 * Collects row lists as chunks in a shared queue and drains them on the handler through flushTask,
 * sending one payload at a time with ReportUploader. Each loop takes the head under the write lock
 * and merges in any chunks that have not been started. Outside the lock it builds or reuses a
 * payload, uploads it, and calls complete, which removes a finished or failed chunk and reports to
 * the uploader. When the uploader is not ready the pass stops and sets waitingForNetwork, and a
 * later connectivity event posts a new pass. The running and scheduled flags are checked before
 * posting so that a pass is posted only when none is active or pending.
 */
package com.zaltavik.analysis.batch.queue;

import com.zaltavik.analysis.session.AbstractDbSession;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.upload.ReportUploader;

import java.util.List;

public class BatchQueue extends AbstractDbSession<BatchChunk> implements ConnectivityListener {

    private boolean waitingForNetwork;
    private EventSessionApi uploader;
    private int sequence;

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Cleared at the start so that scheduleFlush can post a new pass once this one is no
            // longer marked running.
            scheduled = false;

            // A missing uploader does not block sending; only one that reports not ready stops the
            // pass.
            if (uploader != null && !uploader.isReady()) {
                waitingForNetwork = true;
                return;
            }

            waitingForNetwork = false;
            boolean hasWork = true;

            while (hasWork) {
                BatchChunk current = null;
                lockWrite();
                running = true;

                int n = queue.size();
                if (n > 0) {
                    current = queue.get(0);

                    // merge following unsent chunks into the head chunk, up to 50 rows
                    if (current.items != null
                            && current.getRowIndex() == 0
                            && current.items.size() < 50) {
                        // i advances only past chunks that have started; a removal shifts the next
                        // candidate into slot i. The size check comes before each add, so a 40-row
                        // head and a 30-row follower merge to 70 rows.
                        for (int i = 1; i < n && current.items.size() < 50; ) {
                            BatchChunk next = queue.get(i);
                            if (next.items != null && next.getRowIndex() == 0) {
                                current.items.addAll(next.items);
                                queue.remove(next);
                                n = queue.size();
                            } else {
                                i++;
                            }
                        }
                    }
                } else {
                    // With an empty queue, current stays null and the loop ends at the continue
                    // below. running is cleared under the same lock, so a chunk enqueued from here
                    // on posts a new pass.
                    hasWork = false;
                    running = false;
                }

                unlockWrite();

                if (current == null || current.items == null) {
                    continue;
                }

                // A positive retry count means the last upload of this chunk failed, so the stored
                // payload is sent again instead of packing new rows.
                boolean isRetry = current.getRetryCount() > 0;
                String payload;

                if (!isRetry && !current.hasMore()) {
                    lockWrite();
                    queue.remove(current);
                    unlockWrite();
                    continue;
                }

                if (isRetry) {
                    payload = current.getPayload();
                } else {
                    payload = current.buildPayload();
                }

                // Null comes when no data row was left to pack or the rows were dropped after
                // running out of memory.
                if (payload == null) {
                    lockWrite();
                    queue.remove(current);
                    unlockWrite();
                    continue;
                }

                boolean success = ReportUploader.upload(payload);
                current.markAttempt();

                if (success) {
                    complete(current, true);
                    continue;
                }

                // With retries left and the network usable, the loop resends the same head chunk
                // at once. Otherwise retryCount is set to at least 1, so the next pass resends the
                // stored payload rather than building a new one.
                if (current.canRetry() && !current.isExhausted()) {
                    if (uploader == null || uploader.isReady()) {
                        current.incrementRetry();
                        continue;
                    }
                    if (current.getRetryCount() == 0) {
                        current.incrementRetry();
                    }
                    waitingForNetwork = true;
                    break;
                }

                // A final failure removes the chunk even if rows remain unsent.
                complete(current, false);
                if (uploader != null && !uploader.isReady()) {
                    waitingForNetwork = true;
                    break;
                }
            }

            lockRead();
            running = false;
            unlockRead();
        }
    };

    public BatchQueue() {
        NetworkMonitor.getInstance().addListener(this);
    }

    private void enqueue(BatchChunk chunk) {
        lockWrite();
        this.queue.add(chunk);
        this.sequence++;
        chunk.sequence = this.sequence;
        boolean isRunning = this.running;
        boolean isScheduled = this.scheduled;
        unlockWrite();

        // The flags are read under the lock but scheduled is set after it is released, so the 50
        // ms post happens only when no pass was active or pending at the read.
        if (!isRunning && !isScheduled) {
            this.scheduled = true;
            this.mHandler.postDelayed(this.flushTask, 50);
        }
    }

    /**
     * After a success the chunk stays at the head while rows remain, and the cleared retry count
     * makes the next loop build the next payload from rowIndex.
     */
    private void complete(BatchChunk chunk, boolean success) {
        if (success) {
            chunk.resetRetry();
        }
        if (!success || !chunk.hasMore()) {
            lockWrite();
            this.queue.remove(chunk);
            unlockWrite();
        }
        if (uploader != null) {
            uploader.onChunkResult(chunk, success);
        }
    }

    public void scheduleFlush(int delayMillis) {
        lockRead();
        boolean isRunning = running;
        boolean isScheduled = scheduled;
        unlockRead();

        if (!isRunning && !isScheduled) {
            this.scheduled = true;
            this.mHandler.postDelayed(this.flushTask, delayMillis);
        }
    }

    public void setUploader(EventSessionApi uploader) {
        this.uploader = uploader;
    }

    public void submitRows(List rows) {
        if (rows != null && rows.size() > 0) {
            enqueue(new BatchChunk(rows));
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean isWifi) {
        // Only a pass that stopped for the network is resumed, and the flag is cleared so repeated
        // events do not post more passes.
        if (waitingForNetwork && connected) {
            waitingForNetwork = false;
            scheduleFlush(100);
        }
    }

    public boolean isBacklogged() {
        return pendingCount() >= 2;
    }

    public int pendingCount() {
        lockRead();
        int n = queue == null ? 0 : queue.size();
        unlockRead();
        return n;
    }

    /**
     * Reads without taking the lock, unlike pendingCount.
     */
    public int sizeNoLock() {
        return queue == null ? 0 : queue.size();
    }
}
