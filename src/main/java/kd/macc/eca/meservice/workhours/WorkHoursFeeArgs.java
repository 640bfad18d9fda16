/*
 * Carries the inputs of one work-hours fee collection run: the accounting org, cost book,
 * currency, period, requested cost centers and production orgs, app number, progress id and
 * hour-expense dimensions. It is a plain Serializable bean whose fields are set and read as given,
 * with one overload that fills the production orgs from a JSON string.
 */
package kd.macc.eca.meservice.workhours;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 工时费用归集-入参对象
 */
public class WorkHoursFeeArgs implements Serializable {

    /**
     * Fixed serial id, so that serialized instances stay readable as long as the field layout is
     * compatible.
     */
    private static final long serialVersionUID = 7263723481964279439L;
    /**
     * 核算组织
     */
    private Long accountOrgId;
    /**
     * 成本中心
     */
    private List<Long> costCenterIds;

    /**
     * 生产组织
     */
    private List<Long> manuOrgs;
    /**
     * 应用标识
     */
    private String appNum;
    /**
     * 进度标识
     */
    private String progressId;
    /**
     * 成本账簿
     */
    private Long costAccountId;

    /**
     * 币种
     */
    private Long currencyId;

    /**
     * 是否系统执行后台
     */
    private boolean fromSys = true;

    /**
     * 会计期间
     */
    private Long periodId;

    /**
     * Hour-expense dimensions of the org being collected, read by the fee calculation. It is set
     * and returned as given, with no copy.
     */
    private List<String> hourExpenses;


    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    /**
     * Returns the requested cost centers as given; the condition-building action narrows them by
     * the user's data rule before storing them in the context.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    /**
     * Parses a JSON array of production org ids into the list. A null, empty or whitespace-only
     * string leaves the current list unchanged rather than clearing it. The list comes from an
     * untyped List.class parse, so its element type is whatever the JSON parser produces.
     */
    public void setManuOrgs(String manuOrgStr) {
        if(StringUtils.isNotBlank(manuOrgStr)) {
            this.manuOrgs = SerializationUtils.fromJsonString(manuOrgStr, List.class);
        }
    }
    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Defaults to true unless a caller sets it to false.
     */
    public boolean isFromSys() {
        return fromSys;
    }

    public void setFromSys(boolean fromSys) {
        this.fromSys = fromSys;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setHourExpenses(List<String> hourExpenses) {
        this.hourExpenses = hourExpenses;
    }
    public List<String> getHourExpenses() {
        return hourExpenses;
    }
}
