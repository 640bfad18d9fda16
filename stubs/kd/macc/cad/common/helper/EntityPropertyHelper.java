package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

/**
 * Replacement for the cost-accounting base module: field names from the entity metadata.
 */
public class EntityPropertyHelper {

    public static Set<String> getPropertys(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getFields().keySet();
    }

    public static Set<String> getEntryPropertys(String entity, String entry) {
        return EntityMetadataCache.getDataEntityType(entity).getEntryType(entry).getFields().keySet();
    }
}
