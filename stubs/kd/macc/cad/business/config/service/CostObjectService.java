package kd.macc.cad.business.config.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/**
 * Replacement for the cost-accounting base module: cost calculation dimensions, and a plain
 * stand-in for cost-object generation (a large engine of its own, not rebuilt here).
 */
public class CostObjectService {

    /**
     * Cost calculation dimension id → its rule text.
     */
    public static Map<Long, String> getDimensionAndRuleMap() {
        Map<Long, String> rules = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcalcdimension", "id,rule", new QFilter[0])) {
            rules.put(row.getLong("id"), row.getString("rule"));
        }
        return rules;
    }

    /**
     * Plain stand-in: generates nothing and only logs a report detail; the cost objects are those
     * the store holds.
     */
    public static void generateCostObject(Long org, List<Long> costCenters, List<Long> manuOrgs, Object option, String appNum, CollectReport report) {
        report.logReportDetail(String.format(ResManager.loadKDString("核算组织%1$s使用已有的成本核算对象。", "CostObjectService_0", "macc-cad-business"), org));
    }
}
