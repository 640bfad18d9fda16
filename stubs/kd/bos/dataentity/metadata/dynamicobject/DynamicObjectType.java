package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the host platform: an entity type, its declared fields and entry collections.
 */
public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The declared header fields by name, without id and without entry collections.
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : properties) {
            if (!"id".equals(property.getName()) && !entryTypes.containsKey(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public void addField(String field) {
        properties.add(() -> field);
    }

    /**
     * Declares an entry collection once and returns its row type.
     */
    public DynamicObjectType addEntry(String entry) {
        if (!entryTypes.containsKey(entry)) {
            addField(entry);
            entryTypes.put(entry, new DynamicObjectType(entry));
        }
        return entryTypes.get(entry);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entryTypes.get(entry);
    }
}
