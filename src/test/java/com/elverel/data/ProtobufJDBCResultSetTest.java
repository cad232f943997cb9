/*
 * Runs ProtobufJDBCResultSet over a five-row H2 table to check how blocks reach the caller. It
 * covers binary and text blocks written into a caller's buffer, and blocks limited by row count
 * and by byte budget. It also reads Arrow blocks back with Arrow's stream reader and checks which
 * JDBC object close closes.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.jdbc.SerializedResultSet.Format;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ProtobufJDBCResultSetTest extends H2Test {
	@BeforeEach
	void fillTable() throws SQLException {
		// Each test gets rows 1 to 5, named name1 to name5, with amount X × 1.5, so the amounts
		// run from 1.5 to 7.5.
		execute("CREATE TABLE t(id INT, name VARCHAR(20), amount NUMERIC(10, 2));"
				+ "INSERT INTO t SELECT X, 'name' || X, X * 1.5 FROM SYSTEM_RANGE(1, 5)");
	}

	private static List<Long> ids(DataStream.Block block) {
		List<Long> ids = new ArrayList<>();
		block.getRowsList().forEach(row -> ids.add(row.getValues(0).getLongValue()));
		return ids;
	}

	@Test
	void binaryBlocksGoIntoTheCallersBuffer() throws Exception {
		ProtobufJDBCResultSet rs = query("SELECT id, name FROM t ORDER BY id", Format.Binary, 3);
		// A buffer too small for the block gets back the size needed instead of SUCCESS, 4-byte
		// length included.
		int required = rs.nextBlock(ByteBuffer.allocate(8));
		assertTrue(required > 8);
		ByteBuffer buffer = ByteBuffer.allocate(required);
		// The block refused above is kept, so the next call still starts at row 1.
		assertEquals(ProtobufJDBCResultSet.SUCCESS, rs.nextBlock(buffer));
		assertEquals(List.of(1L, 2L, 3L), ids(read(buffer)));

		// A direct buffer is written the same way.
		buffer = ByteBuffer.allocateDirect(1024);
		assertEquals(ProtobufJDBCResultSet.SUCCESS, rs.nextBlock(buffer));
		DataStream.Block block = read(buffer);
		assertEquals(List.of(4L, 5L), ids(block));
		assertEquals("name5", block.getRows(1).getValues(1).getStringValue());
		// Capacity 3 gives two blocks for five rows, so the third call finds none.
		assertEquals(ProtobufJDBCResultSet.NO_MORE_BLOCKS, rs.nextBlock(buffer));
	}

	@Test
	void textBlocksEndWithEndblock() throws Exception {
		ProtobufJDBCResultSet rs = query("SELECT id, name FROM t ORDER BY id", Format.Text, 3);
		List<Long> ids = new ArrayList<>();
		// One byte is too small for any block, so the first call always asks for a larger buffer.
		ByteBuffer buffer = ByteBuffer.allocate(1);
		int result;
		while ((result = rs.nextBlock(buffer)) != ProtobufJDBCResultSet.NO_MORE_BLOCKS) {
			// A size request is met with a new buffer, and the same block is asked for again.
			if (result != ProtobufJDBCResultSet.SUCCESS) {
				buffer = ByteBuffer.allocate(result);
				continue;
			}
			String text = StandardCharsets.UTF_8.decode(buffer).toString();
			assertTrue(text.endsWith("\nendblock\n"), text);
			DataStream.Block.Builder block = DataStream.Block.newBuilder();
			// Dropping the trailing endblock line leaves plain protobuf text that TextFormat
			// parses back into a block.
			TextFormat.merge(text.substring(0, text.length() - "endblock\n".length()), block);
			ids.addAll(ids(block.build()));
		}
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L), ids);
	}

	private static List<Integer> blockSizes(ProtobufJDBCResultSet rs) throws Exception {
		List<Integer> sizes = new ArrayList<>();
		// The end shows as an empty block, which ends the loop.
		for (int rows; (rows = rs.nextBlockImpl(false).getRowsCount()) > 0;) {
			sizes.add(rows);
		}
		return sizes;
	}

	@Test
	void blockCapacityAndByteBudgetSpreadRows() throws Exception {
		// Capacity 2 splits five rows into 2, 2 and 1.
		assertEquals(List.of(2, 2, 1), blockSizes(query("SELECT id FROM t", Format.Binary, 2)));
		// A row of one small long is 6 bytes in a block: the third row starts at 12 bytes.
		ProtobufJDBCResultSet rs = query("SELECT id FROM t", Format.Binary, 1000);
		// With 13, the third row starts at 12 bytes, still under the budget, so it goes in and the
		// first block holds three rows.
		rs.setBlockSizeBytesMax(13);
		assertEquals(List.of(3, 2), blockSizes(rs));
	}

	@Test
	void arrowBlocksCarryOneStreamEach() throws Exception {
		ProtobufJDBCResultSet rs = query("SELECT id, amount FROM t ORDER BY id", Format.Binary, 1000);
		List<Double> amounts = new ArrayList<>();
		try (RootAllocator allocator = new RootAllocator()) {
			// hasMoreData drives this loop, since Arrow blocks carry streams, not rows.
			while (rs.hasMoreData()) {
				for (ByteString stream : rs.nextBlockImpl(true).getArrowStreamsList()) {
					try (ArrowStreamReader reader = new ArrowStreamReader(stream.newInput(), allocator)) {
						// Each stream holds exactly one batch, as the second loadNextBatch failing
						// shows.
						assertTrue(reader.loadNextBatch());
						// NUMERIC(10, 2) arrives as a Float8Vector of doubles.
						Float8Vector amount = (Float8Vector) reader.getVectorSchemaRoot().getVector(1);
						for (int i = 0; i < amount.getValueCount(); i++) {
							amounts.add(amount.get(i));
						}
						assertFalse(reader.loadNextBatch());
					}
				}
			}
		}
		assertEquals(List.of(1.5, 3.0, 4.5, 6.0, 7.5), amounts);
		rs.close();

		// Closing before the last batch still releases Arrow's memory.
		ProtobufJDBCResultSet partial = query("SELECT id, amount FROM t", Format.Binary, 1000);
		// Only one block is taken, so close runs with data still unread.
		partial.nextBlockImpl(true);
		partial.close();
		// After close nothing stays allocated, and the allocator itself is closed.
		assertEquals(0, partial.allocator.getAllocatedMemory());
		assertThrows(IllegalStateException.class, () -> partial.allocator.assertOpen());
	}

	@Test
	void closeClosesTheStatementOrElseTheResultSet() throws Exception {
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT id FROM t");
		new ProtobufJDBCResultSet(resultSet, Format.Binary, Optional.of(statement), 10,
				false, false, false, false, false, false).close();
		assertTrue(statement.isClosed());

		statement = connection.createStatement();
		resultSet = statement.executeQuery("SELECT id FROM t");
		// The two-argument constructor gets no statement, so close reaches only the result set.
		new ProtobufJDBCResultSet(resultSet, false).close();
		assertTrue(resultSet.isClosed());
		assertFalse(statement.isClosed());
	}
}
