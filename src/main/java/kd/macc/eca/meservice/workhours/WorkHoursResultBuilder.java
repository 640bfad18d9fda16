/*
 * Turns the add, update and delete counts held in a WorkHoursFeeContext into messages in the
 * context's responseInfo map, and returns that same map. Any nonzero count gives a success message
 * and a successQty. If all counts are zero, a tip or success note is written only when no "type"
 * entry exists yet; successQty is "0" either way. Last, if the collect report is enabled and
 * reports an error, a confirm prompt and the report id are added.
 */
package kd.macc.eca.meservice.workhours;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class WorkHoursResultBuilder {

    private WorkHoursFeeContext context;

    public WorkHoursResultBuilder(WorkHoursFeeContext context) {
        this.context = context;
    }

    public Map<String, String> buildResult() {
        int addNum = context.getAddNum();
        int updateNum = context.getUpdateNum();
        int delNum = context.getDelNum();
        Map<String, String> responseInfo = context.getResponseInfo();
        // For example, add 3, update 0 and delete 2 give the base success text, then the add part
        // and the delete part, each starting with a full-width comma, then "。", and successQty
        // "5".
        if (addNum > 0 || updateNum > 0 || delNum > 0) {
            StringBuilder sb = new StringBuilder(
                ResManager.loadKDString("引入成功", "WorkHoursResultBuilder_0", "macc-eca-mservice"));
            if (addNum > 0) {
                String part = String.format(ResManager.loadKDString("%1$s新增%2$s条", "WorkHoursResultBuilder_1", "macc-eca-mservice"),
                    "，", addNum);
                sb.append(part);
            }
            if (updateNum > 0) {
                String part = String.format(ResManager.loadKDString("%1$s修改%2$s条", "WorkHoursResultBuilder_2", "macc-eca-mservice"),
                    "，", updateNum);
                sb.append(part);
            }
            if (delNum > 0) {
                String part = String.format(ResManager.loadKDString("%1$s删除%2$s条", "WorkHoursResultBuilder_3", "macc-eca-mservice"),
                    "，", delNum);
                sb.append(part);
            }
            sb.append("。");
            // 成功消息提示前端
            MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            // successQty is the sum of all three counts, stored as a string.
            responseInfo.put("successQty", String.valueOf(addNum + updateNum + delNum));
        } else {
            // 引入数量为零
            if (responseInfo.get("type") == null) {
                // 归集报告禁用时提示检查引入条件,否则提示范围内所有单据已正常归集
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip",
                        String.format(ResManager.loadKDString(
                            "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                            "WorkHoursResultBuilder_5", "macc-eca-mservice"), "\n", "\n", "\n", "\n"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success",
                        ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "WorkHoursResultBuilder_6", "macc-eca-mservice"),
                        responseInfo);
                }
                // Both zero-count branches set successQty to "0". Only the message differs, and it
                // is written just when no earlier "type" entry exists.
                responseInfo.put("successQty", "0");
            } else {
                // 数量为零,引入异常
                responseInfo.put("successQty", "0");
            }
        }
        // 存在无法归集异常的情况
        if (!CollectReportHelper.disableCollectReport() && context.getCollectReport().isError()) {
            // This check runs after either branch, so the confirm prompt can sit beside a success
            // or tip message. When the report is enabled, getCollectReport() must not be null.
            MsgUtils.putMsg2Map("confirm",
                ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "WorkHoursResultBuilder_7", "macc-eca-mservice"),
                responseInfo);
            // The report id is stored as a string next to the confirm prompt.
            responseInfo.put("colReportId", String.valueOf(context.getCollectReport().getId()));
        }
        return responseInfo;
    }

}
