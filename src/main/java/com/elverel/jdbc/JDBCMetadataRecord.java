/*
 * Reads each column's description from ResultSetMetaData once into a record. The records are then
 * turned into a MetadataMessage with one Column per record, in column order.
 * makeJDBCMetadataRecords is the way in from outside the package, and toProtobuf decides the
 * reported protobuf type from the stored JDBC type, type name and precision.
 */
package com.elverel.jdbc;

import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata;
import org.apache.commons.lang3.StringUtils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the driver says of one column of a result set.
 */
public class JDBCMetadataRecord {
	final String name;
	final String label;
	final String typeName;
	final int jdbcType;
	final int precision;
	final int scale;
	final int displaySize;
	final boolean nullable;

	JDBCMetadataRecord(ResultSetMetaData metadata, int column, boolean ignoreNullability) throws SQLException {
		// Null driver strings become empty, since protobuf string setters reject null.
		name = StringUtils.defaultString(metadata.getColumnName(column));
		label = StringUtils.defaultString(metadata.getColumnLabel(column));
		typeName = StringUtils.defaultString(metadata.getColumnTypeName(column));
		jdbcType = metadata.getColumnType(column);
		precision = metadata.getPrecision(column);
		scale = metadata.getScale(column);
		displaySize = metadata.getColumnDisplaySize(column);
		// A column whose nullability is unknown is reported nullable.
		nullable = ignoreNullability || metadata.isNullable(column) != ResultSetMetaData.columnNoNulls;
	}

	/** One record per column; with ignoreNullability every column is reported nullable. */
	public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata,
			boolean ignoreNullability) throws SQLException {
		List<JDBCMetadataRecord> records = new ArrayList<>();
		// JDBC numbers columns from 1, so the loop runs from 1 to getColumnCount and each list
		// index is one less.
		for (int i = 1; i <= metadata.getColumnCount(); i++) {
			records.add(new JDBCMetadataRecord(metadata, i, ignoreNullability));
		}
		return records;
	}

	/**
	 * The columns as a message. A column whose type has no mapping is reported as STRING, as it is
	 * bound; with bindTimestampTZToDateTime a TIMESTAMP_TZ column is reported as TIMESTAMP.
	 */
	public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> records,
			boolean bindTimestampTZToDateTime) {
		ProtobufMetadata.MetadataMessage.Builder message = ProtobufMetadata.MetadataMessage.newBuilder();
		for (JDBCMetadataRecord record : records) {
			// Type names never make a time zoned here, so only the JDBC codes
			// TIMESTAMP_WITH_TIMEZONE and TIME_WITH_TIMEZONE report a zoned type.
			ProtobufType type = ProtobufType.fromSQLType(record.jdbcType, record.typeName, record.precision, false);
			if (type == ProtobufType.UNKNOWN) {
				type = ProtobufType.STRING;
			} else if (type == ProtobufType.TIMESTAMP_TZ && bindTimestampTZToDateTime) {
				type = ProtobufType.TIMESTAMP;
			}
			message.addColumns(ProtobufMetadata.MetadataMessage.Column.newBuilder()
					.setName(record.name)
					.setLabel(record.label)
					.setTypeName(record.typeName)
					.setJdbcType(record.jdbcType)
					.setProtobufType(type.name())
					.setPrecision(record.precision)
					.setScale(record.scale)
					.setDisplaySize(record.displaySize)
					.setNullable(record.nullable));
		}
		return message.build();
	}
}
