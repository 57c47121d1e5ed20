/*
 * Encodes byte arrays to Base64 text with '=' padding and decodes such text back to bytes. Both
 * directions rely on two lookup tables filled once in the static initializer: ENCODE_TABLE maps
 * 6-bit values to alphabet characters, and DECODE_TABLE maps ASCII codes back to 6-bit values, or
 * -1 for characters outside the alphabet. Encoding walks the input three bytes at a time, writing
 * four characters per group, then pads the leftover one or two bytes. Decoding compacts whitespace
 * out of a char copy, decodes every group except the last, then handles the last group's padding
 * on its own. Invalid length, bad characters and nonzero padding bits are reported by returning
 * null.
 */
package com.zaltavik.analysis.utils.base64;

/**
 *<p>Provides Base64 encoding and decoding as defined by RFC 2045.
 *
 *<p>This class implements section <cite>6.8. Base64 Content-Transfer-Encoding</cite>
 * from RFC 2045 <cite>Multipurpose Internet Mail Extensions (MIME) Part One:
 * Format of Internet Message Bodies</cite>.
 *
 * </P>
 */
final class Base64 {


    private static final char[] ENCODE_TABLE = new char[64];

    private static final char PAD = '=';


    private static final int SIXTY_FOUR = 64;
    private static final int EIGHT = 8;
    private static final int SIXTEEN = 16;
    private static final int ASCII_LIMIT = 128;
    /**
     * Mask for the high bit of a byte, used to tell negative bytes apart before shifting.
     */
    private static final int SIGN = -128;
    private static final boolean FLAG = false;
    private static final int BITS_PER_BLOCK = 3* EIGHT;
    /**
     * Sized for 7-bit ASCII, so any lookup must first check that the character is below
     * ASCII_LIMIT.
     */
    private static final byte[] DECODE_TABLE = new byte[128];
    private static final int ENCODED_BLOCK_SIZE =3+1;


static {
    // Marks every code as outside the alphabet; the loops below overwrite only the 64 valid ones.
    for (int i = 0; i < ASCII_LIMIT; i++) DECODE_TABLE[i]=-1;
    for (int i = 'Z'; i >= 'A'; i--) DECODE_TABLE[i]=(byte)(i-'A');
    for (int i = 'z'; i >= 'a'; i--) DECODE_TABLE[i]=(byte)(i-'a'+26);
    for (int i = '9'; i >= '0'; i--) DECODE_TABLE[i]= (byte) (i-'0'+ 52);
    
    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;

    // Fills the inverse of DECODE_TABLE: 0-25 uppercase, 26-51 lowercase, 52-61 digits, then '+'
    // and '/'.
    for (int i = 0; i <= 25; i++) ENCODE_TABLE[i]= (char) ('A'+i);

    for (int i = 26,j = 0; i <= 51; i++,j++) ENCODE_TABLE[i]=(char) ('a'+ j);

    for (int i = 52,j = 0; i <= 61; i++,j++) ENCODE_TABLE[i]=(char) ('0'+ j);
    ENCODE_TABLE[62] = '+';
    ENCODE_TABLE[63] = '/';


}
    /**
     * <p>Remove white space from an array of characters.</p>
     *
     * @param chars
     *            A character array
     * @return number of non-whitespace characters
     */
    private static int stripWhitespace(final char[] chars) {
        // A null array counts as having no characters.
        if (chars == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            if (!isWhitespace(chars[i])) {
                // Shifts kept characters left in place and keeps their order; entries at or after
                // the returned count are stale and must be ignored by the caller.
                chars[count++] = chars[i];
            }
        }
        return count;
    }

    protected static String encodeBase64(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }

        int lengthDataBits = binaryData.length * EIGHT;
        if (lengthDataBits == 0) {
            return "";
        }

        // For 5 bytes: 40 bits, 40 % 24 = 16 leftover bits, 1 full triplet, 2 quartets, 8 output
        // characters.
        int fewerThan24bits = lengthDataBits % BITS_PER_BLOCK;
        int numberTriplets = lengthDataBits / BITS_PER_BLOCK;
        int numberQuartet = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
        char encodedData[];

        encodedData = new char[numberQuartet * ENCODED_BLOCK_SIZE];

        byte k, l, b1 = 0, b2, b3;

        int encodedIndex = 0;
        int dataIndex = 0;

        for (int i = 0; i < numberTriplets; i++) {
            b1 = binaryData[dataIndex++];
            b2 = binaryData[dataIndex++];
            b3 = binaryData[dataIndex++];

            // l keeps b2's low four bits and k keeps b1's low two bits; they become the high bits
            // of the second and third output characters.
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            // Java's >> sign-extends a negative byte, so the XOR clears the copied sign bits; for
            // 0xFF, -1 >> 2 ^ 0xc0 gives 0x3F = 63.
            byte val1 = ((b1 & SIGN) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = ((b3 & SIGN) == 0) ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xfc);

            // For "Man" (0x4D 0x61 0x6E): val1 = 19 'T', 6 | 1 << 4 = 22 'W', 1 << 2 | 1 = 5 'F',
            // 0x6E & 0x3f = 46 'u', giving "TWFu".
            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            encodedData[encodedIndex++] = ENCODE_TABLE[(l << 2) | val3];
            encodedData[encodedIndex++] = ENCODE_TABLE[b3 & 0x3f];
        }

        // form integral number of 6-bit groups
        if (fewerThan24bits == EIGHT) {
            // One leftover byte yields 12 bits, two characters and two pads; "M" encodes as 'T',
            // then k << 4 = 16 'Q', giving "TQ==".
            b1 = binaryData[dataIndex];
            k = (byte) (b1 & 0x03);
            byte val1 = ((b1 & SIGN) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[k << 4];
            encodedData[encodedIndex++] = PAD;
            encodedData[encodedIndex++] = PAD;
        } else if (fewerThan24bits == SIXTEEN) {
            b1 = binaryData[dataIndex];
            b2 = binaryData[dataIndex + 1];
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            byte val1 = ((b1 & SIGN) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);

            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            // Two leftover bytes yield 18 bits, so the third character carries b2's low four bits
            // followed by two zero bits.
            encodedData[encodedIndex++] = ENCODE_TABLE[l << 2];
            encodedData[encodedIndex++] = PAD;
        }

        return new String(encodedData);
    }

    /**
     * Returns whether or not the <code>octect</code> is in the base 64 alphabet.
     *
     * @param octect
     *            The value to test
     * @return <code>true</code> if the value is defined in the the base 64 alphabet, <code>false</code>
     *         otherwise.
     */
    private static boolean isBase64Char(final char octect) {
        // The bounds check must come first, since indexing the 128-entry table with a larger char
        // would throw.
        return octect < ASCII_LIMIT && DECODE_TABLE[octect] != -1;
    }

    /**
     * <p>Check whether wsChar is whitespace.</p>
     *
     * @param wsChar
     *            The character to test
     * @return <code>true</code> if character is whitespace
     */
    private static boolean isWhitespace(final char wsChar) {
        // Only these four characters are stripped; any other control character later fails the
        // alphabet check.
        return wsChar == ' ' || wsChar == '\r' || wsChar == '\n' || wsChar == '\t';
    }

    private static boolean isPadChar(final char padChar) {
        return padChar == PAD;
    }


    protected static byte[] decodeBase64(String string) {
        if (string == null) {
            return null;
        }
        char[] base64Data = string.toCharArray();
        // The array is compacted in place, so only the first len entries are read after this.
        int len = stripWhitespace(base64Data);

        // Base64 without its whitespace must come in whole four-character groups.
        if (len % ENCODED_BLOCK_SIZE != 0) {
            return null;//Input length is invalid
        }

        int numberQuadruple = (len / ENCODED_BLOCK_SIZE);

        // Empty or whitespace-only input decodes to an empty array rather than null.
        if (numberQuadruple == 0) {
            return new byte[0];
        }

        byte decodedData[];
        byte b1, b2, b3, b4;
        char d;
        char d2;
        char d3;
        char d4;

        int i = 0;
        int encodedIndex = 0;
        int dataIndex;
        // Room for three bytes per group; padded endings copy into a shorter array.
        decodedData = new byte[(numberQuadruple) * 3];

        dataIndex = 0;

        // All groups except the last are decoded here, since only the last may hold padding; an
        // '=' earlier maps to -1 and fails the check.
        for (; i < numberQuadruple - 1; i++) {
            d = base64Data[dataIndex++];
            if (!isBase64Char(d)){
                return null;
            }
            
            d = base64Data[dataIndex++];
            if (!isBase64Char(d)){
                return null;
            }
            d = base64Data[dataIndex++];
            if (!isBase64Char(d)){
                return null;
            }
            d = base64Data[dataIndex++];
            if (!isBase64Char(d)){
                return  null;
            }

            d = base64Data[dataIndex - 4];
            d2 = base64Data[dataIndex - 3];
            d3 = base64Data[dataIndex - 2];
            d4 = base64Data[dataIndex - 1];

            b1 = DECODE_TABLE[d];
            b2 = DECODE_TABLE[d2];
            b3 = DECODE_TABLE[d3];
            b4 = DECODE_TABLE[d4];

            // Table values are 0-63, so >> never sign-extends here; the byte casts drop the bits
            // shifted above eight.
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
        }
        //first last block
        d = base64Data[dataIndex++];
        // The first two characters of the final group can never be padding.
        if (!isBase64Char(d))
            return null;
        d = base64Data[dataIndex++];
        if (!isBase64Char(d))
            return null;

        // dataIndex now points at the third character of the final group, so the next two reads
        // pick up the possible padding.
        d = base64Data[dataIndex - 2];
        d2 = base64Data[dataIndex - 1];
        d3 = base64Data[dataIndex];
        d4 = base64Data[dataIndex + 1];

        if (!isBase64Char(d3) || !isBase64Char(d4)) {
            // Only "==" or a data character followed by "=" are accepted as padded endings.
            if (!(isPadChar(d3) && isPadChar(d4))) {
                if (!(!isPadChar(d3) && isPadChar(d4))) {
                    return null;
                } else {//last one is equal to =
                    b1 = DECODE_TABLE[d];
                    b2 = DECODE_TABLE[d2];
                    b3 = DECODE_TABLE[d3];
                    // Three characters carry 18 bits and only 16 are used, so the two low bits of
                    // b3 must be zero.
                    if ((b3 & 0x3) != 0) {
                        return null;
                    }
                    // One pad drops one byte from the last group; "TWE=" decodes to the two bytes
                    // "Ma".
                    byte[] out = new byte[(numberQuadruple - 1) * 3 + 2];

                    // encodedIndex equals (numberQuadruple - 1) * 3 here, the bytes decoded by the
                    // loop.
                    System.arraycopy(decodedData, 0, out, 0, encodedIndex);
                    out[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                    out[encodedIndex] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                    return out;
                }
            } else { //last two data is =

                b1 = DECODE_TABLE[d];
                b2 = DECODE_TABLE[d2];
                // Two characters carry 12 bits and only 8 are used; "TQ==" gives 19 << 2 | 16 >> 4
                // = 77, the byte 'M'.
                if ((b2 & 0xf) != 0) {//last 4 bits should be zero
                    return null;
                }
                byte out[] = new byte[(numberQuadruple - 1) * 3 + 1];
                System.arraycopy(decodedData, 0, out, 0, encodedIndex);
                out[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);

                return out;
            }
        }
        // last block without padding

        b1 = DECODE_TABLE[d];
        // Unpadded final group: four data characters become three bytes, filling decodedData
        // exactly.
        b2 = DECODE_TABLE[d2];
        b3 = DECODE_TABLE[d3];
        b4 = DECODE_TABLE[d4];
        decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
        decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
        decodedData[encodedIndex++] = (byte) (b4 | b3 << 6);

        return decodedData;
    }

}
