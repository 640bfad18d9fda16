package kd.macc.cad.common.dto;

/**
 * Replacement for the cost-accounting base module: one source row that could not be collected.
 */
public class CollectDiff {

    private final String billNo;

    private final int seq;

    private String billType;

    private String reason;

    public CollectDiff(String billNo, int seq, String billType, String reason) {
        this.billNo = billNo;
        this.seq = seq;
        this.billType = billType;
        this.reason = reason;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getSeq() {
        return seq;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
