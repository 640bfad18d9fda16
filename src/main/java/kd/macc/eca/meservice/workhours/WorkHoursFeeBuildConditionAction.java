/*
 * Prepares the conditions for work-hours fee collection and stores them in the shared context.
 * doExecute reads the args and keeps only the cost centers the current user may access under the
 * data rule. It groups them by cost-object rule and calls the cost-center helpers for work
 * centers, admin orgs and orgs with the import date scope and the collect report. It then loads
 * the work-hours rate price list, keyed by cost center and dimension values. It stops early with a
 * tip message and a closing progress update when there is no rule group or no rate; otherwise it
 * generates cost objects.
 */
package kd.macc.eca.meservice.workhours;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;

/**
 * @description: 构建参数条件
 */
public class WorkHoursFeeBuildConditionAction extends AbstractWorkHoursFeeAction {

    private static final Log logger = LogFactory.getLog(WorkHoursFeeBuildConditionAction.class);

    @Override
    protected void doExecute() {

        // The args, and the context maps fetched below, are live objects from the context, so the
        // puts in this method are seen by later actions.
        WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
        Long accountOrgId = workHoursFeeArgs.getAccountOrgId();
        List<Long> costCenterIds = workHoursFeeArgs.getCostCenterIds();
        // 核算组织下面的成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
        // 成本核算对象
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters();
        String appNum = getWorkHoursFeeContext().getWorkHoursFeeArgs().getAppNum();

        // Progress is reported as step 1 of 20 at the start; the early exits below report -1 of 0
        // to close it.
        int totalNum = 20;
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。",
                "WorkHoursFeeBuildConditionAction_0", "macc-eca-mservice", new Object[0]), 1, totalNum, false);

        // 按数据规则获取有权限的成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), "eca_workhoursfee", appNum);
        // 核算组织下面的成本中心
        Set<Long> costCenterSet = new HashSet<>(enableCostCenters);
        // 核算组织下面的成本中心，包括权限过滤
        acctOrgCostCentersMap.put(accountOrgId, costCenterSet);

        // These three start as null and are all assigned before use.
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;

        // 获取拆分维度和核算对象，根据核算对象获取核算维度。
        dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();

        // 获取成本核算对象规则
        rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);

        // 按成本对象规则将成本中心分组。key：成本对象规则，值：成本对象规则下的成本中心
        costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

        // 获取引入范围日期
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
        // 组装工作中心
        CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate,getWorkHoursFeeContext().getCollectReport());
        // The work center, admin org and org helpers all receive the cost center ids from the
        // args, not the permission-filtered list, together with the import date scope and the
        // collect report.
        CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate,getWorkHoursFeeContext().getCollectReport());
        // bos组织
        CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate,getWorkHoursFeeContext().getCollectReport());


        // With no cost-object rule group there is nothing to collect. Unlike the rate branch
        // below, this branch leaves continueExecute unchanged.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。",
                    "WorkHoursFeeBuildConditionAction_1", "macc-eca-mservice", new Object[0]), getWorkHoursFeeContext().getResponseInfo());
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                            "WorkHoursFeeBuildConditionAction_2", "macc-eca-mservice", new Object[0]),
                    -1, 0, false);
            return;
        }

        // The rule groups and rules are copied into the context only once a group is known to
        // exist, so an early return leaves these maps empty.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getWorkHoursFeeContext().getAcctOrgObjRules().putAll(rulesMap);
        // The dimension map is copied only when it is non-empty.
        if(!CadEmptyUtils.isEmpty(dimensionAndRuleMap)){
            getWorkHoursFeeContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        // 获取工时费率价目表
        Map<String, DynamicObject> workHoursRateMap = getWorkHoursRate(accountOrgId, workHoursFeeArgs.getCostAccountId());
        // A null or empty result means no approved rate is in effect today for this org and cost
        // book.
        if (CadEmptyUtils.isEmpty(workHoursRateMap)) {
            // Clearing this flag marks the context so the run does not go on past this action.
            getWorkHoursFeeContext().setContinueExecute(false);
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的工时费率价目表。",
                    "WorkHoursFeeBuildConditionAction_3", "macc-eca-mservice", new Object[0]), getWorkHoursFeeContext().getResponseInfo());
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                            "WorkHoursFeeBuildConditionAction_2", "macc-eca-mservice", new Object[0]),
                    -1, 0, false);
            return;
        }
        getWorkHoursFeeContext().setWorkHoursRateMap(workHoursRateMap);
        // 生成成本核算对象
        List<Long> manuOrgs = workHoursFeeArgs.getManuOrgs();
        // Cost objects are generated from the requested cost centers and production orgs; the null
        // argument is passed through as is.
        CostObjectService.generateCostObject(accountOrgId, costCenterIds,
                manuOrgs, null, workHoursFeeArgs.getAppNum(),getWorkHoursFeeContext().getCollectReport());

        logger.info("工时费用归集，获取源单参数。核算组织对应成本中心条数：{}", acctOrgCostCentersMap.size());

    }

    /**
     * 获取工时费率价目表
     */
    private Map<String, DynamicObject> getWorkHoursRate(Long acctOrg, Long costAccountId) {

        // Rates must match the org and cost book, be in status C, and be in effect now: effect
        // date on or before the current time and expiry date on or after it.
        QFilter orgQf = new QFilter("org", "=", acctOrg);
        QFilter costaccountQf = new QFilter("costaccount", "=", costAccountId);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        Date date = new Date();
        QFilter effectdateQf = new QFilter("effectdate","<=",date);
        QFilter expdateQf = new QFilter("expdate", ">=", date);

        // Keys are dimension field names and values say whether each dimension is enabled for the
        // org.
        Map<String, Boolean> hourExpense = kd.macc.eca.common.helper.SysParamHelper.getHourExpense(acctOrg);

        // Keeps dimension fields other than trade, role and resource in map order. This same order
        // is used when the fields are appended to the select list and to each key.
        Set<String> extFieldSet = new LinkedHashSet<>(4);
        for (Map.Entry<String, Boolean> entry : hourExpense.entrySet()) {

            String fieldName = entry.getKey().toLowerCase();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            // Trade, role and resource are already in the base select list and are handled as
            // fixed key parts, so only the other fields are collected here.
            if (!"trade".equalsIgnoreCase(fieldName)
                    && !"role".equalsIgnoreCase(fieldName)
                    && !"resource".equalsIgnoreCase(fieldName)) {
                extFieldSet.add(fieldName);
            }

            // An enabled dimension requires rows where the field is filled; a disabled one
            // requires rows where it is not. Role holds a string id and is compared with a single
            // space, while the others are compared with 0.
            if (entry.getValue()) {
                if ("role".equalsIgnoreCase(fieldName)) {
                    orgQf.and(new QFilter(fieldName, "!=", " "));
                } else {
                    orgQf.and(new QFilter(fieldName, "!=", 0l));
                }
            } else {
                if ("role".equalsIgnoreCase(fieldName)) {
                    orgQf.and(new QFilter(fieldName, "=", " "));
                } else {
                    orgQf.and(new QFilter(fieldName, "=", 0l));
                }
            }
        }
        // Base properties of the rate bill and its entry rows; the extra dimension fields are
        // appended after a comma each.
        StringBuffer sb = new StringBuffer(
                "costcenter,element,subelement,trade,role,resource,qty,workhoursunit,entryentity,entryentity.entryelement,entryentity.entrysubelement,entryentity.stdrate");
        if(!CadEmptyUtils.isEmpty(extFieldSet)){
            extFieldSet.forEach(s->{
                sb.append(",").append(s);
            });

        }

        DynamicObject[] workHoursRates = BusinessDataServiceHelper.load("eca_workhoursrate",
                sb.toString(),
                new QFilter[]{orgQf, costaccountQf, effectdateQf, expdateQf, statusFilter});

        // When no row is found the method returns null, which the caller treats the same as an
        // empty map.
        if (!CadEmptyUtils.isEmpty(workHoursRates)) {

            // These three flags decide which fixed parts follow the cost center in each key.
            boolean isTradeDimension = hourExpense.get(HourExpenseEnum.TRADE.getValue());
            boolean isRoleDimension = hourExpense.get(HourExpenseEnum.ROLE.getValue());
            boolean isResourceDimension = hourExpense.get(HourExpenseEnum.RESOURCE.getValue());
            HashMap<String, DynamicObject> workHoursRateMap = new HashMap<>();
            StringBuilder keyBuilder = new StringBuilder();

            for (DynamicObject workHoursRate : workHoursRates) {

                // The key is the cost center, then the enabled fixed dimensions, then every extra
                // field, joined by "@". For example, cost center 100 with trade 7 and resource 9
                // enabled, role disabled, and one extra field with id 5 gives "100@7@9@5".
                long costcenter = workHoursRate.getLong("costcenter.id");
                long trade = workHoursRate.getLong("trade.id");
                String role = workHoursRate.getString("role.id");
                // A blank role becomes a single space, the same value the role filter compares
                // against.
                if (StringUtils.isEmpty(role)) {
                    role = " ";
                }
                long resource = workHoursRate.getLong("resource.id");

                keyBuilder.append(costcenter);
                if (isTradeDimension) {
                    keyBuilder.append("@").append(trade);
                }
                if (isRoleDimension) {
                    keyBuilder.append("@").append(role);
                }
                if (isResourceDimension) {
                    keyBuilder.append("@").append(resource);
                }

                if(!CadEmptyUtils.isEmpty(extFieldSet)){
                    for(String extField:extFieldSet){
                        // A reference field contributes its id, a Long field its value, and
                        // anything else, including null, contributes 0.
                        long extFieldId = 0;
                        Object extObj = workHoursRate.get(extField);
                        if(extObj != null) {
                            if (extObj instanceof DynamicObject) {
                                extFieldId = ((DynamicObject) extObj).getLong("id");
                            }
                            if (extObj instanceof Long) {
                                extFieldId = (Long)extObj;
                            }
                        }
                        keyBuilder.append("@").append(extFieldId);
                    }
                }
                // Rows with the same key overwrite earlier ones, so the last loaded row wins.
                workHoursRateMap.put(keyBuilder.toString(), workHoursRate);
                // The builder is reused for each row and is cleared after each put.
                keyBuilder.setLength(0);
            }
            logger.info("工时费用价目表的数据为{}", workHoursRateMap);
            return workHoursRateMap;
        }
        return null;

    }
}
