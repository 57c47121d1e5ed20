package com.zaltavik.analysis.strings;

/**
 * Present so that EncodedStrings compiles. It decodes nothing: every call gives "".
 */
class StringDecoder {
    static String decode(int[] data, int key) {
        return "";
    }
}
