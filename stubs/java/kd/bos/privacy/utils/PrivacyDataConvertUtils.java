/*
 * Stand-in for the host platform: turns decrypted text back into the value of its field type
 * (a java.sql.Types code): whole numbers, decimals, else the text itself; blank numbers are null.
 */
package kd.bos.privacy.utils;

import java.math.BigDecimal;
import java.sql.Types;

public class PrivacyDataConvertUtils {

    public static Object convert(String value, int fieldType) {
        boolean blank = value == null || value.trim().isEmpty();
        switch (fieldType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return blank ? null : Long.valueOf(value.trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return blank ? null : new BigDecimal(value.trim());
            default:
                return value;
        }
    }
}
