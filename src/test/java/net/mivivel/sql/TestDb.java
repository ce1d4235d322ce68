package net.mivivel.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.mivivel.sql.data.Fetcher;
import net.mivivel.sql.data.Record;
import net.mivivel.sql.data.RecordManagerDomain;
import net.mivivel.sql.dialects.MySqlConnectionConfiguration;

/**
 * Test helper: a fresh test database on the MariaDB server that the system properties db.server,
 * db.user and db.password name (by default 127.0.0.1:3306, root, no password).
 */
public class TestDb {
	public static final String NAME = "essent_manui_test";
	public static final String SERVER = System.getProperty("db.server", "jdbc:mariadb://127.0.0.1:3306/");

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(SERVER, System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}

	/** drops and creates the test database with the shipped schema, then runs the statements */
	public static void reset(String... statements) throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.execute("DROP DATABASE IF EXISTS " + NAME);
			MySqlConnectionConfiguration.useDatabase(conn, NAME);
			String schema = new String(TestDb.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
			for (String sql : schema.split(";")) {
				if (!sql.trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}

	/** runs the work in one transaction on a utf8mb4 connection, as SqlContextFilter runs a request */
	public static <T> T txn(Sql.Txn<T> txn) throws Exception {
		Connection conn = connect();
		MySqlConnectionConfiguration.configure(conn, false);
		MySqlConnectionConfiguration.useDatabase(conn, NAME);
		Sql sql = new Sql(conn, 1);
		try {
			return SqlContext.txn(sql, txn);
		} finally {
			sql.close(null);
		}
	}

	/** the fetchers whose inbound foreign keys the domains of {@linkplain #register} were asked to resolve */
	public static final List<Fetcher> INBOUND = new ArrayList<>();

	/** registers a domain that knows the types by their simple names */
	@SuppressWarnings("unchecked")
	public static void register(final Class<?>... types) {
		RecordManagerDomain.Access.register(new RecordManagerDomain() {
			@Override
			public <T extends Record<T>> Class<T> lookup(String simpleName) {
				for (Class<?> type : types) {
					if (type.getSimpleName().equals(simpleName)) {
						return (Class<T>) type;
					}
				}
				return null;
			}

			@Override
			public <T extends Record<T>> T newRecord(Class<T> type) {
				return null;
			}

			@Override
			public void resolveInboundForeignKeys(Fetcher fetcher) {
				INBOUND.add(fetcher);
			}
		});
	}
}
