/*
 * Holds the shared state passed between the work-hours fee collection actions: the input args,
 * maps filled while building conditions, the rate price list, bills and cost objects, counters and
 * response messages. Collections are created up front and their getters return them directly, so
 * actions fill them in place. Only the args, the rate map, the flags, the counters and the
 * saved-bill list are replaced through setters. The collect report used by the actions comes from
 * the parent context.
 */
package kd.macc.eca.meservice.workhours;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * @Description: 工时费用归集-公共上下文对象
 */
public class WorkHoursFeeContext extends CollectReportContext {

    /**
     * Null until set; the actions read it first.
     */
    private WorkHoursFeeArgs workHoursFeeArgs;

    /**
     * Cost-object rules keyed by rule key, copied in by the condition-building action.
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * Accounting org to its permission-filtered cost centers.
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(16);

    private Map<Long, List<Long>> acctOrgIdMtfOrderEntryIdsMap = new HashMap<>(16);

    /**
     * Cost centers grouped under each cost-object rule key, copied from the rule grouping.
     */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);

    private Map<Long, DynamicObjectCollection> acctOrgIdSourceBillMap = new HashMap<>(16);

    private Map<String,DynamicObjectCollection> acctOrgMethodSourceBillMap = new HashMap<>(16);

    /**
     * Rate bills keyed by cost center and dimension values joined by "@". This map is null until
     * the condition-building action sets it, and it stays null when that action returns before
     * loading rates.
     */
    Map<String,DynamicObject> workHoursRateMap;

    /**
     * 配置对应的源单和目标单
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

    /**
     * Map<配置id,Map<标准源单，源单标识>>
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    /**
     * Map<配置id,Map<标准源单，源单映射规则标识>>
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

    /**
     * Starts true; the condition-building action sets it to false when no rate price list is
     * found.
     */
    private boolean continueExecute = true;

    private boolean deleteFlag = true;

    /**
     * Counters start at zero and are only replaced through their setters.
     */
    private int addNum = 0;

    private int updateNum = 0;

    private int delNum = 0;


    private List<DynamicObject> workHoursFeeBills = new ArrayList<>(512);

    private List<Object> saveSuccessWorkHoursFeeList = new ArrayList<>(512);

    private List<DynamicObject> autoGenerateCostObjects = new ArrayList<>(512);

    private Map<String, Set<Long>> existCostObjectManuEntryIdsMap = new HashMap<>(128);

    /**
     * Messages for the caller, such as the "tip" entries added when collection ends early.
     */
    private Map<String, String>   responseInfo =  new HashMap<>(16);

    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> productGroups = Lists.newArrayListWithExpectedSize(16);

    /**
     * 核算组织 - 主成本核算对象
     */
    Map<String,DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);

    Map<Long, Long> groupMainObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Returns the live list, so callers add to it directly.
     */
    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }
    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }
    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }
    public Map<String, DynamicObject> getPgMainMap() {
        return pgMainMap;
    }
    public Map<Long, Long> getGroupMainObjMap() {
        return groupMainObjMap;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }
    public WorkHoursFeeArgs getWorkHoursFeeArgs() {
        return workHoursFeeArgs;
    }

    public void setWorkHoursFeeArgs(WorkHoursFeeArgs workHoursFeeArgs) {
        this.workHoursFeeArgs = workHoursFeeArgs;
    }

    /**
     * Returns the live map; the condition-building action puts its filtered cost centers straight
     * into it.
     */
    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }
    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<Long, List<Long>> getAcctOrgIdMtfOrderEntryIdsMap() {
        return acctOrgIdMtfOrderEntryIdsMap;
    }

    public Map<Long, DynamicObjectCollection> getAcctOrgIdSourceBillMap() {
        return acctOrgIdSourceBillMap;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }

    public List<DynamicObject> getWorkHoursFeeBills() {
        return workHoursFeeBills;
    }

    /**
     * Returns the live map, which receives the rules through putAll.
     */
    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<String, DynamicObjectCollection> getAcctOrgMethodSourceBillMap() {
        return acctOrgMethodSourceBillMap;
    }

    public List<DynamicObject> getAutoGenerateCostObjects() {
        return autoGenerateCostObjects;
    }

    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }

    public Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap() {
        return existCostObjectManuEntryIdsMap;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    /**
     * Returns the live map, which is filled only when the dimension lookup returns entries.
     */
    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    /**
     * May be null, as described for the field.
     */
    public Map<String, DynamicObject> getWorkHoursRateMap() {
        return workHoursRateMap;
    }

    public void setWorkHoursRateMap(Map<String, DynamicObject> workHoursRateMap) {
        this.workHoursRateMap = workHoursRateMap;
    }

    public List<Object> getSaveSuccessWorkHoursFeeList() {
        return saveSuccessWorkHoursFeeList;
    }

    /**
     * Replaces the list object itself, so references to the previous list no longer see later
     * additions.
     */
    public void setSaveSuccessWorkHoursFeeList(List<Object> saveSuccessWorkHoursFeeList) {
        this.saveSuccessWorkHoursFeeList = saveSuccessWorkHoursFeeList;
    }
}
