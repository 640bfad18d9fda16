package kd.macc.cad.common.dto;

/**
 * Replacement for the cost-accounting base module: the state of one progress bar.
 */
public class ProgressParamDto {

    private String opContent;

    private Integer complete = 0;

    private Integer total;

    private String unit;

    private int durationTimes;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(int durationTimes) {
        this.durationTimes = durationTimes;
    }
}
