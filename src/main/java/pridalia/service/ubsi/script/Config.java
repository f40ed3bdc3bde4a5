package pridalia.service.ubsi.script;

import java.util.List;
import java.util.Map;

import pridalia.ubsi.common.MongoUtil;

/**
 * The service's configuration as getConfig shows it and setConfig takes it. Fields without "_restart"
 * are the MongoDB settings in effect; the "_restart" fields are those of the data file, which apply
 * after a restart.
 */
public class Config {

    public List<String> mongo_servers;
    public List<MongoUtil.Auth> mongo_auth;
    public Map<String, Object> mongo_option;

    public List<String> mongo_servers_restart;
    public List<MongoUtil.Auth> mongo_auth_restart;
    public Map<String, Object> mongo_option_restart;
}
