package com.zaltavik.analysis.batch.queue;

/**
 * The owner of a BatchQueue: asked whether uploads can go, and told each chunk's outcome.
 */
public interface EventSessionApi {
    boolean isReady();

    void onChunkResult(BatchChunk chunk, boolean delete);
}
