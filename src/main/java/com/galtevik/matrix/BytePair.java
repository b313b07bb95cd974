/*
 * Holds two byte arrays; the constructor keeps the given references without copying them.
 */
package com.galtevik.matrix;

final class BytePair {
    private final byte[] first ;
    private final byte[] second ;

    BytePair(byte[] first, byte[] second) {
        this.first = first ;
        this.second = second ;
    }

    public byte[] getFirst() {
        return first ;
    }

    public byte[] getSecond() {
        return second ;
    }
}
