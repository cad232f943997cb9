/*
 * Collects typed values into protobuf rows, and rows or Arrow stream bytes into one block, while
 * keeping a running estimate of the block's serialized size. Each add call builds a Value, appends
 * it to the current row and adds its encoded size to rowSize. next(false) moves the row and its
 * size into the block, while next(true) moves the gathered Arrow bytes instead. getBlock hands
 * over what has gathered and starts over, so one builder serves block after block.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Builds blocks: values go into the current row, next(false) closes the row into the block,
 * addBytesToArrow and next(true) add an Arrow stream, and getBlock hands the block over.
 */
public class BlockBuilder implements DataValueSink {
	private final DataStream.Block.Builder block = DataStream.Block.newBuilder();
	private final DataStream.Row.Builder row = DataStream.Row.newBuilder();
	private ByteString arrowBytes = ByteString.EMPTY;
	// Serialized bytes of what the block holds, and of the values of the current row.
	private int blockSize;
	private int rowSize;

	private void add(DataStream.Value.Builder value) {
		DataStream.Value built = value.build();
		row.addValues(built);
		// Counts the value as it is encoded inside the row, as field 1 with its tag and length
		// prefix, not just the Value's own bytes.
		rowSize += CodedOutputStream.computeMessageSize(1, built);
	}

	@Override
	public void addNull() {
		add(DataStream.Value.newBuilder().setIsNull(true));
	}

	@Override
	public void addBoolean(boolean value) {
		add(DataStream.Value.newBuilder().setBoolValue(value));
	}

	@Override
	public void addLong(long value) {
		add(DataStream.Value.newBuilder().setLongValue(value));
	}

	@Override
	public void addDouble(double value) {
		add(DataStream.Value.newBuilder().setDoubleValue(value));
	}

	@Override
	public void addByteString(ByteString value) {
		add(DataStream.Value.newBuilder().setStringValueBytes(value));
	}

	@Override
	public void addString(String value) {
		add(DataStream.Value.newBuilder().setStringValue(value));
	}

	@Override
	public void addTimestamp(Timestamp value) {
		// instant gives whole seconds and the millisecond part as nanos. setNanos then replaces
		// that with the Timestamp's full fraction, so 13:14:15.123456 keeps 123456000 nanos, not
		// 123000000.
		add(DataStream.Value.newBuilder().setTimestampValue(instant(value.getTime()).toBuilder().setNanos(value.getNanos())));
	}

	@Override
	public void addDate(Date value) {
		add(DataStream.Value.newBuilder().setDateValue(instant(value.getTime())));
	}

	@Override
	public void addTime(Time value) {
		add(DataStream.Value.newBuilder().setTimeValue(instant(value.getTime())));
	}

	/** The instant that lies millis milliseconds after the epoch (UTC). */
	private static com.google.protobuf.Timestamp instant(long millis) {
		// floorDiv and floorMod keep nanos between 0 and 999,999,999 before the epoch: millis -1
		// gives seconds -1 and nanos 999,000,000.
		return com.google.protobuf.Timestamp.newBuilder()
				.setSeconds(Math.floorDiv(millis, 1000))
				.setNanos(Math.floorMod(millis, 1000) * 1_000_000)
				.build();
	}

	@Override
	public void addLargeValue(ByteString chunk, DataStream.LargeValue.ValueStatus status) {
		add(DataStream.Value.newBuilder().setLargeValue(
				DataStream.LargeValue.newBuilder().setChunk(chunk).setStatus(status)));
	}

	@Override
	public void setStatus(DataStream.Row.RowStatus status) {
		row.setStatus(status);
	}

	public void addBytesToArrow(ByteString bytes) {
		arrowBytes = arrowBytes.concat(bytes);
	}

	@Override
	public void next(boolean arrow) {
		if (arrow) {
			block.addArrowStreams(arrowBytes);
			blockSize += CodedOutputStream.computeBytesSize(2, arrowBytes);
			// Emptied so that the next stream starts fresh; the current row is left as it is.
			arrowBytes = ByteString.EMPTY;
		} else {
			DataStream.Row built = row.build();
			block.addRows(built);
			blockSize += CodedOutputStream.computeMessageSize(1, built);
			// Clearing lets the same builder take the next row, status included.
			row.clear();
		}
		// Either way, the unfinished row counts for nothing after this call.
		rowSize = 0;
	}

	public int getEstimatedSize() {
		// Includes the values of the unfinished row, so the size can be checked in the middle of a
		// row.
		return blockSize + rowSize;
	}

	/** The block built so far; the builder starts an empty one. */
	public DataStream.Block getBlock() {
		DataStream.Block built = block.build();
		block.clear();
		blockSize = 0;
		return built;
	}
}
