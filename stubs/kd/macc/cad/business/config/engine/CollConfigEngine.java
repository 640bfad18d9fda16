/*
 * Each enabled config of the org for the target entity gets its mapentry field map, its rule map
 * and empty result slots. These are registered before conversion, so a failing config still
 * appears; its exception is kept as an "err" message while the rest go on. Conversion loads the
 * org's source bills and flattens every entry row, or every son row when sonentry is set, into a
 * row. That row holds the ids, billno, entryseq (the row's seq, or its 1-based position when seq
 * is 0) and each source field, read by prefix from the son row, entry row or header. Each flat row
 * maps into a new target with one entryentity row, and rows whose cost center is set but not
 * listed are dropped.
 */
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Replacement for the cost-accounting base module: turns source bill rows into target records by
 * the org's enabled collection configs ({@code cad_collconfig}) for one target entity.
 */
public class CollConfigEngine {

    private final Long org;

    private final List<Long> costCenters;

    private final String targetEntity;

    private CollConfigEngine(Long org, Long[] costCenters, String targetEntity) {
        this.org = org;
        this.costCenters = Arrays.asList(costCenters);
        this.targetEntity = targetEntity;
    }

    /**
     * Cost account, period, manufacturing org, rules and app are not used here: the source rows are
     * all those of the org.
     */
    public static CollConfigEngine buildEngine(Long org, Long costAccount, Long period, Long manuOrg, Long[] costCenters,
            String targetEntity, Map<String, DynamicObject> rules, String appNum) {
        return new CollConfigEngine(org, costCenters, targetEntity);
    }

    /**
     * Converts the source rows of each config; rows with no cost center are converted and also
     * recorded in the report's error-info map. The last two arguments are not used.
     */
    public TransferResult getTargetDynamicObject(CollectReport report, Object x, Object y) {
        TransferResult result = new TransferResult();
        QFilter filter = new QFilter("org", "=", org).and(new QFilter("enable", "=", "1")).and(new QFilter("targetbill", "=", targetEntity));
        for (DynamicObject config : BusinessDataServiceHelper.load("cad_collconfig", "id", filter.toArray())) {
            Map<String, String> mapping = new LinkedHashMap<>();
            for (DynamicObject row : config.getDynamicObjectCollection("mapentry")) {
                mapping.put(row.getString("targetfield"), row.getString("srcfield"));
            }
            Map<String, String> ruleMapping = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE);
            Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
            List<Map<String, Object>> messages = new ArrayList<>();
            result.getConfigSrcAndTargetBillMap().put(config, rows);
            result.getCollConfigMappingMap().put(config.getLong("id"), mapping);
            result.getCollConfigRuleMappingMap().put(config.getLong("id"), ruleMapping);
            result.getConfigTransferResultMap().put(config, messages);
            try {
                convert(config, mapping, ruleMapping, rows, report);
                messages.add(Collections.<String, Object>singletonMap("tip", String.format(ResManager.loadKDString(
                        "归集配置方案“%1$s”转换源单数据%2$s条。", "CollConfigEngine_0", "macc-cad-business"), config.getString("number"), rows.size())));
            } catch (RuntimeException e) {
                messages.add(Collections.<String, Object>singletonMap("err", e));
            }
        }
        return result;
    }

    private void convert(DynamicObject config, Map<String, String> mapping, Map<String, String> ruleMapping,
            Map<DynamicObject, DynamicObject> rows, CollectReport report) {
        String entry = config.getString("sourceentry");
        String son = config.getString("sonentry");
        boolean hasSon = son != null && !son.trim().isEmpty();
        Set<String> srcFields = new LinkedHashSet<>(mapping.values());
        srcFields.addAll(ruleMapping.values());
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billno", "entryId", "entryseq", "sonid"));
        fields.addAll(srcFields);
        String srcEntity = config.getString("sourcebill.number");
        DynamicObjectType rowType = new DynamicObjectType(srcEntity);
        fields.forEach(rowType::addField);
        Set<String> select = new LinkedHashSet<>(Arrays.asList("id", "billno"));
        select.addAll(srcFields);
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        String reason = ResManager.loadKDString("源单行没有成本中心。", "CollConfigEngine_1", "macc-cad-business");
        QFilter filter = new QFilter("org", "=", org);
        for (DynamicObject bill : BusinessDataServiceHelper.load(srcEntity, String.join(",", select), filter.toArray())) {
            long index = 0;
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                index++;
                List<DynamicObject> sonRows = hasSon ? entryRow.getDynamicObjectCollection(son) : Collections.<DynamicObject>singletonList(null);
                for (DynamicObject sonRow : sonRows) {
                    DynamicObject src = new DynamicObject(rowType);
                    src.set("id", bill.getPkValue());
                    src.set("billno", bill.get("billno"));
                    src.set("entryId", entryRow.getPkValue());
                    src.set("entryseq", entryRow.getLong("seq") == 0 ? index : entryRow.getLong("seq"));
                    src.set("sonid", sonRow == null ? 0L : sonRow.getPkValue());
                    for (String field : srcFields) {
                        if (hasSon && field.startsWith(entry + "." + son + ".")) {
                            src.set(field, sonRow.get(field.substring(entry.length() + son.length() + 2)));
                        } else if (field.startsWith(entry + ".")) {
                            src.set(field, entryRow.get(field.substring(entry.length() + 1)));
                        } else {
                            src.set(field, bill.get(field));
                        }
                    }
                    DynamicObject target = new DynamicObject(targetType);
                    DynamicObject targetRow = target.getDynamicObjectCollection("entryentity").addNew();
                    mapping.forEach((targetField, srcField) -> {
                        if (targetField.startsWith("entryentity.")) {
                            targetRow.set(targetField.substring("entryentity.".length()), src.get(srcField));
                        } else {
                            target.set(targetField, src.get(srcField));
                        }
                    });
                    target.set("sonbillentry", src.get("sonid"));
                    long costCenter = target.getLong("costcenter");
                    if (costCenter != 0 && !costCenters.contains(costCenter)) {
                        continue;
                    }
                    if (costCenter == 0) {
                        report.getErrorInfMap().put(src.getString("billno") + "@" + src.getString("entryseq") + "@" + config.getString("sourcebill.name"), reason);
                    }
                    rows.put(src, target);
                }
            }
        }
    }
}
