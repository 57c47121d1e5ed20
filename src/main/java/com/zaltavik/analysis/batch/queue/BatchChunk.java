/*
 * Packs the string data of map rows from one list into successive payload strings, each kept under
 * a size limit. buildPayload clears the per-pass counters and calls build, which starts at
 * rowIndex and appends each row's data until the next one would reach the limit. It then moves
 * rowIndex to the first row left out and stores that payload and the comma-joined ids. The caller
 * reads getPayload again for a resend, and uses the retry and attempt counters to decide when to
 * give up. Rows that are not maps, or have no string data, are skipped.
 */
package com.zaltavik.analysis.batch.queue;

import com.zaltavik.analysis.constant.RowKeys;

import java.util.List;
import java.util.Map;

public class BatchChunk {

    /**
     * Assigned by the queue when the chunk is enqueued.
     */
    public int sequence;
    public List items;

    private int rowIndex;
    private int dataSize;
    private int itemCount;
    /**
     * True when the last pass stopped at a row that did not fit, or at a row whose append ran out
     * of memory.
     */
    private boolean full;
    private String payload;
    private String ids;
    private int retryCount;
    private int attempts;
    /**
     * Counts build passes that had rows left to read, so it does not count passes that found the
     * list exhausted.
     */
    private int passCount;
    /**
     * Rows scanned in the last pass, skipped rows included, which is also how far rowIndex moved.
     */
    private int lastBatchSize;

    /**
     * These limits are never reset, so a halving after an out-of-memory error lasts for every
     * later pass of this chunk.
     */
    private int maxFirstSize = 48 * 1024;
    private int maxLaterSize = 16 * 1024;

    public BatchChunk(List items) {
        this.items = items;
    }

    /**
     * Because ids and payload are cleared here, each pass starts from an empty buffer and a size
     * of zero.
     */
    private void reset() {
        itemCount = 0;
        dataSize = 0;
        lastBatchSize = 0;
        ids = null;
        payload = null;
    }

    public boolean canRetry() {
        // With retryCount starting at 0, a payload can be retried three times, so it is uploaded
        // at most four times.
        return retryCount < 3;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isFull() {
        return full;
    }

    public String getIds() {
        return ids;
    }

    public int getPassCount() {
        return passCount;
    }

    public boolean hasMore() {
        return items != null && rowIndex < items.size();
    }

    /**
     * Joins the ids already packed with the ids of rows not yet packed; e.g. stored ids "3,5," and
     * remaining rows with ids 7 and 9 give "3,5,7,9". Stored ids are cleared, so a second call
     * returns only the remaining rows.
     */
    public String buildIdList() {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            sb.append(ids);
            if (!ids.endsWith(",")) {
                sb.append(",");
            }
            ids = null;
        }
        for (int i = rowIndex; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Map) {
                Map row = (Map) item;
                sb.append(readId(row));
                if (i < items.size() - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    public int getLastBatchSize() {
        return lastBatchSize;
    }

    /**
     * On an out-of-memory error the rows are dropped, so hasMore turns false and null tells the
     * caller to discard the chunk.
     */
    public String buildPayload() {
        reset();
        try {
            return build();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            reset();
            items.clear();
            System.gc();
            return null;
        }
    }

    public void markAttempt() {
        attempts++;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isExhausted() {
        // Counts every upload, successful or not, so the limit is reached on the 129th attempt.
        return attempts > 128;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetry() {
        retryCount++;
    }

    public void resetRetry() {
        retryCount = 0;
    }

    // Appends rows from the current position until the size limit is reached;
    // after the first 100 items the smaller limit applies.
    private String build() {
        if (hasMore()) {
            int startRow = rowIndex;
            int totalSize = dataSize;
            boolean oom = false;
            this.full = false;

            StringBuilder arr = new StringBuilder();
            StringBuilder idBuf = new StringBuilder();

            if (ids != null) {
                idBuf.append(ids);
                ids = null;
            }
            if (payload != null) {
                arr.append(payload);
                payload = null;
            }

            int endRow;
            for (endRow = startRow; endRow < items.size(); endRow++) {
                Object item = items.get(endRow);
                if (!(item instanceof Map)) {
                    continue;
                }
                Map row = (Map) item;
                String data = readString(row);
                if (data == null) {
                    continue;
                }
                int itemIndex = itemCount++;
                // itemCount restarts at 0 each pass. With the limit of 48 KiB, the item at index 0
                // is always taken even if it is larger, e.g. a 60000-char first row goes alone.
                // Index 1 then ends the pass because 60000 plus its length already passes the
                // limit.
                if (itemIndex < 100) {
                    if (data.length() + totalSize >= maxFirstSize
                            && itemIndex + 1 >= 2) {
                        this.full = true;
                        break;
                    }
                } else {
                    // Past index 99 there is no such exemption: a single row of 16 KiB or more
                    // ends the pass without being taken.
                    if (data.length() + totalSize >= maxLaterSize) {
                        this.full = true;
                        break;
                    }
                }

                oom = false;
                try {
                    arr.append(data);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    oom = true;
                    System.gc();
                    if (itemIndex < 100) {
                        maxFirstSize /= 2;
                    } else {
                        maxLaterSize /= 2;
                    }
                }
                // The row that failed is not counted. endRow still points at it, so the next pass
                // starts there, now under the halved limit.
                if (oom) {
                    itemCount--;
                    this.full = true;
                    break;
                }
                totalSize += data.length();
                idBuf.append(readId(row));
                idBuf.append(",");
            }

            passCount++;
            int batchSize = endRow - startRow;
            // endRow is the first row not packed, or the list size, so rowIndex never skips a row
            // that still has to be sent.
            rowIndex += batchSize;
            this.dataSize = totalSize;
            lastBatchSize = batchSize;
            this.ids = idBuf.toString();
            this.payload = arr.toString();
        }
        return payload;
    }

    private String readString(Map row) {
        if (row != null && row.containsKey(RowKeys.DATA_KEY)) {
            Object v = row.get(RowKeys.DATA_KEY);
            if (v instanceof String) {
                return (String) v;
            }
        }
        return null;
    }

    /**
     * Long ids are cut to int by intValue; a missing id or any other type gives -1.
     */
    private int readId(Map row) {
        if (row != null && row.containsKey(RowKeys.ID_KEY)) {
            Object v = row.get(RowKeys.ID_KEY);
            if (v instanceof Integer) {
                return (Integer) v;
            }
            if (v instanceof Long) {
                return ((Long) v).intValue();
            }
        }
        return -1;
    }
}
