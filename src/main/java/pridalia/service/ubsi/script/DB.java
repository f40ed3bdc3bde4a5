/*
 * Declares the MongoDB database name, the collection names and the model classes stored in them
 * for the script service. Indexes holds alternating entries: a collection name followed by the
 * list of index keys for that collection. Service.init passes it unchanged for the default
 * collections, while ServiceBefore.before renames each collection to its data-owner partition
 * before creating it. Models lists the classes whose USNote annotations getModels returns as the
 * data-model description.
 */
package pridalia.service.ubsi.script;

import java.util.List;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class DB {

    // 定义名
    public static final String DB = "ubsi_script";
    /**
     * This is also the prefix getDataOwners searches for: a partitioned collection such as
     * "script_abc" is reported as owner "abc", so renaming this changes which owners are found.
     */
    public static final String COL_SCRIPT = "script";   // 脚本
    public static final String COL_ACL = "acl";         // 脚本的访问控制
    public static final String COL_DIR = "dir";         // 目录映射
    public static final String COL_REQ = "req";         // 请求转发控制

    // 索引
    public static Object[] Indexes = new Object[]{
            COL_SCRIPT,
            Util.toList(Util.toBson("name", 1), Util.toBson("tags", 1)),
            COL_ACL,
            Util.toList(Util.toBson("status", 1), Util.toBson("tags", 1), Util.toBson("roles", 1)),
            COL_REQ,
            Util.toList(Util.toBson("service", 1, "entry", 1), Util.toBson("roles", 1), Util.toBson("status", 1)),
            COL_DIR,
            Util.toList(Util.toBson("name", 1))
        };

    // model
    public static Class[] Models = new Class[]{
            DB.Param.class,
            DB.Script.class,
            DB.Acl.class,
            DB.Dir.class,
            DB.Req.class,
        };

    // ---------------------------------------------------------------------------------------------------
    @USNotes("参数定义")
    public static class Param {

        @USNote("参数名，自定义，只能字母开始，字母/数字结束，只能包含字母、数字、下划线")
        public String name;

        @USNote("参数说明")
        public String desc;

        @USNote("数据类型，0:任意，1:Bool，2:Number，3:String，4:List，5:Map")
        public int type;
    }

    @USNotes("脚本定义")
    public static class Script {

        @USNote("脚本的标识，自动")
        public String _id;

        /**
         * listAclByScript and checkAcl both fetch a script by exact match on this field and use
         * the first hit; the name index in Indexes covers this lookup.
         */
        @USNote("脚本的名字(不能重复)，格式可以类似java类路径，只能字母开始且字母/数字结束")
        public String name;

        @USNote("脚本的说明")
        public String desc;

        /**
         * listAclByScript treats null and an empty list alike and matches only ACLs for untagged
         * scripts, while a non-empty list also matches ACLs with no tag restriction.
         */
        @USNote("脚本的标签，自定义")
        public List<String> tags;

        @USNote("包含的其他脚本的名字")
        public List<String> include;

        @USNote("参数说明")
        public List<Param> params;

        @USNote("结果说明")
        public String result ;

        @USNote("脚本代码")
        public String code;

        @USNote("状态，0:正常")
        public int status;

        @USNote("修改的时间戳")
        public long updateTime;
    }

    @USNotes("脚本的访问控制表（白名单机制）")
    public static class Acl {

        /**
         * setAcl fills a blank id with a new ObjectId hex string and then upserts by this id.
         */
        @USNote("ACL的标识，自动")
        public String _id;

        /**
         * listAcl evaluates this as a JavaScript RegExp tested against the queried script name,
         * and the test is unanchored: a stored "^demo\." matches "demo.run", and "demo" also
         * matches "my.demo.x".
         */
        @USNote("ACL的名字：针对script name的正则表达式")
        public String name;

        @USNote("ACL适用的script标签，null:不限，[]:无标签的script")
        public List<String> tags;

        @USNote("允许访问的角色，null:都行，[]:匿名")
        public List<String> roles;

        /**
         * listAcl with status 0 selects exactly 0; any other status argument selects every
         * non-zero status.
         */
        @USNote("状态，0:正常")
        public int status;

        @USNote("修改的时间戳")
        public long updateTime;
    }

    @USNotes("请求转发控制项")
    public static class Req {

        @USNote("控制项标识，自动")
        public String _id;

        /**
         * The "*" wildcard applies only at the end of the name, e.g. "pridalia.*".
         */
        @USNote("服务名字，末尾的\"*\"表示通配符，null表示不限")
        public String service;

        /**
         * Indexed together with service as one compound key.
         */
        @USNote("接口名字，末尾的\"*\"表示通配符，null表示不限")
        public String entry;

        @USNote("允许访问的角色，null:都行，[]:匿名")
        public List<String> roles;

        @USNote("状态，0:正常")
        public int status;
    }

    @USNotes("目录映射表")
    public static class Dir {

        @USNote("目录映射项的标识，自动")
        public String _id;

        @USNote("目录的映射名，不能为空或包含非法字符")
        public String name;

        @USNote("目录的说明")
        public String desc;

        @USNote("目录的真实路径")
        public String path;

        @USNote("可读的角色，null:不限")
        public List<String> read;

        @USNote("可写的角色，null:不限")
        public List<String> write;
    }
}
