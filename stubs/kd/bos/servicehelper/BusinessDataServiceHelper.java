/*
 * Both load forms ignore the field list and return whole records; loadFromCache keys the same
 * records by id.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service: whole records, as copies.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return load(type.getName(), "id", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        DataStore.find(entity, filters).forEach(record -> records.put(record.getPkValue(), record));
        return records;
    }
}
