/*
 * Stand-in for the host platform: the low-level ORM writer. Inserts Java beans into the table of
 * their DataEntityType, one column per declared field read from the bean's property of that name;
 * a missing primary key gets a new id.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Metadata;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] objects) {
        Metadata.Entity entity = ((DataEntityType) type).getEntity();
        List<String> columns = new ArrayList<>();
        columns.add(entity.pk);
        for (Metadata.Field field : entity.fields.values()) {
            columns.add(field.column);
        }
        String sql = "insert into " + entity.table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        List<Object[]> rows = new ArrayList<>();
        for (Object object : objects) {
            JSONObject bean = (JSONObject) JSON.toJSON(object);
            Object[] row = new Object[columns.size()];
            Object id = bean.get("id");
            if (id == null || "".equals(id) || Long.valueOf(0).equals(id)) {
                long newId = DB.genLongId(entity.table);
                id = "string".equals(entity.pkType) ? (Object) Long.toString(newId) : (Object) newId;
            }
            row[0] = id;
            int i = 1;
            for (Metadata.Field field : entity.fields.values()) {
                row[i++] = bean.get(field.name);
            }
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, sql, rows);
        }
        return objects;
    }
}
