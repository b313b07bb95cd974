/*
 * Produces gzip-compressed bytes from a source stream as it is read: the sequence pulls a fixed
 * ten-byte header, then the deflated content, then an eight-byte trailer, each supplied in turn by
 * the enumerator as its phase advances. Source bytes pass through a CRC-and-count filter before
 * reaching a raw deflater, so both values are final when the trailer is built. The sequence asks
 * for the trailer only after the content stream reaches end of stream.
 */
package com.pelvaro.server.io;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;

/**
 * The GzipInputStream uses the {@link DeflaterInputStream} to compress some
 * data and send it as a {@link SequenceInputStream} of gzip header, deflated
 * content and gzip trailer.
 * 
 * 
 */
public class GzipInputStream extends SequenceInputStream {
	public GzipInputStream(InputStream in) {
		this(in, 512);
	}

	public GzipInputStream(InputStream in, int bufSize) {
		super(new StreamEnumerator(in, bufSize));
	}

	/**
	 * 
	 * @see DeflaterInputStream
	 * @see java.util.zip.Deflater
	 *
	 */
	protected static class StreamEnumerator implements Enumeration {
		static final byte[] GZIP_HEADER = { 31, -117, 8, 0, 0, 0, 0, 0, 0, 0 };
		protected final InputStream source;
		protected final int bufferSize;
		protected Phase phase; // Next phase of input

		protected GzipDeflater deflater;

		public StreamEnumerator(InputStream in, int bufSize) {
			source = in;
			bufferSize = bufSize;
			phase = Phase.HEADER;
		}

		/**
		 * Each call returns the stream for the current phase and moves to the next; after the
		 * trailer, phase becomes null so hasMoreElements reports false.
		 */
		public InputStream nextStream() {
			InputStream result = null;
			switch (phase) {
			case HEADER:
				phase = Phase.CONTENT;
				result = headerStream();
				break;
			case CONTENT:
				phase = Phase.TRAILER;
				result = contentStream();
				break;
			case TRAILER:
				phase = null;
				result = trailerStream();
			}
			return result;
		}

		protected InputStream headerStream() {
			return new ByteArrayInputStream(GZIP_HEADER);
		}

		protected InputStream contentStream() {
			// Kept in a field because trailerStream later reads the checksum and byte count
			// through it.
			deflater = new GzipDeflater(new CrcInputStream(source), bufferSize);
			return deflater;
		}

		protected InputStream trailerStream() {
			return new ByteArrayInputStream(deflater.getTrailer());
		}

		public boolean hasMoreElements() {
			return phase != null;
		}

		public Object nextElement() {
			return nextStream();
		}
	}

	enum Phase {
		HEADER, CONTENT, TRAILER
	};

	protected static class CrcInputStream extends FilterInputStream {
		protected CRC32 crc;
		protected long count;

		public CrcInputStream(InputStream in) {
			super(in);
			crc = new CRC32();
		}

		public long getCrc() {
			return crc.getValue();
		}

		public long getCount() {
			return count;
		}

		public int read() throws IOException {
			int result = super.read();
			if (result >= 0) {
				crc.update(result);
				++count;
			}
			return result;
		}

		/**
		 * The parameter shadows the field, hence this.count; a result of -1 at end of stream adds
		 * nothing.
		 */
		public int read(byte[] buffer, int offset, int count) throws IOException {
			int result = super.read(buffer, offset, count);
			if (result >= 0) {
				crc.update(buffer, offset, result);
				this.count += result;
			}
			return result;
		}
	}

	protected static class GzipDeflater extends DeflaterInputStream {
		protected final CrcInputStream crcStream;

		public GzipDeflater(CrcInputStream zis, int bufSize) {
			// Passing true selects raw deflate with no zlib header or trailer, leaving the gzip
			// framing here to wrap it.
			super(zis, new Deflater(Deflater.DEFAULT_COMPRESSION, true), bufSize);
			crcStream = zis;
		}

		/**
		 * Little-endian: 0x12345678 becomes bytes 78 56 34 12, low short first.
		 */
		private void writeInt(int i, byte[] buf, int offset) {
			writeShort(i & 0xffff, buf, offset);
			writeShort((i >> 16) & 0xffff, buf, offset + 2);
		}

		private void writeTrailer(byte[] buf, int offset) {
			writeInt((int) crcStream.getCrc(), buf, offset);
			// Casting keeps the low 32 bits, so the length is stored modulo 2^32.
			writeInt((int) crcStream.getCount(), buf, offset + 4);
		}

		private void writeShort(int i, byte[] buf, int offset) {
			buf[offset] = (byte) (i & 0xff);
			buf[offset + 1] = (byte) ((i >> 8) & 0xff);
		}

		public byte[] getTrailer() {
			byte[] buf = new byte[8];
			writeTrailer(buf, 0);
			return buf;
		}

		/**
		 * Close the input stream
		 * 
		 * @exception IOException
		 *                if an I/O error occurs.
		 */
		public void close() throws IOException {
			// Ends the deflater and closes the source chain; nulling in, even when a close throws,
			// makes a second close do nothing.
			if (in != null) {
				try {
					def.end();
					in.close();
				} finally {
					in = null;
				}
			}
		}
	}
}
