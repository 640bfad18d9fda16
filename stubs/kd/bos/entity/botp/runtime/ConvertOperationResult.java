package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the result of a push, with a report per source bill.
 */
public class ConvertOperationResult {

    private String message = "";

    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return message.isEmpty() && billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }
}
