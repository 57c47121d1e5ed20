package com.zaltavik.analysis.constant;

import com.zaltavik.analysis.strings.StringConstants;

/**
 * Keys of the row maps that EventQueueSession hands to BatchChunk.
 */
public class RowKeys {
    public static final String ID_KEY = StringConstants.COLUMN_ID;
    public static final String DATA_KEY = StringConstants.COLUMN_VALUE;
}
