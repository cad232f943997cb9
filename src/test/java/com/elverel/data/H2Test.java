/*
 * Gives each test a fresh, unnamed in-memory H2 database, opened before the test and closed after
 * it, so tables made in one test never reach another. query and read wrap the shared steps of
 * making a ProtobufJDBCResultSet and parsing a binary block.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.jdbc.SerializedResultSet.Format;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Tests on a private H2 database in memory. */
abstract class H2Test {
	Connection connection;

	@BeforeEach
	void openDatabase() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:");
	}

	@AfterEach
	void closeDatabase() throws SQLException {
		connection.close();
	}

	void execute(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/** The query's result set as a caller wraps it; flags: trimCharPadding, trimStringPadding, ignoreMetadataNullability, bindTimestampTZToDateTime. */
	ProtobufJDBCResultSet query(String sql, Format format, int blockCapacity, boolean... flags) throws SQLException {
		// With no flags all four are false; otherwise all four must be given.
		boolean[] f = flags.length == 0 ? new boolean[4] : flags;
		Statement statement = connection.createStatement();
		// The statement goes in as an Optional so that closing the result set closes it too. The
		// two flags in between stay false.
		return new ProtobufJDBCResultSet(statement.executeQuery(sql), format, Optional.of(statement),
				blockCapacity, f[0], f[1], false, false, f[2], f[3]);
	}

	/** A binary block as nextBlock wrote it: a 4-byte little-endian length, then the block. */
	static DataStream.Block read(ByteBuffer buffer) throws Exception {
		// Setting the order changes the buffer's own order, so later reads of it are little-endian
		// too. The length must match what is left, which shows nextBlock wrote nothing after the
		// block.
		int length = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(length, buffer.remaining());
		return DataStream.Block.parseFrom(buffer);
	}
}
