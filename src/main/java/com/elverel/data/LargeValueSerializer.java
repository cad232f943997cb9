package com.elverel.data;

import java.io.Closeable;
import java.io.IOException;

/**
 * Serves a large value in chunks, so that it can be split over several rows.
 */
public interface LargeValueSerializer extends Closeable {
	/** At most maxBytes of the value, and at least one byte while any remain. */
	byte[] next(int maxBytes) throws IOException;

	/** True exactly when bytes remain. */
	boolean hasNext();
}
