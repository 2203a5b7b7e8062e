package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表单、实体元数据帮助类
 */
public class FormHelper {

    private static final Log log = LogFactory.getLog(FormHelper.class);

    /**
     * 实体的元数据，实体不存在时为 null
     */
    public static MainEntityType getMainEntityType(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn("FormHelper.getMainEntityType, entityNumber:{}, exception", entityNumber, e);
            return null;
        }
    }

    /**
     * 把文本形式的主键值转换成实体主键的类型（长整型主键转为 Long），用于 in 过滤
     */
    public static Object getEntPriKeyV(String entityNumber, Set<Object> values) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!(entityType.getPrimaryKey() instanceof LongProp)) {
            return values;
        }
        Set<Object> result = new HashSet<>(values.size());
        for (Object value : values) {
            result.add(value instanceof Long ? value : Long.valueOf(String.valueOf(value).trim()));
        }
        return result;
    }

    /**
     * 实体（含分录）上的字段是否为基础资料字段
     */
    public static boolean isBaseData(String entityNumber, String fieldKey) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldKey);
        return property instanceof BasedataProp;
    }
}
