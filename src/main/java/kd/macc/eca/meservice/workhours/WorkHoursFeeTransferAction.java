/*
 * Runs the collection config transfer for each account org and stores its results in the shared
 * WorkHoursFeeContext for later actions. An engine is built from the org, the cost account, the
 * period, the org's cost centers, the target entity "eca_workhoursfee", the org object rules and
 * the app number. Its source-to-target bill map and both mapping maps are merged into the context.
 * Each config's result entries are then written to the collect report.
 */
package kd.macc.eca.meservice.workhours;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * 得到配置方案信息
 *
 */
public class WorkHoursFeeTransferAction extends BaseImportDataAction {

    @Override
    protected void doExecute() {
        String errorMsg = ResManager.loadKDString("配置方案转换错误。", "WorkHoursFeeTransferAction_0", "macc-eca-mservice", new Object[0]);
        WorkHoursFeeContext context = getWorkHoursFeeContext();
        WorkHoursFeeArgs collectionArgs = context.getWorkHoursFeeArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, collectionArgs.getCostAccountId(), collectionArgs.getPeriodId(),
                    null, costCenterIds.toArray(new Long[]{}), "eca_workhoursfee", context.getAcctOrgObjRules(), collectionArgs.getAppNum());
            TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
            // putAll means a later org returning the same config key replaces the entry an earlier
            // org stored.
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult.getConfigTransferResultMap();
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
                configTransferResults.getValue().forEach(errorMsgMap -> {
                    for (Map.Entry<String, Object> err : errorMsgMap.entrySet()) {
                        String key = err.getKey();
                        // A "tip" value is logged as report detail text, and an "err" value is
                        // cast to Throwable and logged with the fixed message; any other key is
                        // ignored.
                        if ("tip".equals(key)) {
                            context.getCollectReport().logReportDetail(err.getValue().toString());

                        } else if ("err".equals(key)) {
                            context.getCollectReport().logError((Throwable) err.getValue(), errorMsg);
                        }
                    }
                });
            }

        });
    }

}
