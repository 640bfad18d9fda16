package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * Replacement for the cost-accounting base module: the collect report of one run, written out as a
 * {@code cad_collectreport} record.
 */
public class CollectReport {

    private Long org;

    private CollectObjectEnum collectObject;

    private String appNum;

    private boolean error;

    private List<Long> swCostCenters;

    private List<Long> spCostCenters;

    private List<Long> cuCostCenters;

    private final List<String> details = new ArrayList<>();

    private final List<String[]> tips = new ArrayList<>();

    private final List<String> checkDescs = new ArrayList<>();

    private final List<String> errors = new ArrayList<>();

    private final List<CollectDiff> collectDiffs = new ArrayList<>();

    private final Map<String, String> errorInfMap = new LinkedHashMap<>();

    private DynamicObject record;

    public void logBaseInfo(Long org, CollectObjectEnum collectObject, String appNum) {
        this.org = org;
        this.collectObject = collectObject;
        this.appNum = appNum;
    }

    public void logReportDetail(String text) {
        details.add(text);
    }

    public void logTip(String title, String text) {
        tips.add(new String[]{title, text});
    }

    public void logCheckDesc(String text) {
        checkDescs.add(text);
    }

    /**
     * Records the failure, marks the report as in error and saves it, so that the failure is kept.
     */
    public void logError(Throwable e, String text) {
        errors.add(text + " " + e);
        error = true;
        SaveServiceHelper.save(new DynamicObject[]{transfer2Dynamic()});
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setSwCostCenters(List<Long> costCenters) {
        swCostCenters = costCenters;
    }

    public void setSpCostCenters(List<Long> costCenters) {
        spCostCenters = costCenters;
    }

    public void setCuCostCenters(List<Long> costCenters) {
        cuCostCenters = costCenters;
    }

    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }

    /**
     * "billno@entryseq@source bill name" → reason.
     */
    public Map<String, String> getErrorInfMap() {
        return errorInfMap;
    }

    /**
     * The report as a {@code cad_collectreport} record; the same record on every call, refreshed.
     */
    public DynamicObject transfer2Dynamic() {
        if (record == null) {
            record = new DynamicObject(EntityMetadataCache.getDataEntityType("cad_collectreport"));
        }
        record.set("org", org);
        record.set("collectobject", collectObject == null ? null : collectObject.name());
        record.set("appnum", appNum);
        record.set("iserror", error);
        record.set("swcostcenters", join(swCostCenters));
        record.set("spcostcenters", join(spCostCenters));
        record.set("cucostcenters", join(cuCostCenters));
        record.set("reportdetail", String.join("\n", details));
        record.set("checkdesc", String.join("\n", checkDescs));
        record.set("errorinfo", String.join("\n", errors));
        DynamicObjectCollection tipRows = record.getDynamicObjectCollection("tipentry");
        tipRows.clear();
        for (String[] tip : tips) {
            DynamicObject row = tipRows.addNew();
            row.set("title", tip[0]);
            row.set("tip", tip[1]);
        }
        DynamicObjectCollection diffRows = record.getDynamicObjectCollection("diffentry");
        diffRows.clear();
        for (CollectDiff diff : collectDiffs) {
            DynamicObject row = diffRows.addNew();
            row.set("billno", diff.getBillNo());
            row.set("seq", diff.getSeq());
            row.set("billtype", diff.getBillType());
            row.set("reason", diff.getReason());
        }
        return record;
    }

    /**
     * The id the record got when saved, 0 before.
     */
    public long getId() {
        return record == null || record.getPkValue() == null ? 0L : (Long) record.getPkValue();
    }

    private static String join(List<Long> ids) {
        return ids == null ? null : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
