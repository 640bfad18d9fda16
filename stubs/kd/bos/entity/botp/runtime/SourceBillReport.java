package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the host platform: how one source bill's push went.
 */
public class SourceBillReport {

    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
