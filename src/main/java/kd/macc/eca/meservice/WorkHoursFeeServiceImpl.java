/*
 * Runs the work-hours fee collection import for one accounting org, cost account, period and set
 * of cost centers, and returns the map built from the shared context. The inputs are packed into a
 * WorkHoursFeeArgs and wrapped in a WorkHoursFeeContext, whose collect report gathers log details.
 * The ordered actions from IWorkHoursFeeAction.initialize then all run against that one context. A
 * failing action stops the remaining ones; unless the collect report is disabled, the failure is
 * recorded in the report and a result is still built.
 */
package kd.macc.eca.meservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.eca.meservice.api.WorkHoursFeeService;
import kd.macc.eca.meservice.workhours.IWorkHoursFeeAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeArgs;
import kd.macc.eca.meservice.workhours.WorkHoursFeeContext;
import kd.macc.eca.meservice.workhours.WorkHoursResultBuilder;

public class WorkHoursFeeServiceImpl implements WorkHoursFeeService {
    private static final Log logger = LogFactory.getLog(WorkHoursFeeServiceImpl.class);

    @Override
    public Map<String, String> importWorkHoursFee(Long acctOrg, Long costAccount, Long currentPeriod, List<Long> costCenters, String appNum, String progressId) {
        WorkHoursFeeArgs workHoursFeeArgs = new WorkHoursFeeArgs();
        workHoursFeeArgs.setProgressId(progressId);
        workHoursFeeArgs.setAccountOrgId(acctOrg);
        workHoursFeeArgs.setCostAccountId(costAccount);
        workHoursFeeArgs.setPeriodId(currentPeriod);
        workHoursFeeArgs.setCostCenterIds(costCenters);
        workHoursFeeArgs.setAppNum(appNum);

        // The currency comes from the cost account's calc policy; when no cost account row
        // matches, the currency id is left unset on the args.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[]{new QFilter("id", "=", costAccount)});
        if (result != null) {
            Long currency = result.getLong("currency");
            workHoursFeeArgs.setCurrencyId(currency);
        }

        WorkHoursFeeContext workHoursFeeContext = new WorkHoursFeeContext();
        workHoursFeeContext.setWorkHoursFeeArgs(workHoursFeeArgs);
        workHoursFeeContext.getCollectReport().logBaseInfo(acctOrg, CollectObjectEnum.WORKHOURS_FEE, appNum);

        // The import scope dates for the org and app are read once and shared by the three
        // cost-center lookups, each of which also receives the same collect report.
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrg, appNum);
        CostCenterHelper.getWorkCenter(costCenters, importScopeDate, workHoursFeeContext.getCollectReport());
        CostCenterHelper.getBosOrgs(costCenters, importScopeDate, workHoursFeeContext.getCollectReport());
        CostCenterHelper.getAdminOrg(costCenters, importScopeDate, workHoursFeeContext.getCollectReport());


        long time = System.currentTimeMillis();
        // Every action is handed the same context before execute, so data one action stores in the
        // context is available to the actions after it.
        List<IWorkHoursFeeAction> workHoursFeeActions = IWorkHoursFeeAction.initialize();
        try {
            for (IWorkHoursFeeAction workHoursFeeAction : workHoursFeeActions) {
                long actionTime = System.currentTimeMillis();
                workHoursFeeAction.setContext(workHoursFeeContext);
                workHoursFeeAction.execute();
                logger.info("工时费用归集引入-action：{},耗时：{}ms", workHoursFeeAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("工时费用归集引入异常。", e);
            // With the collect report disabled, the exception propagates to the caller and no
            // result map is built; otherwise it is logged into the report under a localized
            // internal-error message.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            String errorMsg = ResManager.loadKDString("内部系统错误", "WorkHoursFeeServiceImpl_0", "macc-cad-mservice", new Object[0]);
            workHoursFeeContext.getCollectReport().logError(e, errorMsg);
        } finally {
            logger.info("工时费用归集引入耗时：{}ms", System.currentTimeMillis() - time);
        }

        // Reached after success or after a recorded failure, so the result reflects whatever state
        // the context holds at that point.
        WorkHoursResultBuilder workHoursResultBuilder = new WorkHoursResultBuilder(workHoursFeeContext);
        return workHoursResultBuilder.buildResult();
    }

}
