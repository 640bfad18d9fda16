/*
 * Starts unsuccessful, with empty lists that callers fill in place.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the result of an operation.
 */
public class OperationResult {

    private boolean success;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<String> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }
}
