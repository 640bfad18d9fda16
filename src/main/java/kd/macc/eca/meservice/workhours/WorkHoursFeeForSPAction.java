/*
 * Builds work-hours fee collection bills for the service-project costing method, one accounting
 * org and one collection config at a time. For each org, doExecute gets that org's service-project
 * cost centers and walks the configs whose calmethod matches. For each config it fetches existing
 * cost objects and hands the config's source-to-target bill map to getWorkHoursFeeBill. That
 * method sorts each source row into skip, new bill, update of an existing bill, or no change. All
 * input maps, the result list, the add/update counters and the collect report live in the shared
 * context from getWorkHoursFeeContext(), which must be filled before doExecute runs.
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

public class WorkHoursFeeForSPAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(WorkHoursFeeForSPAction.class);

	@Override
	protected void doExecute() {
		Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
		WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext().getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
		Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();

		// Only the keys of this map are used; the cost centers actually processed come from the
		// method-specific lookup below, not from the lambda's costCenters value.
		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// 组织+业务类型
			String key = accountOrgId + CostObjectEnum.BIZTYPE_SP.getValue();
			List<Long> calMethodCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
			// A null or empty list skips the whole org; the return leaves only this lambda call,
			// so the next org is still processed.
			if (CadEmptyUtils.isEmpty(calMethodCostCenters)) {
				logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
				return;
			}
			// This is set again for every org that gets this far, so the report keeps the list of
			// the most recently processed org.
			getWorkHoursFeeContext().getCollectReport().setSpCostCenters(calMethodCostCenters);

			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
				//归集配置方案
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebillName = config.getString("sourcebill.name");
				// Configs using any other calculation method are skipped before any progress or
				// report output is written for them.
				if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案“%s”的数据，请稍候。", "WorkHoursFeeForSPAction_0",
								"macc-eca-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);
				getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "WorkHoursFeeForSPAction_1",
						"macc-eca-mservice", new Object[0]), config.getString("number")));

				long costcalcdimension = config.getLong("costcalcdimension.id");
				// A config whose calc dimension id has no entry or an empty rule gets a tip and is
				// skipped; later configs still run.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				if (CadEmptyUtils.isEmpty(dimension)) {
					getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
									"macc-eca-mservice", new Object[0])
							, String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "WorkHoursFeeForSPAction_3",
									"macc-eca-mservice", new Object[0]), config.getString("number")));
					continue;
				}

				refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "WorkHoursFeeForSPAction_4",
								"macc-eca-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);

				refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "WorkHoursFeeForSPAction_5",
								"macc-eca-mservice", new Object[0]),
						config.getString("number")), 3, 0, false);

				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// The list is used here only for the row count written to the report.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s",
						"WorkHoursFeeForSPAction_6",
						"macc-eca-mservice", new Object[0]), sourcebillName));
				getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "WorkHoursFeeForSPAction_7",
						"macc-eca-mservice", new Object[0]), sourcebillName, srcBills.size()));

				// Copying into a TreeMap sorts the field keys, so the joined list is
				// deterministic: keys "b" and "a" give "a,b" whatever order the helper returns.
				TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE));
				String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
				// 服务项目法:获取已有的成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap =
						CostObjectHelper.getExistCostObjectMap(accountOrgId, calMethodCostCenters, costObjectFields, workHoursFeeArgs.getAppNum());

				// Without existing cost objects no bill can be built for this config, so the loop
				// moves on to the next config.
				if (existCostObjectMap == null || existCostObjectMap.isEmpty()) {
					getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
									"macc-eca-mservice", new Object[0])
							, ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。", "WorkHoursFeeForSPAction_8"
									, "macc-eca-mservice", new Object[0]));
					continue;
				}

				// Every config needs an entry here: getWorkHoursFeeBill calls keySet() on this
				// value, so a null would throw instead of skipping.
				Map<String, String> mappingByTarget = collConfigMappingMap.get(config.getLong("id"));
				List<DynamicObject> workHoursFeeBill = getWorkHoursFeeBill(accountOrgId, workHoursFeeArgs.getCostAccountId(),
						calMethodCostCenters,
						srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap, mappingByTarget);
				if (workHoursFeeBill == null || workHoursFeeBill.isEmpty()) {
					getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
									"macc-eca-mservice", new Object[0])
							, String.format(ResManager.loadKDString("核算组织“%1$s”和归集配置方案“%2$s”下没有生成工时费用归集单，工时费用归集导入结束。", "WorkHoursFeeForSPAction_9", "macc-eca-mservice", new Object[0]), accountOrgId, config.getString("number")));
					logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！", accountOrgId, config.getString("number"));
					continue;
				}
				// Results from all orgs and configs pile up in this one shared context list.
				getWorkHoursFeeContext().getWorkHoursFeeBills().addAll(workHoursFeeBill);


				getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”，归集数据%2$s条。", "WorkHoursFeeForSPAction_10"
						, "macc-eca-mservice", new Object[0]), config.getString("number"), workHoursFeeBill.size()));

				refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "WorkHoursFeeForSPAction_11",
								"macc-eca-mservice", new Object[0]),
						config.getString("number")), 5, 0, true);
			}
			refreshProgress(ResManager.loadKDString("服务项目法的数据处理完成。", "WorkHoursFeeForSPAction_12",
					"macc-eca-mservice", new Object[0]), 7, 0, false);
		});

	}

	/**
	 * 获取工时费用归集单
	 */
	private List<DynamicObject> getWorkHoursFeeBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
													Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
													Map<String, Map<String, DynamicObject>> existCostObjectMap,
													TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap) {
		// Rows are visited in the map's key iteration order.
		List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
		Map<String, DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
		List<DynamicObject> workHoursFeeBill = new ArrayList<>(10);
		HashMap<Long, String> costCarryBillVoucher = new HashMap<>();
		List<String> existBillNos = new ArrayList<>(10);
		// Besides its return value, dealExistsManu fills changeWorkHoursFeeMap,
		// costCarryBillVoucher and existBillNos, so it must run before the loop, which only reads
		// them.
		Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills, configMappingMap.keySet(),
				changeWorkHoursFeeMap, costCarryBillVoucher, existBillNos);
		logger.info("已经存在的工时费用归集单:{}", existsManu);
		String sign = "-";
		int updNum = 0;
		int addNum = 0;
		WorkHoursFeeContext context = getWorkHoursFeeContext();
		// 获取核算组织下的工费要素
		List<String> hourExpenseDimension = SysParamHelper.getHourExpenseDimension(acctOrg);
		// The args object is shared, so each call overwrites the hour-expense elements with those
		// of the current org.
		context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimension);

		Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
		// Created per call, so duplicates are detected only among the source rows of one config,
		// not across configs or orgs.
		HashSet<String> idKeySet = new HashSet<>();
		for (DynamicObject srcBill : srcBills) {

			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			if (targetBill == null) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
								"macc-eca-mservice", new Object[0])
						, String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应转换的成本核算对象单据。", "WorkHoursFeeForSPAction_13",
								"macc-eca-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			Long costCenterId = getDyId(targetBill, "costcenter");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
								"macc-eca-mservice", new Object[0])
						, String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有找到对应的成本中心，导入结束。", "WorkHoursFeeForSPAction_14",
								"macc-eca-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// Rows whose cost center belongs to another costing method are dropped without a
			// report tip.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}
			//重复数据校验
			Long sourceId = srcBill.getLong("id");
			Long sourceEntryId = srcBill.getLong("entryId");
			Long sonEntryId = srcBill.getLong("sonid");
			// Source id 10, entry 20 and sub-entry 30 give "10-20-30". The lookups into
			// changeWorkHoursFeeMap and existsManu below use this exact string, so they must be
			// keyed the same way.
			String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId;
			// add returns false when the key is already in the set, so the first row wins and
			// every later copy is reported and skipped.
			boolean add = idKeySet.add(idAndEntryIdKey);
			if (!add) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
								"macc-eca-mservice", new Object[0])
						, String.format(ResManager.loadKDString("源单“%1$s”行号%2$s数据重复，导入结束。", "WorkHoursFeeForSPAction_15",
								"macc-eca-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;

			}

			// 已有对应的工时费用归集单时走更新逻辑
			boolean isNeedChangeData = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
			// A row with no existing bill of its own, whose bill number is already used by an
			// existing bill, is skipped with only a log line and no report tip.
			if (!existsManu.contains(idAndEntryIdKey) && existBillNos.contains(srcBill.getString("billno"))) {
				logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
				continue;
			}
			//新增或者更新按照维度的数据
			String errorTips = null;
			// New-bill path: targetBill is filled and calculated, and it is itself the bill
			// returned; calWorkHoursFee signals failure by returning a non-null message.
			if (!isNeedChangeData) {
				setValuePlanData(srcBill, targetBill, context);
				errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context,
						existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);

				if (errorTips != null) {
					context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
									"macc-eca-mservice", new Object[0])
							, errorTips);
					continue;
				}
				addNum++;
				workHoursFeeBill.add(targetBill);
				continue;
			}
			// The update path still fills and calculates targetBill first, because it is the fresh
			// data compared with the stored bill.
			DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);
			//处理数据
			setValuePlanData(srcBill, targetBill, context);

			errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context,
					existCostObjectMap, collConfigRuleMappingMap, costCarryBillVoucher);

			if (errorTips != null) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
								"macc-eca-mservice", new Object[0])
						, errorTips);
				continue;
			}
			//比较是否全部数据相同，判断是修改还是无变化
			Boolean flag = compareIsExistSame(plan, targetBill);
			long workHourFeeId = plan.getLong("id");
			//已经生成凭证
			if (costCarryBillVoucher.keySet().contains(workHourFeeId)) {
				if (flag) {
					context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
							"macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("单据“%s”已生成成本结转凭证，且数据未发生改变，该单导入结束。", "WorkHoursFeeForSPAction_16", "macc-eca-mservice", new Object[0]), plan.getString("billno")));
				} else {
					context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
									"macc-eca-mservice", new Object[0])
							, String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，业务单据存在不一致，请检查。", "WorkHoursFeeForSPAction_17", "macc-eca-mservice", new Object[0]), plan.getString("billno")));
				}
				//1.数据相同不添加到更新集合
				//2.数据发生变化不更新
				continue;
			}
			if (flag) {
				//数据相同不更新
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
								"macc-eca-mservice", new Object[0])
						, String.format(ResManager.loadKDString("单据“%s”数据未发生改变，该单导入结束。", "WorkHoursFeeForSPAction_18", "macc-eca-mservice", new Object[0]), plan.getString("billno")));
				continue;
			}
			// Fresh values are copied onto the stored bill, and that stored object, not
			// targetBill, goes into the result.
			updateData(plan, targetBill);
			//更新
			updNum++;
			workHoursFeeBill.add(plan);
		}

		//累计新增和更新的数量
		getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
		getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
		// The size logged counts new and updated bills together.
		logger.info("新增的工时费用归集单:{}", workHoursFeeBill.size());
		return workHoursFeeBill;
	}
}
