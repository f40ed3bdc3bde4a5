/*
 * Runs the script service in process against an in-memory MongoDB server that speaks the wire
 * protocol on a free port. Setup writes mongodb.json for that port into a temporary ubsi.data
 * directory and then starts the service, and each test empties every collection, so all tests
 * share one service and one server but no documents. Every call goes through Main.call, which
 * turns each String argument into the entry's declared parameter type, so the helpers pass JSON
 * text. The configuration tests restore the file's earlier text in finally, because later restarts
 * read it.
 */
package pridalia.service.ubsi.script;

import static org.junit.jupiter.api.Assertions.*;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mongostub.MongoStub;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pridalia.ubsi.container.Main;

// Calls the service as the container joins it, against the MongoDB stand-in on a free port.
class ServiceTest {
	static MongoServer server;
	/**
	 * The mongodb.json written at setup, which the configuration tests read back and restore.
	 */
	static Path config;

	@BeforeAll
	static void start(@TempDir Path data) throws Exception {
		server = MongoStub.start(0);
		config = data.resolve("mongodb.json");
		Files.writeString(config, "{\"servers\":[\"127.0.0.1:" + server.getLocalAddress().getPort() + "\"]}");
		// The property is set before Main.start, so the service starts against the directory that
		// holds the mongodb.json just written.
		System.setProperty("ubsi.data", data.toString());
		// Main.start runs the @USInit method and only then marks the service started; until that
		// happens, entry calls fail with "service not started".
		Main.start(Service.class);
	}

	@AfterAll
	static void stop() throws Exception {
		Main.stop(Service.class);
		server.shutdownNow();
	}

	@BeforeEach
	void clear() {
		// An empty filter deletes every document but keeps the collections and their indexes,
		// which the init test counts.
		for (String name : Service.MongoDBInst.listCollectionNames()) Service.MongoDBInst.getCollection(name).deleteMany(new Document());
	}

	// JSON written with ' for "
	static String j(String json) {
		return json.replace('\'', '"');
	}

	static Object callAs(String owner, String entry, String... args) throws Exception {
		// A null owner sends no headers, so the call uses the default partition, while any other
		// owner travels as the data_owner header.
		return Main.call(Service.class, owner == null ? Map.of() : Map.of("data_owner", owner), entry, args);
	}

	static Object call(String entry, String... args) throws Exception {
		return callAs(null, entry, args);
	}

	static String error(String entry, String... args) {
		// Main rethrows the cause of an InvocationTargetException, so this is the service's own
		// message and not the reflection wrapper's.
		return assertThrows(Exception.class, () -> call(entry, args)).getMessage();
	}

	static Object[] list(String entry, String... args) throws Exception {
		// List entries answer an array whose slot 0 is the total match count and whose slot 1 is
		// the requested page.
		return (Object[]) call(entry, args);
	}

	static List<Object> names(Object docs) {
		return ((List<Map>) docs).stream().map(doc -> doc.get("name")).toList();
	}

	static void hello() throws Exception {
		// The Java text \\' becomes \' and j then makes it \", an escaped quote, so the stored
		// code is function greet(n) { return "hi " + n; }.
		call("setScript", j("{'name':'demo.lib','code':'function greet(n) { return \\'hi \\' + n; }'}"));
		// demo.hello calls greet only through its include of demo.lib and logs one message, which
		// testScript returns.
		call("setScript", j("{'name':'demo.hello','include':['demo.lib'],'params':[{'name':'who'}],'code':'context.log(\\'greeting \\' + who); greet(who)'}"));
	}

	// ------------------------------------------------------------------ one test a job
	@Test
	void initCreatesCollectionsAndIndexesAndCloseEndsTheConnection() throws Exception {
		Service.MongoDBInst.getCollection("acl").drop();
		Main.stop(Service.class);
		// Stopping must leave the client null, and restarting must recreate the dropped acl
		// collection together with its indexes.
		assertNull(Service.MongoDBClient);
		Main.start(Service.class);
		assertTrue(Service.MongoDBInst.listCollectionNames().into(new ArrayList<>()).containsAll(List.of("script", "acl", "dir", "req")));
		assertEquals(4, Service.MongoDBInst.getCollection("acl").listIndexes().into(new ArrayList<>()).size());
	}

	@Test
	void setConfigSavesTheSettingThatGetConfigShowsMasked() throws Exception {
		String before = Files.readString(config);
		try {
			call("setConfig", j("{'mongo_servers':['127.0.0.1:1'],'mongo_auth':[{'username':'u','password':'p'}]}"));
			Config c = (Config) call("getConfig");
			assertEquals(List.of("127.0.0.1:" + server.getLocalAddress().getPort()), c.mongo_servers);
			assertEquals(List.of("127.0.0.1:1"), c.mongo_servers_restart);
			assertEquals("******", c.mongo_auth_restart.get(0).password);
			// getConfig masks the password, but the file still holds it in plain text.
			assertTrue(Files.readString(config).contains("\"p\""));
		} finally {
			Files.writeString(config, before);
		}
	}

	@Test
	void infoIsNull() throws Exception {
		assertNull(call("info"));
	}

	@Test
	void dataOwnerPicksAPartitionMadeOnFirstUse() throws Exception {
		// p4 is listed even before any write goes to it.
		assertTrue(((List) callAs("p4", "getDataOwners")).contains("p4"));
		callAs("p4", "setScript", j("{'name':'only.p4'}"));
		assertNotNull(callAs("p4", "getScript", "only.p4"));
		// A script saved under p4 stays invisible to the default partition.
		assertNull(call("getScript", "only.p4"));
	}

	@Test
	void getModelsGivesEachFieldsNote() throws Exception {
		Map<String, Map<String, String>> models = (Map) call("getModels");
		assertEquals(List.of("Param", "Script", "Acl", "Dir", "Req"), new ArrayList<>(models.keySet()));
		assertEquals("脚本代码", models.get("Script").get("code"));
	}

	@Test
	void scriptsAreStoredListedAndDeleted() throws Exception {
		call("setScript", j("{'name':'a.one','tags':['x']}"));
		call("setScript", j("{'name':'a.two','tags':['y']}"));
		// Arguments: name regex ^a\., no tags, no status, name descending, skip 0, limit 1. The
		// count is 2 even though the page holds only a.two.
		Object[] page = list("listScript", "^a\\.", null, null, j("['name',-1]"), "0", "1");
		assertEquals(2L, page[0]);
		assertEquals("a.two", ((List<Map>) page[1]).get(0).get("name"));
		assertEquals(Set.of("x", "y"), call("getTags"));
		call("delScript", "a.one");
		assertNull(call("getScript", "a.one"));
		assertEquals("a.two", ((Map) call("getScript", "a.two")).get("name"));
	}

	@Test
	void runScriptGivesTheValueOfTheScriptWithItsIncludes() throws Exception {
		hello();
		assertEquals("hi ann", call("runScript", "demo.hello", j("{'who':'ann'}"), null));
	}

	@Test
	void testScriptAndTestCodeAnswerResultCodeAndLog() throws Exception {
		hello();
		Object[] res = list("testScript", "demo.hello", j("{'who':'bo'}"));
		assertEquals("hi bo", res[0]);
		// Included code is placed ahead of the script that includes it.
		assertTrue(((String) res[1]).indexOf("demo.lib") < ((String) res[1]).indexOf("demo.hello"));
		assertEquals("greeting bo", ((List<Map>) res[2]).get(0).get("message"));
		// The value 3 comes back as an Integer, and the empty list means the code logged nothing.
		assertArrayEquals(new Object[]{3, List.of()}, list("testCode", "1+2"));
		// An unknown name gives its error text in the value slot instead of throwing.
		assertTrue(((String) list("testCode", "nothing.here")[0]).contains("nothing"));
	}

	@Test
	void checkTokenGivesWhatScriptTokenReturns() throws Exception {
		callAs("p9", "setScript", j("{'name':'script.token','code':'({user: token, roles: [\\'org\\'], domain: data_owner})'}"));
		// The token script runs in p9 with token and data_owner as globals, and its object comes
		// back as a Map.
		assertEquals(Map.of("user", "t1", "roles", List.of("org"), "domain", "p9"), callAs("p9", "checkToken", "t1"));
		// The default partition has no script.token, so the check yields null.
		assertNull(call("checkToken", "t1"));
	}

	@Test
	void aclsAllowRolesAndTheirDescendants() throws Exception {
		hello();
		assertTrue(error("runScript", "demo.hello", null, j("['org/staff']")).startsWith("no permission"));
		// After Java and JSON unescaping, the name is the regex ^demo\.
		call("setAcl", j("{'name':'^demo\\\\.','roles':['org']}"));
		// org/staff passes because its ancestor org is granted.
		assertEquals("hi ann", call("runScript", "demo.hello", j("{'who':'ann'}"), j("['org/staff']")));
		assertEquals(false, call("checkAcl", "demo.hello", j("['guest']")));
		Object[] found = list("listAcl", "demo.hello", null, null, null, null, "0", "0");
		assertEquals(1L, found[0]);
		assertEquals(1L, list("listAclByScript", "demo.hello", null, "0", "0")[0]);
		assertEquals(0L, list("listAcl", "other.x", null, null, null, null, "0", "0")[0]);
		call("delAcl", (String) ((List<Map>) found[1]).get(0).get("_id"));
		assertEquals(false, call("checkAcl", "demo.hello", j("['org']")));
		// A rule whose roles list is empty opens the matching scripts to any roles.
		call("setAcl", j("{'name':'^demo\\\\.','roles':[]}"));
		assertEquals("hi ann", call("runScript", "demo.hello", j("{'who':'ann'}"), j("['org/staff']")));
	}

	@Test
	void dirsAreStoredByLowerCasedName() throws Exception {
		call("setDir", j("{'name':'Docs','path':'/srv/docs'}"));
		DB.Dir dir = (DB.Dir) call("getDir", "DOCS");
		assertEquals("docs", dir.name);
		// OC matches docs as a case-insensitive substring.
		assertEquals(1L, list("listDir", "OC", "0", "0")[0]);
		assertEquals(0L, list("listDir", "x", "0", "0")[0]);
		call("delDir", dir._id);
		assertNull(call("getDir", "docs"));
	}

	@Test
	void listReqFindsTheRulesOfAService() throws Exception {
		call("setReq", j("{'service':'pridalia.*','entry':'get*','roles':['org']}"));
		// Here listReq's count compares as an int, whereas the script and ACL lists give a long.
		assertEquals(1, list("listReq", "pridalia.ubsi.script", null, null, null, null)[0]);
		assertEquals(0, list("listReq", "other.svc", null, null, null, null)[0]);
		call("delReq", (String) ((List<Map>) list("listReq", null, null, null, null, null)[1]).get(0).get("_id"));
		assertEquals(0L, list("listReq", null, null, null, null, null)[0]);
	}

	// ------------------------------------------------------------------ the rules that the jobs rest on
	@Test
	void scriptAndParamNames() throws Exception {
		// A name is refused for a leading digit, a trailing dot, an inner space or blank text.
		for (String bad : new String[]{"1a", "a.", "a b", " "}) assertTrue(error("setScript", j("{'name':'" + bad + "'}")).startsWith("invalid name"), bad);
		call("setScript", j("{'name':'_a.b-c:9','params':[{'name':'a_1'}]}"));
		assertTrue(error("setScript", j("{'name':'ok','params':[{'name':'a.b'}]}")).startsWith("invalid param"));
		assertTrue(error("setScript", j("{'_id':'other','name':'_a.b-c:9'}")).startsWith("repeated name"));
		callAs("p1", "setScript", j("{'_id':'other','name':'_a.b-c:9'}"));
	}

	@Test
	void includesParamsAndErrors() throws Exception {
		call("setScript", j("{'name':'c.a','include':['c.b','c.none'],'code':'a'}"));
		call("setScript", j("{'name':'c.b','include':['c.a'],'code':'b'}"));
		String code = (String) list("testScript", "c.a", null)[1];
		// The cycle c.a→c.b→c.a adds each script once, and the missing c.none is skipped.
		assertEquals("\n// *** c.b ***\nb\n// *** c.a ***\na", code);
		assertTrue(error("runScript", "c.x", null, null).contains("not found"));
		call("setScript", j("{'name':'c.off','status':1,'code':'7'}"));
		assertTrue(error("runScript", "c.off", null, null).endsWith("not ready"));
		// Status 1 blocks runScript, but testScript still runs the code.
		assertEquals(7, list("testScript", "c.off", null)[0]);
		// [1] is a JSON array, not an object, so it is refused as params.
		assertTrue(error("runScript", "c.b", "[1]", null).endsWith("params is not a {...}"));
		call("setScript", j("{'name':'c.err','code':'throw 1'}"));
		assertTrue(error("runScript", "c.err", null, null).startsWith("'c.err' @[] error"));
	}

	@Test
	void aclTagsRolesStatusAndName() throws Exception {
		call("setScript", j("{'name':'s.tagged','tags':['t','u']}"));
		call("setScript", j("{'name':'s.plain'}"));
		assertEquals(true, call("checkAcl", "s.plain", null));
		call("setAcl", j("{'name':'^s\\\\.','tags':['t'],'roles':['a/b']}"));
		call("setAcl", j("{'name':'^s\\\\.','roles':['off'],'status':1}"));
		call("setAcl", j("{'name':'^s\\\\.plain$','tags':['t'],'roles':[]}"));
		call("setAcl", j("{'name':'^zz','roles':['z']}"));
		// a/b/c inherits a/b from the first rule, while a alone lacks it.
		assertEquals(true, call("checkAcl", "s.tagged", j("['a/b/c']")));
		assertEquals(false, call("checkAcl", "s.tagged", j("['a']")));
		// s.plain has no tag t, so neither tagged rule applies to it.
		assertEquals(false, call("checkAcl", "s.plain", j("['a/b']")));
		assertEquals(false, call("checkAcl", "s.plain", j("[]")));
		// A rule with status 1 grants nothing.
		assertEquals(false, call("checkAcl", "s.plain", j("['off']")));
		// ^zz matches no s. name.
		assertEquals(false, call("checkAcl", "s.plain", j("['z']")));
		call("setAcl", j("{'name':'^s\\\\.','tags':[],'roles':[]}"));
		assertEquals(true, call("checkAcl", "s.plain", j("[]")));
		// tags [] covers only scripts without tags, so s.tagged stays refused.
		assertEquals(false, call("checkAcl", "s.tagged", j("[]")));
		call("setAcl", j("{'name':'^s\\\\.'}"));
		assertEquals(true, call("checkAcl", "s.tagged", j("['z']")));
		assertEquals(2L, list("listAcl", null, j("[]"), j("[]"), null, null, "0", "0")[0]);
		assertEquals(4L, list("listAcl", "s.plain", null, j("['a/b/c']"), null, null, "0", "0")[0]);
	}

	@Test
	void listScriptFilters() throws Exception {
		call("setScript", j("{'name':'l.c','status':1}"));
		call("setScript", j("{'name':'l.b','tags':[]}"));
		call("setScript", j("{'name':'l.a','tags':['t']}"));
		call("setScript", j("{'name':'m.a'}"));
		// tags [] keeps l.c (no tags) and l.b (empty tags). In descending order that is l.c, l.b,
		// and skip 1 leaves l.b.
		Object[] res = list("listScript", "^l", j("[]"), null, j("['name',-1]"), "1", "5");
		assertEquals(2L, res[0]);
		assertEquals(List.of("l.b"), names(res[1]));
		res = list("listScript", null, null, null, j("['name',1]"), "0", "2");
		assertEquals(4L, res[0]);
		assertEquals(List.of("l.a", "l.b"), names(res[1]));
		assertEquals(1L, list("listScript", null, j("['t']"), null, null, "0", "0")[0]);
		assertEquals(1L, list("listScript", null, null, "2", null, "0", "0")[0]);
		assertEquals(3L, list("listScript", null, null, "0", null, "0", "0")[0]);
	}

	@Test
	void dirNames() throws Exception {
		// A blank name or one containing / is refused.
		for (String bad : new String[]{"' '", "'a/b'"}) assertEquals("invalid name", error("setDir", j("{'name':" + bad + ",'path':'/x'}")), bad);
		assertEquals("invalid path", error("setDir", j("{'name':'ok','path':' '}")));
		call("setDir", j("{'name':'Ok','path':'/x'}"));
		// The name comparison ignores case, so OK repeats Ok.
		assertEquals("repeated name", error("setDir", j("{'name':'OK','path':'/y'}")));
	}

	@Test
	void listReqWildcardsRolesAndPaging() throws Exception {
		call("setReq", j("{'service':'a.b','roles':['org']}"));
		call("setReq", j("{'roles':[]}"));
		call("setReq", j("{'service':'a.*','entry':'x'}"));
		// a.b matches the exact rule, the rule for any service and a.*, which makes 3; a.c misses
		// the exact rule, which makes 2.
		assertEquals(3, list("listReq", "a.b", null, null, null, null)[0]);
		assertEquals(2, list("listReq", "a.c", null, null, null, null)[0]);
		assertEquals(3, list("listReq", "a.b", j("['org/x']"), null, null, null)[0]);
		// Empty roles drop the org rule.
		assertEquals(2, list("listReq", "a.b", j("[]"), null, null, null)[0]);
		assertEquals(List.of(), list("listReq", "a.b", null, null, "5", "1")[1]);
		assertEquals(1, ((List) list("listReq", "a.b", null, null, "2", "5")[1]).size());
	}

	@Test
	void refusedSettingIsNotSavedAndOnlyUsersPasswordsAreMasked() throws Exception {
		String before = Files.readString(config);
		try {
			assertThrows(Exception.class, () -> call("setConfig", j("{'mongo_servers':[]}")));
			// A setting refused by the check must leave the file untouched.
			assertEquals(before, Files.readString(config));
			call("setConfig", j("{'mongo_servers':['h'],'mongo_auth':[{'password':'q'}]}"));
			// An auth without a username keeps its password unmasked.
			assertEquals("q", ((Config) call("getConfig")).mongo_auth_restart.get(0).password);
		} finally {
			Files.writeString(config, before);
		}
	}
}
