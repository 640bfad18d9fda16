/*
 * Saves the work-hours fee bills held in the context inside one required transaction, in batches
 * when there are many, then records a success count in the collect report. Progress is advanced by
 * one step before saving and set to complete afterward. On any failure the transaction is marked
 * for rollback, the error is shown on the progress record and the exception is rethrown, which
 * leaves the final count unlogged.
 */
package kd.macc.eca.meservice.workhours;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * 保存归集到的工时费用归集单
 */
public class CompletionSaveAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getWorkHoursFeeContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的工时费用归集单", "CompletionSaveAction_0", "macc-eca-mservice", new Object[0]));

        String progressId = getWorkHoursFeeContext().getWorkHoursFeeArgs().getProgressId();
        final List<DynamicObject> workHoursFeeBills = getWorkHoursFeeContext().getWorkHoursFeeBills();
        List<String> billNos = workHoursFeeBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("工时费用归集内部系统引入-引入的归集单编号：{}", billNos);
        final TXHandle txHandle = TX.required();
        try {
            // 汇总分批保存
            refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_1", "macc-eca-mservice", new Object[0]), 1, 0, true);
            final int saveSize = workHoursFeeBills.size();
            int batchSize = 300;
            // Up to 900 bills (three batches' worth) are saved in one call; above that they go in
            // slices of 300, with the last slice taking the remainder. For example, 1000 bills
            // give 1000/300 = 3 full batches plus one, so the ranges are 0-300, 300-600, 600-900
            // and 900-1000.
            if (saveSize <= (batchSize * 3)) {
                save(workHoursFeeBills);
            } else {
                final int fullBatchCount = saveSize / batchSize;
                final int batchCount = fullBatchCount + 1;
                for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                    int startCount = batchIndex * batchSize;
                    int endCount = (batchIndex + 1) * batchSize;
                    if (batchIndex == (batchCount - 1)) {
                        endCount = saveSize;
                    }
                    // subList is a view on the context's list, so that list must not change while
                    // the batches are being saved.
                    final List<DynamicObject> batchBillList = workHoursFeeBills.subList(startCount, endCount);
                    save(batchBillList);
                }
            }
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "CompletionSaveAction_2", "macc-eca-mservice", new Object[0]), -1, 0, false);
        } catch (Exception e) {
            txHandle.markRollback();
            ProgressHelper.showError(progressId, e.getMessage());
            throw e;
        } finally {
            txHandle.close();
        }

        // 校验描述
        getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条工时费用归集单保存成功。", "CompletionSaveAction_3", "macc-eca-mservice", new Object[0]), workHoursFeeBills.size()));
    }


}
