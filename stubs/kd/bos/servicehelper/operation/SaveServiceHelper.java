package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

/**
 * Stand-in for the host platform's save service: each record is stored under its type's name and
 * given ids in place.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record.getDynamicObjectType().getName(), record);
        }
    }
}
