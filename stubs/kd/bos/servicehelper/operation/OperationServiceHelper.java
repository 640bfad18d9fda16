/*
 * Any operation but "save" adds an error and leaves success false, and the option is ignored.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform's operation service; "save" stores the records under the entity
 * it names.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operation)) {
            result.getAllErrorInfo().add("Unsupported operation: " + operation);
            return result;
        }
        for (DynamicObject record : records) {
            DataStore.save(entity, record);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
