/*
 * Frames sync data as one encoding tag byte followed by the body, either raw or gzip-compressed,
 * and undoes that framing under a size cap. encode picks gzip whenever a compressed form exists.
 * decode rejects empty input, unknown tags and any body whose plain or inflated size exceeds
 * maxBytes.
 */
package top.telrivik.mtrmsm.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import top.telrivik.mtrmsm.http.HttpUtil;

public final class SyncPayload {
	private static final byte ENCODING_PLAIN = 0;
	private static final byte ENCODING_GZIP = 1;
	private static final int READ_BUFFER_BYTES = 16 * 1024;

	private SyncPayload() {
	}

	public static byte[] encode(byte[] envelope) {
		return encode(envelope, null);
	}

	// Uses compressedEnvelope when given, otherwise gzips the envelope; falls back to the
	// plain copy when no compressed form is available.
	public static byte[] encode(byte[] envelope, byte[] compressedEnvelope) {
		final byte[] gzip = compressedEnvelope != null ? compressedEnvelope : HttpUtil.gzipOrNull(envelope);
		return gzip == null ? withEncoding(ENCODING_PLAIN, envelope) : withEncoding(ENCODING_GZIP, gzip);
	}

	/**
	 * Failures throw IOException rather than returning partial data; the cap counts only the bytes
	 * after the tag, so one tag byte plus exactly maxBytes plain bytes is accepted.
	 */
	public static byte[] decode(byte[] payload, int maxBytes) throws IOException {
		if (payload == null || payload.length == 0) {
			throw new IOException("Empty sync payload");
		}
		if (payload[0] == ENCODING_PLAIN) {
			if (payload.length - 1 > maxBytes) {
				throw new IOException("Sync payload too large");
			}
			return Arrays.copyOfRange(payload, 1, payload.length);
		}
		if (payload[0] != ENCODING_GZIP) {
			throw new IOException("Unknown sync payload encoding");
		}
		// Presizes the buffer at four times the compressed input, at least 64 and at most
		// maxBytes; for a 1,000-byte payload and a 25 MiB cap that is 4,000 bytes.
		final ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, Math.max(64, payload.length * 4)));
		try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(payload, 1, payload.length - 1))) {
			final byte[] buffer = new byte[READ_BUFFER_BYTES];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				// Checked before each write, so the output never grows past maxBytes and an
				// oversized gzip stream is stopped early instead of being inflated in full.
				if (output.size() + read > maxBytes) {
					throw new IOException("Sync payload too large");
				}
				output.write(buffer, 0, read);
			}
		}
		return output.toByteArray();
	}

	/**
	 * Copies body into a new array one byte longer, with the tag at index 0.
	 */
	private static byte[] withEncoding(byte encoding, byte[] body) {
		final byte[] result = new byte[body.length + 1];
		result[0] = encoding;
		System.arraycopy(body, 0, result, 1, body.length);
		return result;
	}
}
