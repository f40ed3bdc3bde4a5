/*
 * Stores directory mappings, each pairing a lowercased name with a path, in the collection
 * resolved by getColName(DB.COL_DIR). setDir validates a mapping and upserts it by _id, after
 * making sure no other record holds the same name. delDir removes a mapping by id, getDir finds
 * one by name, and listDir returns a total count plus one page of mappings sorted by name.
 */
package pridalia.service.ubsi.script;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceDir extends ServiceAcl {
	/**
	 * Characters rejected anywhere in a mapping name; for example "a/b" or "x y" makes setDir
	 * throw "invalid name".
	 */
	static final char[] BAD_DIR_NAME = "' \"/\\|,<>?`~[]{}!@#$%^&*()+=".toCharArray();
	
	@USEntry(tips = "新增/修改目录映射项", params = {
		@USParam(name = "dir", tips = "目录映射项的各个属性, '_id'为空表示新增"),
	}, readonly = false)
	public void setDir(ServiceContext ctx, Map dir) throws Exception {
		DB.Dir dr = Codec.toType(dir, DB.Dir.class);
		dr._id = Util.checkEmpty(dr._id);
		// A missing or blank _id marks a new record: a fresh ObjectId hex string becomes its key,
		// and that key drives both the duplicate check and the upsert below.
		if(dr._id == null) dr._id = new ObjectId().toHexString();
		dr.name = Util.checkEmpty(dr.name);
		if(dr.name == null) throw new Exception("invalid name");
		for(char c : BAD_DIR_NAME) if(dr.name.indexOf(c) >= 0) throw new Exception("invalid name");
		// Lowercasing happens after validation, so names are effectively case-insensitive: "Docs"
		// and "docs" collide in the duplicate check, and getDir lowercases its lookup to match.
		dr.name = dr.name.toLowerCase();
		dr.path = Util.checkEmpty(dr.path);
		if(dr.path == null) throw new Exception("invalid path");

		MongoCollection<DB.Dir> col = Service.MongoDBInst.getCollection(getColName(DB.COL_DIR), DB.Dir.class);
		// Counts only records with a different _id, so re-saving a record under its own name
		// passes, while taking a name another record already uses fails with "repeated name".
		if(col.countDocuments(new Document("_id", new Document("$ne", dr._id)).append("name", dr.name)) > 0)
			throw new Exception("repeated name");
		col.replaceOne(new Document("_id", dr._id), dr, new ReplaceOptions().upsert(true));
	}
	
	@USEntry(tips = "删除目录映射项", params = {
		@USParam(name = "id", tips = "目录映射项的id"),
	}, readonly = false)
	public void delDir(ServiceContext ctx, String id) throws Exception {
		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_DIR));
		col.deleteOne(new Document("_id", id));
	}
	
	@USEntry(tips = "查询目录映射项", params = {
		@USParam(name = "name", tips = "目录映射项的名字"),
	}, result = "目录映射项(DB.Dir -> Map) ]")
	public DB.Dir getDir(ServiceContext ctx, String name) throws Exception {
		MongoCollection<DB.Dir> col = Service.MongoDBInst.getCollection(getColName(DB.COL_DIR), DB.Dir.class);
		return col.find(new Document("name", name.toLowerCase())).first();
	}
	
	@USEntry(tips = "目录映射项的列表查询", params = {
		@USParam(name = "name", tips = "目录映射项的名字(模糊匹配)，null表示不限"),
		@USParam(name = "skip", tips = "跳过的数量"),
		@USParam(name = "limit", tips = "返回的数量，0表示不限"),
	}, result = "格式：[ 总数量(long), 目录映射项(DB.Dir)的列表(List<Map>) ]")
	public Object[] listDir(ServiceContext ctx, String name, int skip, int limit) throws Exception {
		Document q = new Document();
		// The pattern is built from the lowercased name because stored names are always lowercase.
		if(name != null) q.append("name", Util.fuzzyMatch(name.toLowerCase(), false, false, false));

		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_DIR));
		return new Object[]{
			col.countDocuments(q),
			MongoUtil.query(col, q, new Document("name", 1), skip, limit, null),
		};
	}
}
