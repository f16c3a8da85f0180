/*
 * Holds MongoDB connection settings given one by one through the setters. On connect, it builds a
 * client for a single host and port and keeps the named database for getDatabase. Host, port and
 * database name must be set before connect, and getDatabase returns null until connect has run.
 */
package je.dvs.echo.Config;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MongoConfiguration
{
	String databaseName;
	String user;
	String password;
	Integer port;
	String host;
	MongoDatabase database;

	public void setDatabase(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public MongoDatabase getDatabase() {
		return database;
	}

	// Opens a client on host:port and keeps the named database; credentials only when a user is given.
	public void connect()
	{
		MongoClientSettings.Builder settings = MongoClientSettings.builder()
			.applyToClusterSettings(cluster -> cluster.hosts(List.of(new ServerAddress(host, port))));
		if(user != null)
		{
			// The credential's source is the same database. A user with a null password fails here
			// with NullPointerException.
			settings.credential(MongoCredential.createCredential(user, databaseName, password.toCharArray()));
		}
		// Each call builds a new client and replaces the database kept from any earlier call.
		database = MongoClients.create(settings.build()).getDatabase(databaseName);
	}
}
