/*
 * Opens and holds one JDBC connection, with one shared Statement, to a MySQL server or an SQLite
 * file, chosen by the configured sql value. Connect sets isConnected, and only after a successful
 * connection tries to select the configured database, falling back to Exists and Create when that
 * fails. Other classes use connection, statement and isConnected directly, and Disconnect closes
 * the connection.
 */
package com.melvolor.friends.Database;

import com.melvolor.friends.Configuration.ConfigData;
import com.melvolor.friends.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

	public Connection connection;
	public Statement statement;
	public Boolean isConnected = false;

	private final String sql = ConfigData.sql;
	private final String url = ConfigData.url;
	private final String port = ConfigData.port;
	private final String username = ConfigData.username;
	private final String password = ConfigData.password;

	protected final String databaseName = ConfigData.database;

	public Database() { this.Connect(); }

	public void Connect() {
		try {
			Class.forName("org.sqlite.JDBC");
			// Closing any earlier connection lets Connect be called again to reconnect; a new
			// Statement is made below.
			if (this.connection != null) this.connection.close();

			// For MySQL the URL names only host and port, so no database is selected until the use
			// statement below. For SQLite, url is read as a file name inside the plugin's data
			// folder.
			this.connection = (this.sql.equalsIgnoreCase("mysql")) ?
					DriverManager.getConnection("jdbc:mysql://" + this.url + ":" + this.port, this.username, this.password) :
					DriverManager.getConnection("jdbc:sqlite:" + Main.getInstance().getDataFolder() + "/" + this.url);
			this.statement = this.connection.createStatement();
			// Zero means no time limit for queries run on this Statement.
			this.statement.setQueryTimeout(0);

			this.isConnected = true;
		} catch (SQLException | ClassNotFoundException ex) {Main.getInstance().getLogger().info("Connection refused: " + ex.getMessage()); this.isConnected = false; }

		if (this.isConnected) {
			try {
				// A failing "use" is how a missing database is detected. The catalog check and
				// creation follow only then, and creation, which also selects the new database, runs
				// only for MySQL.
				this.statement.execute("use " + this.databaseName);
			} catch (SQLException t) {
				if (!this.Exists() && this.sql.equalsIgnoreCase("mysql")) this.Create();
			}
		}
	}

	public void Disconnect() {
		if (this.isConnected) {
			Main.getInstance().getLogger().info("Disconnecting from database...");
			try {
				this.connection.close();
				Main.getInstance().getLogger().info("Disconnected!");
				// The flag is cleared only when close succeeds, so after a failed close a later
				// Disconnect tries again.
				this.isConnected = false;
			} catch (Exception e) { Main.getInstance().getLogger().info("Error: " + e); }
		}
	}

	protected void Create() {
		try {
			Main.getInstance().getLogger().info("Creating database " + this.databaseName + "...");
			this.statement.execute("CREATE DATABASE " + this.databaseName);
			this.statement.execute("use " + this.databaseName);
			Main.getInstance().getLogger().info("Database " + this.databaseName + " created!");
		} catch (SQLException e) { Main.getInstance().getLogger().info("Error creating database " + this.databaseName + ": " + e); }
	}

	protected boolean Exists() {
		try (ResultSet rs = this.connection.getMetaData().getCatalogs()) {
			String c;

			while(rs.next()) {

				c = rs.getString(1);
				// The catalog name must match exactly, case included. Any SQLException is logged
				// and counts as not found.
				if( c.equals(this.databaseName)) return true;
			}

		} catch (SQLException e) { Main.getInstance().getLogger().info("Error trying to check database!: " + e);
		}
		return false;
	}

}
