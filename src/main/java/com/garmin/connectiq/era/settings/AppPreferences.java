/*
 * Keeps the app viewer's developers, their apps and per-report crash flags in an embedded H2
 * database under a per-user data directory, through static methods only. A static initializer
 * picks the directory by operating system, opens a connection pool on it and creates the three
 * tables, so the schema exists before any other method runs. Each public method borrows a fresh
 * pooled connection for every statement group and closes it in a finally block, so no connection
 * is shared between calls. Writes use update-then-insert: an update keyed by a UUID or a report
 * hash runs first, and an insert follows only when no row matched. Most SQL errors are printed or
 * ignored rather than thrown, so callers get empty lists, false or unchanged objects instead of
 * exceptions.
 */
package com.garmin.connectiq.era.settings;

import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.model.Developer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.h2.jdbcx.JdbcConnectionPool;

public class AppPreferences {
	
	/**
	 * Developers and apps are looked up everywhere by their UUID column, while the integer id
	 * links the tables: apps point at developers and crash reports point at apps through foreign
	 * keys.
	 */
	private static final String CREATE_DEVELOPERS_TABLE = "CREATE TABLE developers (id INT PRIMARY KEY AUTO_INCREMENT, UUID CHAR(36) NOT NULL UNIQUE, name VARCHAR(255) NOT NULL, keyPath TEXT)";
	private static final String CREATE_APPS_TABLE = "CREATE TABLE apps (id INT PRIMARY KEY AUTO_INCREMENT, uuid CHAR(36) NOT NULL UNIQUE, name VARCHAR(255) NOT NULL, keyPath TEXT, hidden BOOLEAN, beta BOOLEAN, keyVerified BOOLEAN, uiOrder INT, developerId INT, FOREIGN KEY(developerId) REFERENCES developers(id))";
	/**
	 * The crash report id is not generated by the database; the callers below always store the
	 * report's hashCode there, so one hash maps to at most one row.
	 */
	private static final String CREATE_CRASH_REPORTS_TABLE = "CREATE TABLE crash_reports (id INT NOT NULL PRIMARY KEY, new BOOLEAN, completed BOOLEAN, appId INT, FOREIGN KEY(appId) REFERENCES apps(id))";

	/**
	 * Apps come back in the order last written by updateAppOrder.
	 */
	private static final String SELECT_ALL_APPS = "SELECT * FROM apps ORDER BY uiOrder";
	private static final String SELECT_ALL_DEVELOPERS = "SELECT * FROM developers";
	private static final String SELECT_APPS_FOR_DEVELOPER =	"SELECT * FROM apps WHERE developerId=(SELECT id FROM developers WHERE uuid=?) ORDER BY uiOrder";
	/**
	 * The subquery turns the developer's UUID into its integer id; if no developer has that UUID
	 * the subquery yields NULL and the app is stored without a developer.
	 */
	private static final String INSERT_APP = "INSERT INTO apps(name, uuid, keyPath, developerId) values (?, ?, ?, (SELECT id FROM developers WHERE uuid=?))";	
	private static final String UPDATE_APP = "UPDATE apps SET name=?, keyPath=?, hidden=?, beta=?, keyVerified=? WHERE uuid=?";
	private static final String UPDATE_DEVELOPER = "UPDATE developers SET name=?, keyPath=? WHERE uuid=?";
	private static final String UPDATE_APP_ORDER = "UPDATE apps SET uiOrder=? WHERE uuid=?";
	private static final String INSERT_DEVELOPER = "INSERT INTO developers(uuid, name, keyPath) VALUES(?, ?, ?)";
	private static final String DELETE_DEVELOPER = "DELETE from developers where uuid=?";
	private static final String INSERT_CRASH_REPORT = "INSERT INTO crash_reports(id, new, completed, appId) VALUES (?, ?, ?, ?)";
	private static final String UPDATE_CRASH_REPORT = "UPDATE crash_reports set new=?, completed=? WHERE id=?";
	private static final String SELECT_APP_ID_BY_UUID = "SELECT id FROM apps WHERE uuid=?";
	private static final String SELECT_CRASH_REPORT = "SELECT * FROM crash_reports WHERE id=?";

	private static final String DROP_DEVELOPERS = "DROP TABLE developers";
	private static final String DROP_APPS = "DROP TABLE apps";
	private static final String DROP_CRASH_REPORTS = "DROP TABLE crash_reports";
	private static final String SELECT_ID_FROM_DEVELOPERS_USING_UUID = "SELECT id FROM developers WHERE uuid=?";
	private static final String SELECT_ID_FROM_APPS_USING_DEV_ID = "SELECT id FROM apps WHERE developerId=?";
	private static final String DELETE_CRASH_REPORT_USING_APP_ID = "DELETE FROM crash_reports WHERE appId=?;";
	private static final String DELETE_APP_USING_DEV_ID = "DELETE FROM apps WHERE developerId=?";
	
	/**
	 * Shared by every method through getConnection; it is assigned once, in the static
	 * initializer, before createTables runs.
	 */
	private static final JdbcConnectionPool connectionPool;

	static {
		try {
			// Every load of this class wipes the user preferences node for this package; a failing
			// backing store is ignored.
			Preferences preferences = Preferences.userNodeForPackage(AppPreferences.class);
			preferences.clear();
		} catch (BackingStoreException e) {}

		StringBuilder appDataDirectory = new StringBuilder();
		String os = System.getProperty("os.name");

		if (os.contains("Mac")) {
			appDataDirectory.append(System.getProperty("user.home"));
			appDataDirectory.append("/Library/Application Support/Garmin/era-viewer/");
		} else if (os.contains("Windows")) {
			appDataDirectory.append(System.getenv("APPDATA"));
			appDataDirectory.append("/Garmin/era-viewer/");
		} else {
			// A user.home value of "?" is replaced by "~", so the path becomes
			// "~/.Garmin/era-viewer/".
			if (System.getProperty("user.home").equals("?")) {
				appDataDirectory.append("~");
			} else {
				appDataDirectory.append(System.getProperty("user.home"));
			}
			appDataDirectory.append("/.Garmin/era-viewer/");
			
			// Set only on this branch, so the H2 URL below, built from a path that may start with
			// "~", is accepted by the driver.
			System.setProperty("h2.implicitRelativePath", "true");
		}
		
		String directoryName = appDataDirectory.toString();
		
		File directory = new File(directoryName);
		// The directory tree must exist before H2 creates era.db inside it.
		if (!directory.exists()) {
			directory.mkdirs();
		}

		// The database file sits directly in the chosen directory, for example
		// ".../era-viewer/era.db" on any platform.
		connectionPool = JdbcConnectionPool.create("jdbc:h2:" + directoryName + "era.db;create=true", "", "");

		createTables();
	}

	/**
	 * Running the class directly empties the database by dropping and recreating all tables.
	 */
	public static void main(String[] args) throws BackingStoreException {
		clear();
	}

	/**
	 * Drops all three tables and recreates them empty, deleting every stored developer, app and
	 * crash report.
	 */
	public static void clear() {
		Statement statement = null;
		Connection connection = null;
		try {
			connection = getConnection();
			statement = connection.createStatement();

			// Crash reports are dropped first and developers last because each table's foreign key
			// points at the one dropped after it; one failure skips the remaining drops and only
			// its message is printed.
			try {
				statement.executeUpdate(DROP_CRASH_REPORTS);
				statement.executeUpdate(DROP_APPS);
				statement.executeUpdate(DROP_DEVELOPERS);
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
		}

		// Runs after the finally block, so empty tables are recreated even when some drops failed.
		createTables();
	}

	/**
	 * Returns null when the pool cannot hand out a connection; the error is only printed.
	 */
	private static Connection getConnection() {
		Connection connection = null;
		try {
			connection = connectionPool.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	private static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ignored) {
			}
		}
	}

	private static void close(ResultSet results) {
		if (results != null) {
			try {
				results.close();
			} catch (SQLException ignored) {
			}
		}
	}

	private static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ignored) {
			}
		}
	}

	/**
	 * All three creates share one try, so an error such as an existing developers table stops the
	 * later creates; errors are silently ignored, which lets this run on every start against an
	 * existing database.
	 */
	private static void createTables() {
		Connection connection = getConnection();
		Statement statement = null;
		try {
			statement = connection.createStatement();
			statement.executeUpdate(CREATE_DEVELOPERS_TABLE);
			statement.executeUpdate(CREATE_APPS_TABLE);
			statement.executeUpdate(CREATE_CRASH_REPORTS_TABLE);
			
		} catch (SQLException ignored) {
		} finally {
			close(statement);
			close(connection);
		}
	}

	/**
	 * Writes each app's list index into uiOrder, so [A, B, C] gets 0, 1 and 2 and getAllApps
	 * returns them in that order; apps not yet stored match no row and are skipped.
	 */
	public static void updateAppOrder(List<App> apps) {

		Connection connection = getConnection();
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(UPDATE_APP_ORDER);
			int count = 0;
			for (App app : apps) {
				statement.setInt(1, count);
				statement.setString(2, app.getId());
				statement.executeUpdate();
				count++;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
		}
	}

	/**
	 * Uses the app's own developer, which matters only when the app has no row yet and must be
	 * inserted.
	 */
	public static void updateApp(App app) {
		writeAppInfo(app, app.getDeveloper());
	}

	/**
	 * Loads all developers first, then all apps, attaching each app to the developer whose integer
	 * id it references.
	 */
	public static List<App> getAllApps() {
		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;
		HashMap<Integer, Developer> devIdToDeveloper = new HashMap<Integer, Developer>();
		try {
			connection = getConnection();
			statement = connection.createStatement();
			results = statement.executeQuery(SELECT_ALL_DEVELOPERS);
			while (results.next()) {
				Developer developer = createDeveloperFromResultSet(results);
				// Keyed by the database id, because apps reference developers by that id and not
				// by UUID.
				devIdToDeveloper.put(results.getInt("id"), developer);
			}
			
		} catch (SQLException ignored) {
		} finally {
			close(results);
			close(statement);
			close(connection);
			
			// Reset so the second query opens its own connection, statement and result set.
			results = null;
			statement = null;
			connection = null;
		}
		
		ArrayList<App> apps = new ArrayList<App>();
		try {
			connection = getConnection();
			statement = connection.createStatement();
			results = statement.executeQuery(SELECT_ALL_APPS);
			while (results.next()) {
				// getInt returns 0 for a NULL developerId, so an app without a developer only
				// matches when a developer has id 0.
				Developer developer = devIdToDeveloper.get(results.getInt("developerId"));
				// Apps whose developer id matches no loaded developer are left out of the result.
				if (developer != null) {
					App app = createAppFromResultSet(results, developer);
					apps.add(app);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(results);
			close(statement);
			close(connection);
		}

		return apps;
	}
	
	/**
	 * Returns the apps stored for one developer, matched by its UUID, ordered by uiOrder; the
	 * given developer object is attached to each app instead of a fresh one.
	 */
	public static List<App> getApps(Developer developer) {
		ArrayList<App> apps = new ArrayList<App>();

		Connection connection = getConnection();
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SELECT_APPS_FOR_DEVELOPER);
			statement.setString(1, developer.getId());
			ResultSet results = statement.executeQuery();
			while (results.next()) {
				App app = createAppFromResultSet(results, developer);
				apps.add(app);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
		}

		return apps;
	}
	

	/**
	 * getBoolean returns false for NULL, so an app inserted by writeAppInfo without flags reads
	 * back as not hidden, not beta and not key verified.
	 */
	private static App createAppFromResultSet(ResultSet result, Developer developer) throws SQLException {
		return new App(result.getString("uuid"), 
					      result.getString("name"), 
					      developer,
					      result.getString("keyPath"),
					      result.getBoolean("hidden"),
					      result.getBoolean("beta"), 
					      result.getBoolean("keyVerified"));
	}
	
	private static Developer createDeveloperFromResultSet(ResultSet result) throws SQLException {
		return new Developer(result.getString("uuid"), 
											result.getString("name"), 
											result.getString("keyPath"));
	}

	/**
	 * Stores or refreshes each app under the given developer, one connection per app.
	 */
	public static void addApps(Developer developer, List<App> apps) {
		for (App app : apps) {
			writeAppInfo(app, developer);
		}
	}
	
	/**
	 * Updates name, keyPath and the three flags for the app's UUID; when no row matches, inserts a
	 * new row.
	 */
	private static void writeAppInfo(App app, Developer developer) {
		Connection connection = null;
		PreparedStatement statement = null;
		int rowsUpdated = 0;
		
		try {
			connection = getConnection();
			statement = connection.prepareStatement(UPDATE_APP);
			statement.setString(1, app.getName());
			statement.setString(2, app.getKeyPath());
			statement.setBoolean(3, app.isHidden());
			statement.setBoolean(4, app.isBetaApp());
			statement.setBoolean(5, app.isKeyVerified());
			statement.setString(6, app.getId());
			
			// Stays 0 when the update throws, so a failed update also leads to an insert attempt.
			rowsUpdated = statement.executeUpdate();			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);

			statement = null;
			connection = null;
		}
		
		// No existing row for this app, so insert it
		if (rowsUpdated == 0) {
			try {
				connection = getConnection();
				// The insert stores only name, UUID, keyPath and developer; the hidden, beta and
				// keyVerified flags and uiOrder start as NULL until a later update or reorder.
				statement = connection.prepareStatement(INSERT_APP);
				statement.setString(1, app.getName());
				statement.setString(2, app.getId());
				statement.setString(3, app.getKeyPath());
				statement.setString(4, developer.getId());
				statement.executeUpdate();			
			} catch (Exception ignored) {
			} finally {
				close(statement);
				close(connection);
			}
		}
	}
		
	/**
	 * Returns developers in the order the database yields them; on a query error it returns
	 * whatever was read so far.
	 */
	public static List<Developer> getDevelopers() {
		ArrayList<Developer> developers = new ArrayList<Developer>();

		Connection connection = getConnection();
		Statement statement = null;
		try {
			statement = connection.createStatement();
			ResultSet results = statement.executeQuery(SELECT_ALL_DEVELOPERS);
			while (results.next()) {
				Developer developer = createDeveloperFromResultSet(results);
				developers.add(developer);
			}
		} catch (SQLException e) {
			return developers;
		} finally {
			close(statement);
			close(connection);
		}

		return developers;
	}	
	
	/**
	 * Returns true only when a new row was inserted: an existing developer is updated instead and
	 * the method returns false, and a failed insert also returns false.
	 */
	public static boolean addDeveloper(Developer developer) {
		boolean added = false;
		boolean updated = updateDeveloper(developer);

		if (! updated) {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				connection = getConnection();
				statement = connection.prepareStatement(INSERT_DEVELOPER);
				statement.setString(1, developer.getId());
				statement.setString(2, developer.getName());
				statement.setString(3, developer.getKeyPath());
				
				int rowsUpdated = statement.executeUpdate();
				added = (rowsUpdated == 1);
			} catch (SQLException e) {
				System.out.println(e);
			} finally {
				close(statement);
				close(connection);
			}
		}
		
		return added;
	}

	/**
	 * Returns true only when exactly one row had this UUID, which the UNIQUE constraint makes the
	 * only non-zero count.
	 */
	public static boolean updateDeveloper(Developer developer) {

		Connection connection = getConnection();
		PreparedStatement statement = null;
		int rowsUpdated = 0;
		try {
			statement = connection.prepareStatement(UPDATE_DEVELOPER);
			statement.setString(1, developer.getName());
			statement.setString(2, developer.getKeyPath());
			statement.setString(3, developer.getId());

			rowsUpdated = statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
		}
		
		return (rowsUpdated == 1);
	}
	
	/**
	 * Removes a developer with all its apps and their crash reports, children first so no foreign
	 * key is left pointing at a deleted row.
	 */
	public static void deleteDeveloper(Developer developer) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		// Stays -1 when the UUID is unknown, so the app lookup and the app delete below match no
		// rows.
		int developerId = -1;

		try {
			connection = getConnection();
			statement = connection.prepareStatement(SELECT_ID_FROM_DEVELOPERS_USING_UUID);
			statement.setString(1, developer.getId());
			results = statement.executeQuery();
			if (results.next()) {
				developerId = results.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(results);
			close(statement);
			close(connection);

			results = null;
			statement = null;
			connection = null;
		}
		
		// App ids are collected first because crash reports reference apps by id, not by
		// developer.
		LinkedList<Integer> appIds = new LinkedList<Integer>();
		try {
			connection = getConnection();
			statement = connection.prepareStatement(SELECT_ID_FROM_APPS_USING_DEV_ID);
			statement.setInt(1, developerId);
			results = statement.executeQuery();
			while (results.next()) {
				appIds.add(results.getInt("id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(results);
			close(statement);
			close(connection);

			results = null;
			statement = null;
			connection = null;
		}
		
		try {
			connection = getConnection();
			// One prepared delete is reused for every app id; an error stops the remaining app
			// ids.
			statement = connection.prepareStatement(DELETE_CRASH_REPORT_USING_APP_ID);
			for (Integer id: appIds) {
				statement.setInt(1, id);
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
			statement = null;
			connection = null;
		}
		
		try {
			connection = getConnection();
			statement = connection.prepareStatement(DELETE_APP_USING_DEV_ID);
			statement.setInt(1, developerId);
			statement.executeUpdate();			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
			statement = null;
			connection = null;
		}
		
		// Runs last, after the apps referencing this developer's id are gone.
		try {
			connection = getConnection();
			statement = connection.prepareStatement(DELETE_DEVELOPER);
			statement.setString(1, developer.getId());
			statement.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
		}
	}
	
	/**
	 * Stores the report's new and completed flags under its hashCode, inserting a row tied to the
	 * app when none exists yet.
	 */
	public static void setCrashReportData(App app, CrashReport report) {
		Connection connection = null;
		PreparedStatement statement = null;
		int rowsUpdated = 0;
		try {
			connection = getConnection();
			statement = connection.prepareStatement(UPDATE_CRASH_REPORT);
			statement.setBoolean(1, report.getIsNew());
			statement.setBoolean(2, report.getIsCompleted());
			statement.setInt(3, report.hashCode());
			
			rowsUpdated = statement.executeUpdate();			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(statement);
			close(connection);
			statement = null;
			connection = null;
		}
		
		// No row for this hash yet, so the app's database id is looked up to fill the foreign key.
		if (rowsUpdated == 0) {

			ResultSet results = null;
			try {
				connection = getConnection();
				statement = connection.prepareStatement(SELECT_APP_ID_BY_UUID);
				statement.setString(1, app.getId());
				results = statement.executeQuery();
				// When the app has no stored row, nothing is inserted and the flags are not saved.
				if (results.next()) {
					int appId = results.getInt("id");
				
					// The select is closed before its variable is reused for the insert.
					close(statement);
					statement = connection.prepareStatement(INSERT_CRASH_REPORT);
					statement.setInt(1, report.hashCode());
					statement.setBoolean(2, report.getIsNew());
					statement.setBoolean(3, report.getIsCompleted());
					statement.setInt(4, appId);
					
					statement.executeUpdate();								
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close(results);
				close(statement);
				close(connection);
			}
		}
	}
	
	/**
	 * Fills the report's flags from its stored row; a report without a row reads as new and not
	 * completed.
	 */
	public static void getCrashReportData(App app, CrashReport report) {

		Connection connection = getConnection();
		PreparedStatement statement = null;
		ResultSet results = null;

		// Defaults are set before the query, so they also remain when the query fails.
		report.setIsCompleted(false);
		report.setIsNew(true);
		try {
			statement = connection.prepareStatement(SELECT_CRASH_REPORT);
			statement.setInt(1, report.hashCode());
			results = statement.executeQuery();
			
			if (results.next()) {
				report.setIsCompleted(results.getBoolean("completed"));
				report.setIsNew(results.getBoolean("new"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(results);
			close(statement);
			close(connection);
		}
	}
	
	/**
	 * Deletes this app's stored crash reports whose ids are not among the hashes of the given
	 * list; if the app is not stored, nothing is deleted.
	 */
	public static void cleanUpCrashReports(App app, List<CrashReport> crashReports) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		int appId = -1;
		
		try {
			connection = getConnection();
			statement = connection.prepareStatement(SELECT_APP_ID_BY_UUID);
			statement.setString(1, app.getId());
			results = statement.executeQuery();
			if (results.next()) {
				appId = results.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(results);
			close(statement);
			close(connection);

			results = null;
			statement = null;
			connection = null;
		}
		
		if (appId != -1) {
			try {
				
				// Stored reports whose hash is not in this list are deleted
				HashSet<Integer> newCrashReports = new HashSet<Integer>();
				// For example, stored ids 5 and 7 with a list hashing to {7} delete row 5 and keep
				// row 7; an empty list deletes every row for the app.
				for (CrashReport report: crashReports) {
					newCrashReports.add(report.hashCode());
				}
				
				connection = getConnection();
				// Only this app's rows are examined, so other apps' reports stay untouched.
				statement = connection.prepareStatement("SELECT id FROM crash_reports WHERE appId=?");
				statement.setInt(1, appId);
				results = statement.executeQuery();
				
				while (results.next()) {
					int existingHashCode = results.getInt("id");
					
					if (! newCrashReports.contains(existingHashCode)) {
						// Its own statement, so the select above and its results stay open and each
						// delete is closed.
						try (PreparedStatement delete = connection.prepareStatement("DELETE FROM crash_reports WHERE id=?")) {
							delete.setInt(1, existingHashCode);
							delete.executeUpdate();
						}
					}
				}
								
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close(results);
				close(statement);
				close(connection);
			}
		}
	}
}
