/*
 * Stand-in for the host platform: small helpers for SQL IN lists and entity operations.
 */
package kd.bos.base.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class BaseUtils {

    /** One '?' a value, comma-separated. */
    public static String generateInSQL(Collection<?> values) {
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    /** The option of an operation run by the system itself (no interaction). */
    public static OperateOption getOperateOption(boolean ignoreInteraction) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(ignoreInteraction));
        option.setVariableValue("ignoreinteraction", String.valueOf(ignoreInteraction));
        return option;
    }

    /** The messages of a failed operation, or "" when it succeeded. */
    public static String getOperationResultError(OperationResult result, boolean withValidateInfo) {
        if (result == null || result.isSuccess()) {
            return "";
        }
        StringJoiner errors = new StringJoiner("; ");
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        return errors.length() == 0 && result.getMessage() != null ? result.getMessage() : errors.toString();
    }
}
