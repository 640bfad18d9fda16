package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Replacement for the cost-accounting base module: the cost centers an import may use (no
 * permission service here).
 */
public class ImportServiceHelper {

    /**
     * The given cost centers that are enabled cost centers of these orgs.
     */
    public static List<Long> getCostCenterByDataRule(long user, List<Long> orgs, Set<Long> costCenters, String entity, String appNum) {
        QFilter filter = new QFilter("id", "in", costCenters).and(new QFilter("accountorg", "in", orgs)).and(new QFilter("enable", "=", "1"));
        List<Long> enabled = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            enabled.add(row.getLong("id"));
        }
        return enabled;
    }
}
