package kd.bos.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: records per entity name, in memory. It keeps copies
 * and hands out copies, gives new ids from one sequence above every id it holds, and loads and
 * writes a JSON file (entity name to list of records; a nested object is a referenced record, a
 * nested list an entry collection; dates are text).
 */
public class DataStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();

    private static long lastId;

    /**
     * Replaces the whole store with the records of a JSON data file.
     */
    public static synchronized void load(InputStream in) {
        try {
            Map<String, List<Map<String, Object>>> data = MAPPER.readValue(in, Map.class);
            tables = new LinkedHashMap<>();
            lastId = 0;
            data.forEach((entity, records) -> {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                List<DynamicObject> table = tables.computeIfAbsent(entity, k -> new ArrayList<>());
                records.forEach(record -> table.add(toRecord(type, record)));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void write(File file) {
        Map<String, List<Object>> data = new LinkedHashMap<>();
        tables.forEach((entity, records) -> {
            List<Object> list = new ArrayList<>();
            records.forEach(record -> list.add(toJson(record)));
            data.put(entity, list);
        });
        try {
            MAPPER.writeValue(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies of the entity's records that meet all filters; a filter on an entry field is met
     * where one entry row meets them all.
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (QFilter filter : filters) {
            filter.addProperties(paths);
        }
        for (DynamicObject record : tables.getOrDefault(entity, new ArrayList<>())) {
            String entry = entryOf(record, paths);
            boolean match = entry == null ? matches(record, null, null, filters)
                    : record.getDynamicObjectCollection(entry).stream().anyMatch(row -> matches(record, row, entry, filters));
            if (match) {
                result.add(CloneUtils.copy(record, false));
            }
        }
        return result;
    }

    /**
     * Stores a copy of the record under the entity, replacing the one with its id; ids are given
     * in place to the record and entry rows that have none.
     */
    public static synchronized void save(String entity, DynamicObject record) {
        giveIds(record);
        List<DynamicObject> table = tables.computeIfAbsent(entity, k -> new ArrayList<>());
        table.removeIf(stored -> record.getPkValue().equals(stored.getPkValue()));
        table.add(CloneUtils.copy(record, false));
    }

    public static synchronized void delete(String entity, Collection<Object> ids) {
        Set<Long> removed = new HashSet<>();
        ids.forEach(id -> removed.add(((Number) id).longValue()));
        tables.getOrDefault(entity, new ArrayList<>()).removeIf(record -> removed.contains(record.getPkValue()));
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, records) -> {
            List<DynamicObject> list = new ArrayList<>();
            records.forEach(record -> list.add(CloneUtils.copy(record, false)));
            copy.put(entity, list);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * The entry collection of the record that one of the paths reaches into, or null.
     */
    public static String entryOf(DynamicObject record, Collection<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && record.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    /**
     * The value at the path, read from the entry row where the path starts with the entry's name;
     * a referenced record gives its id.
     */
    public static Object value(DynamicObject record, DynamicObject row, String entry, String path) {
        Object value = entry != null && path.startsWith(entry + ".") ? row.get(path.substring(entry.length() + 1)) : record.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean matches(DynamicObject record, DynamicObject row, String entry, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(path -> value(record, row, entry, path))) {
                return false;
            }
        }
        return true;
    }

    private static void giveIds(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", ++lastId);
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::giveIds);
            }
        }
    }

    private static DynamicObject toRecord(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject record = new DynamicObject(type);
        json.forEach((name, value) -> {
            if (value instanceof Map) {
                value = toRecord(new DynamicObjectType(name), (Map<String, Object>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.addEntry(name));
                ((List<Map<String, Object>>) value).forEach(row -> rows.add(toRecord(rows.getDynamicObjectType(), row)));
                value = rows;
            } else if ("id".equals(name) && value instanceof Number) {
                lastId = Math.max(lastId, ((Number) value).longValue());
            }
            record.set(name, value);
        });
        return record;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((name, v) -> json.put(name, toJson(v)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value;
    }
}
