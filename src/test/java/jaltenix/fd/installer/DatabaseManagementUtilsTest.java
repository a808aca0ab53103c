/*
 * Integration tests drive DatabaseManagementUtils against a live PostgreSQL server. Small JDBC
 * helpers, each opening its own connection as the admin user, prepare the state, and each test
 * then checks what the class reads, writes or restores. A before/after pair removes the fd schema,
 * any fd_*_bak copies, the clone_schema function and the limited role, so tests share no database
 * state. The per-test temporary directory holds upgrade folders, scripts and backups. Version
 * tests fill the version table through versions(), upgrade tests build folders through
 * upgradeDir(), and Oracle is covered only by parsing its bundled scripts.
 */
package jaltenix.fd.installer;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.flywaydb.core.internal.dbsupport.SqlScript;
import org.flywaydb.core.internal.dbsupport.SqlStatement;
import org.flywaydb.core.internal.dbsupport.oracle.OracleDbSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the class against the PostgreSQL server named by FD_TEST_DB_URL, FD_TEST_DB_USER and
 * FD_TEST_DB_PASSWORD. Each test starts from a fresh schema FD holding the version table and the
 * 9.0 marker table, and leaves no schema, role or function behind.
 */
class DatabaseManagementUtilsTest {
	/**
	 * Each connection setting falls back to a local default, so the suite runs with no
	 * configuration against a server on the default port.
	 */
	static final String URL = setting("FD_TEST_DB_URL", "jdbc:postgresql://127.0.0.1:5432/test");
	static final String USER = setting("FD_TEST_DB_USER", "postgres");
	static final String PASSWORD = setting("FD_TEST_DB_PASSWORD", "postgres");
	/**
	 * Role created by some tests; dropAll matches this same name to remove it and everything it
	 * owns.
	 */
	static final String LIMITED_ROLE = "fd_test_limited";

	@TempDir
	Path dir;

	/**
	 * An empty variable counts as unset, so FD_TEST_DB_USER set to nothing still yields postgres.
	 */
	static String setting(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	@BeforeEach
	void createSchema() throws SQLException {
		// Clearing first removes whatever an aborted earlier run left behind; otherwise create
		// schema fd would fail on an existing schema.
		dropAll();
		// data_load_track starts empty, so the 9.0 marker row is absent until a test inserts it.
		sql("create schema fd",
				"create table fd.fd_flexdeploy_version(version varchar(50), description varchar(255), created_on date, created_by varchar(50), updated_on date, updated_by varchar(50), version_number integer)",
				"create table fd.data_load_track(file_name varchar(255))");
	}

	@AfterEach
	void dropAll() throws SQLException {
		// The escaped underscores make LIKE match literal underscores, so only names like fd_x_bak
		// match, while fdx_bak or fd_bak do not. Java's doubled backslash reaches SQL as one
		// backslash, the default LIKE escape.
		for (String schema : rows("select schema_name from information_schema.schemata where schema_name = 'fd' or schema_name like 'fd\\_%\\_bak'")) {
			// Cascade also drops the tables, views and sequences inside, whatever order they were
			// created in.
			sql("drop schema " + schema + " cascade");
		}
		// DROP OWNED comes first because it revokes the role's grants and drops its objects, and
		// DROP ROLE fails while such privileges remain, as after the grant test. The DO block
		// skips both when the role does not exist.
		sql("drop function if exists clone_schema(text, text, boolean, boolean)",
				"do $$ begin if exists (select 1 from pg_roles where rolname = '" + LIMITED_ROLE + "') then drop owned by " + LIMITED_ROLE + "; drop role " + LIMITED_ROLE + "; end if; end $$");
	}

	/**
	 * Admin credentials are set on any URL, including unreachable ones, so a failure can only come
	 * from the URL itself.
	 */
	static DatabaseManagementUtils utils(String url) throws SQLException {
		DatabaseManagementUtils db = new DatabaseManagementUtils(url);
		db.setUsername(USER);
		db.setPassword(PASSWORD);
		return db;
	}

	/**
	 * Every call opens a fresh autocommit connection, so changes are committed at once and visible
	 * to the class's own connections. The first failing statement throws and skips the rest.
	 */
	static void sql(String... statements) throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = con.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/**
	 * Only the first column is read, as a string; a boolean comes back as "t", which the privilege
	 * check below relies on.
	 */
	static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	/**
	 * Other columns stay null; only the version column is filled, in the given order.
	 */
	static void versions(String... versions) throws SQLException {
		// The delete makes each call replace earlier rows, so the second call in a test sees only
		// its own versions.
		sql("delete from fd.fd_flexdeploy_version");
		try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD);
				PreparedStatement stmt = con.prepareStatement("insert into fd.fd_flexdeploy_version(version) values (?)")) {
			for (String version : versions) {
				stmt.setString(1, version);
				stmt.execute();
			}
		}
	}

	/** Upgrade folders 8.0-9.0, 9.0-10.0 and 10.0-10.1, each with its migration.sql. */
	String upgradeDir() throws IOException {
		for (String name : asList("v8.0.0.0-to-v9.0.0.0", "v9.0.0.0-to-v10.0.0.0", "v10.0.0.0-to-v10.1.0.0")) {
			// createDirectories returns the folder it made, so the script lands inside it; only
			// the file's existence matters, not its text.
			Files.write(Files.createDirectories(dir.resolve("upgrade").resolve(name)).resolve("migration.sql"), "select 1;".getBytes());
		}
		return dir.resolve("upgrade").toString();
	}

	File script(String name, String text) throws IOException {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	@Test
	void opensDatabaseByUrl() throws SQLException {
		// Parsing needs no connection, so dbhost is never contacted.
		DatabaseManagementUtils db = new DatabaseManagementUtils("jdbc:postgresql://dbhost:6543/fddb");
		assertTrue(db.isPostgres());
		assertFalse(db.isOracle());
		assertEquals("postgres", db.getDBType());
		assertEquals("dbhost", db.getHost());
		assertEquals("6543", db.getPort());
		assertEquals("fddb", db.getDatabaseName());
		// Without a port in the URL, the PostgreSQL default port is reported.
		assertEquals("5432", new DatabaseManagementUtils("jdbc:postgresql://dbhost/fddb").getPort());
		DatabaseManagementUtils oracle = new DatabaseManagementUtils("jdbc:oracle:thin:@dbhost:1521/ORCL");
		assertTrue(oracle.isOracle());
		// Host parts are not split out of an Oracle URL, so the host stays null.
		assertNull(oracle.getHost());
		// A database type other than PostgreSQL or Oracle is rejected at construction.
		assertThrows(RuntimeException.class, () -> new DatabaseManagementUtils("jdbc:mysql://dbhost/fddb"));
	}

	@Test
	void validatesConnection() throws Exception {
		utils(URL).validateConnection();
		// Nothing normally listens on loopback port 1, so the connection is refused; that failure
		// is expected as IllegalArgumentException, unlike the credentials case below.
		assertThrows(IllegalArgumentException.class, utils("jdbc:postgresql://127.0.0.1:1/test")::validateConnection);
	}

	/**
	 * This server trusts every login, so a peer on a free port refuses the password as a server
	 * would, for each registered driver that tries.
	 */
	@Test
	void badCredentialsRethrowSQLException() throws Exception {
		// Port 0 picks a free port. Binding to loopback keeps the peer unreachable from other
		// hosts.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// One reply goes to each accepted socket, which try-with-resources then closes, and
			// the loop waits for the next attempt.
			Thread peer = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						// The startup message begins with a length that counts its own four bytes,
						// so a length of 80 leaves 76 bytes to read and discard.
						in.readFully(new byte[in.readInt() - 4]);
						// This is the body of a protocol ErrorResponse: one-letter field types,
						// each followed by NUL-terminated text, with an extra NUL ending the list.
						// The driver builds its exception message from the text field.
						byte[] fields = "SFATAL\0C28P01\0Mpassword authentication failed for user \"fd\"\0\0".getBytes(StandardCharsets.UTF_8);
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						// The type byte 'E' is not counted, but the length counts itself, hence
						// fields.length + 4.
						out.writeByte('E');
						out.writeInt(fields.length + 4);
						out.write(fields);
						out.flush();
					} catch (IOException e) {
						// the server socket is closed
					}
				}
			});
			// As a daemon, a thread blocked in accept cannot keep the JVM alive. Closing the
			// server socket makes accept throw, and the loop then ends.
			peer.setDaemon(true);
			peer.start();
			// With SSL and GSS encryption disabled, the driver sends the startup message first,
			// which is exactly what the peer reads.
			DatabaseManagementUtils db = utils("jdbc:postgresql://127.0.0.1:" + server.getLocalPort() + "/test?sslmode=disable&gssEncMode=disable");
			SQLException e = assertThrows(SQLException.class, db::validateConnection);
			// The peer's own text in the message shows the SQLException comes through as is, not
			// wrapped like the refused-connection case.
			assertTrue(e.getMessage().contains("password authentication failed"));
		}
	}

	@Test
	void readsInstalledVersionSkippingDevAndPatchRows() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		// An empty version table gives null, not an error.
		assertNull(db.getCurrentVersion());
		versions("9.0.0.2", "9.0.0.3", "10.0.0.0-DEV", "10.0.0.1 Patch");
		assertEquals("9.0.0.3", db.getCurrentVersion());
	}

	@Test
	void versionFallsBackToFivePartRowsAndSwapsFiveFiveX() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		// When only a five-part row exists, its fifth part is dropped.
		versions("9.0.0.3.7");
		assertEquals("9.0.0.3", db.getCurrentVersion());
		// The special 5.5.0.x row is reported as 5.6.0.0.
		versions("5.5.0.x");
		assertEquals("5.6.0.0", db.getCurrentVersion());
	}

	@Test
	void choosesMigrationsFromTheFolderHoldingTheVersion() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setUpgradeDirPath(upgradeDir());
		// This marker row allows an upgrade to cross from 9.0 into 10.0.
		sql("insert into fd.data_load_track values ('9.0migrationsComplete')");
		String upgrade = db.getUpgradeDirPath() + File.separator;
		assertEquals(asList(upgrade + "v9.0.0.0-to-v10.0.0.0" + File.separator + "migration.sql",
				upgrade + "v10.0.0.0-to-v10.1.0.0" + File.separator + "migration.sql"), db.getUpgradeScriptPaths("9.0.0.3"));
		assertEquals(3, db.getUpgradeScriptPaths("7.0.0.0").size());
	}

	@Test
	void tenDotOhNeedsTheNineDotOhMarkerOnlyWhenCrossingIt() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setUpgradeDirPath(upgradeDir());
		assertThrows(RuntimeException.class, () -> db.getUpgradeScriptPaths("9.0.0.3"));
		assertEquals(1, db.getUpgradeScriptPaths("10.0.0.5").size());
	}

	@Test
	void noMigrationNeededOnlyWhenTheLastFolderCoversTheVersion() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setUpgradeDirPath(upgradeDir());
		// A version equal to the last folder's target needs nothing, giving an empty list.
		assertEquals(Collections.emptyList(), db.getUpgradeScriptPaths("10.1.0.0"));
		// A version beyond every folder is an error, not an empty list.
		assertThrows(RuntimeException.class, () -> db.getUpgradeScriptPaths("11.0.0.0"));
	}

	@Test
	void runsScriptStatementByStatement() throws Exception {
		// The role must exist before the script's grant can be redirected to it.
		sql("create role " + LIMITED_ROLE);
		DatabaseManagementUtils db = utils(URL);
		db.setLimitedUser(LIMITED_ROLE);
		// The script mixes set define off, slash terminators and a DO block whose dollar quotes
		// contain semicolons. Every one must still run as its own statement.
		db.executeUpgradeScript(script("migration.sql", "set define off;\n"
				+ "create table fd.items(id integer primary key, name varchar(20));\n"
				+ "insert into fd.items values (1, 'one');\n/\n"
				+ "DO\n$$\nBEGIN\n  insert into fd.items values (2, 'two');\nEND;\n$$\n/\n"
				+ "grant select on fd.items to FD_ADMIN;\n"));
		assertEquals(asList("one", "two"), rows("select name from fd.items order by id"));
		// The grant names FD_ADMIN, yet the privilege must land on the limited role set above.
		assertEquals(asList("t"), rows("select has_table_privilege('" + LIMITED_ROLE + "', 'fd.items', 'select')"));
	}

	@Test
	void scriptTakesSchemaPasswordAndStopsAtFirstFailure() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setSchemaPassword("Schema-Secret");
		// Standard output is captured to check that the class's logging never prints the schema
		// password. It is restored in finally so a failure cannot leave output redirected.
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// In this script, welcome1 must be stored as the schema password.
			db.executeUpgradeScript(script("createschemas.sql", "create table fd.pw(p varchar(20));\ninsert into fd.pw values ('welcome1');\n"));
			// The second statement fails on a missing table. 'before' stays committed and 'after'
			// never runs.
			assertThrows(SQLException.class, () -> db.executeUpgradeScript(script("migration.sql",
					"insert into fd.pw values ('before');\ninsert into fd.missing values (1);\ninsert into fd.pw values ('after');\n")));
			// &1 in this script becomes the schema password, renaming the column to Schema-Secret.
			db.executeUpgradeScript(script("createfd.sql", "alter table fd.pw rename column p to &1;\n"));
		} finally {
			System.setOut(console);
		}
		// The hyphen forces a quoted column name. Ordering by the boolean puts false, the password
		// row, before true, the 'before' row.
		assertEquals(asList("Schema-Secret", "before"), rows("select \"Schema-Secret\" from fd.pw order by \"Schema-Secret\" = 'before'"));
		assertFalse(log.toString().contains("Schema-Secret"));
	}

	@Test
	void recordsGivenOrLastMigrationVersion() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setUpgradeDirPath(upgradeDir());
		// A given version is recorded as is.
		db.updateFDVersion("9.0.0.3");
		assertEquals("9.0.0.3", db.getCurrentVersion());
		db.updateFDVersion(null);
		assertEquals("10.1.0.0", db.getCurrentVersion());
	}

	@Test
	void backsUpAndRestoresWithPgDump() throws Exception {
		sql("create table fd.items(id integer primary key, name varchar(20))", "insert into fd.items values (1, 'one')");
		DatabaseManagementUtils db = utils(URL);
		// With an export directory set, backups go to a folder named from the lower-cased schema
		// plus the version, as checked below.
		db.setExportDirectory(dir.toString());
		db.backupDB("FD", "9.0.0.3");
		assertTrue(Files.isDirectory(dir.resolve("fd9.0.0.3")));
		sql("update fd.items set name = 'ten'");
		db.backupDB("FD", "10.0.0.1");
		sql("update fd.items set name = 'changed'", "insert into fd.items values (2, 'two')", "create table fd.added(id integer)");
		// The newest backup is picked for reverting.
		assertEquals("10.0.0.1", db.getRevertVersion("FD"));
		db.revertFromBackup("FD"); // pg_restore can't drop the schema holding fd.added, and goes on
		assertEquals(asList("ten"), rows("select name from fd.items"));
		// Reverting to a version with no backup fails with IOException.
		assertThrows(IOException.class, () -> db.revertFromBackup("FD", "9.0.0.4"));
		assertThrows(IOException.class, () -> db.backupDB("NOSUCH", "9.0.0.3"));
		// A failed dump leaves no backup folder behind.
		assertFalse(Files.exists(dir.resolve("nosuch9.0.0.3")));
	}

	@Test
	void backsUpAndRestoresByCloningSchema() throws Exception {
		sql("create table fd.parent(id serial primary key, name varchar(20))",
				"create table fd.child(id integer primary key, parent_id integer references fd.parent(id))",
				"create view fd.names as select name from fd.parent",
				"insert into fd.parent(name) values ('nine')", "insert into fd.child values (1, 1)");
		DatabaseManagementUtils db = utils(URL);
		db.backupDB("FD", "9.0.0.3");
		db.backupDB("FD", "9.0.0.3"); // kept: cloning again would fail on the existing copy
		sql("update fd.parent set name = 'one'");
		db.backupDB("FD", "10.0.0.1");
		sql("delete from fd.child", "update fd.parent set name = 'changed'");
		// Cloned backups are identified with underscores in place of dots.
		assertEquals("10_0_0_1", db.getRevertVersion("FD"));
		db.revertFromBackup("FD");
		// The new row gets id 2, so the serial sequence continues past the restored row rather
		// than restarting.
		sql("insert into fd.parent(name) values ('two')");
		assertEquals(asList("1 one", "2 two"), rows("select id || ' ' || name from fd.parent order by id"));
		assertEquals(asList("1"), rows("select parent_id from fd.child"));
		// The restored foreign key still rejects an unknown parent.
		assertThrows(SQLException.class, () -> sql("insert into fd.child values (2, 99)"));
		// The view reads from the restored table, not from the backup copy.
		assertEquals(asList("one", "two"), rows("select name from fd.names order by name"));
	}

	@Test
	void writesBackupInformationNextToLog() throws Exception {
		DatabaseManagementUtils db = utils(URL);
		db.setLogFilePath(dir.resolve("install.log").toString());
		db.setExportDirectory(dir.toString());
		// A fixed timestamp makes the file name predictable. The name uses dashes in the time,
		// while the content uses ISO form.
		db.logBackupInformation("FD", LocalDateTime.of(2026, 12, 15, 10, 30, 5), "9.0.0.3");
		List<String> lines = Files.readAllLines(dir.resolve("dbBackupInfo_2026-12-15_10-30-05.txt"));
		assertEquals(asList("Schema Name: FD", "Database Backup Location: " + dir.resolve("fd9.0.0.3"), "Database Type: postgres",
				"Backup Date: 2026-12-15T10:30:05", ""), lines);
	}

	@Test
	void checksPrerequisitesOnlyForSystemPrereqType() throws Exception {
		// A login role with no extra privileges.
		sql("create role " + LIMITED_ROLE + " login");
		DatabaseManagementUtils plain = utils(URL);
		plain.setUsername(LIMITED_ROLE);
		// Without a prerequisite user type, no check is made and the result is true.
		assertTrue(plain.checkDBUserPermissions());
		plain.setPrereqUserType("SYSTEM");
		assertFalse(plain.checkDBUserPermissions());
		DatabaseManagementUtils admin = utils(URL);
		admin.setPrereqUserType("SYSTEM");
		assertTrue(admin.checkDBUserPermissions());
		// On PostgreSQL the Oracle directory check passes.
		assertTrue(admin.checkOracleDBADirectoryExists());
	}

	@Test
	void findsPostgresClientTools() {
		assertTrue(new DatabaseManagementUtils().isPostgresInstalled());
	}

	@Test
	void masksBothPasswords() {
		DatabaseManagementUtils db = new DatabaseManagementUtils();
		db.setPassword("db-secret");
		db.setSchemaPassword("schema-secret");
		// Every occurrence is masked: the login password becomes four asterisks and the schema
		// password five, regardless of length.
		assertEquals("login ****, schema *****, again ****", db.hideSensitiveInformation("login db-secret, schema schema-secret, again db-secret"));
	}

	/** Oracle can't run here: each Data Pump script is checked to load and to bind the class's parameters. */
	@Test
	void oracleScriptsBindTheParametersTheClassSets() throws Exception {
		// Each pair holds a resource name and the number of ? placeholders its one statement must
		// bind.
		for (String[] script : new String[][] { { "backupExistCheck.sql", "2" }, { "export.sql", "3" }, { "import.sql", "3" } }) {
			try (InputStream is = DatabaseManagementUtils.class.getResourceAsStream("/scripts/" + script[0]);
					Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
				// The \A delimiter reads the whole resource as one token. Lines holding only / are
				// removed before parsing, and a null connection is enough for splitting
				// statements.
				List<SqlStatement> statements = new SqlScript(scanner.next().replaceAll("(?m)^/$", ""), new OracleDbSupport(null)).getSqlStatements();
				assertEquals(1, statements.size(), script[0]);
				// Deleting every character except ? leaves the placeholder count; export.sql must
				// come to exactly three.
				assertEquals(Integer.parseInt(script[1]), statements.get(0).getSql().replaceAll("[^?]", "").length(), script[0]);
			}
		}
	}
}
