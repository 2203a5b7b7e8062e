/*
 * Stand-in for the host platform: the configuration center (ZooKeeper), its nodes kept in the host
 * table t_zk_config (path, property, value). keys() reloads the node; a missing property is null.
 */
package kd.bos.config.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ConfigurationFactory {

    public static Configuration getConfigurationByPath(String path) {
        Map<String, String> properties = new ConcurrentHashMap<>();
        return new Configuration() {
            @Override
            public Iterator<String> keys() {
                properties.clear();
                DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_zk_config WHERE fpath = ?", new Object[]{path}, rs -> {
                    while (rs.next()) {
                        properties.put(rs.getString("fkey"), rs.getString("fvalue"));
                    }
                    return null;
                });
                return properties.keySet().iterator();
            }

            @Override
            public String getProperty(String key) {
                return properties.get(key);
            }
        };
    }
}
