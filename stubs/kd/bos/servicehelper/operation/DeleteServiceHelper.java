/*
 * The filter form deletes every matching record and returns how many matched.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's delete service.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        DataStore.find(entity, filters).forEach(record -> ids.add(record.getPkValue()));
        DataStore.delete(entity, ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] ids) {
        DataStore.delete(type.getName(), Arrays.asList(ids));
    }
}
