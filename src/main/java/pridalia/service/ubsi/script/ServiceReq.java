/*
 * Stores request forwarding control entries in the collection resolved by getColName(DB.COL_REQ).
 * setReq upserts an entry by _id, delReq removes one by id, and listReq filters by roles and
 * status. listReq pages the results in the database when no service pattern is given, and
 * otherwise in memory after matching the service names.
 */
package pridalia.service.ubsi.script;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceReq extends ServiceDir {
	@USEntry(tips = "新增/修改请求转发控制项", params = {
		@USParam(name = "req", tips = "请求转发控制项的各个属性, '_id'为空表示新增"),
	}, readonly = false)
	public void setReq(ServiceContext ctx, Map req) throws Exception {
		DB.Req r = Codec.toType(req, DB.Req.class);
		r._id = Util.checkEmpty(r._id);
		// A missing or blank _id creates a new entry. There is no duplicate check, so several
		// entries may share the same service and entry.
		if(r._id == null) r._id = new ObjectId().toHexString();
		r.service = Util.checkEmpty(r.service);
		r.entry = Util.checkEmpty(r.entry);
		
		MongoCollection<DB.Req> col = Service.MongoDBInst.getCollection(getColName(DB.COL_REQ), DB.Req.class);
		col.replaceOne(new Document("_id", r._id), r, new ReplaceOptions().upsert(true));
	}
	
	@USEntry(tips = "删除请求转发控制项", params = {
		@USParam(name = "id", tips = "请求转发控制项的id"),
	}, readonly = false)
	public void delReq(ServiceContext ctx, String id) throws Exception {
		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_REQ));
		col.deleteOne(new Document("_id", id));
	}
	
	@USEntry(tips = "请求转发控制项的列表查询", params = {
		@USParam(name = "service", defaultValue = "null", tips = "服务名字，null表示不限，缺省为null"),
		@USParam(name = "roles", defaultValue = "null", tips = "用户角色列表，[]表示匿名，null表示不限，缺省为null"),
		@USParam(name = "status", defaultValue = "null", tips = "状态，0:正常，x:不正常，null:不限，缺省为null"),
		@USParam(name = "skip", defaultValue = "0", tips = "跳过的数量，缺省为0"),
		@USParam(name = "limit", defaultValue = "0", tips = "返回的数量，0表示不限，缺省为0"),
	}, result = "格式：[ 总数量(long), 请求转发控制项(DB.Req)的列表(List<Map>), 按\"service/entry\"升序排列 ]")
	public Object[] listReq(ServiceContext ctx, String service, List<String> roles, Number status, Number skip, Number limit) throws Exception {
		Document q = new Document();
		// Same role rule as checkAcl: an empty list selects entries without roles, while a
		// non-empty list is expanded and also accepts entries whose roles are null or empty.
		if(roles != null) if(roles.isEmpty()) 
			q.append("$or", Util.toList(new Document("roles", null), new Document("roles", new ArrayList())));
		else {
			Set rs = Util.tracePath(Util.toSet(roles.toArray()), true, false);
			rs.add(null);
			rs.add(new ArrayList());
			q.append("roles", new Document("$in", rs));
		}
		if(status != null) q.append("status", status.intValue() == 0 ? 0 : new Document("$ne", 0));
		// Null skip or limit default to 0, and a limit of 0 means no limit.
		int numSkip = (skip == null) ? 0 : skip.intValue(), numLimit = (limit == null) ? 0 : limit.intValue();

		MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_REQ));
		service = Util.checkEmpty(service);
		if(service == null) { // 不用做模糊匹配
			return new Object[]{
				col.countDocuments(q),
				MongoUtil.query(col, q, Util.toBson("service", 1, "entry", 1), numSkip, numLimit, null),
			};
		} else {
			// Reads at most 10000 entries in service/entry order, then removes those whose service
			// fails Util.matchString. The returned count is the number left after this filter.
			List<Document> all = MongoUtil.query(col, q, Util.toBson("service", 1, "entry", 1), 0, 10000, null);
			for(int i = all.size() - 1; i >= 0; i--) {
				String name = Util.checkEmpty(all.get(i).getString("service"));
				if(!Util.matchString(service, name)) all.remove(i);
			}
			int count = all.size();
			if(count == 0) return new Object[]{count, all};
			
			// The limit is turned into an end index and clamped. With count 5, skip 2 and limit 0,
			// the end becomes 5 and the page is items 2..4. With skip 6 and limit 2, the end of 8
			// is clamped to 5, which is not past skip, so an empty page is returned.
			if(numSkip < 0) numSkip = 0;
			if(numLimit <= 0) numLimit = count;
			numLimit += numSkip;
			if(numLimit > count) {
				numLimit = count;
				if(numLimit <= numSkip) {numSkip = 0; numLimit = 0;}
			}
			return new Object[]{count, all.subList(numSkip, numLimit)};
		}
	}	
}
