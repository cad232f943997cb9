package com.elverel.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.arrow.adapter.jdbc.ArrowVectorIterator;
import org.apache.arrow.adapter.jdbc.JdbcToArrow;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfig;
import org.apache.arrow.adapter.jdbc.JdbcToArrowConfigBuilder;
import org.apache.arrow.adapter.jdbc.JdbcToArrowUtils;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ProtobufResultSet implementation for general JDBC drivers.
 */
public class ProtobufJDBCResultSet extends ProtobufResultSet implements
		SerializedResultSet {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufJDBCResultSet.class);

	final public static int NO_MORE_BLOCKS = -1;
	final public static int SUCCESS = 0;

    // utc timezone for use with date/time values.
    private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Arrow limits can be overridden from the environment; unset, empty or non-numeric values keep
     * the defaults (8 MiB and 16384 rows).
     */
    private static final int ARROW_MEMORY = getValFromEnv("ARROW_ROOT_ALLOCATOR_MEMORY", 8 * 1024 * 1024);
    private static final int ARROW_COUNT = getValFromEnv("ARROW_ALLOCATOR_ROW_COUNT", 16384);


	ResultSet resultset;
	ResultSetMetaData metadata;
	int numColumns;
	Statement statement;
	List<ProtobufType> pbtypes;
	SerializedResultSet.Format format;

	DataStream.Block block; // The current block.
	BlockBuilder builder = new BlockBuilder();
	ArrowVectorIterator arrowVectorIterator;
	RootAllocator allocator; // Arrow's memory for this result set, released by close().
	boolean trimCharPadding;
	boolean trimStringPadding;
	boolean convertWKBHexString;
	boolean ignoreMetadataNullability;
	boolean bindTimestampTZFromTypename; // extract timezone from database column typename.
	boolean bindTimestampTZToDateTime;
	int blockCapacity;
	boolean hasMoreData;
	LargeValueSerializer largeValueSerializer;
	int largeValueColumn;
	DataStream.Row.RowStatus lastRowStatus;
	DataStream.LargeValue.ValueStatus lastValueStatus;
	int blockSizeBytesMax = -1;

	public ProtobufJDBCResultSet(ResultSet resultset,
			Format format, Optional<Statement> statement, int blockCapacity,
			boolean trimCharPadding, boolean trimStringPadding, boolean bindTimestampTZFromTypename,
			boolean convertWKBHexString, boolean ignoreMetadataNullability, boolean bindTimestampTZToDateTime)
			throws SQLException
	{
		this.resultset = resultset;
		this.format = format;
		this.trimCharPadding = trimCharPadding;
		this.trimStringPadding = trimStringPadding;
        this.bindTimestampTZFromTypename = bindTimestampTZFromTypename;
        this.bindTimestampTZToDateTime = bindTimestampTZToDateTime;

		if (statement.isPresent()) {
			this.statement = statement.get();
		}
		this.pbtypes = new ArrayList<ProtobufType>();
		this.blockCapacity = blockCapacity;
		this.hasMoreData = true;
		this.largeValueSerializer = null; // large value is unknown.
		// Column indexes here are 1-based, and 0 means no column is being split.
		this.largeValueColumn = 0;
		lastRowStatus = DataStream.Row.RowStatus.FULL;
		lastValueStatus = DataStream.LargeValue.ValueStatus.FULL;
        this.convertWKBHexString = convertWKBHexString;
        this.ignoreMetadataNullability = ignoreMetadataNullability;

		try {
			metadata = resultset.getMetaData();
			numColumns = metadata.getColumnCount();

            bindColumns();
		} catch (SQLException e) {
			// Errors from close are swallowed so the original SQLException is the one that
			// propagates.
			try { this.close(); } catch (Exception ee) {}
			throw e;
		}
	}

    /*
     * Empty constructor for subclasses.
     */
    public ProtobufJDBCResultSet(){
        super();
    }

    static class Binding {
        final String columnName;
        final String columnTypeName;
        final String columnLabel;
        final int columnType;
        final int precision;
        final int scale;
        final int columnDisplaySize;
        final int nullable;
        final ProtobufType protobufType;

        Binding(ResultSetMetaData metadata, int index, boolean bindTimestampTZFromTypename) throws SQLException {
            columnName = StringUtils.defaultString(metadata.getColumnName(index));
            columnLabel = StringUtils.defaultString(metadata.getColumnLabel(index));
            columnTypeName = StringUtils.defaultString(metadata.getColumnTypeName(index));
            columnType = metadata.getColumnType(index);
            precision = metadata.getPrecision(index);
            scale = metadata.getScale(index);
            columnDisplaySize = metadata.getColumnDisplaySize(index);
            nullable = metadata.isNullable(index);

            // Types with no mapping are bound as STRING and read with getString.
            if (ProtobufType.fromSQLType(columnType, columnTypeName, precision, bindTimestampTZFromTypename) == ProtobufType.UNKNOWN) {
                LOGGER.warn("Unexpected JDBC type {} {} for column {}. Binding to protobuf type STRING.",
                            columnType, columnTypeName,
                            StringUtils.defaultIfBlank(columnLabel, columnName));
                protobufType = ProtobufType.STRING;
            } else {
                protobufType = ProtobufType.fromSQLType(columnType, columnTypeName, precision, bindTimestampTZFromTypename);
            }
        }

        @Override
        public String toString() {
            // Any value other than columnNullable and columnNoNulls is shown as unknown.
            String strNullable = nullable == ResultSetMetaData.columnNullable ? "nullable"
                    : nullable == ResultSetMetaData.columnNoNulls ? "noNulls" : "unknown";

            return "BindingInfo{" +
                    "columnName='" + columnName + '\'' +
                    ", columnTypeName='" + columnTypeName + '\'' +
                    ", columnLabel='" + columnLabel + '\'' +
                    ", columnType=" + columnType +
                    ", precision=" + precision +
                    ", scale=" + scale +
                    ", columnDisplaySize=" + columnDisplaySize +
                    ", protobufType=" + protobufType.toString() +
                    ", nullable=" + strNullable +
                    '}';
        }
    }

    void bindColumns() throws SQLException {
        for(int i = 1; i <= numColumns; i++) {
            Binding binding = new Binding(metadata, i, bindTimestampTZFromTypename);

            LOGGER.info(binding.toString());

            pbtypes.add(binding.protobufType);
        }
    }

	// Uses the Binary format and no statement.
	ProtobufJDBCResultSet(ResultSet resultset, boolean trimCharPadding)
			throws SQLException {
		this(resultset, Format.Binary, trimCharPadding);
	}

	// Uses no statement and the default block capacity.
	ProtobufJDBCResultSet(ResultSet resultset, Format format,
			boolean trimCharPadding) throws SQLException {
		this(resultset, format, Optional.empty(),
				ProtobufResultSet.getDefaultBlockCapacity(), trimCharPadding,
                false, false,false,false, false);
	}

	private void writeBlock(ByteBuffer buffer) throws Exception {
		// Clearing and then flipping leaves the buffer positioned over exactly the bytes just
		// written.
		buffer.clear();
		if (format.equals(Format.Text)) {
			writeTextBlock(block, buffer);
		} else {
			writeBinaryBlock(block, buffer);
		}
		buffer.flip();
		// Dropping the block makes the next nextBlock call fetch new rows.
		block = null;
	}

	static void writeTextBlock(DataStream.Block block, ByteBuffer buffer) {
		buffer.put(textBlock(block));
	}

	static byte[] textBlock(DataStream.Block block) {
		// Each text block ends with an "endblock" line so a reader can tell where one printed
		// block stops and the next begins.
		String blockstring = TextFormat.printToString(block) + "endblock\n";
		return blockstring.getBytes(Charset.forName("UTF-8"));
	}

	static void writeBinaryBlock(DataStream.Block block, ByteBuffer buffer)
			throws Exception {
		CodedOutputStream output = CodedOutputStream.newInstance(buffer);
		// The length prefix is a protobuf fixed32, so it is four little-endian bytes holding the
		// serialized size of the block that follows.
		output.writeFixed32NoTag(block.getSerializedSize());
		block.writeTo(output);
		output.flush();
	}

	private int fetchRows() throws Exception {
		// Are we exhausted?
		if (this.resultset == null || !this.hasMoreData) {
			return 0;
		}

		// Handle pending large values.
		if (this.lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
			// We have a dangling large value.
			if (this.lastValueStatus != DataStream.LargeValue.ValueStatus.LAST) {
				this.lastRowStatus = addPartialLargeValueRow(builder);
			} else {
				// These are remaining values on the row of a large value.
				this.lastRowStatus = addLastRowRemainingValues(builder);
			}
			return 1;
		}

		int rowCount = 0;
		// The size check happens before a row is added, so a block can exceed the byte budget by
		// up to one row.
		while (rowCount < blockCapacity
				&& builder.getEstimatedSize() < getBlockSizeBytesMax()
				&& this.hasMoreData) {
			this.hasMoreData = this.resultset.next();
			if (!this.hasMoreData) {
				// hasMoreData is now false, so the loop condition ends the loop without adding a
				// row.
				continue;
			}
			this.lastRowStatus = addRow(builder);
			rowCount++;
			// A partial row ends the block; the rest of its large value goes into the following
			// blocks.
			if (this.lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
				break;
			}
		}

		return rowCount;
	}

    private int fetchArrow() throws Exception {
        int arrowCount = 0;
	    // Are we exhausted?
        if (this.resultset == null || !this.hasMoreData) {
            return arrowCount;
        }

        try {
            if( null == arrowVectorIterator ) {
                allocator = new RootAllocator(ARROW_MEMORY);
                // guess at how many bytes on average to utilize per column for ARROW_MEMORY
                int rows = Math.min(ARROW_COUNT, Math.max(1, (ARROW_MEMORY / 8) / this.numColumns));
                // The batch size budgets about 8 bytes per column value. With the 8 MiB default
                // and 100 columns, 1,048,576 / 100 gives 10485 rows; with 10 columns it gives
                // 104857, capped at 16384. With zero columns the division throws.
                final JdbcToArrowConfig config = new JdbcToArrowConfigBuilder(allocator, UTC)
                        .setReuseVectorSchemaRoot(true)
                        .setBigDecimalRoundingMode(RoundingMode.UNNECESSARY)
                        .setTargetBatchSize(rows)
                        .setJdbcToArrowTypeConverter(jdbcFieldInfo -> {
                            switch (jdbcFieldInfo.getJdbcType()) {
                                // These numeric JDBC types all go to 64-bit doubles, so decimal
                                // digits beyond double precision are lost in Arrow output.
                                case Types.NUMERIC:
                                case Types.DECIMAL:
                                case Types.FLOAT:
                                case Types.REAL:
                                    return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                                default:
                                    // use default mapping for other types
                                    return JdbcToArrowUtils.getArrowTypeFromJdbcType(jdbcFieldInfo, UTC);
                            }
                        })
                        .build();
                arrowVectorIterator = JdbcToArrow.sqlToArrowVectorIterator(resultset, config);
            }

            if (arrowVectorIterator.hasNext()) {
                VectorSchemaRoot vsr = arrowVectorIterator.next();
                ByteArrayOutputStream stream = new ByteArrayOutputStream(ARROW_MEMORY);
                // Each batch is written as a complete Arrow stream (schema, one batch, end
                // marker), so every block can be read on its own.
                ArrowStreamWriter streamWriter = new ArrowStreamWriter(vsr, null, Channels.newChannel(stream));
                streamWriter.start();
                streamWriter.writeBatch();
                streamWriter.end();
                streamWriter = null;
                vsr = null;
                byte[] buffer = stream.toByteArray();
                stream = null;
                // An empty serialized batch is treated like an exhausted iterator and ends the
                // stream.
                if(0 < buffer.length ) {
                    builder.addBytesToArrow(ByteString.copyFrom(buffer));
                    builder.next(true);
                    arrowCount++;
                } else {
                    arrowVectorIterator.close();
                    arrowVectorIterator = null;
                    this.hasMoreData = false;
                }
            } else {
                arrowVectorIterator.close();
                arrowVectorIterator = null;
                this.hasMoreData = false;
            }
        } catch (Exception ex) {
            LOGGER.error("Failed while fetching data from ResultSet: {}\n", ex.getMessage());
            if( null != arrowVectorIterator ) {
                arrowVectorIterator.close();
                arrowVectorIterator = null;
            }

            // Propagate the exception to the caller.
            this.hasMoreData = false;
            throw ex;
        }

        return arrowCount;
    }

	// Defaults to a 2 MB block size unless set explicitly.
	public int getBlockSizeBytesMax() {
		// -1 means unset. The default is 2 MiB (2,097,152 bytes).
		if(blockSizeBytesMax != -1) {
			return blockSizeBytesMax;
		}
		return 2 * 1024 * 1024;
	}

	public void setBlockSizeBytesMax(int maxBlockSize) {
		blockSizeBytesMax = maxBlockSize;
	}

	/** Add the large value to the buffer and return the ValueStatus. */
	private DataStream.LargeValue.ValueStatus addLargeValue(DataValueSink sink, boolean firstTime)
			throws Exception {
		// Assume that we have serializer
		if (largeValueSerializer == null) {
			throw new IllegalStateException(
					"LargeValueSerializer can't be null");
		}

		// NOTE: This can cause us to go slightly over the block budget,
		// since at least one byte is always requested.
		int currentSize = builder.getEstimatedSize();
		int maxSize = getBlockSizeBytesMax();
		// At least one byte is always requested. With the 2 MiB budget (2,097,152) and 2,000,000
		// bytes used, 97,152 bytes are requested; at or over the budget, 1 byte is.
		int availableSize = (currentSize < maxSize) ? (maxSize - currentSize)
				: 1;
		byte[] buf = largeValueSerializer.next(availableSize);

		// Check if this is first, last, or full large value.
		boolean needsSplitting = largeValueSerializer.hasNext();
		// More data left means PARTIAL. Otherwise the value is FULL if it fit in its first chunk,
		// or LAST if it ended a split.
		DataStream.LargeValue.ValueStatus status = needsSplitting ? DataStream.LargeValue.ValueStatus.PARTIAL
				: (firstTime ? DataStream.LargeValue.ValueStatus.FULL : DataStream.LargeValue.ValueStatus.LAST);

		// Only a finished split value releases the serializer here; for FULL values the caller
		// clears it.
		if (status == DataStream.LargeValue.ValueStatus.LAST) {
			largeValueSerializer.close();
			largeValueSerializer = null;
		}

		sink.addLargeValue(ByteString.copyFrom(buf), status);
		return status;
	}

	@Override
	public DataStream.Block nextBlockImpl(boolean useArrowFormat) throws Exception {
        if (useArrowFormat)
            fetchArrow();
        else
			fetchRows();

		// The fetch count is ignored here; the block holds whatever the builder has gathered,
		// which may be empty.
		int estimatedSize = builder.getEstimatedSize();
		DataStream.Block block = builder.getBlock();
		
		if(LOGGER.isTraceEnabled()) {
			int serializedSize = block.getSerializedSize();
			LOGGER.trace("Created tuples block of size {}, estimated size {}.", serializedSize, estimatedSize);
		}

		return block;
	}

	public int nextBlock(ByteBuffer buffer) throws Exception {
		// If the buffer was too small last time, the same pending block is retried, so the caller
		// can grow the buffer and call again without losing rows.
		if (block == null) {
			int rowCount = fetchRows();
			if (rowCount == 0) {
				return NO_MORE_BLOCKS;
			}
			block = builder.getBlock();
		}
		// A text block is sized by its text, which is longer than its binary form.
		int len = format.equals(Format.Text) ? textBlock(block).length : block.getSerializedSize();

		// 4 bytes for the size prefix of the serialization.
		int required = len + 4;
		// Capacity is compared rather than remaining space because writeBlock clears the buffer
		// before writing.
		if (buffer.capacity() < required) {
			// There isn't enough space in the buffer, so we just notify the
			// caller of the amount required to and return.
			LOGGER.debug(MessageFormat.format(
					"ProtobufColumnResultSet: Not enough space in buffer. Space required: {0}. Remaining: {1}.",
					required, buffer.capacity()));
			// A positive size is returned so it cannot be mistaken for SUCCESS (0) or
			// NO_MORE_BLOCKS (-1).
			return required;
		}
		writeBlock(buffer);
		return SUCCESS;
	}

	@Override
	public boolean hasMoreData() {
		return hasMoreData;
	}

	/**
	 * A continuation row carries only the large value's next chunk, with nulls in every other
	 * column.
	 */
	private DataStream.Row.RowStatus addPartialLargeValueRow(DataValueSink sink)
			throws Exception {

		// Add null values for columns upto the start.
		for (int i = 1; i < largeValueColumn; i++) {
			sink.addNull();
		}

		this.lastValueStatus = addLargeValue(sink, false);

		// Add Null for the rest of columns.
		for (int i = largeValueColumn + 1; i <= numColumns; i++) {
			sink.addNull();
		}
		DataStream.Row.RowStatus rowStatus = DataStream.Row.RowStatus.PARTIAL;
		sink.setStatus(rowStatus);
		sink.next(false);

		return rowStatus;
	}

	/**
	 * The final row of a split: columns up to and including the large-value column are null
	 * because that data went out in earlier rows. The remaining columns are read from the current
	 * result set row, and a later large column may start a new split.
	 */
	private DataStream.Row.RowStatus addLastRowRemainingValues(DataValueSink sink)
			throws Exception {
		// Starting the last row we added one large value row for a large value.
		// Let's see if we are done with large value. If not then add more empty
		// values.

		// Add null values for columns upto the start.
		for (int i = 1; i <= largeValueColumn; i++) {
			sink.addNull();
		}

		// Assume this is last
		boolean anotherLargeValueNeedsSplitting = false;
		// Add rest of the values.
		for (int i = largeValueColumn + 1; i <= numColumns; i++) {
			lastValueStatus = addValue(sink, i);
			if (lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
				anotherLargeValueNeedsSplitting = true;
				largeValueColumn = i;
				break;
			}
		}

		if (anotherLargeValueNeedsSplitting) {
			// Add Null for the rest of columns.
			for (int i = largeValueColumn + 1; i <= numColumns; i++) {
				sink.addNull();
			}
		} else {
			// The split is finished, so the next row starts from a clean state.
			largeValueColumn = 0;
		}

		DataStream.Row.RowStatus rowStatus = anotherLargeValueNeedsSplitting ? DataStream.Row.RowStatus.PARTIAL
				: DataStream.Row.RowStatus.LAST;

		sink.setStatus(rowStatus);
		sink.next(false);

		return rowStatus;
	}

	private DataStream.Row.RowStatus addRow(DataValueSink sink) throws Exception {

		// Are we done with adding values to the row?
		boolean largeValueNeedsSplitting = false;

		// Values are added left to right; the first value that does not fit stops the row, and the
		// columns after it are filled with nulls.
		for (int i = 1; i <= numColumns; i++) {
			lastValueStatus = addValue(sink, i);
			if (lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
				largeValueNeedsSplitting = true;
				largeValueColumn = i;
				break;
			}
		}

		if (largeValueNeedsSplitting) {
			// Fill in the empty columns for a large value column.
			for (int i = largeValueColumn + 1; i <= numColumns; i++) {
				sink.addNull();
			}
		}

		DataStream.Row.RowStatus rowStatus = largeValueNeedsSplitting ? DataStream.Row.RowStatus.PARTIAL
				: DataStream.Row.RowStatus.FULL;

		sink.setStatus(rowStatus);
		sink.next(false);

		return rowStatus;
	}

	/**
	 * Add value at column index. Return value status (as it can be
	 * incremental).
	 *
	 * @param i
	 *            index of column (first column is 1)
	 * @return status of value
	 * @throws Exception
	 */
	private DataStream.LargeValue.ValueStatus addValue(DataValueSink sink, int i)
			throws Exception {
		ProtobufType type = pbtypes.get(i - 1);
		DataStream.LargeValue.ValueStatus status = DataStream.LargeValue.ValueStatus.FULL; // unless changed

		switch (type) {
		case BOOL: {
			boolean b = resultset.getBoolean(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addBoolean(b);
			}
			break;
		}
		case LONG: {
			long l = resultset.getLong(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addLong(l);
			}
			break;
		}
		case DOUBLE: {
			double d = resultset.getDouble(i);
			// NaN is sent as null.
			if (resultset.wasNull() || Double.isNaN(d)) {
				sink.addNull();
			} else {
				sink.addDouble(d);
			}
			break;
		}

		case STRING:
		{
			String s = resultset.getString(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				if(trimStringPadding){
					s = stripTrailing(s);
				}

				// to avoid the cost of re-encoding the string as utf-8 we
				// copy the string into a protobuf implementation of a utf-8
				// string and write it into the sink
				ByteString byteString = ByteString.copyFrom(s, "UTF-8");
				sink.addByteString(byteString);
			}
			break;
		}
		case CHAR:
		{
			String charOfN = resultset.getString(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				if (this.trimCharPadding) {
					charOfN = stripTrailing(charOfN);
				}

				// to avoid the cost of re-encoding the string as utf-8 we
				// copy the string into a protobuf implementation of a utf-8
				// string and write it into the sink
				ByteString byteString = ByteString.copyFrom(charOfN, "UTF-8");
				sink.addByteString(byteString);
			}
			break;
		}
		case TIMESTAMP:{
			//timestamp is always in UTC
			Timestamp ts = resultset.getTimestamp(i, this.UTC);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addTimestamp(ts);
			}
			break;
		}
		case TIMESTAMP_TZ:{
			//timestamp is always in UTC
			Timestamp ts = resultset.getTimestamp(i, this.UTC);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(this.UTC.getTimeZone());

			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addString(sdf.format(ts));
			}
			break;
		}
		case DATE: {
			Date d = resultset.getDate(i, this.UTC);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addDate(d);
			}
			break;
		}
		case TIME:
		case TIME_TZ: {
			// A TIME is read in UTC, like DATE and TIMESTAMP; a TIME_TZ carries its own offset.
			Time t = type == ProtobufType.TIME ? resultset.getTime(i, this.UTC) : resultset.getTime(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				sink.addTime(t);
			}
			break;
		}
		case DECIMAL:
		{	//implied: all numerics
			Object object = resultset.getObject(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else if (object instanceof Double && Double.isNaN( (double) object )) {
				sink.addNull();
			} else {
                BigDecimal bd = resultset.getBigDecimal(i);
                int scale = bd.scale();
                int precision = bd.precision();
                // A whole number with at most 18 digits always fits in a long
                // (999,999,999,999,999,999 is below Long.MAX_VALUE). Anything else, such as 12.5,
                // is sent as a double.
                if( scale == 0 && precision <= 18 ) {
                    sink.addLong(bd.longValue());
                } else {
                    sink.addDouble(bd.doubleValue());
                }
			}
			break;
		}
		case ORACLE_SPATIAL: {
			Object obj = resultset.getObject(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				largeValueSerializer = LargeValueSerializerFactory
						.newInstance(obj);
				// FULL means the whole value went into this block. Otherwise the serializer stays
				// set so later blocks can continue it.
				status = addLargeValue(sink, true);
				// Eliminate reference to serializer if finished
				// (Might not be necessary, but let's keep everything clean.)
				if (status == DataStream.LargeValue.ValueStatus.FULL) {
					largeValueSerializer = null;
				}
			}
			break;
		}
		case WKB:
		case SQLSERVER_SPATIAL: {
			InputStream stream = resultset.getBinaryStream(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				largeValueSerializer = new InputStreamSerializerAdapter(stream, this.convertWKBHexString);
				status = addLargeValue(sink, true);
				// Eliminate reference to serializer if finished
				// (Might not be necessary, but let's keep everything clean.)
				if (status == DataStream.LargeValue.ValueStatus.FULL) {
					largeValueSerializer.close();
					largeValueSerializer = null;
				}
			}
			break;
		}

		case GEOJSON: {
			InputStream geoJSONstream = resultset.getBinaryStream(i);
			if (resultset.wasNull()) {
				sink.addNull();
			} else {
				largeValueSerializer = new InputStreamSerializerAdapter(geoJSONstream, false);
				status = addLargeValue(sink, true);
				// Eliminate reference to serializer if finished
				// (Might not be necessary, but let's keep everything clean.)
				if (status == DataStream.LargeValue.ValueStatus.FULL) {
					largeValueSerializer.close();
					largeValueSerializer = null;
				}
			}
			break;
		}
		default:
			throw new RuntimeException("Unexpected type.");
		}
		return status;
	}

	/**
	 * Only trailing ASCII spaces are removed; a value made only of spaces becomes the empty
	 * string.
	 */
	String stripTrailing(String str) {
		int len = str.length();
		while (len > 0 && str.charAt(len - 1) == ' ') {
			len--;
		}
		return str.substring(0, len);
	}

	@Override
	public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
		return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(this.metadata, this.ignoreMetadataNullability),
				this.bindTimestampTZToDateTime);
	}

    /*
     * Reads an integer from the environment, falling back to the default
     * when the variable is unset, empty or not a number.
     */
    private static int getValFromEnv(String valName, int defaultval) {
        String val = System.getenv(valName);
        if (StringUtils.isEmpty(val))
            return defaultval;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultval;
        }
    }


    @Override
	public void close() throws Exception {
		// Closing the statement also closes its current result set, so the result set is closed
		// directly only when there is no statement.
		if (this.statement != null) {
			this.statement.close();
		} else if (this.resultset != null) {
			this.resultset.close();
		}
		if (largeValueSerializer != null) {
			largeValueSerializer.close();
		}
		if (arrowVectorIterator != null) {
			arrowVectorIterator.close();
		}
		if (allocator != null) {
			allocator.close();
		}
	}
}
