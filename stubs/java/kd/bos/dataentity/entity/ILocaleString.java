/*
 * Stand-in for the host platform: a text held per locale.
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Set;

public interface ILocaleString {

    Set<Map.Entry<String, String>> entrySet();

    void setItem(String localeId, String text);
}
