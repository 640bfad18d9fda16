package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Replacement for the cost-accounting base module: periods of a cost account.
 */
public class PeriodHelper {

    /**
     * The {@code bd_period} record that is the cost account's current period, or null.
     */
    public static DynamicObject getCurrentPeriod(Long costAccount) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "currentperiod", new QFilter("id", "=", costAccount).toArray());
        if (account == null || account.getLong("currentperiod") == 0) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", "id,number,name", new QFilter("id", "=", account.getLong("currentperiod")).toArray());
    }
}
