/*
 * Holds the two yes/no flags with their stored strings and exposes them as a map from flag name to
 * stored value.
 */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Yes/no flags as stored ("1"/"0").
 */
public enum EnumsYesNo {
    YES("1"), NO("0");

    private final String value;

    EnumsYesNo(String value) {
        this.value = value;
    }

    /** Flag name to stored value. */
    public static Map<String, String> getMap() {
        // LinkedHashMap keeps declaration order, so YES comes before NO, and each call builds a
        // fresh map.
        Map<String, String> map = new LinkedHashMap<>(2);
        for (EnumsYesNo one : values()) {
            map.put(one.name(), one.value);
        }
        return map;
    }
}
