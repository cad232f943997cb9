/*
 * Wraps a stream as a LargeValueSerializer and always holds one byte read ahead, so hasNext
 * answers from that byte alone. next copies bytes out until it reaches maxBytes or the end of the
 * stream.
 */
package com.elverel.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves a stream as a large value. With convertHexString the stream holds the value written as
 * hexadecimal text (as PostgreSQL's driver returns a PostGIS geometry), and the decoded bytes are
 * served.
 */
public class InputStreamSerializerAdapter implements LargeValueSerializer {
	private final InputStream stream;
	private final boolean convertHexString;
	private int nextByte; // read ahead, so that hasNext knows; -1 at the end

	public InputStreamSerializerAdapter(InputStream stream, boolean convertHexString) throws IOException {
		this.stream = new BufferedInputStream(stream);
		this.convertHexString = convertHexString;
		this.nextByte = read();
	}

	private int read() throws IOException {
		int b = stream.read();
		if (!convertHexString || b < 0) {
			return b;
		}
		// Each served byte takes two hex characters, high digit first: "AB" gives 0xAB, and
		// Character.digit accepts either case.
		return Character.digit(b, 16) << 4 | Character.digit(stream.read(), 16);
	}

	@Override
	public byte[] next(int maxBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stops at maxBytes or at the end, so the last chunk may be shorter, and an exhausted
		// stream gives an empty array.
		while (nextByte >= 0 && out.size() < maxBytes) {
			out.write(nextByte);
			nextByte = read();
		}
		return out.toByteArray();
	}

	@Override
	public boolean hasNext() {
		return nextByte >= 0;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
