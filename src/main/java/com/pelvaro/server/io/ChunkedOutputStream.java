package com.pelvaro.server.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * <pre>
 * Chunked transfer-coding allows a message body to be sent in a series of size-delimited chunks.
 * 
 * Chunked-Body    = *chunk
 *                  last-chunk
 *                  trailer
 *                  CRLF
 *
 * chunk          = chunk-size [ chunk-extension ] CRLF
 *                  chunk-data CRLF
 * chunk-size     = 1*HEX
 * last-chunk     = 1*("0") [ chunk-extension ] CRLF
 *
 * chunk-extension= *( ";" chunk-ext-name [ "=" chunk-ext-val ] )
 * chunk-ext-name = token
 * chunk-ext-val  = token | quoted-string
 * chunk-data     = chunk-size(OCTET)
 * trailer        = *(entity-header CRLF)
 * </pre>
 * 
 *
 */
public class ChunkedOutputStream extends FilterOutputStream {
    static final byte[] CRLF = "\r\n".getBytes();
    static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes();
    /**
     * Set once the last chunk has been written, so that it is not written
     * twice.
     */
    boolean closed = false;

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    private void writeLastChunk() throws IOException {
        // The flag is tested and set under the lock so that only one caller ever writes the
        // terminating chunk. Later close calls still close the underlying stream.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // The last chunk is written and flushed outside the lock, after the flag is set.
        out.write(LAST_CHUNK);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        writeLastChunk();
        out.close();
    }

    @Override
    public void write(int b) throws IOException {
        byte[] data = { (byte) b };
        write(data, 0, 1);
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int len) throws IOException {
        // A zero-length write is skipped because a chunk of size 0 is the last-chunk marker and
        // would end the body early.
        if (len == 0) {
            return;
        }
        // The chunk size is written as lowercase hex with no padding, so a 300-byte write produces
        // the header "12c".
        out.write(Integer.toHexString(len).getBytes());
        out.write(CRLF);
        out.write(data, offset, len);
        out.write(CRLF);
    }
}
