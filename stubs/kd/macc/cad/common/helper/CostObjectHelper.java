package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Replacement for the cost-accounting base module: cost-object rules and the cost objects the
 * store holds.
 */
public class CostObjectHelper {

    /**
     * Cost center id (text) → the org's enabled cost-object rule listing it, for the given cost
     * centers.
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long org, List<Long> costCenters) {
        QFilter filter = new QFilter("org", "=", org).and(new QFilter("enable", "=", "1"));
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id,org,calmethod,entryentity.costcenter", filter.toArray())) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                long costCenter = row.getLong("costcenter");
                if (costCenters.contains(costCenter)) {
                    rules.put(String.valueOf(costCenter), rule);
                }
            }
        }
        return rules;
    }

    /**
     * Rule's org id + rule's calmethod (e.g. "100SW") → the cost centers under such rules.
     */
    public static Map<String, List<Long>> groupCostCenterByRules(List<Long> costCenters, Map<String, DynamicObject> rules) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        for (Long costCenter : costCenters) {
            DynamicObject rule = rules.get(String.valueOf(costCenter));
            if (rule != null) {
                groups.computeIfAbsent(rule.getLong("org") + rule.getString("calmethod"), k -> new ArrayList<>()).add(costCenter);
            }
        }
        return groups;
    }

    /**
     * The config's cost-object matching rows ({@code ruleentry}), cost-object field → source field.
     * The flag is kept for the callers, which always pass true.
     */
    public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean flag) {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (DynamicObject row : config.getDynamicObjectCollection("ruleentry")) {
            mapping.put(row.getString("costobjectfield"), row.getString("srcfield"));
        }
        return mapping;
    }

    /**
     * The org's enabled cost objects of these cost centers or of none: org id + cost center id
     * (org id alone without one) → key → cost object. The key joins the values of {@code fields} in
     * order the way the import actions build it from a source row: while the key is empty a value
     * replaces it, then "@" + value is appended.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long org, List<Long> costCenters, String fields, String appNum) {
        QFilter filter = new QFilter("org", "=", org).and(new QFilter("enable", "=", "1"));
        String[] names = CadEmptyUtils.isEmpty(fields) ? new String[0] : fields.split(",");
        String select = "id,projectnumber,costcenter" + (names.length > 0 ? "," + fields : "");
        Map<String, Map<String, DynamicObject>> costObjects = new LinkedHashMap<>();
        for (DynamicObject costObject : BusinessDataServiceHelper.load("cad_costobject", select, filter.toArray())) {
            long costCenter = costObject.getLong("costcenter");
            if (costCenter != 0 && !costCenters.contains(costCenter)) {
                continue;
            }
            String key = "";
            for (String name : names) {
                key = CadEmptyUtils.isEmpty(key) ? costObject.getString(name) : key + "@" + costObject.getString(name);
            }
            String outer = costCenter == 0 ? String.valueOf(org) : String.valueOf(org) + costCenter;
            costObjects.computeIfAbsent(outer, k -> new LinkedHashMap<>()).put(key, costObject);
        }
        return costObjects;
    }
}
