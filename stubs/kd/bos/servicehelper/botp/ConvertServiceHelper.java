/*
 * Each selected key gets one report, which is failed when its source bill is absent. A found bill
 * has its header fields and each named entry collection copied into a new target record, which is
 * saved. With no rule, only a message is set.
 */
package kd.bos.servicehelper.botp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's conversion service. The rule for a pair of entities is the
 * class-path resource botp/&lt;source&gt;-&lt;target&gt;.json: {"fields": {target: source}, and per entry
 * collection of the same name on both sides, "entry": {target: source}}, converted row by row.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        Map<String, Map<String, String>> rule;
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + source + "-" + target + ".json")) {
            if (in == null) {
                result.setMessage("No conversion rule from " + source + " to " + target + ".");
                return result;
            }
            rule = new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ListSelectedRow selectedRow : args.getSelectedRows()) {
            List<DynamicObject> bills = DataStore.find(source, new QFilter("id", "=", selectedRow.getPrimaryKeyValue()).toArray());
            if (bills.isEmpty()) {
                result.getBillReports().add(new SourceBillReport("Source bill " + selectedRow.getPrimaryKeyValue() + " not found."));
                continue;
            }
            DynamicObject bill = bills.get(0);
            DynamicObject targetBill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            rule.forEach((entry, fields) -> {
                if ("fields".equals(entry)) {
                    fields.forEach((to, from) -> targetBill.set(to, bill.get(from)));
                    return;
                }
                DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(entry);
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    DynamicObject targetRow = targetRows.addNew();
                    fields.forEach((to, from) -> targetRow.set(to, row.get(from)));
                }
            });
            DataStore.save(target, targetBill);
            result.getBillReports().add(new SourceBillReport(null));
        }
        return result;
    }
}
