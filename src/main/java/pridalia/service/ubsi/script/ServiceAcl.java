/*
 * Service entries for script access control lists, each reading or writing the ACL or script
 * collection of the caller's data-owner partition via getColName and the shared
 * Service.MongoDBInst. setAcl upserts ACL documents and delAcl removes them. listAcl builds one
 * MongoDB filter from optional name, tag, role and status criteria and returns the match count
 * with a page of results. listAclByScript resolves a script's tags and reuses listAcl, and
 * checkAcl likewise loads a script's tags before delegating to a three-argument checkAcl.
 * checkToken runs a stored script named script.token to turn a REST token into user data.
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
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceAcl extends ServiceEntry {

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "检查rest请求的token",
            params = {
                @USParam(name = "token", tips = "rest请求的token")
            },
            result = "{'user':'用户id','roles':['用户角色1','用户角色2'],'domain':'数据域'}, null表示未找到预定义的脚本script.token"
    )
    public Map checkToken(ServiceContext ctx, String token) throws Exception {
        String script = "script.token";
        String code;
        try {
            // Any exception from loading the code becomes a null result, the documented signal
            // that script.token is not defined.
            code = getCode(script, false);
        } catch (Exception e) {
            return null;
        }
        // 执行脚本
        ScriptUtil context = new ScriptUtil(ctx, script);
        // The script receives the token and, under the data_owner key, the current partition name,
        // which is null when the request named none.
        Map params = Util.toMap(
            "token", token,             // rest请求的token
            HEADER_DATA_OWNER, DataOwner    // 数据域
        );
        // The script's return value is cast to Map, so a script that returns some other non-null
        // type makes this throw ClassCastException.
        return (Map) ScriptUtil.runJs(code, context, params);
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "新增/修改ACL",
            params = {
                @USParam(name = "acl", tips = "ACL的各个属性")
            },
            readonly = false
    )
    public void setAcl(ServiceContext ctx, Map acl) throws Exception {
        DB.Acl ac = Codec.toType(acl, DB.Acl.class);
        // A missing or blank id gets a new ObjectId hex string, so the call inserts a new ACL; a
        // given id replaces the ACL with that id.
        if (Util.checkEmpty(ac._id) == null) {
            ac._id = new ObjectId().toHexString();
        }

        // The name is the regex that listAcl matches scripts against, so a blank one is rejected
        // before anything is saved.
        if (Util.checkEmpty(ac.name) == null) {
            throw new Exception("invalid name: " + ac.name);
        }
        ac.updateTime = System.currentTimeMillis();// 更新时间

        // 保存
        MongoCollection<DB.Acl> col = Service.MongoDBInst.getCollection(getColName(DB.COL_ACL), DB.Acl.class);
        // replaceOne swaps in the whole document, so the stored ACL becomes exactly the converted
        // object and nothing from the previous version is merged in; upsert inserts it when no ACL
        // has this id.
        col.replaceOne(new Document("_id", ac._id), ac, new ReplaceOptions().upsert(true));
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "删除ACL",
            params = {
                @USParam(name = "id", tips = "acl的id")
            },
            readonly = false
    )
    public void delAcl(ServiceContext ctx, String id) throws Exception {
        MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_ACL));
        // Deleting an id that does not exist matches nothing and completes without error.
        col.deleteOne(new Document("_id", id));
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "ACL的列表查询",
            params = {
                @USParam(name = "name", tips = "脚本名字(可以被ACL的名字匹配)，null表示不限"),
                @USParam(name = "tags", tips = "ACL标签，null表示不限，[]表示无标签"),
                @USParam(name = "roles", tips = "ACL角色，null表示不限，[]表示匿名"),
                @USParam(name = "status", tips = "状态，null:不限，0:正常，x:不正常"),
                @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                @USParam(name = "skip", tips = "跳过的数量"),
                @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            result = "格式：[ 总数量(long), ACL(DB.Acl)的列表(List<Map>) ]"
    )
    public Object[] listAcl(ServiceContext ctx, String name, List<String> tags,
            List<String> roles, Integer status, List sortby, int skip, int limit) throws Exception {
        // Criteria are added only for non-null arguments, so passing nulls for all of them gives
        // an empty filter that matches every ACL.
        Document q = new Document();

        if (name != null) {
            // 转义后放入JS字符串字面量
            String literal = name.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n");
            // The match runs in reverse: each stored ACL name is compiled as a RegExp and tested
            // against the given script name, so an ACL "^demo\." matches "demo.run". Backslashes
            // are escaped first so that the backslashes added for quotes and line breaks are not
            // doubled.
            q.append("$where", "new RegExp(this.name).test('" + literal + "')");
        }

        if (tags != null) {
            if (tags.isEmpty()) {
                // {tags: null} matches documents whose tags field is null or missing, and the
                // second branch matches an empty list, so together they select ACLs for untagged
                // scripts.
                q.append("$or", Util.toList(new Document("tags", null), new Document("tags", new ArrayList())));
            } else {
                q.append("tags", new Document("$in", tags));
            }
        }

        if (roles != null) {
            if (roles.isEmpty()) {
                Object rolesOr = Util.toList(new Document("roles", null), new Document("roles", new ArrayList()));
                // A Document can hold only one $or key, so when tags=[] and roles=[] both
                // alternatives move under $and: {$and:[{$or:tagConds},{$or:roleConds}]}.
                if (q.containsKey("$or")) {
                    // 标签与角色的条件同时生效
                    q.append("$and", Util.toList(new Document("$or", q.remove("$or")), new Document("$or", rolesOr)));
                } else {
                    q.append("$or", rolesOr);
                }
            } else {
                Set rs = Util.tracePath(Util.toSet(roles.toArray()), true, false);
                // Adding null also matches ACLs whose roles are null or missing, which allow every
                // role, and adding [] matches those that allow anonymous callers.
                rs.add(null);
                rs.add(new ArrayList());
                q.append("roles", new Document("$in", rs));
            }
        }

        if (status != null) {
            // status=0 selects exactly 0, while any other value, such as 3, selects every non-zero
            // status rather than 3 itself.
            q.append("status", status == 0 ? 0 : new Document("$ne", 0));
        }

        // 查询
        MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_ACL));
        // The total counts distinct _id values over the whole filter and ignores skip and limit,
        // so it reports all matches while the second element holds only one page; a null sortby
        // means no sort order is applied.
        return new Object[]{
            (long) col.distinct("_id", q, String.class).into(new ArrayList()).size(), // 符合条件的总数
            MongoUtil.query(col, q, sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null) // 符合条件的结果
        };
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "通过脚本查询ACL列表",
            params = {
                @USParam(name = "script", tips = "脚本的name"),
                @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                @USParam(name = "skip", tips = "跳过的数量"),
                @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            result = "格式：[ 总数量(long), ACL(DB.Acl)的列表(List<Map>) ]"
    )
    public Object[] listAclByScript(ServiceContext ctx, String script,
            List sortby, int skip, int limit) throws Exception {
        // 根据脚本名字，获得脚本标签
        DB.Script scpt = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT), DB.Script.class)
                .find(new Document("name", script)).first();
        // Scripts are looked up in the current partition, and the error message names that
        // partition, which is empty for the default one.
        if (scpt == null) {
            throw new Exception("'" + script + "' @[" + getDomain() + "] not found");
        }

        // The tags become the $in list used by listAcl. Null turns into [], so only ACLs for
        // untagged scripts match. A list such as ["x"] becomes ["x", null], so both ACLs tagged x
        // and ACLs with null or missing tags match.
        if (scpt.tags == null) {
            scpt.tags = new ArrayList();
        } else if (!scpt.tags.isEmpty()) {
            scpt.tags.add(null);
        }

        // The script name feeds the reverse regex match; roles and status are left unfiltered.
        return listAcl(ctx, script, scpt.tags, null, null, sortby, skip, limit);
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "检查脚本的执行权限",
            params = {
                @USParam(name = "script", tips = "脚本的name"),
                @USParam(name = "roles", tips = "角色")
            },
            result = "是否可以执行"
    )
    public boolean checkAcl(ServiceContext ctx, String script, List<String> roles) throws Exception {
        // 根据脚本名字，获得脚本标签
        DB.Script scpt = Service.MongoDBInst.getCollection(getColName(DB.COL_SCRIPT), DB.Script.class)
                .find(new Document("name", script)).first();
        if (scpt == null) {
            throw new Exception("'" + script + "' @[" + getDomain() + "] not found");
        }
        // The tags are passed as stored, possibly null, and the decision is left to the inherited
        // three-argument checkAcl.
        return checkAcl(script, scpt.tags, roles);
    }
}
