/*
 * Pulls text blocks into one reused buffer until NO_MORE_BLOCKS. A result other than SUCCESS is
 * the size the block needs, so the buffer is replaced and the same block is asked for again.
 */
import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.jdbc.SerializedResultSet.Format;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Optional;

/**
 * Runs a query and prints its text blocks, then its column metadata.
 * Arguments: a JDBC URL (jdbc:h2:mem: needs no server) and the SQL.
 */
public class TextBlocksExample {
	public static void main(String[] args) throws Exception {
		try (Connection connection = DriverManager.getConnection(args[0])) {
			Statement statement = connection.createStatement();
			// The statement is passed in so that closing rs closes it too. The two true flags trim
			// the padding of CHAR and string values, and the four false ones stay off.
			try (ProtobufJDBCResultSet rs = new ProtobufJDBCResultSet(statement.executeQuery(args[1]), Format.Text,
					Optional.of(statement), ProtobufResultSet.getDefaultBlockCapacity(),
					true, true, false, false, false, false)) {
				ByteBuffer buffer = ByteBuffer.allocate(64);
				for (int result; (result = rs.nextBlock(buffer)) != ProtobufJDBCResultSet.NO_MORE_BLOCKS;) {
					if (result == ProtobufJDBCResultSet.SUCCESS) {
						// On SUCCESS the buffer holds exactly the block, so decoding it prints the
						// whole block, endblock line included.
						System.out.print(StandardCharsets.UTF_8.decode(buffer));
					} else {
						buffer = ByteBuffer.allocate(result); // too small: nextBlock said how large
					}
				}
				System.out.print(rs.getProtobufMetadata());
			}
		}
	}
}
