/*
 * Receives a row's values in column order, one call per column. setStatus marks the row and
 * next(false) closes it; next(true) instead closes a gathered Arrow stream, as BlockBuilder shows.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Takes the values of a row one column at a time; next closes the row.
 */
public interface DataValueSink {
	void addNull();

	void addBoolean(boolean value);

	void addLong(long value);

	void addDouble(double value);

	/** A string already encoded as UTF-8. */
	void addByteString(ByteString value);

	void addString(String value);

	void addTimestamp(Timestamp value);

	void addDate(Date value);

	void addTime(Time value);

	void addLargeValue(ByteString chunk, DataStream.LargeValue.ValueStatus status);

	void setStatus(DataStream.Row.RowStatus status);

	void next(boolean arrow);
}
