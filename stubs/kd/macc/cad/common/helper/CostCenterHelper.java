package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/**
 * Replacement for the cost-accounting base module: what the host relates to each cost center
 * ({@code bos_costcenterrelation} rows by kind).
 */
public class CostCenterHelper {

    public static Map<Long, Set<Long>> getWorkCenter(List<Long> costCenters, List<Map<String, Date>> scopeDates, CollectReport report) {
        return getRelated("workcenter", costCenters, scopeDates, report);
    }

    public static Map<Long, Set<Long>> getBosOrgs(List<Long> costCenters, List<Map<String, Date>> scopeDates, CollectReport report) {
        return getRelated("bosorg", costCenters, scopeDates, report);
    }

    public static Map<Long, Set<Long>> getAdminOrg(List<Long> costCenters, List<Map<String, Date>> scopeDates, CollectReport report) {
        return getRelated("adminorg", costCenters, scopeDates, report);
    }

    /**
     * Cost center → related ids of this kind, of the relations in force within any scope (all
     * where there is no scope); logged in the report.
     */
    private static Map<Long, Set<Long>> getRelated(String kind, List<Long> costCenters, List<Map<String, Date>> scopeDates, CollectReport report) {
        QFilter filter = new QFilter("kind", "=", kind).and(new QFilter("costcenter", "in", costCenters));
        Map<Long, Set<Long>> related = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenterrelation", "costcenter,relatedid,effectdate,expdate", filter.toArray())) {
            Date effect = SysParamHelper.toDate(row.get("effectdate"));
            Date exp = SysParamHelper.toDate(row.get("expdate"));
            boolean inForce = scopeDates.isEmpty();
            for (Map<String, Date> scope : scopeDates) {
                Date begin = scope.get("begindate");
                Date end = scope.get("enddate");
                inForce |= (effect == null || end == null || !effect.after(end)) && (exp == null || begin == null || !exp.before(begin));
            }
            if (inForce) {
                related.computeIfAbsent(row.getLong("costcenter"), k -> new HashSet<>()).add(row.getLong("relatedid"));
            }
        }
        report.logReportDetail(String.format(ResManager.loadKDString("成本中心对应关系（%1$s）：%2$s", "CostCenterHelper_0", "macc-cad-common"), kind, related));
        return related;
    }
}
