/*
 * Drives registerUpdate through its Spring bean against an in-memory MongoDB server that is bound
 * once for the class. Before each test the bean is reconnected without a user and the echo
 * database is dropped, so no test sees another's data. Tests cover how the first update stores a
 * parent, how later updates become child documents linked by _parentid, how queries merge a parent
 * with its latest child, and which inputs are refused.
 */
package je.dvs.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import de.bwaldvogel.mongo.InMemoryMongoServer;
import de.bwaldvogel.mongo.MongoServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

// Runs registerUpdate as a caller's Spring context creates it, against mongo-java-server on a free port.
@SpringBootTest(classes = registerUpdate.class)
class registerUpdateTest
{
	static MongoServer server;
	static InetSocketAddress address;

	@Autowired
	registerUpdate register;

	MongoCollection<Document> people;

	@BeforeAll
	static void startServer()
	{
		server = new InMemoryMongoServer();
		// With no address given, bind() takes a free local port, which connect reads back.
		address = server.bind();
	}

	@AfterAll
	static void stopServer()
	{
		server.shutdown();
	}

	@BeforeEach
	void connect()
	{
		register.environment("echo", null, null, address.getPort(), address.getHostString());
		// Dropping before each test gives every test an empty database, whatever earlier tests
		// left.
		register.configuration.getDatabase().drop();
		people = register.configuration.getDatabase().getCollection("people");
	}

	Document update(String json, String idValue) throws InterruptedException
	{
		Thread.sleep(5); // timestamps are in milliseconds: keep "latest" certain
		return register.updateRegister(json, "uuid", idValue, "people");
	}

	@Test
	void connectPassesCredentialsOnlyWhenAUserIsGiven()
	{
		// Every other test connects with no user to the stand-in, which has no authentication.
		register.environment("echo", "ann", "secret", address.getPort(), address.getHostString());
		// The server rejects the login, and the exception carries the credential that was sent, so
		// the test can check its user name and its source database.
		MongoSecurityException refused = assertThrows(MongoSecurityException.class, () -> register.queryRegister("{}", "people"));
		assertEquals("ann", refused.getCredential().getUserName());
		assertEquals("echo", refused.getCredential().getSource());
	}

	@Test
	void newDocumentIsStoredWithIdAndTimestamp() throws InterruptedException
	{
		long before = System.currentTimeMillis();
		Document returned = update("{\"name\":\"Ann\",\"city\":\"Oslo\"}", "42");

		List<Document> stored = people.find().into(new ArrayList<>());
		// The returned document equals the only stored one, _id included.
		assertEquals(List.of(returned), stored);
		assertEquals("42", returned.get("uuid"));
		assertTrue(returned.getLong("timestamp") >= before);
	}

	@Test
	void updatesAreStoredAsChildrenOfTheParent() throws InterruptedException
	{
		Document parent = update("{\"name\":\"a\",\"city\":\"x\",\"n\":1000}", "42");
		update("{\"name\":\"a\",\"city\":\"y\",\"n\":1000}", "42");
		// For a child update the call returns just the changed field, with no id, timestamp or
		// parent link.
		assertEquals(Document.parse("{\"n\":1001}"), update("{\"n\":1001}", "42"));

		List<Document> children = people.find(Filters.exists("_parentid")).sort(Sorts.ascending("timestamp")).into(new ArrayList<>());
		assertEquals(2, children.size());
		Document first = children.get(0);
		// name and n match the parent, so the first child leaves them out.
		assertEquals(Set.of("_id", "city", "uuid", "timestamp", "_parentid"), first.keySet());
		assertEquals("y", first.get("city"));
		assertEquals("42", first.get("uuid"));
		assertEquals(parent.get("_id"), first.get("_parentid"));

		Document second = children.get(1);
		assertTrue(second.getLong("timestamp") > first.getLong("timestamp"));
		// The second child still carries city y. Once n and the per-document _id and timestamp are
		// removed, the two children are equal: each holds every field that differs from the
		// parent, not only the newest change.
		assertEquals(1001, second.remove("n"));
		for(String key : List.of("_id", "timestamp"))
		{
			first.remove(key);
			second.remove(key);
		}
		assertEquals(first, second);
	}

	@Test
	void queryReturnsParentsMergedWithTheirLatestUpdate() throws InterruptedException
	{
		Document ann = update("{\"name\":\"Ann\",\"city\":\"Oslo\"}", "42");
		Document bob = update("{\"name\":\"Bob\",\"city\":\"Oslo\"}", "43");
		update("{\"city\":\"Bergen\"}", "42");
		update("{\"city\":\"Tromso\"}", "42");

		// Two children exist for 42, and the merge takes the later one, Tromso, over the parent's
		// Oslo.
		List<Document> found = register.queryRegister("{\"uuid\":\"42\"}", "people");
		assertEquals(1, found.size());
		assertEquals(ann.get("_id"), found.get(0).get("_id"));
		assertEquals("Ann", found.get(0).get("name"));
		assertEquals("Tromso", found.get(0).get("city"));
		assertEquals(List.of(bob), register.queryRegister("{\"uuid\":\"43\"}", "people"));
		// The filter is matched against stored parents, not merged results, so a value held only
		// in a child finds nothing.
		assertTrue(register.queryRegister("{\"city\":\"Tromso\"}", "people").isEmpty());
	}

	@Test
	void updateRefusesMissingIdsEmptyValuesAndDuplicateParents()
	{
		refused("Document ID is missing.", () -> register.updateRegister("{\"a\":1}", null, "42", "people"));
		refused("Document ID is missing.", () -> register.updateRegister("{\"a\":1}", "uuid", "", "people"));
		// Both a JSON null and the string NULL count as no value.
		refused("There are no values to update!", () -> register.updateRegister("{\"a\":null,\"b\":\"NULL\"}", "uuid", "42", "people"));
		people.insertMany(List.of(new Document("uuid", "7"), new Document("uuid", "7")));
		refused("Multiple documents have been found with id 7", () -> register.updateRegister("{\"a\":1}", "uuid", "7", "people"));
		// The refusal inserts nothing: only the two seeded documents remain.
		assertEquals(2, people.countDocuments());
		assertFalse(register.addToRegister(null, new Document("a", 1)));
	}

	void refused(String message, Executable call)
	{
		// Refusals surface as AssertionError carrying exactly the given message.
		assertEquals(message, assertThrows(AssertionError.class, call).getMessage());
	}
}
