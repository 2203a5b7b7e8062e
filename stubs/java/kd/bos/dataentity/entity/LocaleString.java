/*
 * Stand-in for the host platform: a text held per locale; the current locale is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads the zh_CN text first, else the first stored text; toString gives empty text for null.
 */
public class LocaleString implements ILocaleString {

    private final Map<String, String> texts = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String text) {
        texts.put("zh_CN", text);
    }

    public String getLocaleValue() {
        String text = texts.get("zh_CN");
        return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return texts.entrySet();
    }

    @Override
    public void setItem(String localeId, String text) {
        texts.put(localeId, text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
