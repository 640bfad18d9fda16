/*
 * Builds work-hours fee collection bills for the CU calculation method. For each accounting org,
 * it looks up the org's cost centers stored under the CU key and walks every collection scheme
 * whose calmethod is CU. A scheme is skipped, with a report tip, when it has no dimension rule or
 * no existing cost objects. Otherwise getWorkHoursFeeBill turns each source row and its converted
 * bill into a new or updated fee bill. All state is shared through the work-hours fee context: the
 * args, the lookup maps, the collect report, the result list and the add and update counters.
 */
package kd.macc.eca.meservice.workhours;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * Runs as an import action step: doExecute reads its inputs from the context prepared beforehand
 * and appends its output bills back to that same context.
 */
public class WorkHoursFeeForCUAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(WorkHoursFeeForCUAction.class);

    /**
     * Loops org by org and scheme by scheme. Progress steps 1, 3, 5 and 7 mark the stages of each
     * scheme and the end of each org.
     */
    @Override
    protected void doExecute() {
        // 核算组织及其成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
        WorkHoursFeeArgs workHoursFeeArgs = this.getWorkHoursFeeContext().getWorkHoursFeeArgs();
        // 归集配置方案及其源单与转换的成本核算对象的映射
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
        // key 归集配置方案 value 归集配置方案表体（字段映射）
        Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();
        // Because this is a lambda, each return below ends only the current org; the next org
        // still runs.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 获取组织参数的服务工单的产品成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> calMethodCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
            // An org with no CU cost centers is only logged; nothing goes to the collect report
            // for it.
            if (CadEmptyUtils.isEmpty(calMethodCostCenters)) {
                logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
                return;
            }
            // Called once for each org that passes the check above, so the report receives each
            // such org's list in turn.
            getWorkHoursFeeContext().getCollectReport().setCuCostCenters(calMethodCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebillName = config.getString("sourcebill.name");
                // 只处理自定义法的归集配置方案
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                this.refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案%s的数据，请稍候。", "WorkHoursFeeForCUAction_0", "macc-eca-mservice",
                    new Object[0]), config.getString("number")), 1, 0, true);
                getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "WorkHoursFeeForCUAction_1", "macc-eca-mservice",
                    new Object[0]), config.getString("number")));
                // 归集配置方案的成本核算对象维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // The rule string is looked up by the scheme's costcalcdimension id; a missing or
                // empty entry ends this scheme with a tip.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "WorkHoursFeeForCUAction_3", "macc-eca-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "WorkHoursFeeForCUAction_4", "macc-eca-mservice",
                    new Object[0]), config.getString("number")), 1, 0, true);
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "WorkHoursFeeForCUAction_5", "macc-eca-mservice",
                    new Object[0]), config.getString("number")), 3, 0, false);
                // 转成本核算对象的数据
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The source rows are copied here only for the row count in the report. The real
                // per-row work happens in getWorkHoursFeeBill.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "WorkHoursFeeForCUAction_6", "macc-eca-mservice",
                    new Object[0]), sourcebillName));
                getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s“%2$s”条数据。", "WorkHoursFeeForCUAction_7", "macc-eca-mservice",
                        new Object[0]), sourcebillName, srcBills.size()));
                // 查询已存在的成本核算对象
                TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(
                        config, Boolean.TRUE));
                // The TreeMap sorts the rule-mapping keys, so the joined field list is in a stable
                // sorted order. For example, keys "b" and "a" give "a,b".
                String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
                // The existing cost objects are limited to this org, its CU cost centers and the
                // current app number. The same map is later used by calWorkHoursFee to match each
                // row.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
                        calMethodCostCenters, costObjectFields, workHoursFeeArgs.getAppNum());
                // A null or empty result means no cost object can be matched for this
                // configuration.
                if (existCostObjectMap == null || existCostObjectMap.isEmpty()) {
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                            ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。", "WorkHoursFeeForCUAction_8", "macc-eca-mservice", new Object[0]));
                    continue;
                }
                // 归集配置方案表体映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // configMappingMap comes from the scheme id. Its key set tells dealExistsManu
                // which fields to load for existing bills.
                List<DynamicObject> workHoursFeeBill =
                        getWorkHoursFeeBill(accountOrgId, workHoursFeeArgs.getCostAccountId(), calMethodCostCenters,
                            srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap, configMappingMap);
                if (workHoursFeeBill == null || workHoursFeeBill.isEmpty()) {
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("核算组织“%1$s”和归集配置方案“%2$s”下没有生成工时费用归集单，工时费用归集导入结束。", "WorkHoursFeeForCUAction_9",
                                "macc-eca-mservice", new Object[0]), accountOrgId, config.getString("number")));
                    logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！", accountOrgId, config.getString("number"));
                    continue;
                }
                // Only non-empty results are added to the context's work-hours fee bills. The
                // added list holds both new target bills and updated existing bills.
                getWorkHoursFeeContext().getWorkHoursFeeBills().addAll(workHoursFeeBill);
                // The logged count covers new and updated bills together. The separate counts are
                // kept in the context counters.
                getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”，归集数据%2$s条。",
                        "WorkHoursFeeForCUAction_10", "macc-eca-mservice", new Object[0]), config.getString("number"), workHoursFeeBill.size()));
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。",
                        "WorkHoursFeeForCUAction_11", "macc-eca-mservice", new Object[0]), config.getString("number")), 5, 0, true);
            }
            // Reached after every scheme of this org, including orgs whose schemes were all
            // skipped.
            this.refreshProgress(ResManager.loadKDString("自定义法的数据处理完成。", "WorkHoursFeeForCUAction_12", "macc-eca-mservice", new Object[0]), 7, 0, false);
        });
    }

    /**
     * For each source row, decides one outcome: skip, add its converted bill, or update the
     * matching existing bill. Returns only the added or updated bills and adds the counts to the
     * context.
     */
    private List<DynamicObject> getWorkHoursFeeBill(Long acctOrg, Long costAccountId, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap) {
        List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

        // Passed to dealExistsManu and afterwards only read here. Its key uses the same
        // id-entryId-sonid form built in the loop.
        Map<String, DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
        // 生成的工时费用归集单
        List<DynamicObject> workHoursFeeBill = new ArrayList<>(10);
        // 已生成成本结转凭证的工时费用归集单
        HashMap<Long, String> costCarryBillVoucher = new HashMap<>();

        // 存在相同单编号的工时费用归集单
        List<String> existBillNos = new ArrayList<>(10);
        // 存在的源单行ID和行号
        Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills,
                configMappingMap.keySet(), changeWorkHoursFeeMap, costCarryBillVoucher, existBillNos);
        logger.info("已经存在的工时费用归集单:{}", existsManu);
        // The row key joins the source id, entry id and son id with this sign. For example, 11, 22
        // and 0 give "11-22-0".
        String sign = "-";
        int updNum = 0;
        int addNum = 0;
        WorkHoursFeeContext context = getWorkHoursFeeContext();
        // The org's hour expense dimensions are stored on the shared args before the loop, so they
        // are in place for every calWorkHoursFee call.
        List<String> hourExpenseDimension = SysParamHelper.getHourExpenseDimension(acctOrg);
        context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimension);
        // 工时设置(工时率)
        Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
        // Holds the keys seen so far in this call only. Duplicates across schemes or orgs are not
        // detected here.
        HashSet<String> idKeySet = new HashSet<>();
        for (DynamicObject srcBill : srcBills) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // A row with no converted bill cannot be priced, so it is reported and skipped.
            if (targetBill == null) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                    String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应转换的成本核算对象单据。",
                        "WorkHoursFeeForCUAction_13", "macc-eca-mservice", new Object[0]), srcBill.getString("billno"),
                        srcBill.getString("entryseq")));
                continue;
            }
            Long costCenterId = getDyId(targetBill, "costcenter");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                    String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应的成本中心，导入结束。", "WorkHoursFeeForCUAction_14",
                            "macc-eca-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // A row whose cost center is not a CU cost center of this org is dropped silently,
            // with no tip.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            Long sourceId = srcBill.getLong("id");
            Long sourceEntryId = srcBill.getLong("entryId");
            Long sonEntryId = srcBill.getLong("sonid");
            String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId;
            // HashSet.add returns false for a key already seen. The first row with a key is kept
            // and every later one is reported as a duplicate.
            boolean add = idKeySet.add(idAndEntryIdKey);
            if (!add) {
                // 有数据重复的
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                    String.format(ResManager.loadKDString("源单“%1$s”行号%2$s数据重复，导入结束。", "WorkHoursFeeForCUAction_15", "macc-eca-mservice", new Object[0]),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            boolean isNeedChangeData = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
            // 已经存在的 不处理
            if (!existsManu.contains(idAndEntryIdKey) && existBillNos.contains(srcBill.getString("billno"))) {
                logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            String errorTips = null;
            // No existing bill for this key, so the converted bill is filled and priced. It counts
            // as an add only if calWorkHoursFee returns no error text.
            if (!isNeedChangeData) {
                // 新增 直接添加
                // 直接设置值，设置默认值
                setValuePlanData(srcBill, targetBill, context);
                errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context, existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);
                if (errorTips != null) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), errorTips);
                    continue;
                }
                addNum++;
                workHoursFeeBill.add(targetBill);
                continue;
            }
            // The existing fee bill for this key; it is the object that may be updated and
            // returned.
            DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);

            // 比较 字段发生了改变的 修改
            setValuePlanData(srcBill, targetBill, context);
            errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context, existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);
            if (errorTips != null) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), errorTips);
                continue;
            }

            // true means the stored bill and the recalculated bill hold the same data, and it
            // selects the "unchanged" messages below.
            Boolean flag = compareIsExistSame(plan, targetBill);
            long workHourFeeId = plan.getLong("id");
            // A bill with a carry-over voucher is left as is. The tip says whether the source data
            // still matches it or now differs from it.
            if (costCarryBillVoucher.keySet().contains(workHourFeeId)) {
                // 说明已经生成了成本结转凭证，这种情况下不修改数据
                if (flag) {
                    // 数据没有变化
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("单据“%s”已生成成本结转凭证，且数据未发生改变，该单导入结束。", "WorkHoursFeeForCUAction_16",
                            "macc-eca-mservice", new Object[0]), plan.getString("billno")));
                    continue;
                }
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                    String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，业务单据存在不一致，请检查。", "WorkHoursFeeForCUAction_17", "macc-eca-mservice", new Object[0]), plan.getString("billno")));
                continue;
            }

            if (flag) {
                // 数据没有变化
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]),
                    String.format(ResManager.loadKDString("单据“%s”数据未发生改变，该单导入结束。", "WorkHoursFeeForCUAction_18", "macc-eca-mservice", new Object[0]), plan.getString("billno")));
                continue;
            }
            // The new values are copied into the existing bill, and that bill, not targetBill, is
            // returned, so the save updates the stored record.
            updateData(plan, targetBill);
            updNum++;
            workHoursFeeBill.add(plan);
        }
        // Adds to the context totals instead of replacing them, so the counts build up over all
        // schemes and orgs in one run.
        getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
        getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
        logger.info("新增的工时费用归集单:{}", workHoursFeeBill.size());
        return workHoursFeeBill;
    }
}
