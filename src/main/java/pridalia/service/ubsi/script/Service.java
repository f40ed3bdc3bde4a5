/*
 * Manages the service's MongoDB connection and its connection configuration. init reads the stored
 * MongoDB config file, opens a client, picks the ubsi_script database and ensures the default
 * collections and their indexes exist. The resulting static handles are shared by the entry
 * classes through Service.MongoDBInst. close releases the client and clears all three statics.
 * getConfig reports both the settings loaded at startup and those currently saved in the file, and
 * setConfig validates and saves new settings, which init only reads on the next start.
 */
package pridalia.service.ubsi.script;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

// 脚本
@UService(name = Service.SERVICE_NAME,
        tips = "脚本服务，请求Header的\"data_owner\"属性用来指定不同的数据分区",
        version = "1.0.3", release = true, container = "2.3.2")
public class Service extends ServiceReq {

    // -----------------------------------------------------------------------------
    // 服务名
    public static final String SERVICE_NAME = "pridalia.ubsi.script";

    // MongoDB配置
    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    static MongoDatabase MongoDBInst = null;

    // -----------------------------------------------------------------------------
    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        // 读取MongoDB配置
        MongoDBConfig = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        // 连接MongoDB
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB);
        // Entry methods read their collections through this handle, so they depend on init having
        // completed.
        MongoDBInst = MongoDBClient.getDatabase(DB.DB);
        // 检查集合和索引
        MongoUtil.createCollectionAndIndex(MongoDBInst, DB.Indexes);
    }

    // ---------------------------------------------------------------------------------------------------
    // 关闭服务
    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        // Because of this guard, a close with no successful init, or a repeated close, does not
        // touch the client.
        if (MongoDBClient != null) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBInst = null;
    }

    // ---------------------------------------------------------------------------------------------------
    // 服务信息
    @USInfo
    public static Object info(ServiceContext ctx) throws Exception {
        // No service information is provided; the container receives null.
        return null;
    }

    // ---------------------------------------------------------------------------------------------------
    // 获取配置
    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        Config res = new Config();
        // These are the values loaded at init; when init has not run or close has cleared them,
        // these fields of the result stay unset.
        if (MongoDBConfig != null) {
            res.mongo_servers = MongoDBConfig.servers;
            res.mongo_auth = MongoDBConfig.auth;
            if (res.mongo_auth != null) {
                // Masks the password of each credential that has a username before the config is
                // returned.
                for (MongoUtil.Auth auth : res.mongo_auth) {
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option = MongoDBConfig.option;
        }
        // 重启后生效
        MongoUtil.Config config = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        // The file is re-read so that values saved by setConfig since startup appear in the
        // *_restart fields, which can differ from the live ones until a restart.
        if (config != null) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (res.mongo_auth_restart != null) {
                for (MongoUtil.Auth auth : res.mongo_auth_restart) {
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option_restart = config.option;
        }
        return res;
    }

    // ---------------------------------------------------------------------------------------------------
    // 配置服务
    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        // Only mongo_servers, mongo_auth and mongo_option are taken; any *_restart fields in the
        // incoming JSON are ignored.
        Config cfg = Util.json2Type(json, Config.class);
        MongoUtil.Config config = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        // If checkConfig throws, the save below is skipped and the stored file stays as it was.
        MongoUtil.checkConfig(config);      // 检查配置合法性
        // Only the file changes; the running client keeps its connection until close and the next
        // init.
        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
    }
}
