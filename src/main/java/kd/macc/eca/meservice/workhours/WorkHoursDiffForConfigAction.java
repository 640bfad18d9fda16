/*
 * Turns the error entries collected in the context into difference rows on the collect report,
 * marks the report as failed when there are any, records their count and saves the report. It does
 * nothing when the collect report is disabled or the call has no progress id.
 */
package kd.macc.eca.meservice.workhours;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 检查工时费用归集差异
 */
public class WorkHoursDiffForConfigAction extends AbstractWorkHoursFeeAction {
    private final Log logger = LogFactory.getLog(WorkHoursDiffForConfigAction.class);

    @Override
    protected void doExecute() {
        String progressId = getWorkHoursFeeContext().getWorkHoursFeeArgs().getProgressId();
        if (CollectReportHelper.disableCollectReport() || StringUtils.isEmpty(progressId)) {
            return;
        }
        CollectReport collectReport = getWorkHoursFeeContext().getCollectReport();


        getWorkHoursFeeContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查工时费用归集差异。", "WorkHoursDiffForConfigAction_0", "macc-eca-mservice", new Object[0]));

        Map<String, String> billNoReasonMap = getWorkHoursFeeContext().getErrorInfMap();
        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
        for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
            String key = billNoReason.getKey();
            // Keys take the form first@number@billType. Each must have at least three parts with
            // an integer second part, or the indexing or parseInt throws and the action fails. For
            // example, A1@2@T gives A1, 2 and bill type T.
            String[] split = key.split("@");
            String value = billNoReason.getValue();
            CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2], value);
            collectDiff.setBillType(split[2]);
            // An empty reason is not set again, so the row keeps only what the constructor
            // received.
            if (value.length() > 0) {
                collectDiff.setReason(value);
            }
            diffs.add(collectDiff);
        }

        // The error flag is set only when at least one difference exists.
        if (diffs.size() > 0) {
            getWorkHoursFeeContext().getCollectReport().getCollectDiffs().addAll(diffs);
            getWorkHoursFeeContext().getCollectReport().setError(true);
        }

        String desc = ResManager.loadKDString("共有差异数据%s条。", "WorkHoursDiffForConfigAction_1", "macc-eca-mservice", new Object[0]);
        getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
        // The report is saved even with zero differences, so every run that reaches this point
        // persists its report.
        SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic()});
    }
}
