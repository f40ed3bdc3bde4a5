// Stand-in for the UBSI common library's MongoUtil: the settings of mongodb.json and the calls that the script
// service makes on them, through the real MongoDB Java driver.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {
	public static final String CONFIG_FILE = "mongodb.json";

	public static class Config {
		public List<String> servers;		// "host:port"
		public List<Auth> auth;
		public Map<String, Object> option;	// connection-string options
	}

	public static class Auth {
		public String username;
		public String password;
		public String database;
	}

	// null config: 127.0.0.1:27017; database: the authentication database of an Auth that names none
	public static MongoClient getMongoClient(Config config, String database) {
		StringBuilder uri = new StringBuilder("mongodb://127.0.0.1/?");
		if (config != null && config.option != null) config.option.forEach((k, v) -> uri.append(k).append('=').append(v).append('&'));
		MongoClientOptions options = new MongoClientURI(uri.toString(), MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
			MongoClient.getDefaultCodecRegistry(), CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())))).getOptions();
		List<ServerAddress> servers = new ArrayList();
		for (String server : config == null ? List.of("127.0.0.1:27017") : config.servers) {
			String[] hp = server.split(":");
			servers.add(hp.length > 1 ? new ServerAddress(hp[0], Integer.parseInt(hp[1])) : new ServerAddress(hp[0]));
		}
		List<MongoCredential> credentials = new ArrayList();
		if (config != null && config.auth != null) for (Auth auth : config.auth) if (auth.username != null)
			credentials.add(MongoCredential.createCredential(auth.username, auth.database == null ? database : auth.database, auth.password.toCharArray()));
		return new MongoClient(servers, credentials, options);
	}

	// throws on a setting that cannot connect
	public static void checkConfig(Config config) throws Exception {
		if (config.servers == null || config.servers.isEmpty()) throw new Exception("no mongodb server");
		for (String server : config.servers)
			if (server == null || !server.matches("[^:\\s]+(:\\d{1,5})?")) throw new Exception("invalid mongodb server: " + server);
		if (config.auth != null) for (Auth auth : config.auth)
			if (auth.username != null && auth.password == null) throw new Exception("no password for " + auth.username);
	}

	// pairs: a collection name, then the list of its indexes
	public static void createCollectionAndIndex(MongoDatabase database, Object[] pairs) {
		List<String> names = database.listCollectionNames().into(new ArrayList<String>());
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String name = (String) pairs[i];
			if (!names.contains(name)) database.createCollection(name);
			for (Object index : (List) pairs[i + 1]) database.getCollection(name).createIndex((Bson) index);
		}
	}

	// sort and projection may be null, limit 0 means all
	public static List<Document> query(MongoCollection<Document> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
		return col.find(filter).sort(sort).skip(skip).limit(limit).projection(projection).into(new ArrayList<Document>());
	}
}
