package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement for the cost-accounting base module: what a collection config engine converted.
 */
public class TransferResult {

    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>();

    private final Map<Long, Map<String, String>> collConfigMappingMap = new LinkedHashMap<>();

    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new LinkedHashMap<>();

    private final Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = new LinkedHashMap<>();

    /**
     * Config → source row → target record.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    /**
     * Config id → target field → source field.
     */
    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    /**
     * Config id → cost-object field → source field.
     */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    /**
     * Config → messages, each {"tip": text} or {"err": throwable}.
     */
    public Map<DynamicObject, List<Map<String, Object>>> getConfigTransferResultMap() {
        return configTransferResultMap;
    }
}
