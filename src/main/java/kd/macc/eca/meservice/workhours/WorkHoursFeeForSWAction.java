/*
 * Builds work-hours fee bills for cost centers that use the service work order (SW) method. It
 * reads, from the shared WorkHoursFeeContext, the config-to-bill maps that
 * WorkHoursFeeTransferAction fills. doExecute walks each account org and each SW config, reports
 * progress, and checks that the config has a costing dimension and that usable cost objects exist.
 * It then hands the config's source-to-target bill pairs to getWorkHoursFeeBill. That method first
 * calls dealExistsManu to learn which bills already exist. For each source row it either computes
 * a new bill or recomputes an existing one and keeps it only if it changed. Results are appended
 * to the context's bill list, and its add and update counters are raised.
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
 * Collects work-hours fee bills for cost centers that use the service work order (SW) method. For
 * each account org it builds new bills or updates existing ones. The results go into the context's
 * work-hours fee bills, and the add and update counters are advanced.
 */
public class WorkHoursFeeForSWAction extends BaseImportDataAction {
	private static final Log logger = LogFactory.getLog(WorkHoursFeeForSWAction.class);

	@Override
	protected void doExecute() {
		Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
		WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext()
				.getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
		Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();

		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// The lookup key is the org id followed directly by the SW biz type string, with no
			// separator, so it must match how getAcctOrgCalmethodCostCenters keys were built.
			String key = accountOrgId + CostObjectEnum.BIZTYPE_SW.getValue();
			List<Long> calMethodCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
			// 为空表示所选对象下没有服务工单法的成本中心
			if (CadEmptyUtils.isEmpty(calMethodCostCenters)) {
				logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
                // Returning from the lambda ends only this org; forEach goes on with the next one.
                return;
			}
			// 成本中心的设置
			getWorkHoursFeeContext().getCollectReport().setSwCostCenters(calMethodCostCenters);

			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebillName = config.getString("sourcebill.name");
				// The map holds configs for every calc method, so any config whose calmethod is
				// not SW is skipped here.
				if (!CostObjectEnum.BIZTYPE_SW.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				refreshProgress(
						String.format(
								ResManager.loadKDString("正在归集配置方案“%s”的数据，请稍候。",
										"WorkHoursFeeForSWAction_0",
										"macc-eca-mservice",
										new Object[0]),
								config.getString("number")),
						1, 0, true);
				// 成本核算对象
                getWorkHoursFeeContext().getCollectReport().
                        logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象",
										"WorkHoursFeeForSWAction_1",
										"macc-eca-mservice",
										new Object[0]),
								config.getString("number")));
				long costcalcdimension = config.getLong("costcalcdimension.id");
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				// 如果成本核算对象维度为空则不处理
				if (CadEmptyUtils.isEmpty(dimension)) {
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示",
													"WorkHoursFeeForSWAction_2",
													"macc-eca-mservice",
													new Object[0]),
							String.format(ResManager.loadKDString(
													"归集配置方案“%s”没有成本核算对象维度，归集结束。",
													"WorkHoursFeeForSWAction_3",
													"macc-eca-mservice",
													new Object[0]),
									config.getString("number")));
					continue;
				}

				refreshProgress(
						String.format(
								ResManager.loadKDString(
										"正在处理归集配置方案“%s”的数据，请稍候。",
										"WorkHoursFeeForSWAction_4",
										"macc-eca-mservice",
										new Object[0]),
								config.getString("number")),
						1, 0, true);
				// Progress steps 1, 3, 5 and 7 mark the stages of one config and the end of the
				// org.
				refreshProgress(String.format(
						ResManager.loadKDString(
								"归集配置方案“%s”的数据处理中，请稍候。",
								"WorkHoursFeeForSWAction_5",
								"macc-eca-mservice",
								new Object[0]),
						config.getString("number")), 3, 0, false);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// The source rows are copied here only to report their count; getWorkHoursFeeBill
				// builds its own copy.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getWorkHoursFeeContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("查询%s",
										"WorkHoursFeeForSWAction_6",
										"macc-eca-mservice",
										new Object[0]), sourcebillName));

				getWorkHoursFeeContext().getCollectReport().logCheckDesc(
				String.format(ResManager.loadKDString(
										"获取到%1$s“%2$s”条数据。",
										"WorkHoursFeeForSWAction_7",
										"macc-eca-mservice",
										new Object[0])
						, sourcebillName, srcBills.size()));

                // The TreeMap keeps the rule field names in natural key order, so the same config
                // always yields the same joined field string; keys "b" and "a" give "a,b".
                TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(config,Boolean.TRUE));
                String costObjectFields = String.join(",",collConfigRuleMappingMap.keySet());
				//获取存在的成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap=CostObjectHelper.getExistCostObjectMap(accountOrgId,calMethodCostCenters,costObjectFields,workHoursFeeArgs.getAppNum());

				// A null or empty result means no cost object can back the bills, so the whole
				// config is skipped with a tip.
				if (existCostObjectMap == null || existCostObjectMap.isEmpty() ){
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示",
									"WorkHoursFeeForSWAction_2",
									"macc-eca-mservice",
									new Object[0]),
							ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。",
									"WorkHoursFeeForSWAction_8",
									"macc-eca-mservice",
									new Object[0]));
					continue;
				}
				// The mapping is keyed by the config id, and its key set is what dealExistsManu
				// receives.
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				List<DynamicObject> workHoursFeeBill = getWorkHoursFeeBill(accountOrgId,workHoursFeeArgs.getCostAccountId(),
						calMethodCostCenters,srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap,
						configMappingMap);
				if (workHoursFeeBill == null || workHoursFeeBill.isEmpty()) {
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示",
													"WorkHoursFeeForSWAction_2",
													"macc-eca-mservice",
													new Object[0]),
							String.format(ResManager.loadKDString(
													"核算组织“%1$s”和归集配置方案“%2$s”下没有生成工时费用归集单，工时费用归集导入结束。",
													"WorkHoursFeeForSWAction_9",
													"macc-eca-mservice",
													new Object[0]),
									 accountOrgId, config.getString("number")));
					logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！",accountOrgId,config.getString("number"));
					continue;
				}
				// Bills from every org and config pile up in the same context list.
				getWorkHoursFeeContext().getWorkHoursFeeBills().addAll(workHoursFeeBill);

				getWorkHoursFeeContext().getCollectReport().logCheckDesc(
				String.format(ResManager.loadKDString(
						"归集配置方案“%1$s”， 归集数据%2$s条。",
						"WorkHoursFeeForSWAction_10",
						"macc-eca-mservice",
						new Object[0])
						, config.getString("number"),
						workHoursFeeBill.size()));

				refreshProgress(String.format(
						ResManager.loadKDString(
											"归集配置方案“%s”的数据处理完成。",
											"WorkHoursFeeForSWAction_11",
											"macc-eca-mservice",
											new Object[0]),
                        config.getString("number")),
						5, 0, true);
			}
			refreshProgress(
					ResManager.loadKDString("服务工单法的数据处理完成。",
											"WorkHoursFeeForSWAction_12",
											"macc-eca-mservice",
											new Object[0]),
					7, 0, false);
		});
	}

	/**
	 * Turns each mapped source row into a bill to save: new bills are the computed target objects,
	 * while changed ones are existing bills updated in place. Rows are dropped, mostly with a
	 * report tip, when they have no target, no cost center, an out-of-scope cost center, a
	 * duplicate key, a foreign bill number, a calculation error, a carry voucher, or no change.
	 */
	private List<DynamicObject> getWorkHoursFeeBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
			Map<String, String> configMappingMap) {
		List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
		// Filled by dealExistsManu with existing bills, keyed by the same "id-entryId-sonid"
		// string built below.
		Map<String, DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
		List<DynamicObject> workHoursFeeBill = new ArrayList<>(10);
        HashMap<Long,String> costCarryBillVoucher = new HashMap<>();
        List<String> existBillNos = new ArrayList<>(10);
        String sign = "-";

        // dealExistsManu fills the existing-bill map, the bill ids that have a cost carry voucher,
        // and the existing bill numbers. It returns the row keys of bills already present.
        Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills, configMappingMap.keySet(), changeWorkHoursFeeMap,
                costCarryBillVoucher, existBillNos);
        logger.info("已经存在的工时费用归集单:{}",existsManu);
        int updNum = 0;
        int addNum = 0;
        WorkHoursFeeContext context = getWorkHoursFeeContext();
        List<String> hourExpenseDimension = SysParamHelper.getHourExpenseDimension(acctOrg);
        // The hour-expense dimension is stored in the shared args before any calculation, since
        // calWorkHoursFee gets the context rather than this list.
        context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimension);
        Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
		// Keys seen during this call only; a repeat within the same config is refused below.
		HashSet<String> idKeySet = new HashSet<>();
		for (DynamicObject srcBill : srcBills) {
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			if (targetBill == null){
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示",
								"WorkHoursFeeForSWAction_2",
								"macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应转换的成本核算对象单据。",
								"WorkHoursFeeForSWAction_13",
								"macc-eca-mservice",
								new Object[0]),
								srcBill.getString("billno"),
								srcBill.getString("entryseq")
								));
				continue;
			}
			// The cost center is read from the converted target bill, not from the source row.
			Long costCenterId = getDyId(targetBill, "costcenter");
			if (CadEmptyUtils.isEmpty(costCenterId)){
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示",
								"WorkHoursFeeForSWAction_2",
								"macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应的成本中心，导入结束。",
								"WorkHoursFeeForSWAction_14",
								"macc-eca-mservice",
								new Object[0]),
								srcBill.getString("billno"),
								srcBill.getString("entryseq")
								));
				continue;
			}
			// Rows whose cost center is not in this org's SW list are dropped without a tip.
			if (!costCenters.contains(costCenterId)){
				continue;
			}
            Long sourceId = srcBill.getLong("id");
            Long sourceEntryId = srcBill.getLong("entryId");
            Long sonEntryId = srcBill.getLong("sonid");
            // A row with id 10, entry id 20 and sonid 0 gives the key "10-20-0".
            String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId;
			//对此过滤一下，如果源单有重复的数据，避免计算后存在相同的数据
            boolean add = idKeySet.add(idAndEntryIdKey);
            if (!add){
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示",
								"WorkHoursFeeForSWAction_2",
								"macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单“%1$s”行号%2$s数据重复，导入结束。",
								"WorkHoursFeeForSWAction_15",
								"macc-eca-mservice",
								new Object[0]),
								srcBill.getString("billno"),
								srcBill.getString("entryseq")
								));
				continue;
			}
			boolean isNeedChangeData = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
            String errorTips;
            //相同的工单单号已存在不属于本行的归集单时，该行跳过
            if (!existsManu.contains(idAndEntryIdKey) && existBillNos.contains(srcBill.getString("billno"))) {
                logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！", srcBill.getString("billno"),
                        srcBill.getString("entryseq"));
                // A bill number already used by another row's bill blocks this row, which would
                // otherwise create a second bill under that number.
                continue;
            }
            // New row: its values are set, the fee is calculated, and a non-null error text logs
            // the row and drops it. Otherwise the target bill counts as an add.
            if (!isNeedChangeData){
                setValuePlanData(srcBill, targetBill, context);
                errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context,
                        existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);
                if (errorTips != null) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示",
									"WorkHoursFeeForSWAction_2",
									"macc-eca-mservice",
									new Object[0]),
							errorTips);
                    continue;
                }
                addNum++;
                workHoursFeeBill.add(targetBill);
                continue;
            }
			//以自己单据编号为工单号的数据，要判断是否有改动
			DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);
            //重新计算一遍
            setValuePlanData(srcBill, targetBill, context);
            errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context,
                    existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);
            if (errorTips != null) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示",
								"WorkHoursFeeForSWAction_2",
								"macc-eca-mservice",
								new Object[0]),
						errorTips);
                continue;
            }
            // True means the recomputed target matches the stored bill, as judged by
            // compareIsExistSame.
            Boolean flag = compareIsExistSame(plan,targetBill);
            long workHourFeeId = plan.getLong("id");
            // A bill that already has a cost carry voucher is never updated; the flag only chooses
            // which tip is shown.
            if (costCarryBillVoucher.keySet().contains(workHourFeeId)){
                if (flag){
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示",
									"WorkHoursFeeForSWAction_2",
									"macc-eca-mservice",
									new Object[0]),
							String.format(ResManager.loadKDString("单据“%s”已生成成本结转凭证，且数据未发生改变，该单导入结束。",
									"WorkHoursFeeForSWAction_16",
									"macc-eca-mservice",
									new Object[0]),
									plan.getString("billno")
									));
					continue;
                }else {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示",
									"WorkHoursFeeForSWAction_2",
									"macc-eca-mservice",
									new Object[0]),
							String.format(ResManager.loadKDString("单据“%s”已生成成本结转凭证，业务单据存在不一致，请检查。",
									"WorkHoursFeeForSWAction_17",
									"macc-eca-mservice",
									new Object[0]),
									plan.getString("billno")
									));
					continue;
                }
            }
            if (flag){
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示",
								"WorkHoursFeeForSWAction_2",
								"macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("单据“%s”数据未发生改变，该单导入结束。",
								"WorkHoursFeeForSWAction_18",
								"macc-eca-mservice",
								new Object[0]),
								plan.getString("billno")
								));
				continue;
            }
            // The existing bill object receives the new values and is returned in place of the
            // target bill, so it keeps its id.
            updateData(plan,targetBill);
            updNum++;
            workHoursFeeBill.add(plan);
		}
        // The counts are added to the context totals, so they accumulate over every org and
        // config.
        getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
        getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
		// The logged size includes updated bills as well as new ones.
		logger.info("新增的工时费用归集单:{}", workHoursFeeBill.size());
		return workHoursFeeBill;
	}

}
