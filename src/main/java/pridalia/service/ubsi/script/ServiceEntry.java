/*
 * Manages named scripts and runs them. setScript validates names and upserts by _id, and the list,
 * get, tag and delete entries query the same script collection. To run a script, getCode first
 * joins its code with the code of everything it includes and records the main script's tags in
 * codeTags. checkAcl then uses those tags and the caller's roles against the ACL collection, and
 * runCode executes the joined code with the JSON parameters plus the data owner. The test entries
 * skip the ACL and status checks and return their log messages instead of throwing.
 */
package pridalia.service.ubsi.script;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry extends ServiceBefore {
	/**
	 * A name must start with a letter or '_' and end with a letter, digit or '_'. Middle
	 * characters may also be letters, digits or '_', and in non-strict mode any of chars as well.
	 * For example "a.b" passes non-strict but fails strict, "_" passes because the loop never
	 * runs, and "1a" fails at its first character.
	 */
	static boolean badName(String name, boolean strict) {
		if(name == null || name.trim().isEmpty()) return true;
		char c = name.charAt(0);
		if((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_') return true;
		c = name.charAt(name.length() - 1);
		if((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_' && (c < '0' || c > '9')) return true;
		for(int i = name.length() - 2; i >= 1; i--) {
			c = name.charAt(i);
			if((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_' && (c < '0' || c > '9')) {
				if(strict) return true;
				boolean ok = false;
				for(char cc : chars) if(cc == c) {ok = true; break;}
				if(!ok) return true;
			}
		}
		return false;
	}
	
	/**
	 * Extra characters allowed only inside a name, never first or last, and only when badName is
	 * called non-strict.
	 */
	static char[] chars = {'!', '@', '#', '$', '%', '&', '~', '-', '*', '+', '=', '.', '|', ':'};

	@USEntry(tips = "新增/修改脚本", params = {
		@USParam(name = "script", tips = "脚本的各个属性"),
	}, readonly = false)
	public void setScript(ServiceContext ctx, Map script) throws Exception {
		DB.Script scpt = Codec.toType(script, DB.Script.class);
		if(Util.checkEmpty(scpt._id) == null) scpt._id = new ObjectId().toHexString();
		// Script names are checked non-strict and parameter names strict, so "util.load" is a
		// valid script name but not a valid parameter name.
		if(badName(scpt.name, false)) throw new Exception("invalid name: " + scpt.name);
		if(scpt.params != null) for(DB.Param param : scpt.params) {
			if(badName(param.name, true)) throw new Exception("invalid param's name: " + param.name);		
		}
		scpt.updateTime = System.currentTimeMillis();

		MongoCollection<DB.Script> col = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT), DB.Script.class);
		// Excludes this record's own _id, so updating a script in place passes, while reusing
		// another script's name fails.
		if(col.countDocuments(new Document("name", scpt.name).append("_id", new Document("$ne", scpt._id))) > 0) 
			throw new Exception("repeated name: '" + scpt.name + "' @[" + getDomain() + "]");
		
		col.replaceOne(new Document("_id", scpt._id), scpt, new ReplaceOptions().upsert(true));
	}
	
	@USEntry(tips = "删除脚本", params = {
		@USParam(name = "name", tips = "脚本name"),
	}, readonly = false)
	public void delScript(ServiceContext ctx, String name) throws Exception {
		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT));
		col.deleteOne(new Document("name", name));
	}
	
	@USEntry(tips = "查询脚本", params = {
		@USParam(name = "name", tips = "脚本name"),
	}, result = "脚本(DB.Script)")
	public Map getScript(ServiceContext ctx, String name) throws Exception {
		MongoCollection<Document> col = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT));
		return col.find(new Document("name", name)).first();
	}
	
	@USEntry(tips = "脚本的列表查询", params = {
		@USParam(name = "name", tips = "脚本名字(正则表达式)，null表示不限"),
		@USParam(name = "tags", tips = "脚本标签，null表示不限，[]表示无标签"),
		@USParam(name = "status", tips = "状态，null:不限，0:正常，x:不正常"),
		@USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
		@USParam(name = "skip", tips = "跳过的数量"),
		@USParam(name = "limit", tips = "返回的数量，0表示不限"),
	}, result = "格式：[ 总数量(long), 脚本(DB.Script)的列表(List<Map>) ]")
	public Object[] listScript(ServiceContext ctx, String name, List<String> tags, Integer status, List sortby, int skip, int limit) throws Exception {
		Document q = new Document();
		// The name is compiled as a Java regex, so invalid syntax throws before any query runs.
		if(name != null) q.append("name", Pattern.compile(name));
		// An empty list selects scripts whose tags are null, missing or an empty array; a
		// non-empty list selects scripts carrying at least one of the given tags.
		if(tags != null) if(tags.isEmpty()) 
			q.append("$or", Util.toList(new Document("tags", null), new Document("tags", new ArrayList())));
		else q.append("tags", new Document("$in", tags));
		// A status of 0 matches exactly 0; any other value matches every non-zero status.
		if(status != null) q.append("status", status == 0 ? 0 : new Document("$ne", 0));

		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT));
		return new Object[]{
			col.countDocuments(q),
			MongoUtil.query(col, q, sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null),
		};
	}
	
	@USEntry(tips = "查询标签列表", result = "脚本定义中出现的标签列表")
	public Set getTags(ServiceContext ctx) throws Exception {
		// Only scripts with at least one non-null tag are scanned, and the distinct values are
		// collected into a set of strings.
		return Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT))
			.distinct("tags", new Document("tags", new Document("$elemMatch", new Document("$ne", null))), String.class)
			.into(new HashSet<String>());
	}

	/**
	 * Tags of the main script from the last getCode(name, test) call. runScript reads them for
	 * checkAcl, so getCode has to run first.
	 */
	List<String> codeTags;
	/**
	 * Depth-first: each include is added before the script's own code, and names stops repeats and
	 * cycles. Example: A includes B and B includes A. A records its tags and marks itself, then B
	 * is found, marked and asks for A, which is already marked and returns "" unchanged. The
	 * result is "\n// *** B ***\n" + B.code + "\n// *** A ***\n" + A.code.
	 */
	String getCode(MongoCollection<DB.Script> col, String name, Set<String> names, String code, boolean test) throws Exception {
		if(names.contains(name)) return code;
		DB.Script script = col.find(new Document("name", name)).first();
		if(script == null) {
			// Only the main script must exist, because names is still empty at that point; a
			// missing include is skipped silently.
			if(names.isEmpty()) throw new Exception("'" + name + "' @[" + getDomain() + "] not found");
			else return code;
		}
		if(names.isEmpty()) codeTags = script.tags;
		names.add(name);
		// Outside test mode every script in the chain, including each include, must have status 0.
		if(!test && script.status != 0) throw new Exception("'" + script.name + "' @[" + getDomain() + "] not ready");
		
		if(script.include != null) for(String i_name : script.include)
			code = getCode(col, i_name, names, code, test);
		
		return code + "\n// *** " + script.name + " ***\n" + script.code;
	}
	
	String getCode(String name, boolean test) throws Exception {
		MongoCollection<DB.Script> col = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT), DB.Script.class);
		codeTags = null;
		return getCode(col, name, new HashSet(), "", test);
	}
	
	Object runCode(ScriptUtil context, String code, String params) throws Exception {
		// Null or blank params become an empty map, and JSON that is not an object is rejected.
		// The data-owner entry is then put into the map, replacing any caller value under that
		// key.
		Object jo = Util.checkEmpty(params) == null ? null : JsonCodec.simpleJson(params);
		if(jo == null) jo = new HashMap();
		else if(!(jo instanceof Map)) throw new Exception("params is not a {...}");
		((Map)jo).put(HEADER_DATA_OWNER, DataOwner);
		return ScriptUtil.runJs(code, context, (Map)jo);
	}
	
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder("'");
		for(char c : s.toCharArray()) {
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') sb.append(c);
			else sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.append('\'').toString();
	}

	boolean checkAcl(String name, List<String> tags, List<String> roles) throws Exception {
		// Null roles skip the ACL check entirely; an empty list means an anonymous caller.
		if(roles == null) return true;
		
		Document q = new Document("status", 0).append("name", new Document("$ne", null));
		if(tags != null && !tags.isEmpty()) {
			// With null in the $in list, ACL entries that have no tags also match, alongside
			// entries that share a tag with the script.
			tags.add(null);
			q.append("tags", new Document("$in", tags));
		} else q.append("$or", Util.toList(new Document("tags", null), new Document("tags", new ArrayList())));
		if(roles.isEmpty()) {
			Object rolesOr = Util.toList(new Document("roles", null), new Document("roles", new ArrayList()));
			// both "tags" and "roles" conditions must hold
			if(q.containsKey("$or"))
				q.append("$and", Util.toList(new Document("$or", q.remove("$or")), new Document("$or", rolesOr)));
			else q.append("$or", rolesOr);
		} else {
			// A non-empty role set is expanded by Util.tracePath. Null and an empty list are added
			// so that entries without roles also match.
			Set rs = Util.tracePath(Util.toSet(roles.toArray()), true, false);
			rs.add(null);
			rs.add(new ArrayList());
			q.append("roles", new Document("$in", rs));
		}

		// Each ACL entry's name is used as a regular expression and tested against the script name
		// inside MongoDB. Access is granted when at least one active entry satisfies every
		// condition.
		q.append("$where", "new RegExp(this.name).test(" + jsString(String.valueOf(name)) + ")");
		return Service.MongoDBInst.getCollection(getColName(DB.COL_ACL)).distinct("status", q, Integer.class)
			.into(new ArrayList<Integer>()).size() > 0;
	}
	
	@USEntry(tips = "执行脚本", params = {
		@USParam(name = "name", tips = "脚本name"),
		@USParam(name = "params", tips = "脚本参数，JSON字符串，可以为null或{...}"),
		@USParam(name = "roles", tips = "访问者角色，null表示不检查ACL，[]表示匿名"),
	}, result = "脚本的执行结果")
	public Object runScript(ServiceContext ctx, String name, String params, List<String> roles) throws Exception {
		// getCode must precede checkAcl because it is what fills codeTags.
		String code = getCode(name, false);
		if(!checkAcl(name, codeTags, roles)) throw new Exception("no permission for '" + name + "' @[" + getDomain() + "]");
		
		ScriptUtil context = new ScriptUtil(ctx, name);
		// Any script failure is rethrown with the script name and domain added.
		try {return runCode(context, code, params);
		} catch(Exception e) {throw new Exception("'" + name + "' @[" + getDomain() + "] error: " + e.toString());}
	}

	@USEntry(tips = "测试脚本", params = {
		@USParam(name = "name", tips = "脚本name"),
		@USParam(name = "params", tips = "脚本参数，JSON字符串，可以为null或{...}"),
	}, result = "[ 执行结果, 执行代码, 执行日志(List<Map>) ]")
	public Object[] testScript(ServiceContext ctx, String name, String params) throws Exception {
		// Test mode ignores script status. A missing script still throws here, outside the try,
		// while runtime errors are returned as text in the result slot.
		String code = getCode(name, true);

		ScriptUtil context = new ScriptUtil();
		try {
			Object res = runCode(context, code, params);
			return new Object[]{res, code, context.Messages};
		} catch(Exception e) {
			return new Object[]{e.toString(), code, context.Messages};
		}
	}

	@USEntry(tips = "测试代码", params = {
		@USParam(name = "code", tips = "代码"),
	}, result = "[ 执行结果, 执行日志(List<Map>) ]")
	public Object[] testCode(ServiceContext ctx, String code) throws Exception {
		ScriptUtil context = new ScriptUtil();
		try {
			// Runs raw code with no includes or ACL check; its only parameter is the data owner.
			Object res = ScriptUtil.runJs(code, context, Util.toMap(HEADER_DATA_OWNER, DataOwner));
			return new Object[]{res, context.Messages};
		} catch(Exception e) {
			return new Object[]{e.toString(), context.Messages};
		}
	}
}
