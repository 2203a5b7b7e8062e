/*
 * Stand-in for the host platform: the result of an entity operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A success result carries the given ids; a failure result carries its message as its only,
 * read-only error.
 */
public class OperationResult {

    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public static OperationResult success(List<Object> ids) {
        OperationResult result = new OperationResult();
        result.success = true;
        result.successPkIds.addAll(ids);
        return result;
    }

    public static OperationResult failure(String message) {
        OperationResult result = new OperationResult();
        result.message = message;
        result.errors.add(() -> message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return Collections.unmodifiableList(errors);
    }
}
