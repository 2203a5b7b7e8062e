/*
 * Stand-in for the host platform: JSON serialisation of beans, maps and lists (fastjson); a
 * LocaleString is read from its locale-to-text map.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (LocaleString.class.isAssignableFrom(type)) {
            LocaleString text = new LocaleString();
            JSON.parseObject(json).forEach((locale, value) -> text.setItem(locale, value == null ? null : value.toString()));
            return type.cast(text);
        }
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
