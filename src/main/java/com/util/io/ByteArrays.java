/*
 * Static helpers for searching, slicing and joining byte arrays.
 */
package com.util.io;

public class ByteArrays {
    /**
     * Returns the first position at or after index where inner occurs, or -1. An empty inner gives
     * 0 for any index, and a negative index counts as 0. Example: {1,2,3,2,3} searched for {2,3}
     * from 2 checks positions 2 and 3 and returns 3.
     */
    public static int indexOf(byte[] utf8Bytes, byte[] inner, int index) {
        int indexFind = -1;
        int end = utf8Bytes.length - inner.length;
        
        // an empty pattern is found at position 0
        if (inner.length ==  0)
            return 0;
        if (end < 0 || index > end) {
            return indexFind;
        }
        if (index < 0) {
        	index = 0;
        }
        
        for (int i = index; i <= end; i++) {
            if (utf8Bytes[i] ==  inner[0]) {
                // broken stays true only when every byte after the first also matches.
                boolean broken = true;
                for (int j = 1; j < inner.length; j++) {
                    if (utf8Bytes[i + j] != inner[j]) {
                        broken = false;
                        break;
                    }
                }
                if (broken) {
                    indexFind = i;
                    break;
                }
            }
        }
        
        return indexFind;
    }
    
    /**
     * The third argument is a count, not an end index; a range past the source makes arraycopy
     * throw.
     */
    public static byte[] copyOfRange(byte[] original, int from, int length) {
        byte[] result = new byte[length];
        System.arraycopy(original, from, result, 0, length);
        
        return result;
    }

    public static byte[] concat(byte[] ... content) {
        int length = 0;
        byte[] result;
        for (byte[] bInner : content) {
            length += bInner.length;
        }
        result = new byte[length];
        int start = 0;
        for (byte[] bInner : content) {
            System.arraycopy(bInner, 0, result, start, bInner.length);
            start += bInner.length;
        }
        
        return result;
    }

    /**
     * True when inner occurs exactly at offset; an offset that would run past the end gives false
     * instead of throwing.
     */
    public static boolean regionMatches(byte[] utf8Bytes, byte[] inner, int offset) {
        int end = utf8Bytes.length - inner.length;
        
        if (end < 0 || offset < 0 || offset > end) {
        	return false;
        }
        
        for (int i = 0; i < inner.length; i++) {
            if (utf8Bytes[i + offset] != inner[i]) {
                return false;
            }
        }
        
        return true;
    }
}
