/*
 * Reads the installed schema version from a version table, picks the migration folders that lead
 * on from it, runs their SQL statements over JDBC, records the new version, and backs up or
 * restores the schema on Oracle or PostgreSQL. Each database operation opens its own connection
 * from the URL, username and password held on the instance. The database type, host, port and
 * database name are derived lazily from that URL. SQL files are cut into blocks at lines holding
 * only a slash, and each block is then split into statements by Flyway's script parser. Backups
 * use bundled Oracle export and import scripts, pg_dump and pg_restore when psql starts and an
 * export directory is set, or an in-database schema copy otherwise, and the revert side finds the
 * backup by the same naming. Log output goes to standard out or error with both passwords masked.
 */
package jaltenix.fd.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleDriver;

import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.DbSupportFactory;
import org.flywaydb.core.internal.dbsupport.SqlScript;
import org.flywaydb.core.internal.dbsupport.SqlStatement;
import org.postgresql.Driver;

public class DatabaseManagementUtils {
	/**
	 * JDBC URL; its second colon-separated token sets dbType, and for PostgreSQL the part after //
	 * gives host, port and database name.
	 */
	private String url;
	private String host;
	private String port;
	private String databaseName;
	private String username;
	private String password;
	/**
	 * Cached by the first getDBType call once the URL is set; postgresql in the URL is stored as
	 * postgres.
	 */
	private String dbType;
	/**
	 * Root folder whose subfolders are named as a from version, -to-, and a to version, each
	 * optionally prefixed with v, with each subfolder holding a migration.sql.
	 */
	private String upgradeDirPath;
	/**
	 * Only its parent folder is used, as the place where logBackupInformation writes its report.
	 */
	private String logFilePath;
	/**
	 * Substituted into the parameterized install scripts and masked in every log line.
	 */
	private String schemaPassword;
	/**
	 * For Oracle, the name of a directory object listed in DBA_DIRECTORIES; for PostgreSQL, a
	 * file-system folder for pg_dump output, where null or blank selects the in-database schema
	 * copy instead.
	 */
	private String exportDirectory;
	/**
	 * Only the value SYSTEM turns on the DBA directory check and the PostgreSQL privilege check;
	 * any other value makes both checks pass.
	 */
	private String prereqUserType;
	/**
	 * Replaces FD_ADMIN as the grantee in executed script statements.
	 */
	private String limitedUser;
	
	/**
	 * Log timestamp format; HH is the 24-hour clock, so the AM/PM marker repeats what the hour
	 * already shows.
	 */
	static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss a");
	static final double TEN_DOT_O = doubleVersionOf("10.0.0.0");
	
	/**
	 * Leaves the URL and database type unset and registers no driver.
	 */
	public DatabaseManagementUtils() {
		
	}
	
	/**
	 * Registers the JDBC driver matching the URL's database type; a type other than oracle or
	 * postgres throws RuntimeException.
	 */
	public DatabaseManagementUtils(String url) throws SQLException {
		this.url = url;
		registerDriver();
	}
	
	/**
	 * Returns the newest four-part version in the version table, skipping rows that contain DEV or
	 * Patch, or null when no row remains.
	 */
	public String getCurrentVersion() throws SQLException {
		logMessage("Getting FlexDeploy version from FD_FLEXDEPLOY_VERSION table.");
		String version = null;
		String fiveVersion = null; //if only 4 part version numbers exist in the database, we return that as a fallback if 5 parter isn't found
		try(Connection con = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
				Statement stmt = con.createStatement();) {
			con.setAutoCommit(true);
			// Rows come newest first, ordered by a number cast from the leading characters of
			// VERSION and then by the full string, so the first acceptable row is taken as
			// current.
			try(ResultSet rs = stmt.executeQuery("SELECT VERSION, UPDATED_BY " + 
					" FROM FD.FD_FLEXDEPLOY_VERSION " +
					"WHERE VERSION NOT LIKE '%DEV%'" +
					" AND VERSION NOT LIKE '%Patch%'" +
					" ORDER BY cast(substr(version,0,3) as numeric) DESC, VERSION DESC");) {
				// The loop stops at the first row with at most four parts. Each longer row is
				// shortened into fiveVersion and overwritten by later ones, so the fallback is the
				// last such row met in sort order.
				while(version == null && rs.next()) {
					version = rs.getString(1);
					if(version.equalsIgnoreCase("5.5.0.x")) {
						logMessage("Found FlexDeploy version " + version + " in the database. Setting to 5.6.0.0");
						version = "5.6.0.0";
					}
					String[] versionPartsArr = version.split("\\.");
					if(versionPartsArr.length > 4) {
						fiveVersion = fourPartVersionOf(version);
						//skip this one and try to find a better match
						version = null;
					}
				}
			}
			if(version == null) {
				//use four digit version as backup if found
				version = fiveVersion;
			}
		} catch (SQLException e) {
			this.logError("Exception occurred while executing SQL Script to get FlexDeploy version.");
			throw e;
		}
		if(version != null) {
			logMessage("Found FlexDeploy version " +version);
		} else {
			logMessage("No FlexDeploy version found.");
		}
		return version;
	}

	String fourPartVersionOf(String version) {
		String[] versionPartsArr = version.split("\\.");
		List<String> versionParts = Arrays.asList(versionPartsArr).subList(0, versionPartsArr.length - 1);
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(String part : versionParts) {
			sb.append(part);
			if(i < 3) {
				sb.append(".");
				i++;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns absolute paths of migration.sql files, ordered by each folder's starting version; a
	 * null version throws before the folder is read.
	 */
	public List<String> getUpgradeScriptPaths(String currVersion) {
		if(currVersion == null) {
			throw new RuntimeException("Error finding upgrade path from unrecognized version.");
		}
		this.logMessage("Getting list of upgrade scripts to be executed as part of database migration from " + currVersion);
		
		File upgradeRootDir = new File(this.getUpgradeDirPath());
		File[] upgradeDirectories = upgradeRootDir.listFiles();
		
		assert upgradeDirectories != null;
		// Sorting by from version makes the returned paths ascend by version range.
		Arrays.sort(upgradeDirectories, versionComparator);
		
		List<String> paths = new ArrayList<>();
		// Versions become numbers, so each range can be tested with plain inequalities.
		double currVersionNumber = doubleVersionOf(currVersion);
		
		// Start adding migrations at the folder whose range contains the current version,
		// or at the first folder that starts after it, and keep every folder from there on.
		boolean addAfter = false;
		for (File file : upgradeDirectories) {
			String[] folderNameParts = file.getName().split("-to-");
			double toVersionNumber = doubleVersionOf(folderNameParts[1].trim().replace("v", ""));
			double fromVersionNumber = doubleVersionOf(folderNameParts[0].trim().replace("v", ""));

			if(!addAfter && (currVersionNumber >= fromVersionNumber && currVersionNumber < toVersionNumber) || currVersionNumber < fromVersionNumber) {
				addAfter = true;
			}
			
			if(addAfter) {
				if( toVersionNumber >= TEN_DOT_O && currVersionNumber < TEN_DOT_O && !areMigrationsToNineDotORun()) {
					throw new RuntimeException("You must upgrade to a 9.0.0.3+ version of FlexDeploy and let it run long enough to complete the migration process before installing FlexDeploy 10 or higher.");
				}
				// Each chosen folder contributes its migration.sql; whether that file exists is
				// not checked here.
				paths.add(file.getAbsolutePath() + File.separator + "migration.sql");
				this.logMessage("Adding migration file " + file.getAbsolutePath() + File.separator + "migration.sql to list of migration files to execute.");
				
			}
		}
		
		if(paths.isEmpty()) {
			// The last sorted folder's name is the text checked against the current version below.
			String lastVersionFound = upgradeDirectories[upgradeDirectories.length - 1].getName().replaceAll("/D","");
			
			//remove the last part of the version
			String minorVersion = currVersion.substring(0, 5);
			logMessage("No sql migration was found to apply. Verifying that your version, " + minorVersion +", is covered by sql version " + lastVersionFound);
			if(!lastVersionFound.contains(minorVersion)) {
				throw new RuntimeException("Unable to get find a sql upgrade path from version " + currVersion + " to the version you are upgrading to. The installer only supports upgrading from version 5.0.0.0 or higher at this time.");
			} else {
				logMessage("Check passed. No sql migration needed.");
			}
		}
		
		return paths;
	}

	/**
	 * Checks data_load_track for the row named 9.0migrationsComplete; true only when exactly one
	 * such row exists. SQL failures are rethrown as RuntimeException.
	 */
	boolean areMigrationsToNineDotORun() {
		String sql = "select count(*) from fd.data_load_track where file_name = '9.0migrationsComplete'";
		try {
			try (Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword())) {
				try (Statement stmt = connection.createStatement()) {
					stmt.setEscapeProcessing(false);
					try(ResultSet rs = stmt.executeQuery(sql)) {
						// no rows... that's bad...
						if(!rs.next()) {
							throw new RuntimeException("Unknown Error determining if the 9.0.0.3 migrations have been run. Unable to upgrade to 10.0.0.0. Please contact support for assistance.");
						}
						// count(*) yields one row even with no matches, so the check above is a
						// guard; a count of two or more returns false.
						return rs.getInt(1) == 1;
					}
				}
			}
			
		} catch (SQLException e) {
			throw new RuntimeException("SQL Error determining if the 9.0.0.3 migrations have been run. Unable to upgrade to 10.0.0.0. Please contact support for assistance.", e);
		}
		
	}
	static double doubleVersionOf(String version) {
		double out = 0;
		int part;
		int power;
		double shift;
		int factor = 3;
		
		if(version == null) {
			throw new RuntimeException("doubleVersionOf must have a version to parse.");
		}
		String[] parts = version.split("\\.");
		
		//Each part takes three decimal digits, counted from the last part
		for(int i = parts.length - 1; i >= 0; i--) {
			part = Integer.parseInt(parts[i]);
			
			power = parts.length - i - 1;
			
			// shift is 10 to the power 3 times power: the last part is multiplied by 1, the one
			// before it by 1,000, and so on.
			shift = Math.pow(10, factor*power);
			
			out += part * shift;
		}
		
		return out;
	}
	
	/**
	 * Runs every statement of one script in file order on a single autocommit connection, so
	 * statements executed before a failure stay committed. The first SQLException is logged with
	 * context and rethrown.
	 */
	public void executeUpgradeScript(File sqlScript) throws SQLException, IOException {
		System.out.println();
		logMessage("Executing " + sqlScript.getAbsolutePath());
		try(Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword())) {
			connection.setAutoCommit(true);
			List<String> statements = parseSqlFile(sqlScript, connection);
			String lastSuccesfulStatement = null;
			String fdadmin = " to FD_ADMIN";
			// The pattern needs a space before to and ignores case, so a clause such as TO
			// fd_admin is also redirected to the limited user.
			Pattern fdadminPattern = Pattern.compile(fdadmin, Pattern.CASE_INSENSITIVE);
			for(String statement : statements) {
				statement = statement.trim();

				Matcher matcher = fdadminPattern.matcher(statement);
				statement = matcher.replaceAll(" to " + this.getLimitedUser());

				// Password substitution applies only to the four install scripts and only when a
				// schema password is set. The statement logged later is masked by
				// hideSensitiveInformation.
				if(this.isParameterizedInstallScript(sqlScript.getName()) && this.getSchemaPassword() != null){
					this.logMessage("Updating password for parameterized script " + sqlScript.getName() );
					if(sqlScript.getName().equalsIgnoreCase("createschemas.sql")) {
						// createschemas.sql carries a default password in single quotes, which is
						// replaced with the schema password in single quotes. The other scripts
						// carry &1, which is replaced with the password in double quotes.
						statement = statement.replace("'welcome1'", "'"+this.getSchemaPassword()+"'");
					}else {
						statement = statement.replace("&1", '"' +this.getSchemaPassword()+'"');
					}
				}
				try(Statement stmt = connection.createStatement();) {
					// Escape processing is off, so JDBC brace escape syntax in the script reaches
					// the database unchanged.
					stmt.setEscapeProcessing(false);
					// SQL*Plus directives are not SQL the database accepts, so they are logged and
					// skipped.
					if(this.isSqlPlusCommand(statement)) {
						this.logMessage("Ignoring " + statement + " as it is a sql plus command");
					} else {
						try {
							this.logMessage(statement);
							stmt.execute(statement);
							// Kept only to report how far the script got when a later statement
							// fails.
							lastSuccesfulStatement = statement;
						} catch (SQLException e) {
							this.logError("Exception occurred while executing " + sqlScript.getAbsolutePath());
							if(lastSuccesfulStatement != null) {
								this.logError("Last successful statement executed: " + lastSuccesfulStatement);
							}
							this.logError("Script execution failed on statement: " + statement);
							throw e;
						}
					}
				} catch(SQLException e) {
					this.logError("Exception occurred while creating SQL statement " + statement);
					throw e;
				}
			}
			this.logMessage("Successfully executed "+sqlScript.getAbsolutePath());
			System.out.println();
		}
	}//end executeUpgradeScript
	
	/**
	 * Matches only whole statements, ignoring case; spool followed by a file name is not
	 * recognised.
	 */
	private boolean isSqlPlusCommand(String statement) {
		return statement.equalsIgnoreCase("set define off") || statement.equalsIgnoreCase("set echo on") || statement.equalsIgnoreCase("spool");
	}
	
	/**
	 * Names the install scripts that carry a password placeholder; the comparison ignores case but
	 * needs the exact file name.
	 */
	private boolean isParameterizedInstallScript(String fileName) {
		return (fileName.equalsIgnoreCase("createff.sql") || fileName.equalsIgnoreCase("createfd.sql") || 
				fileName.equalsIgnoreCase("fdoraclegenerateprocedures.sql") || fileName.equalsIgnoreCase("createschemas.sql"));
	}
	
	/**
	 * Reads a script bundled on the classpath; names starting with a slash, as the backup scripts
	 * use, resolve from the classpath root.
	 */
	private List<String> parseSqlFile(String sqlFileName, Connection connection) throws IOException {
		this.logMessage("Parsing "+sqlFileName);
		try(InputStream is = this.getClass().getResourceAsStream(sqlFileName)) {
			return parseSqlFile(is, connection);
		}
	}
	
	/**
	 * Reads a script from the file system, which is how upgrade scripts are supplied to
	 * executeUpgradeScript.
	 */
	private List<String> parseSqlFile(File sqlFile, Connection connection) throws IOException {
		this.logMessage("Parsing "+sqlFile);
		try (InputStream is = Files.newInputStream(sqlFile.toPath())) {
			return parseSqlFile(is, connection);
		}
	}

	/**
	 * Splits a script into statements. Lines holding only a slash end a block and are themselves
	 * dropped. Each block is handed to Flyway's SqlScript with the dialect chosen from the
	 * connection.
	 */
	private List<String> parseSqlFile(InputStream sqlFile, Connection connection) throws IOException {
		List<String> sqlStatements = new ArrayList<>();
		DbSupport dbSupport = DbSupportFactory.createDbSupport(connection, false);
		// The whole file is read into memory before splitting.
		List<String> originalFileLines = readFileData(sqlFile);
		List<String> partialFileLines = new ArrayList<>();
		//Strip control and non-ASCII characters (such as a byte order mark) from the first line
		boolean firstLine = true;
		for(String line:originalFileLines) {
			if(firstLine) {
				// Matches characters U+0000-U+001F, U+0080-U+00FF and the UTF-8 byte order mark U+FEFF
				// after decoding. Accented Latin-1 letters on the first line are therefore dropped too,
				// and later lines are untouched.
				line = line.replaceAll("[\\x00-\\x1F\\x80-\\xFF\\uFEFF]", "");
				firstLine=false;
			}

			// A lone slash terminates an Oracle PL/SQL block; cutting on it lets each such block
			// be parsed on its own.
			boolean currentLineIsForwardSlash = line.trim().equals("/");
			if(currentLineIsForwardSlash) {
				List<String> sqlFileLineStatements = this.parseSQLFileLines(partialFileLines, dbSupport);
				sqlStatements.addAll(sqlFileLineStatements);
				partialFileLines = new ArrayList<>();
			} else {
				partialFileLines.add(line);
			}
		}
		
		//If the sql file doesn't end with a /, parse any leftovers here.
		if(!partialFileLines.isEmpty()) {
			List<String> sqlFileLineStatements = this.parseSQLFileLines(partialFileLines, dbSupport);
			sqlStatements.addAll(sqlFileLineStatements);
		}

		return sqlStatements;
	}
	
	/**
	 * Rebuilds a block as text for SqlScript. A DO line followed by a $$ line becomes DO $$, and
	 * the next bare $$ line becomes $$; so the PostgreSQL anonymous block ends in a semicolon.
	 */
	private List<String> parseSQLFileLines(List<String> sqlLines, DbSupport dbSupport) {
		List<String> sqlStatementStrings = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean isDoing = false;
		for(int lineCounter = 0; lineCounter < sqlLines.size(); lineCounter++) {
			String line = sqlLines.get(lineCounter);
			if(line.trim().equalsIgnoreCase("DO")) {
				// A DO line must not be the last line of the block, because the following line is
				// read unconditionally.
				String nextLine = sqlLines.get(lineCounter + 1);
				if(nextLine.trim().equals("$$")) {
					isDoing = true;
					sb.append("DO $$");
					// Skips the $$ line already folded into DO $$.
					lineCounter++;
					continue;
				}
			}
			
			if(isDoing && line.trim().equalsIgnoreCase("$$")) {
				line = "$$;";
				isDoing = false;
			}
			sb.append(line);
			sb.append("\n");
		}
		
		// SqlScript splits the text by the dialect's rules; only each statement's SQL text is
		// kept.
		SqlScript s = new SqlScript(sb.toString(), dbSupport);
		List<SqlStatement> statements = s.getSqlStatements();
		
		for(SqlStatement statement : statements) {
			sqlStatementStrings.add(statement.getSql());
		}
		return sqlStatementStrings;
	}
	/**
	 * Decodes with the platform default charset, one entry per line without terminators; a byte
	 * order mark is left for the caller to strip.
	 */
	private List<String> readFileData(InputStream sqlFile) throws IOException {
		List<String> data = new ArrayList<String>();
		try {
			try(InputStreamReader isr = new InputStreamReader(sqlFile);
					BufferedReader bfr = new BufferedReader(isr);
					) {
				for(String line=bfr.readLine(); line != null; line = bfr.readLine()) {
					data.add(line);
				}
			}
		} catch (FileNotFoundException e) {
			logError("Export/Import file not found");
			throw e;
		}
		return data;
	}
	
	/**
	 * Inserts a new row rather than updating one, and getCurrentVersion later picks the newest. A
	 * null or empty version falls back to the to version of the last migration folder.
	 */
	public void updateFDVersion(String version) throws SQLException {
		if(version == null || version.isEmpty()) {
			version = this.getFlexDeployVersionForLastMigrationFile();
		}
		this.logMessage("Updating version in FD_FLEXDEPLOY_VERSION table to match installed version " + version);
		try(Connection con = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
		PreparedStatement stmt = con.prepareStatement("insert into FD.FD_FLEXDEPLOY_VERSION values(?,null,current_date,'SYSTEM',current_date,'SYSTEM',1)"); ) {
			// The remaining columns get null, the current date twice, SYSTEM twice and 1.
			stmt.setString(1, version);
			con.setAutoCommit(true);
			stmt.execute();
		} catch (SQLException e) {
			this.logError("Exception occurred while trying to update version in FD_FLEXDEPLOY_VERSION table to match installed version " + version);
			throw e;
		}
	}
	/**
	 * Orders migration folders by the numeric value of the text before -to- without its v, so
	 * every entry in the upgrade folder must be named this way.
	 */
	Comparator<File> versionComparator = (o1, o2) -> {
		String[]folderNameParts = o1.getName().split("-to-");
		double fromVersionNumber = doubleVersionOf(folderNameParts[0].trim().replace("v",""));
		String[]folderNameParts2 = o2.getName().split("-to-");
		double fromVersionNumber2 = doubleVersionOf(folderNameParts2[0].trim().replace("v",""));
		return Double.compare(fromVersionNumber, fromVersionNumber2);
	};
	
	String getFlexDeployVersionForLastMigrationFile() {
		File upgradeRootDir = new File(this.getUpgradeDirPath());
		File[] upgradeDirectories = upgradeRootDir.listFiles();
		if(upgradeDirectories == null) {
			throw new RuntimeException("Unable to list files in folder " + upgradeRootDir + " Perhaps the zip is corrupt, permissions were wrong on that folder, or a setting is wrong. Verify the user that is running the installer owns the download and temp folders recursively.");
		}
		Arrays.sort(upgradeDirectories, versionComparator);
		return upgradeDirectories[upgradeDirectories.length-1].getName().split("-to-v?")[1];
	}
	/**
	 * Opens a connection and runs a trivial query for Oracle or PostgreSQL; any other type is
	 * checked by connecting only.
	 */
	public void validateConnection() throws SQLException, IllegalArgumentException{
		try(Connection con = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
				Statement stmt = con.createStatement();) {
			if(this.isOracle()) {
				stmt.executeQuery("SELECT * from DUAL");
			}else if(this.isPostgres()) {
				stmt.executeQuery("SELECT 1");
			}
			this.logMessage("Connection valid");
		} catch(SQLException e) {
			this.logError("Exception occurred while validating connection " + this.getURL());
			// Authentication failures are recognised by the driver's message text and rethrown as
			// SQLException. Every other failure becomes IllegalArgumentException, with the cause
			// only printed as a stack trace.
			if(e.getMessage().contains("password authentication failed") || e.getMessage().contains("invalid username/password")) {
				this.logError("Username or password is incorrect.");
				throw e;
			}else {
				e.printStackTrace();
				throw new IllegalArgumentException("URL or port is incorrect.");
			}
		}
	}
	
	/**
	 * Backs up the schema before migration and skips when a backup for currentDBVersion already
	 * exists. Oracle uses the bundled export script; PostgreSQL uses pg_dump or an in-database
	 * schema copy.
	 */
	public void backupDB(String schemaName, String currentDBVersion) throws SQLException, IOException, InterruptedException {
		if(this.isOracle()) {
			if(this.getExportDirectory() == null) {
				// DATA_PUMP_DIR is the standard Oracle directory object, used when none is
				// configured.
				this.setExportDirectory("DATA_PUMP_DIR");
			}
			
			// Without a SYSTEM prerequisite user this check returns true, so only SYSTEM installs
			// are verified here.
			if(!checkOracleDBADirectoryExists()) {
				//Fail if there is no entry for the export directory in DBA_DIRECTORIES.
				this.logError(this.getExportDirectory() + " is not located in the DBA_Directories table. Ensure that the directory is added to DBA_DIRECTORIES and file system path is created on the DB server.");
				throw new SQLException(this.getExportDirectory() + " is not located in the DBA_Directories table. Ensure that the directory is added to DBA_DIRECTORIES and file system path is created on the DB server.");
			}
			
			String statement;
			String backupFileName = schemaName + currentDBVersion + ".dmp";
			boolean backupExists = false;
			
			try(Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());) {
				connection.setAutoCommit(true);
				// Existence is decided only by whether the check script raises an SQLException:
				// completing all statements means the dump exists, and any SQLException means it
				// does not. Each statement is bound with the file name and then the directory.
				List<String> statements = parseSqlFile("/scripts/backupExistCheck.sql", connection);
				for(int i=0;i<statements.size();i++){
					statement = statements.get(i).trim();
					try(PreparedStatement backupSchemaStmt = connection.prepareStatement(statement);){
						backupSchemaStmt.setString(1, backupFileName);
						backupSchemaStmt.setString(2, this.getExportDirectory());
							
						if(!this.isSqlPlusCommand(statement)) {
							backupSchemaStmt.execute();
						}
					}
				}
				this.logMessage("Backup found for " + backupFileName + " in " + this.getExportDirectory() + " directory.");
				backupExists = true;
			} catch (SQLException e) {
				this.logMessage("No backup found for " + backupFileName);
				backupExists = false;
			}
			
			if(backupExists) {
				this.logMessage("Backup for version " + currentDBVersion + "("+backupFileName+")" + " already exists in " + this.getExportDirectory() + " directory. Skipping backup.");
				return;
			}
			
			try(Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());) {
				connection.setAutoCommit(true);
				List<String> statements = parseSqlFile("/scripts/export.sql", connection);
				this.logMessage("Executing backup for oracle database: Schema Name - " +schemaName.toUpperCase()+ ", Export Directory Name - " + this.getExportDirectory() + ", Dump File Name - " + backupFileName);
				for(int i=0;i<statements.size();i++){
					statement = statements.get(i).trim();
					try(PreparedStatement stmt = connection.prepareStatement(statement);){
						// Each export statement is bound with the upper-cased schema, the
						// directory object and the dump file name, in that order.
						stmt.setEscapeProcessing(true);
						stmt.setString(1, schemaName.toUpperCase());
						stmt.setString(2, this.getExportDirectory());
						stmt.setString(3, backupFileName);
						
						if(!this.isSqlPlusCommand(statement)) {
							stmt.execute();
						}
					}
				}
				this.logMessage("Completed backup of "+schemaName + " to " + this.getExportDirectory() + File.separator + backupFileName);
			} catch (SQLException | IOException e) {
				this.logError("Exception occurred while executing DB backup.");
				throw e;
			}
	    } else if(this.isPostgres()) {
	    	//Store schemaname as lowercase so that schema names are consistent across Postgres commands
			schemaName= schemaName.toLowerCase();
	    	
			// A blank export directory or a psql that cannot start selects the in-database copy;
			// otherwise pg_dump writes into a folder inside the export directory.
			boolean exportDirectoryArgEmpty = this.getExportDirectory() == null || this.getExportDirectory().trim().isEmpty();
			if(this.isPostgresInstalled() && !exportDirectoryArgEmpty) {
				this.logMessage("Backing up to directory "+this.getExportDirectory());
				// Directory-format dumps are folders, so the name has no extension, and an
				// existing folder of that name counts as a finished backup.
				String backupFileName = schemaName + currentDBVersion;
				File backupFile = new File(this.getExportDirectory() + File.separator + backupFileName);
				if(backupFile.exists()) {
					this.logMessage( "Backup for version " + currentDBVersion +" already exists at " + this.getExportDirectory()+File.separator+backupFileName + ". Skipping backup.");
					return;
				}
				this.logMessage("Executing backup for "+schemaName);
				try {
					this.logMessage("Executing backup for Postgres database: Host - "+this.getHost()+", Port - "+this.getPort()+", Schema Name - "+schemaName+", User - "+this.getUsername()+", PG Dump Directory - "+this.getExportDirectory() + File.separator + backupFileName);
					//make sure the dump directory exists
					new File(this.getExportDirectory() + File.separator + backupFileName).mkdirs();
					// --no-password stops pg_dump from prompting, and the password comes from
					// PGPASSWORD instead; --format d writes the dump as a directory at the --file
					// path.
					ProcessBuilder pb = new ProcessBuilder("pg_dump","--host",this.getHost(),
						"--port",this.getPort(),"--schema",schemaName,
						"--username",this.getUsername(),"--no-password","--verbose",
						"--format","d","--file",this.getExportDirectory() + File.separator + backupFileName,
						this.getDatabaseName());
					pb.environment().put("PGPASSWORD", this.getPassword()); //pass the password to pg_dump through the environment
					Process p = pb.start();
					// stderr is drained to the log before waitFor; --verbose writes progress
					// there, and an unread pipe can fill and stall the child process.
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					for(String line = r.readLine(); line!= null; line = r.readLine()) {
						this.logError(line);
					}
					r.close();
					int exitCode = p.waitFor();
					if(exitCode != 0) {
						// Remove the unfinished dump folder, so that a later run does not skip the backup.
						File[] dumpFiles = backupFile.listFiles();
						for(int i = 0; dumpFiles != null && i < dumpFiles.length; i++) {
							dumpFiles[i].delete();
						}
						backupFile.delete();
						throw new IOException("pg_dump exited with code " + exitCode + " while backing up " + schemaName);
					}
					this.logMessage("Completed backup of "+schemaName + " to " + this.getExportDirectory() + File.separator + backupFileName);
					
				} catch (IOException | InterruptedException e) {
					this.logError("Exception occurred while executing DB backup");
					throw e;
				}
			} else {
				schemaName = schemaName.toLowerCase();//Cloning schema requires lower case
				String backupSchemaName = schemaName + "_" + currentDBVersion.replace(".", "_") + "_bak";
				try (Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());) {
					try (PreparedStatement backupCheckStatement = connection.prepareStatement("select schema_name from information_schema.schemata where schema_name like ?");) {
						// The name is matched anywhere inside schema_name, and any hit skips the
						// backup.
						backupCheckStatement.setString(1, "%" + backupSchemaName + "%");
						ResultSet backupCheckResultSet = backupCheckStatement.executeQuery();
						if (backupCheckResultSet.next()) {
							this.logMessage("Backup schema for version " +currentDBVersion + " already exists " + backupSchemaName + ". Skipping backup.");
							return;
						}
					}
				} catch (SQLException e) {
					this.logError("Exception occurred while checking if backup schema " + backupSchemaName + " exists. ");
					throw e;
				}

				this.logMessage("Executing backup Postgres database: URL - " + this.getURL() + ", Username - "
						+ this.getUsername() + ", Schema Name - " + schemaName + ", Backup Schema Name - "
						+ backupSchemaName);

				try (Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
						Statement backupStatement = connection.createStatement();) {
					connection.setAutoCommit(true);
					// clone_schema is installed from the bundled script only when no function of
					// that name exists in any schema.
					ResultSet functionResultSet = backupStatement.executeQuery("select proname from pg_catalog.pg_proc p where proname='clone_schema'");
					if(!functionResultSet.next()) {
						List<String> statements = parseSqlFile("/scripts/cloneSchemaPostgres.sql", connection);
						String statement;
						for (int i = 0; i < statements.size(); i++) {
							statement = statements.get(i).trim();
							try (PreparedStatement stmt = connection.prepareStatement(statement);) {
								if (!this.isSqlPlusCommand(statement)) {
									stmt.execute();
								}
							}
						}
					}
					// Copies schemaName into backupSchemaName inside the same database; the two
					// boolean arguments are fixed values.
					try (PreparedStatement cloneStatement = connection.prepareStatement("select clone_schema(?, ? ,true, false)");) {
						cloneStatement.setString(1, schemaName);
						cloneStatement.setString(2, backupSchemaName);
						cloneStatement.execute();
					}
					this.logMessage("Completed backup of " + schemaName + " to new schema " + backupSchemaName);
				} catch (SQLException | IOException e) {
					this.logError("Exception occurred while executing DB backup");
					throw e;
				}
			}
	    }
	}
	
	/**
	 * Reverts to the newest backup that getRevertVersion finds.
	 */
	public void revertFromBackup(String schemaName) throws SQLException, IOException, InterruptedException {
		this.revertFromBackup(schemaName, null);
	}
	
	/**
	 * A null revertVersion is looked up. For Oracle, getRevertVersion always returns null, so an
	 * Oracle revert needs the version given explicitly or it throws here.
	 */
	public void revertFromBackup(String schemaName, String revertVersion) throws SQLException, IOException, InterruptedException {
		if(revertVersion == null) {
			revertVersion = this.getRevertVersion(schemaName);
			if(revertVersion == null) {
				this.logError("No backup found for " + schemaName);
				throw new SQLException("Unable to find backup for schema " + schemaName + " in directory " + this.getExportDirectory());
			}
		}
		if(this.getDBType().equalsIgnoreCase("oracle")) {
			// This is the dump name backupDB writes; it is bound into each import statement after
			// the upper-cased schema and the directory.
			String backupFileName = schemaName + revertVersion+ ".dmp";
			this.logMessage("Reverting from backup for Oracle database: Schema Name - " +schemaName);
			String statement;
			try(Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());) {
				connection.setAutoCommit(true);
				
				List<String> statements = parseSqlFile("/scripts/import.sql", connection);
				for(int i=0;i<statements.size();i++){
					statement = statements.get(i).trim();
					try(PreparedStatement stmt = connection.prepareStatement(statement);){
						stmt.setString(1, schemaName.toUpperCase());
						stmt.setString(2, this.getExportDirectory());
						stmt.setString(3, backupFileName);
						if(!this.isSqlPlusCommand(statement)) {
							stmt.execute();
						}
					}
				}
				this.logMessage("Revert from backup for " + schemaName + " from " + this.getExportDirectory() + File.separator + backupFileName + " completed");
			} catch (SQLException | IOException e) {
				this.logError("Exception occurred while executing DB revert");
				throw e;
			}
		} else if(this.getDBType().equalsIgnoreCase("postgres")){
			//Store schemaname as lowercase so that schema names are consistent across Postgres commands
			schemaName= schemaName.toLowerCase();
			this.logMessage("Reverting from backup for Postgres database: Schema Name - " +schemaName);
			// The branch test matches the one in backupDB, so a revert reads the kind of backup
			// that backupDB made under the same settings.
			if(this.isPostgresInstalled() && this.getExportDirectory() != null && !this.getExportDirectory().isEmpty()) {
				String backupFileName = schemaName + revertVersion;
				try {
					ProcessBuilder pb = new ProcessBuilder("pg_restore","--host",this.getHost(),
							"--port",this.getPort(),"--dbname",this.getDatabaseName(), "--clean",
							"--username",this.getUsername(),"--verbose",
							this.getExportDirectory() + File.separator + backupFileName);
					pb.environment().put("PGPASSWORD", this.getPassword());
					// pg_restore also exits with 1 when --clean meets objects it can't drop or
					// create, such as a schema holding tables added since the backup. It then goes
					// on, restores the rest and reports the errors it ignored, in English with
					// LC_MESSAGES=C. Any other failure stops it.
					pb.environment().put("LC_MESSAGES", "C");
					Process p = pb.start();
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					boolean errorsIgnored = false;
					for(String line = r.readLine(); line!= null; line = r.readLine()) {
						this.logError(line);
						errorsIgnored = errorsIgnored || line.contains("errors ignored on restore");
					}
					r.close();
					int exitCode = p.waitFor();
					if(exitCode != 0 && !errorsIgnored) {
						throw new IOException("pg_restore exited with code " + exitCode + " while reverting " + schemaName);
					}
				} catch (IOException | InterruptedException e) {
					this.logError("Exception occurred while executing DB revert");
					throw e;
				}
			} else {
				this.logMessage("Reverting from backup for Postgres database: Schema Name - " + schemaName);
				// Expects revertVersion in the underscore form that getRevertVersion returns, such
				// as 6_0_0_1, which gives fd_6_0_0_1_bak.
				String backupSchemaName = schemaName + "_" + revertVersion + "_bak";
				try (Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
						Statement stmt = connection.createStatement();
						PreparedStatement checkStmt = connection.prepareStatement("select schema_name from information_schema.schemata where schema_name like ?");) {
					checkStmt.setString(1, "%" + backupSchemaName + "%");
					ResultSet backupSchemaCheckResultSet = checkStmt.executeQuery();
					if(backupSchemaCheckResultSet.next()) {
						// The matched name replaces the built one. The live schema is dropped with
						// everything in it and the copy is renamed in its place, so the backup
						// copy is consumed.
						backupSchemaName = backupSchemaCheckResultSet.getString(1);
						stmt.execute("drop schema " + schemaName +" cascade");
						stmt.execute("alter schema " + backupSchemaName + " rename to "+schemaName);
					} else {
						// A missing copy is only logged; the method still returns normally and
						// logs completion.
						this.logError("No backup schema was found for " + schemaName);
					}
					this.logMessage("Revert from backup for " + schemaName + " from " + backupSchemaName + " completed");
				} catch (SQLException e) {
					this.logError("Exception occurred while executing DB revert");
					throw e;
				}
			}
		}
	}//end revertFromBackup
	
	/**
	 * Finds the newest backup version for a PostgreSQL schema. It returns dotted form for pg_dump
	 * folders and underscore form for schema copies; for any other database type it returns null.
	 */
	public String getRevertVersion(String schemaName) throws SQLException {
		String revertVersion = null;
		if(this.getDBType().equalsIgnoreCase("postgres")) {
			//Store schemaname as lowercase so that schema names are consistent across Postgres commands
			schemaName= schemaName.toLowerCase();
			if(this.isPostgresInstalled() && this.getExportDirectory() != null && !this.getExportDirectory().isEmpty()) {
					File exportDir = new File(this.getExportDirectory());
					// Only subfolders are considered; requireNonNull throws when the export
					// directory cannot be listed.
					List<String> files = Arrays.asList(Objects.requireNonNull(exportDir.list((current, name) -> new File(current, name).isDirectory())));
					files.sort(Collections.reverseOrder());
					for(String file : files) {
						Pattern backupPattern = Pattern.compile(schemaName+".*[0-9]\\.[0-9]\\.[0-9]\\.[0-9]");
						Matcher matcher = backupPattern.matcher(file.toLowerCase());
						// String order puts 9.x before 10.x, so versions are compared as numbers.
						if(matcher.matches()) {
							String version = file.toLowerCase().replaceAll(schemaName, "");
							if(revertVersion == null || doubleVersionOf(version) > doubleVersionOf(revertVersion)) {
								revertVersion = version;
							}
						}
					}
			} else {
				try (Connection connection = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
						PreparedStatement stmt = connection.prepareStatement("select schema_name from information_schema.schemata where schema_name like ? order by schema_name desc");) {
					// Rows are ordered by name descending as strings, which puts 9.x before 10.x, so
					// the versions are compared as numbers.
					stmt.setString(1, "%" + schemaName + "%_bak%");
					ResultSet backupSchemaCheckResultSet = stmt.executeQuery();
					while(backupSchemaCheckResultSet.next()) {
						String backupSchemaName = backupSchemaCheckResultSet.getString(1);
						// fd_6_0_0_1_bak becomes 6_0_0_1. Underscores turn into dots only for the
						// comparison, and the stored result keeps underscores for
						// revertFromBackup.
						String version = backupSchemaName.replace(schemaName+"_", "").replace("_bak", "");
						if(revertVersion == null || doubleVersionOf(version.replace("_", ".")) > doubleVersionOf(revertVersion.replace("_", "."))) {
							revertVersion = version;
						}
					}
				} catch (SQLException e) {
					this.logError("Error occurred while finding latest backup version.");
					throw e;
				}
			}
		}
		return revertVersion;
	}
	
	/**
	 * psql that starts counts as installed. Only a failure to start the process returns false; the
	 * process is waited for and its streams are closed.
	 */
	public boolean isPostgresInstalled() {
		boolean installed = true;
		try {
			Process p = Runtime.getRuntime().exec("psql --version");
			p.waitFor();
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		} catch (IOException e) {
			installed = false;
		} catch (InterruptedException e) {
			// An interrupt restores the thread's flag and still reports psql as installed.
			Thread.currentThread().interrupt();
		}
		return installed;
	}
	
	public String getURL(){
		return this.url;
	}
	public void setURL(String newURL){
		this.url = newURL;
	}
	public String getUsername(){
		return this.username;
	}
	public void setUsername(String newUsername){
		this.username = newUsername;
	}
	public String getPassword(){
		return this.password;
	}
	public void setPassword(String newPassword){
		this.password = newPassword;
	}
	/**
	 * Derived from the URL's second colon-separated token; for example, jdbc:oracle:thin gives
	 * oracle and jdbc:postgresql gives postgres. With no URL it stays null, and neither isOracle
	 * nor isPostgres holds.
	 */
	public String getDBType(){
		if(this.dbType == null) {
			if(this.url != null) {
				String[] urlElements = this.url.split(":");
				this.dbType = urlElements[1];
				if (this.dbType.equalsIgnoreCase("postgresql")){
					this.dbType = "postgres";
				}
				// Logged once, because the value is cached from here on.
				this.logMessage("Found Database type " + this.dbType);
			}
		}
		return this.dbType;
	}
	public String getUpgradeDirPath() {
		return upgradeDirPath;
	}
	public void setUpgradeDirPath(String newUpgradeDirPath) {
		this.upgradeDirPath = newUpgradeDirPath;
	}
	public String getLogFilePath() {
		return logFilePath;
	}
	public void setLogFilePath(String newLogFilePath) {
		this.logFilePath = newLogFilePath;
	}
	
	public String getSchemaPassword() {
		return schemaPassword;
	}
	public void setSchemaPassword(String newSchemaPassword) {
		this.schemaPassword = newSchemaPassword;
	}
	public String getPrereqUserType() {
		return this.prereqUserType;
	}
	public void setPrereqUserType(String newPrereqUserType) {
		this.prereqUserType = newPrereqUserType;
	}
	public String getExportDirectory() {
		return exportDirectory;
	}
	public void setLimitedUser(String newLimitedUser) {
		this.limitedUser = newLimitedUser;
	}
	public String getLimitedUser() {
		return this.limitedUser;
	}
	public void setExportDirectory(String newExportDirectory) {
		this.exportDirectory = newExportDirectory;
	}

	/**
	 * Masks both passwords, then writes a timestamped line to standard error; null messages are
	 * dropped.
	 */
	private void logError(String message)
	{
		if (message!=null)
		{
			message = hideSensitiveInformation(message);
			System.err.println(DTF.format(LocalDateTime.now()) + " - " + message);
		}
	}

	/**
	 * Same masking and timestamp as logError, written to standard out.
	 */
	private void logMessage(String message)
	{
		if (message!=null){
			message = hideSensitiveInformation(message);
			System.out.println(DTF.format(LocalDateTime.now()) + " - " + message);
		}
	}
	/**
	 * Replaces every occurrence of the schema password with five asterisks, then every occurrence
	 * of the connection password with four.
	 */
	public String hideSensitiveInformation(String message){
		if (this.getSchemaPassword()!=null){
			message = message.replace(this.getSchemaPassword(), "*****");
		}
		if (this.getPassword()!=null){
			message = message.replace(this.getPassword(), "****");
		}
		return message;
	}

	public boolean isOracle() {
		return "oracle".equalsIgnoreCase(this.getDBType());
	}

	public boolean isPostgres() {
		return "postgres".equalsIgnoreCase(this.getDBType());
	}

	/**
	 * Called from the URL constructor, so the database type must be derivable from the URL at
	 * construction.
	 */
	private void registerDriver() throws SQLException {
		try {
			if(this.isOracle()) {
				DriverManager.registerDriver(new OracleDriver());
			} else if(this.isPostgres()) {
				DriverManager.registerDriver(new Driver());
			} else {
				logError("Unknown Database type " + this.getDBType());
				throw new RuntimeException("Unknown Database type " + this.getDBType());
			}
		} catch (SQLException e) {
			this.logError("Exception occurred while registering driver for " + this.getDBType());
			throw e;
		}
	}

	/**
	 * Parsed lazily from the URL; for Oracle nothing is set, so each call parses and logs again.
	 */
	public String getHost() {
		if(this.host == null) {
			this.parseURL();
		}
		return host;
	}
	public void setHost(String newHost) {
		this.host = newHost;
	}

	public String getPort() {
		if(this.port == null) {
			this.parseURL();
		}
		return port;
	}
	public void setPort(String newPort) {
		this.port = newPort;
	}
	public String getDatabaseName() {
		if(this.databaseName == null) {
			this.parseURL();
		}
		return this.databaseName;
	}
	private void setDatabaseName(String newDatabaseName) {
		this.databaseName = newDatabaseName;
	}
	
	private void parseURL(){
		if(this.url != null && this.isPostgres()) {
			String[] urlParts = this.url.split("//");
			String[] hostPortDatabase = urlParts[1].split("/");
			String[] hostPort = hostPortDatabase[0].split(":");
			this.setHost(hostPort[0]);
			if(hostPort.length > 1) {
				this.setPort(hostPort[1]);
			} else {
				this.setPort("5432"); // the PostgreSQL driver's default, which pg_dump and pg_restore are given
			}
			// Without a path the database name stays null and is parsed again on the next
			// getDatabaseName call.
			if(hostPortDatabase.length > 1) {
				this.setDatabaseName(hostPortDatabase[1]);
			}
		}
		this.logMessage("Host: "+this.host+" Port: "+this.port+" Database Name: "+this.databaseName);
	}
	
	/**
	 * Appends a report to a dbBackupInfo file named by backupDateTime beside the log file.
	 * logFilePath must be set, and calls with the same backupDateTime share one file.
	 */
	public void logBackupInformation(String schemaName, LocalDateTime backupDateTime,String currentVersion) throws IOException {
		DateTimeFormatter fileFormatter=DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
		String logDir = new File(this.logFilePath).getParent();
		File dbBackupInfoFile = new File(logDir + File.separator + "dbBackupInfo_"+backupDateTime.format(fileFormatter) + ".txt");
		String backupFileLocation = getBackupFileLocation(schemaName, currentVersion);
		try(PrintWriter writer = new PrintWriter(new FileOutputStream(dbBackupInfoFile, true))) {
			writer.println("Schema Name: " + schemaName);
			writer.println("Database Backup Location: " + backupFileLocation);
			writer.println("Database Type: " + this.getDBType());
			writer.println("Backup Date: " + backupDateTime);
			writer.println();
		}
	}
	
	/**
	 * Follows the naming rules of each backupDB branch, so the report points at where that branch
	 * writes the backup.
	 */
	private String getBackupFileLocation(String schemaName, String currentVersion) {
		String backupFileLocation = "";
		if(this.isOracle()) {
			backupFileLocation = this.getExportDirectory() + File.separator + schemaName + currentVersion + ".dmp";
		} else if (this.isPostgresInstalled() && this.getExportDirectory() != null && !this.getExportDirectory().isEmpty()) {
			backupFileLocation = this.getExportDirectory() + File.separator + schemaName.toLowerCase() + currentVersion;
		} else {
			backupFileLocation = "Schema - " + schemaName.toLowerCase() + "_" + currentVersion.replace(".", "_") + "_bak";
		}
		return backupFileLocation;
	}
	public boolean checkOracleDBADirectoryExists() throws SQLException{
    		boolean exists = false;
    		// Queries DBA_DIRECTORIES only for Oracle with an export directory and a SYSTEM
    		// prerequisite user; every other case passes. The name is compared exactly, so it must
    		// match the stored case.
    		if (this.isOracle() && this.getExportDirectory() != null && "SYSTEM".equals(this.getPrereqUserType())) {
    			try(Connection con = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
    					PreparedStatement stmt = con.prepareStatement("SELECT DIRECTORY_PATH from DBA_DIRECTORIES where directory_name=?"); ) {
				stmt.setString(1, this.getExportDirectory());
				try(ResultSet rs = stmt.executeQuery();){
					if(rs.next()) {	
						exists= true;
						rs.getString(1);
					} else {
						this.logError("No entries found for: SELECT DIRECTORY_PATH from dba_directories where directory_name='"+this.getExportDirectory()+"'");
					}
				} 
			} catch(SQLException e) {
	        	// A query failure is printed and false is returned, which makes backupDB stop.
	        	this.logError("Exception occurred while executing SQL script to check if Directory name "+getExportDirectory()+" exists in DBA_DIRECTORIES table");
	        	e.printStackTrace();
			}
        } else {
        	exists = true;
        }
		return exists;
    }
	
	/**
	 * For PostgreSQL with a SYSTEM prerequisite user, returns true only when the connected user is
	 * a superuser or may create databases. Other cases return true, and query failures return
	 * false.
	 */
	public boolean checkDBUserPermissions(){
		boolean isSuperUser = false;
		if(this.isPostgres() && "SYSTEM".equals(this.getPrereqUserType())) {
			try(Connection con = DriverManager.getConnection(this.getURL(), this.getUsername(), this.getPassword());
			PreparedStatement stmt = con.prepareStatement("SELECT usename FROM PG_USER WHERE (usesuper='true' or usecreatedb='true') AND usename = ?");) {
				stmt.setString(1, this.getUsername());
				ResultSet rs = stmt.executeQuery();
				if(rs.next()) {
					isSuperUser = true;
				}
			} catch (SQLException e) {
				this.logError("Exception occurred while executing SQL script to check if user " + this.getUsername() + " has correct permissions.");
				e.printStackTrace();
			}
		}else {
			isSuperUser = true;
		}
		return isSuperUser;
	}
	
}
