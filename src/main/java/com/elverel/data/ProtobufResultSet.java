/*
 * Abstract base for results read block by block. Callers ask nextBlockImpl for each block and use
 * hasMoreData to know whether to go on. getProtobufMetadata describes the columns, and
 * getDefaultBlockCapacity gives 1000 rows.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * A result set that is read as protobuf blocks of rows.
 */
public abstract class ProtobufResultSet implements AutoCloseable {
	private static final int DEFAULT_BLOCK_CAPACITY = 1000;

	/** The number of rows in a block when the caller names none. */
	public static int getDefaultBlockCapacity() {
		return DEFAULT_BLOCK_CAPACITY;
	}

	/** The next block of rows, or of Arrow streams when useArrowFormat is set. */
	public abstract DataStream.Block nextBlockImpl(boolean useArrowFormat) throws Exception;

	public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

	public abstract boolean hasMoreData();
}
