package kd.macc.eca.meservice.api;

import java.util.List;
import java.util.Map;

/**
 * 工时费用归集引入服务
 */
public interface WorkHoursFeeService {

    /**
     * 工时费用归集引入接口
     *
     * @param acctOrg      核算组织
     * @param costAccount  成本核算账簿
     * @param currentPeriod    核算期间
     * @param costCenters  成本中心
     * @param appNum appNum
     * @param progressId   进度id
     * @return 归集结果
     */
    Map<String, String> importWorkHoursFee(Long acctOrg, Long costAccount, Long currentPeriod, List<Long> costCenters, String appNum, String progressId);
}
