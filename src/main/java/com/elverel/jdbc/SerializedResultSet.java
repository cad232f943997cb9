/*
 * Holds only the Format choice that ProtobufJDBCResultSet's constructor takes.
 */
package com.elverel.jdbc;

/**
 * A result set that writes its blocks into a caller's buffer in one of these formats.
 */
public interface SerializedResultSet {
	enum Format {
		/** a 4-byte little-endian length, then the serialized block */
		Binary,
		/** protobuf text format, each block ending "endblock" */
		Text
	}
}
