// Stand-in for a MongoDB server: serves the wire protocol on 127.0.0.1 with mongo-java-server's in-memory backend,
// adding the top-level "$where" (a JavaScript expression, run in Nashorn with "this" bound to the document) that the
// script service's ACL queries use, and MongoDB's match of a whole array by "$in" (the backend's stops at the first
// plain value, so arrays are put first). Run: java -cp 'target/classes:target/lib/*' mongostub.MongoStub <port>
package mongostub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class MongoStub extends MemoryBackend {
	static final ScriptEngine JS = new NashornScriptEngineFactory().getScriptEngine();

	static synchronized boolean where(Document document, String expression) throws Exception {
		ScriptObjectMirror test = (ScriptObjectMirror) JS.eval("(function() { return (" + expression + "); })");
		return Boolean.TRUE.equals(test.call(document));
	}

	static void arraysFirst(Object value) {
		if (value instanceof Document) ((Document) value).forEach((key, inner) -> {
			arraysFirst(inner);
			if (key.equals("$in") && inner instanceof List) ((List<Object>) inner).sort(Comparator.comparing(item -> !(item instanceof Collection)));
		});
		else if (value instanceof List) ((List) value).forEach(MongoStub::arraysFirst);
	}

	@Override
	public Document handleMessage(MongoMessage message) {
		arraysFirst(message.getDocument());
		return super.handleMessage(message);
	}

	@Override
	public MemoryDatabase openOrCreateDatabase(String databaseName) {
		return new MemoryDatabase(databaseName, getCursorRegistry()) {
			@Override
			protected MemoryCollection openOrCreateCollection(String collectionName, CollectionOptions options) {
				return new MemoryCollection(this, collectionName, options, cursorRegistry) {
					@Override
					protected boolean documentMatchesQuery(Document document, Document query) {
						if (!query.containsKey("$where")) return super.documentMatchesQuery(document, query);
						Document rest = new Document(query);
						String expression = (String) rest.remove("$where");
						try {
							return super.documentMatchesQuery(document, rest) && where(document, expression);
						} catch (Exception e) {
							throw new IllegalArgumentException("$where: " + e.getMessage(), e);
						}
					}
				};
			}
		};
	}

	// port 0 takes a free one: see getLocalAddress()
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStub());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		System.out.println("MongoDB stand-in on " + start(Integer.parseInt(args[0])).getLocalAddress());
	}
}
