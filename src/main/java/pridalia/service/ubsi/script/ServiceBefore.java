/*
 * Per-request setup shared by the entry classes: before reads the data_owner header into
 * DataOwner, and getColName then maps each collection name to that owner's partition. The first
 * time an owner is seen in this process, its collections and indexes are created and the owner is
 * recorded in the static DataOwners list. getModels exposes the USNote descriptions of DB.Models,
 * and getDataOwners lists the partitions present in the database.
 */
package pridalia.service.ubsi.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

// 前置处理
public class ServiceBefore {

    static final String HEADER_DATA_OWNER = "data_owner";
    static List<String> DataOwners = new ArrayList();

    /**
     * before sets this again on every request; null means the default collections with no suffix.
     */
    String DataOwner = null;

    // 当前分区的集合名
    String getColName(String colName) {
        if (DataOwner == null) {
            return colName;
        }
        // For example, owner "abc" turns "acl" into "acl_abc".
        return colName + "_" + DataOwner;
    }

    // 当前的数据域
    String getDomain() {
        return DataOwner == null ? "" : DataOwner;
    }

    // 前置处理
    @USBefore
    public void before(ServiceContext ctx) throws Exception {
        // 当前请求的DataOwner
        DataOwner = Util.checkEmpty((String) ctx.getHeader(HEADER_DATA_OWNER));

        if (DataOwner != null) {
            synchronized (DataOwners) {
                // Collections and indexes are created the first time an owner appears in this
                // process, and again on later requests until that succeeds. The shared static list
                // is guarded by synchronizing on it.
                if (!DataOwners.contains(DataOwner)) {
                    // 首次出现的分区，创建集合和索引
                    Object[] indexes = new Object[DB.Indexes.length];
                    // DB.Indexes alternates collection names and index lists, so even slots are
                    // renamed and odd slots are copied as they are; with its eight entries, i
                    // takes the values 0, 2, 4 and 6.
                    for (int i = 0; i < indexes.length - 1; i += 2) {
                        indexes[i] = getColName((String) DB.Indexes[i]);
                        indexes[i + 1] = DB.Indexes[i + 1];
                    }
                    MongoUtil.createCollectionAndIndex(Service.MongoDBInst, indexes);
                    DataOwners.add(DataOwner);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "获得数据模型",
            result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }"
    )
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
        return Util.getUSNotes(DB.Models);
    }

    // ---------------------------------------------------------------------------------------------------
    @USEntry(tips = "获得DataOwner列表",
            result = "DataOwner列表"
    )
    public List<String> getDataOwners(ServiceContext ctx) {
        // Only partitions that have a script collection are reported, and the default "script"
        // collection has no underscore, so it never appears in the list.
        String prefix = DB.COL_SCRIPT + "_";  // "script_"
        List<String> cols = Service.MongoDBInst.listCollectionNames().into(new ArrayList<String>());
        List<String> res = new ArrayList();
        for (String col : cols) {
            if (col.startsWith(prefix)) {
                res.add(col.substring(prefix.length()));
            }
        }
        return res;
    }
}
