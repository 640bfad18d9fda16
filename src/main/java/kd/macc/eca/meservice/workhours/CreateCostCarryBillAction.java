/*
 * Runs after the save action and turns the bill ids recorded as saved successfully into cost carry
 * bills through a conversion push. Existing carry bills whose source id is among those ids are
 * read first and sorted into two sets, those to delete and those to offset. All database work then
 * happens in one transaction. When the context has no saved ids, the action only logs that no
 * carry bill was made. The closing check text uses the count of source ids.
 */
package kd.macc.eca.meservice.workhours;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Pushes the successfully saved work-hours fee bills to cost carry bills. Earlier carry bills from
 * the same sources are cleared first: unvouchered ones are deleted, and vouchered ones not yet
 * offset get a negated copy.
 */
public class CreateCostCarryBillAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(CreateCostCarryBillAction.class);

    @Override
    protected void doExecute() {
        getWorkHoursFeeContext().getCollectReport().logReportDetail(ResManager.loadKDString("生成成本结转单", "CreateCostCarryBillAction_0", "macc-eca-mservice", new Object[0]));

        final List<Object> successWorkHoursFeeList = getWorkHoursFeeContext().getSaveSuccessWorkHoursFeeList();
        if (CadEmptyUtils.isEmpty(successWorkHoursFeeList)) {
            getWorkHoursFeeContext().getCollectReport().logCheckDesc(ResManager.loadKDString("本次归集未生成成本结转单。", "CreateCostCarryBillAction_1", "macc-eca-mservice", new Object[0]));
            logger.info("本次归集未生成成本结转单");
            return;
        }

        // Each saved id becomes one selected row, the form in which the push arguments take their
        // source bills.
        final List<ListSelectedRow> selectedRows = new ArrayList<>(successWorkHoursFeeList.size());
        for (Object workHoursId : successWorkHoursFeeList) {
            selectedRows.add(new ListSelectedRow(workHoursId));
        }

        QFilter sourceIdQf = new QFilter("srcbillid", "in", successWorkHoursFeeList);
        // 生成前先校验是否存在之前下推到成本结转单且未成本记账的数据
        Set<Long> notVoucherNumBillIds = new HashSet<>(16);
        Set<Long> hasVoucherNumBillIds = new HashSet<>(16);
        // Only id, source id, bill number and voucher number are read here; full bills are loaded
        // later, and only for those that need a reversal copy.
        final DynamicObjectCollection costCarryBill = QueryServiceHelper.query("eca_costcarrybill", "id,srcbillid,billno,vouchernum", sourceIdQf.toArray());
        // Each reversal copy of an earlier run offsets one posted bill of the same source and number.
        final List<String> revertedBillKeys = new ArrayList<>(16);
        if (costCarryBill != null && !costCarryBill.isEmpty()) {
            // Keys join source id and bill number as strings, e.g. source 100 with reversal bill
            // CB01-pzcx gives 100CB01-pzcx. This pass must finish before the one below so every
            // reversal is known when it is matched.
            costCarryBill.stream().filter(s -> s.getString("billno").endsWith("-pzcx"))
                    .forEach(s -> revertedBillKeys.add(s.getLong("srcbillid") + s.getString("billno")));
            // For posted bill CB01 of source 100 the lookup key is 100CB01-pzcx; remove takes out
            // one matching key, so each reversal offsets at most one posted bill.
            costCarryBill.forEach(s -> {
                // A bill without a voucher number is deleted whatever its bill number, including a
                // reversal copy.
                if (CadEmptyUtils.isEmpty(s.getString("vouchernum"))) {
                    notVoucherNumBillIds.add(s.getLong("id"));
                } else if (!s.getString("billno").endsWith("-pzcx")
                        && !revertedBillKeys.remove(s.getLong("srcbillid") + s.getString("billno").concat("-pzcx"))) {
                    // Reversal copies, and posted bills already offset by one, are not reversed again.
                    hasVoucherNumBillIds.add(s.getLong("id"));
                }
            });
        }
        // Deleting and reversing the earlier carry bills and the push run in one required
        // transaction, rolled back on failure. A push report that is not successful becomes a
        // KDBizException carrying the per-bill failure messages.
        try (final TXHandle h = TX.required()) {
            try {
                // One delete by id removes all the unposted carry bills found above before the
                // push creates replacements.
                if (!CadEmptyUtils.isEmpty(notVoucherNumBillIds)) {
                    QFilter qFilter = new QFilter("id", "in", notVoucherNumBillIds);
                    DeleteServiceHelper.delete("eca_costcarrybill", qFilter.toArray());
                }

                // 已有凭证号的成本结转单
                if (!CadEmptyUtils.isEmpty(hasVoucherNumBillIds)) {
                    QFilter qFilter = new QFilter("id", "in", hasVoucherNumBillIds);
                    // Full bills with their entries are needed here because each copy must carry
                    // every entry row to negate.
                    final Map<Object, DynamicObject> carryBillMap = BusinessDataServiceHelper.loadFromCache("eca_costcarrybill", qFilter.toArray());
                    // 需要生成一张与之相反的成本结转单
                    final CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE, Boolean.TRUE);
                    // The current user becomes creator, modifier and auditor of each copy, and its
                    // time stamps are taken when it is cloned.
                    final long userId = RequestContext.get().getCurrUserId();
                    final List<DynamicObject> revertCarryBills = new ArrayList<>(carryBillMap.size());
                    for (Map.Entry<Object, DynamicObject> carryBill : carryBillMap.entrySet()) {
                        final DynamicObject sourceBill = carryBill.getValue();
                        final DynamicObject copyCarryBill = (DynamicObject) cloneUtils.clone(sourceBill);
                        // The -pzcx suffix is what the classification above uses to recognize a
                        // copy and pair it with its posted bill on a later run.
                        copyCarryBill.set("billno", copyCarryBill.getString("billno").concat("-pzcx"));
                        Date nowTime = TimeServiceHelper.now();
                        copyCarryBill.set("createtime", nowTime);
                        copyCarryBill.set("creator", userId);
                        copyCarryBill.set("modifytime", nowTime);
                        copyCarryBill.set("modifier", userId);
                        copyCarryBill.set("auditor", userId);
                        copyCarryBill.set("auditdate", nowTime);
                        // The voucher number is reset to a single space, so the copy does not keep
                        // the voucher number of the bill it offsets.
                        copyCarryBill.set("vouchernum", " ");
                        // 单据体金额和数量变成负数
                        final DynamicObjectCollection entryEntity = copyCarryBill.getDynamicObjectCollection("entryentity");
                        // Negating amount and base quantity on every entry row makes the copy
                        // cancel the posted bill's figures, e.g. 120.50 becomes -120.50.
                        for (DynamicObject dynamicObject : entryEntity) {
                            final BigDecimal amount = dynamicObject.getBigDecimal("amount");
                            final BigDecimal baseQty = dynamicObject.getBigDecimal("baseqty");
                            dynamicObject.set("amount", amount.negate());
                            dynamicObject.set("baseqty", baseQty.negate());
                        }
                        revertCarryBills.add(copyCarryBill);
                    }
                    // The loop adds one copy per loaded bill, so this list is empty only when no
                    // bill was loaded.
                    if (!CadEmptyUtils.isEmpty(revertCarryBills)) {
                        SaveServiceHelper.save(revertCarryBills.toArray(new DynamicObject[0]));
                    }


                }

                logger.info("存在{}材料分配单据下推到成本结转单", successWorkHoursFeeList.size());

                final PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber("eca_workhoursfee");
                pushArgs.setTargetEntityNumber("eca_costcarrybill");
                pushArgs.setHasRight(true);
                // The conversion report is requested so that per-bill failures can be read in
                // pushErrorMsgHandle.
                pushArgs.setBuildConvReport(true);
                pushArgs.setSelectedRows(selectedRows);
                // The push runs only after the earlier carry bills are deleted or offset, inside
                // the same required transaction scope.
                final ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                if (!pushResult.isSuccess()) {
                    StringBuilder errMessage = pushErrorMsgHandle(pushResult);
                    throw new KDBizException(String.format(ResManager.loadKDString("自动下推失败：%s。", "CreateCostCarryBillAction_4", "macc-eca-mservice", new Object[0]), errMessage.toString()));
                }

            } catch (Exception e) {
                // Marking rollback before rethrowing means closing the handle rolls back the
                // deletes, reversal copies and push together instead of committing them.
                h.markRollback();
                throw e;
            }
        }


        // 校验描述
        getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工时费率归集单共生成%s条成本结转单。", "CreateCostCarryBillAction_3", "macc-eca-mservice", new Object[0]), successWorkHoursFeeList.size()));
    }

    /**
     * Builds the error text from the overall push message followed by each failed bill's failure
     * message, appended with no separator. Each failure message is also logged as an error, and
     * successful bill reports add nothing.
     */
    private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                final String billMessage = billReport.getFailMessage();
                logger.error(billMessage);
                errMessage.append(billMessage);
            }
        }

        return errMessage;
    }
}
