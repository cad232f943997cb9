/*
 * Checks the values and metadata that ProtobufJDBCResultSet produces from H2 columns. It covers
 * how each SQL type is written with and without padding trimmed, and how ProtobufType reads type
 * names. It also checks what the MetadataMessage reports for each column, with and without the
 * nullability and time-zone flags.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.SerializedResultSet.Format;
import org.junit.jupiter.api.Test;

import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import static com.elverel.data.ProtobufType.*;
import static org.junit.jupiter.api.Assertions.*;

class ValuesAndMetadataTest extends H2Test {
	@Test
	void valuesFollowTheirColumnTypes() throws Exception {
		// The second insert sets only d, to NaN, and every value of that row, d included, is
		// expected as null.
		execute("CREATE TABLE v(b BOOLEAN, i INTEGER, l BIGINT, d DOUBLE PRECISION, whole NUMERIC(20, 0),"
				+ " frac NUMERIC(10, 2), c CHAR(5), s VARCHAR(10), dt DATE, tm TIME, tmz TIME WITH TIME ZONE,"
				+ " ts TIMESTAMP, tsz TIMESTAMP WITH TIME ZONE);"
				+ "INSERT INTO v VALUES (TRUE, 7, 12345678901, 2.5, 123456789012345678, 12.5, 'ab', 'xy  ',"
				+ " DATE '2024-02-29', TIME '13:14:15', TIME WITH TIME ZONE '13:14:15+02:00',"
				+ " TIMESTAMP '2024-02-29 13:14:15.123456', TIMESTAMP WITH TIME ZONE '2024-02-29 13:14:15+02:00');"
				+ "INSERT INTO v(d) VALUES (CAST('NaN' AS DOUBLE PRECISION))");
		// The expected seconds of midnight on that date in UTC: epoch days times 86,400.
		long day = LocalDate.of(2024, 2, 29).toEpochDay() * 86400;
		long timestamp = LocalDateTime.of(2024, 2, 29, 13, 14, 15).toEpochSecond(ZoneOffset.UTC);
		for (boolean trim : new boolean[] {false, true}) {
			// The same row is read twice, with trimming off and then on for both CHAR and string
			// padding.
			DataStream.Block block = query("SELECT * FROM v", Format.Binary, 10, trim, trim, false, false)
					.nextBlockImpl(false);
			List<DataStream.Value> row = block.getRows(0).getValuesList();
			assertTrue(row.get(0).getBoolValue());
			assertEquals(7, row.get(1).getLongValue());
			assertEquals(12345678901L, row.get(2).getLongValue());
			assertEquals(2.5, row.get(3).getDoubleValue());
			// NUMERIC with scale 0 arrives as a long, and with scale 2 as a double.
			assertEquals(123456789012345678L, row.get(4).getLongValue());
			assertEquals(12.5, row.get(5).getDoubleValue());
			// CHAR(5) pads ab to five characters, and VARCHAR keeps its own trailing spaces; both
			// are trimmed only with the flags.
			assertEquals(trim ? "ab" : "ab   ", row.get(6).getStringValue());
			assertEquals(trim ? "xy" : "xy  ", row.get(7).getStringValue());
			assertEquals(day, row.get(8).getDateValue().getSeconds());
			assertEquals(13 * 3600 + 14 * 60 + 15, row.get(9).getTimeValue().getSeconds());
			// 13:14:15 at +02:00 is read as 11:14:15, the UTC time.
			assertEquals(11 * 3600 + 14 * 60 + 15, row.get(10).getTimeValue().getSeconds());
			assertEquals(timestamp, row.get(11).getTimestampValue().getSeconds());
			// Microseconds survive: .123456 gives 123,456,000 nanos.
			assertEquals(123456000, row.get(11).getTimestampValue().getNanos());
			// The zoned timestamp comes as a string in UTC, so 13:14 at +02:00 shows as 11:14.
			assertEquals("2024/02/29 11:14:15", row.get(12).getStringValue());
			block.getRows(1).getValuesList().forEach(value -> assertTrue(value.getIsNull(), value.toString()));
		}
	}

	@Test
	void typeNamesBindSpatialAndZonedColumns() throws Exception {
		// Spatial codes and names match regardless of case. A false flag keeps timestamptz plain,
		// and BIT precision decides between BOOL and STRING.
		assertEquals(ORACLE_SPATIAL, ProtobufType.fromSQLType(Types.STRUCT, "MDSYS.SDO_GEOMETRY", 0, false));
		assertEquals(SQLSERVER_SPATIAL, ProtobufType.fromSQLType(-157, "geometry", 0, false));
		assertEquals(SQLSERVER_SPATIAL, ProtobufType.fromSQLType(-158, "geography", 0, false));
		assertEquals(WKB, ProtobufType.fromSQLType(Types.OTHER, "geometry", 0, false));
		assertEquals(WKB, ProtobufType.fromSQLType(Types.BINARY, "geography", 0, false));
		assertEquals(GEOJSON, ProtobufType.fromSQLType(Types.VARCHAR, "geojson", 0, false));
		assertEquals(GEOJSON, ProtobufType.fromSQLType(Types.CHAR, "geometry", 0, false));
		assertEquals(TIMESTAMP, ProtobufType.fromSQLType(Types.TIMESTAMP, "timestamptz", 0, false));
		assertEquals(TIMESTAMP_TZ, ProtobufType.fromSQLType(Types.TIMESTAMP, "timestamptz", 0, true));
		assertEquals(TIMESTAMP_TZ, ProtobufType.fromSQLType(Types.TIMESTAMP, "datetimeoffset", 0, true));
		assertEquals(TIME_TZ, ProtobufType.fromSQLType(Types.TIME, "time with time zone", 0, true));
		assertEquals(BOOL, ProtobufType.fromSQLType(Types.BIT, "bit", 1, false));
		assertEquals(STRING, ProtobufType.fromSQLType(Types.BIT, "bit", 8, false));
		// A STRUCT of any other name has no mapping.
		assertEquals(UNKNOWN, ProtobufType.fromSQLType(Types.STRUCT, "ADDRESS", 0, false));

		// An unmapped type (H2's ARRAY) is bound as STRING and read as text.
		DataStream.Block block = query("SELECT ARRAY[1, 2]", Format.Binary, 10).nextBlockImpl(false);
		assertEquals("[1, 2]", block.getRows(0).getValues(0).getStringValue());
	}

	@Test
	void metadataReportsEachColumn() throws Exception {
		// id is NOT NULL while the other two columns are nullable, and an INT ARRAY has no
		// mapping.
		execute("CREATE TABLE m(id INT NOT NULL, tsz TIMESTAMP WITH TIME ZONE, a INT ARRAY)");
		ProtobufMetadata.MetadataMessage plain = query("SELECT id AS ident, tsz, a FROM m", Format.Binary, 10)
				.getProtobufMetadata();
		ProtobufMetadata.MetadataMessage.Column id = plain.getColumns(0);
		// The alias makes name and label differ, and H2 reports precision 32 for INTEGER.
		assertEquals(List.of("ID", "IDENT", "INTEGER", Types.INTEGER, "LONG", 32, false),
				List.of(id.getName(), id.getLabel(), id.getTypeName(), id.getJdbcType(), id.getProtobufType(),
						id.getPrecision(), id.getNullable()));
		assertEquals("TIMESTAMP_TZ", plain.getColumns(1).getProtobufType());
		assertTrue(plain.getColumns(1).getNullable());
		// The unmapped array is reported as STRING, the way its values are bound.
		assertEquals("STRING", plain.getColumns(2).getProtobufType());

		ProtobufMetadata.MetadataMessage flagged = query("SELECT id, tsz FROM m", Format.Binary, 10,
				false, false, true, true).getProtobufMetadata();
		assertTrue(flagged.getColumns(0).getNullable());
		assertEquals("TIMESTAMP", flagged.getColumns(1).getProtobufType());
	}
}
