/*
 * Builds each entity's type once, on first request, and keeps it for the whole process; a resource
 * that cannot be read surfaces as UncheckedIOException.
 */
package kd.bos.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's metadata: the type that a class-path resource
 * metadata/&lt;entity&gt;.json declares ({"fields": [...], "entries": {"entry": [...]}}), else a type
 * with no declared fields.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
            if (in != null) {
                Map<String, Object> metadata = new ObjectMapper().readValue(in, Map.class);
                ((List<String>) metadata.get("fields")).forEach(type::addField);
                Map<String, List<String>> entries = (Map<String, List<String>>) metadata.get("entries");
                entries.forEach((entry, fields) -> fields.forEach(type.addEntry(entry)::addField));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }
}
