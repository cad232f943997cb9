/*
 * Checks large values end to end. A long H2 geometry is split over several rows under a small byte
 * budget. The test also covers InputStreamSerializerAdapter's hex decoding, and compares the WKB
 * that LargeValueSerializerFactory makes from Oracle geometries with what H2 returns for the same
 * shapes.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.DataStream.LargeValue.ValueStatus;
import com.elverel.data.generated.DataStream.Row.RowStatus;
import com.elverel.jdbc.SerializedResultSet.Format;
import oracle.SdoGeometryStandIn;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LargeValueTest extends H2Test {
	@Test
	void largeGeometrySplitsOverPartialRowsAndALastRow() throws Exception {
		StringBuilder line = new StringBuilder("LINESTRING(0 0");
		// 100 points of 16 bytes each make a value far larger than the 200-byte budget set below.
		for (int i = 1; i < 100; i++) {
			line.append(", ").append(i).append(' ').append(i * 2);
		}
		execute("CREATE TABLE g(id INT, shape GEOMETRY, note VARCHAR(10));"
				+ "INSERT INTO g VALUES (1, '" + line + ")', 'after'), (2, 'POINT (1 2)', 'next')");
		// Read straight from H2, this is what the joined chunks must equal.
		byte[] expected = geometry("SELECT shape FROM g WHERE id = 1");

		ProtobufJDBCResultSet rs = query("SELECT * FROM g ORDER BY id", Format.Binary, 10);
		// 200 bytes forces the first geometry over several blocks; capacity 10 alone would fit
		// both records in one.
		rs.setBlockSizeBytesMax(200);
		List<DataStream.Row> rows = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		while (rs.nextBlock(buffer) == ProtobufJDBCResultSet.SUCCESS) {
			rows.addAll(read(buffer).getRowsList());
		}

		assertTrue(rows.size() > 4, "rows: " + rows.size());
		assertEquals(1, rows.get(0).getValues(0).getLongValue());
		// Only the first chunk row carries the id, so the third row, a later chunk, has it null.
		assertTrue(rows.get(2).getValues(0).getIsNull());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// The last two rows are the closing row of the first record and the second record; every
		// row before them holds a chunk.
		int last = rows.size() - 2;
		for (int i = 0; i < last; i++) {
			DataStream.Row row = rows.get(i);
			assertEquals(RowStatus.PARTIAL, row.getStatus());
			// The note column waits for the closing row, so it is null in every chunk row.
			assertTrue(row.getValues(2).getIsNull());
			DataStream.LargeValue chunk = row.getValues(1).getLargeValue();
			// Only the final chunk is LAST, and all earlier ones are PARTIAL.
			assertEquals(i == last - 1 ? ValueStatus.LAST : ValueStatus.PARTIAL, chunk.getStatus());
			joined.write(chunk.getChunk().toByteArray());
		}
		assertArrayEquals(expected, joined.toByteArray());
		DataStream.Row rest = rows.get(last);
		assertEquals(RowStatus.LAST, rest.getStatus());
		// The closing row repeats no value already sent: id and shape are null, and it brings the
		// note.
		assertTrue(rest.getValues(0).getIsNull() && rest.getValues(1).getIsNull());
		assertEquals("after", rest.getValues(2).getStringValue());
		DataStream.Row next = rows.get(last + 1);
		assertEquals(RowStatus.FULL, next.getStatus());
		// A small geometry fits in one row, so both its chunk and its row are FULL.
		assertEquals(ValueStatus.FULL, next.getValues(1).getLargeValue().getStatus());
		assertArrayEquals(geometry("SELECT shape FROM g WHERE id = 2"), next.getValues(1).getLargeValue().getChunk().toByteArray());
		assertEquals("next", next.getValues(2).getStringValue());
	}

	private byte[] geometry(String sql) throws SQLException {
		try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
			resultSet.next();
			return resultSet.getBytes(1);
		}
	}

	@Test
	void hexStringIsDecodedInChunks() throws Exception {
		InputStreamSerializerAdapter adapter = new InputStreamSerializerAdapter(
				new ByteArrayInputStream("0102ABff10".getBytes(StandardCharsets.US_ASCII)), true);
		// Five bytes are served two at a time, so the third call gets only the last one.
		assertArrayEquals(new byte[] {1, 2}, adapter.next(2));
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xFF}, adapter.next(2));
		assertTrue(adapter.hasNext());
		assertArrayEquals(new byte[] {0x10}, adapter.next(2));
		assertFalse(adapter.hasNext());
	}

	private byte[] wkb(Object geometry) throws Exception {
		// Integer.MAX_VALUE takes the whole value in one call.
		return LargeValueSerializerFactory.newInstance(geometry).next(Integer.MAX_VALUE);
	}

	@Test
	void oracleGeometriesBecomeWKB() throws Exception {
		// The same geometries in H2 give the WKB that a WKB column sends.
		execute("CREATE TABLE o(shape GEOMETRY);"
				+ "INSERT INTO o VALUES ('POLYGON((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))'),"
				+ " ('POINT Z (1 2 3)')");
		// The element info starts the outer ring at ordinate 1 and the hole at ordinate 11, so
		// each ring gets five points, and the result must match the polygon H2 returns.
		assertArrayEquals(geometry("SELECT shape FROM o LIMIT 1"), wkb(SdoGeometryStandIn.geometry(2003, null,
				new double[] {1, 1003, 1, 11, 2003, 1},
				new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2})));
		// 3001 is a 3D point given only by SDO_POINT, so its WKB type carries the Z flag.
		assertArrayEquals(geometry("SELECT shape FROM o OFFSET 1"),
				wkb(SdoGeometryStandIn.geometry(3001, SdoGeometryStandIn.point(1, 2, 3.0), null, null)));

		// Interpretation 2 on a line element is not encoded, and the message names both numbers.
		SQLException arc = assertThrows(SQLException.class, () -> wkb(SdoGeometryStandIn.geometry(2002, null,
				new double[] {1, 2, 2}, new double[] {0, 0, 1, 1, 2, 0})));
		assertTrue(arc.getMessage().contains("SDO_ETYPE 2, SDO_INTERPRETATION 2"), arc.getMessage());
	}
}
