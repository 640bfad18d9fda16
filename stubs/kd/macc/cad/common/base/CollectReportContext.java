package kd.macc.cad.common.base;

import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;

/**
 * Replacement for the cost-accounting base module: the base of a collection run's context,
 * holding the run's one collect report.
 */
public class CollectReportContext {

    private final CollectReport collectReport = new CollectReport();

    public CollectReport getCollectReport() {
        return collectReport;
    }

    /**
     * The report's map "billno@entryseq@source bill name" → reason of source rows not collected.
     */
    public Map<String, String> getErrorInfMap() {
        return collectReport.getErrorInfMap();
    }
}
