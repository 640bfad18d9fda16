/*
 * Column names map to paths, and filter paths are added to them. One flat row comes out per
 * record, or per matching row of the entry collection the paths reach. A repeated column keeps its
 * last path, and queryDataSet ignores algoKey and orderBy.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: flat rows of the selected fields ("f1,a.b AS
 * x,entry.f2"), one per matching entry row where a field or filter reaches into an entry
 * collection; a referenced record comes out as its id.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            columns.put(parts.length > 1 ? parts[1] : parts[0], parts[0]);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        columns.keySet().forEach(type::addField);
        List<String> paths = new ArrayList<>(columns.values());
        for (QFilter filter : filters) {
            filter.addProperties(paths);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject record : DataStore.find(entity, filters)) {
            String entry = DataStore.entryOf(record, paths);
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(null);
            } else {
                record.getDynamicObjectCollection(entry).stream()
                        .filter(row -> DataStore.matches(record, row, entry, filters)).forEach(rows::add);
            }
            for (DynamicObject row : rows) {
                DynamicObject flat = result.addNew();
                columns.forEach((column, path) -> flat.set(column, DataStore.value(record, row, entry, path)));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        query(entity, selectFields, filters).forEach(row -> rows.add(new Row(row)));
        return new DataSet(rows.iterator());
    }
}
