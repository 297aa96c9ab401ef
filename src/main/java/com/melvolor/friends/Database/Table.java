/*
 * Runs SQL against one named table over the Database's shared connection and Statement. Reads,
 * updates and deletes that take values use PreparedStatements with bound values. The raw-condition
 * reads and deletes, the unfiltered read and the schema calls run on the shared Statement. Table
 * and column names are always spliced into the SQL text. Failures are logged, not thrown: writers
 * return nothing and reads return null, while a query with no rows gives null for a single value
 * or an empty array for a list.
 */
package com.melvolor.friends.Database;

import com.melvolor.friends.Main;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Works on one named table through the Database's current connection and Statement, so a
 * reconnect reaches every table.
 */
@SuppressWarnings("DuplicatedCode")
public class Table {

	String tableName;
	/**
	 * Copied from the Database once at construction and never updated; CheckConnection reads
	 * db.isConnected instead.
	 */
	Boolean isConnected;
	Database db;

	public Table(Database db, String tableName) {
		this.db = db;
		this.tableName = tableName;
		this.isConnected = db.isConnected;
	}

	public Boolean CheckTable() {
		try {
			// Any SQLException counts as a missing table, so a broken connection also gives false;
			// CheckConnection relies on that.
			this.db.statement.executeQuery("SELECT * FROM " + this.tableName);
			return true;
		} catch (SQLException e) { return false; }
	}

	public Boolean CheckColumn(String columnName) {
		try {
			this.db.statement.executeQuery("SELECT " + columnName + " FROM " + this.tableName);
			return true;
		} catch (SQLException e) { return false; }
	}

	public void CreateTable(String firstColumnName, String firstColumnCharLimit) {
		String columns = firstColumnName + " VARCHAR(" + firstColumnCharLimit + ")";
		String tableStmnt = "CREATE TABLE IF NOT EXISTS " + this.tableName + " (" + columns + ")";

		try {
			Main.getInstance().getLogger().info("Creating table " + this.tableName + "...");
			this.db.statement.executeUpdate(tableStmnt);
			Main.getInstance().getLogger().info("Table " + this.tableName + " created!");
		} catch (SQLException e) {
			// When creation throws, checking the table again tells an existing table apart from a
			// real failure.
			if (CheckTable()) Main.getInstance().getLogger().info("Table " + this.tableName + " already exist!");
			else Main.getInstance().getLogger().info("Error creating table " + this.tableName + ": " + e);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public void UpdateRow(String column1, String value1, String column2, String value2) {
		// Only the two values are bound; the column names come from the caller.
		try (PreparedStatement ps = this.db.connection.prepareStatement("UPDATE " + this.tableName + " SET " + column1 + " = ? WHERE " + column2 + " = ?")) {
			ps.setString(1, value1);
			ps.setString(2, value2);
			ps.executeUpdate();
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error updating table " + this.tableName + ": " + e); }
	}

	public void UpdateRow(String column1, String value1, String column2, String value2, String column3, String value3) {
		try (PreparedStatement ps = this.db.connection.prepareStatement("UPDATE " + this.tableName + " SET " + column1 + " = ? WHERE " + column2 + " = ? AND " + column3 + " = ?")) {
			ps.setString(1, value1);
			ps.setString(2, value2);
			ps.setString(3, value3);
			ps.executeUpdate();
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error updating table " + this.tableName + ": " + e); }
	}

	public void DeleteRow(String column, String value) {
		try (PreparedStatement ps = this.db.connection.prepareStatement("DELETE FROM " + this.tableName + " WHERE " + column + " = ?")) {
			ps.setString(1, value);
			ps.executeUpdate();
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error updating table " + this.tableName + ": " + e); }
	}

	public void DeleteRow(String column1, String value1, String column2, String value2) {
		try (PreparedStatement ps = this.db.connection.prepareStatement("DELETE FROM " + this.tableName + " WHERE " + column1 + " = ? AND " + column2 + " = ?")) {
			ps.setString(1, value1);
			ps.setString(2, value2);
			ps.executeUpdate();
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error updating table " + this.tableName + ": " + e); }
	}

	public void DeleteRow(String condition) {
		try {
				// condition is raw SQL, so any quoting is up to the caller, as in accepted = '0'.
				this.db.statement.executeUpdate("DELETE FROM " + this.tableName + " WHERE " + condition);
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error updating table " + this.tableName + ": " + e); }
	}

	public void InsertColumn(String columnName, String columnCharLimit) {
		try {
			// Fails, with the error logged, if the column already exists; the limit becomes the n
			// of VARCHAR(n).
			this.db.statement.executeUpdate("ALTER TABLE " + this.tableName + " ADD " + columnName + " VARCHAR(" + columnCharLimit + ")");
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error creating column " + columnName + ": " + e); }
	}

	public void InsertRow(String[] columns, String[] values) {
		// One bound placeholder per value
		try (PreparedStatement ps = this.db.connection.prepareStatement("INSERT INTO " + this.tableName + " (" + String.join(", ", columns) + ") VALUES(" + String.join(", ", Collections.nCopies(values.length, "?")) + ")")) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error inserting row: " + e); }
	}

	public String GetValue(String column, String condition) {
		try {
			// This runs on the shared Statement, and JDBC closes a Statement's open ResultSet when
			// it executes again, so the result must be read before any other call uses that
			// Statement.
			ResultSet rs = this.db.statement.executeQuery("SELECT " + column + " FROM " + this.tableName + " WHERE " + condition);
			// Only the first matching row is read, and no row gives null.
			if (!rs.next()) return null;

			return rs.getString(column);
		} catch (SQLException ex) { Main.getInstance().getLogger().info("Error getting value: " + ex);
		}
		return null;
	}

	public String GetValue(String column1, String column2, String value) {
		try (PreparedStatement ps = this.db.connection.prepareStatement("SELECT " + column1 + " FROM " + this.tableName + " WHERE " + column2 + " = ?")) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;

			return rs.getString(column1);
		} catch (SQLException ex) { Main.getInstance().getLogger().info("Error getting value: " + ex);
		}
		return null;
	}

	public String[] GetValues(String columnName) {
		try {
			ResultSet rs = this.db.statement.executeQuery("SELECT " + columnName + " FROM " + this.tableName);

			ArrayList<String> strings = new ArrayList<>();
			// No rows give an empty array and only a query error gives null, so callers can tell
			// the two apart.
			while (rs.next()) {
				strings.add(rs.getString(columnName));
			}

			return strings.toArray(new String[0]);
		} catch (SQLException ex) {Main.getInstance().getLogger().info("Error getting values: " + ex); }

		return null;
	}

	public String[] GetValues(String column1, String column2, String value) {
		try (PreparedStatement ps = this.db.connection.prepareStatement("SELECT " + column1 + " FROM " + this.tableName + " WHERE " + column2 + " = ?")) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();

			ArrayList<String> strings = new ArrayList<>();
			while (rs.next()) {
				strings.add(rs.getString(column1));
			}

			return strings.toArray(new String[0]);
		} catch (SQLException ex) {Main.getInstance().getLogger().info("Error getting values: " + ex); }

		return null;
	}

	public String[] GetValues(String columnName, String condition) {
		try {
			ResultSet rs = this.db.statement.executeQuery("SELECT " + columnName + " FROM " + this.tableName + " WHERE " + condition);

			ArrayList<String> strings = new ArrayList<>();
			while (rs.next()) {
				strings.add(rs.getString(columnName));
			}

			return strings.toArray(new String[0]);
		} catch (SQLException ex) {Main.getInstance().getLogger().info("Error getting values: " + ex); }

		return null;
	}

	public void CheckConnection() {
		// When the connection is flagged as open but a query fails, a full Connect runs. When the
		// flag is already false, no reconnect is tried.
		if (this.db.isConnected && !CheckTable()) this.db.Connect();
	}
}
