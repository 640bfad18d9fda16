/*
 * Turns source rows into work-hour fee collection bills ("eca_workhoursfee") and keeps the stored
 * bills in step with them. dealExistsManu matches stored bills to source rows by a
 * sourceid-entry-sonentry key. It hands back the bills to update through changePlannedMap and
 * deletes the rest, except those that a carry-forward bill with a voucher number refers to.
 * calWorkHoursFee finds a rate price list and a cost object for a target bill and fills its entry
 * amounts, while setValuePlanData, updateData and save fill, merge and persist the bills. Deletion
 * counts and saved ids accumulate in the shared WorkHoursFeeContext returned by
 * getWorkHoursFeeContext.
 */
package kd.macc.eca.meservice.workhours;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.BaseDataCompareDiffHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.TimeConverter;

public class BaseImportDataAction extends AbstractWorkHoursFeeAction{

	private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

	/**
	 * Header fields, and on the next line entry fields, that compareIsExistSame hands to the
	 * comparison helper; fields outside these two lists take no part in the comparison.
	 */
	private String[] billFieldNames = {"org", "costcenter", "costaccount", "trade", "role", "resource", "period",
			"sourceid", "sourcebillentry"};
	private String[] entryFieldNames = {"subelement", "workhour", "facthour", "costobject", "project", "rate", "amount"};

	@Override
	protected void doExecute() {

	}

	/**
	 * Returns the keys of the stored bills whose sourceid is among the given source rows, each
	 * built as sourceid-sourcebillentry-sonbillentry, e.g. 101-202-303. As side effects,
	 * existBillNos receives every matched bill number, changePlannedMap receives the fully loaded
	 * bill for each key whose son entry is still present, and costCarryBillVoucher is filled for
	 * the matched bills.
	 */
	protected Set<String> dealExistsManu(Long acctOrg, Long costAccountId, List<Long> costCenters, List<DynamicObject> manuBill,
			Set<String> existKeySet, Map<String, DynamicObject> changePlannedMap,Map<Long, String> costCarryBillVoucher, List<String> existBillNos) {
		Set<String> needReturnInfo = new HashSet<>(16);
		Set<Long> sourceIdSet = new HashSet<>(16);
		Set<Long> sourceEntryIdSet = new HashSet<>(16);
		Set<Long> sonEntryIdSet = new HashSet<>(16);
		String sign = "-";
		for(DynamicObject manu:manuBill){
			sourceIdSet.add(manu.getLong("id"));
			sourceEntryIdSet.add(manu.getLong("entryId"));
			sonEntryIdSet.add(manu.getLong("sonid"));
		}
		// With no source rows at all, deleteAll removes the stored bills of this org, cost account
		// and cost centers instead, and an empty key set is returned.
		if(sourceIdSet.isEmpty() || sourceEntryIdSet.isEmpty()){
			deleteAll(acctOrg, costAccountId, costCenters);
			return needReturnInfo;
		}
		QFilter qFilter = new QFilter("sourceid","in",sourceIdSet);
		DynamicObjectCollection existPlans = QueryServiceHelper.query("eca_workhoursfee", "id,billno,sourceid,sourcebillentry,sonbillentry", new QFilter[] {qFilter});
		existPlans.forEach(p->existBillNos.add(p.getString("billno")));
		logger.info("工时费用归集-处理源单-已存在的工时费用归集单：{}",existBillNos);
		if(existPlans.size() == 0){
			return needReturnInfo;
		}
		Map<Long, DynamicObject> plannedMap = getPlannedMap(existPlans);
		Set<Long> needDeleteIds = new HashSet<>(16);
		HashSet<Long> existWorkHourIdSets = new HashSet<>();
		for(DynamicObject planned:existPlans){
			Long sourcebillentryId = planned.getLong("sourcebillentry");
			Long sonbillentryId = planned.getLong("sonbillentry");
			String key = planned.getLong("sourceid") + sign+sourcebillentryId+sign+sonbillentryId;
			needReturnInfo.add(key);
			existWorkHourIdSets.add(planned.getLong("id"));
			// A stored bill whose son entry no longer appears in the source rows is marked for
			// deletion; otherwise its loaded copy is kept under its key so the caller can update
			// it.
			if(!sonEntryIdSet.contains(sonbillentryId)){
				needDeleteIds.add(planned.getLong("id"));
			}else{
				changePlannedMap.put(key, plannedMap.get(planned.getLong("id")));
			}
		}

		logger.info("工时费用归集-处理源单-需要删除的工时费用归集单:{}",needDeleteIds);
		// getCostCarryBillVoucher fills and returns the very map it receives, so the caller's map
		// also ends up holding the voucher numbers.
		costCarryBillVoucher = getCostCarryBillVoucher(existWorkHourIdSets, costCarryBillVoucher);
		//剔除已生成核算结转单和凭证的工时费用归集单，即不能删除
		needDeleteIds.removeAll(costCarryBillVoucher.keySet());
		if(needDeleteIds.size() > 0){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eca_workhoursfee"), needDeleteIds.toArray(new Long[0]));
			// Carry-forward bills that point at the removed fee bills are deleted with them, and
			// the context's delete counter grows by the number of fee bills removed.
			DeleteServiceHelper.delete("eca_costcarrybill", new QFilter[] {new QFilter("srcbillid", "in", needDeleteIds)});
			getWorkHoursFeeContext().setDelNum(getWorkHoursFeeContext().getDelNum()+needDeleteIds.size());
		}
		return needReturnInfo;
	}

	/**
	 * 获取已存在的工时费用归集单
	 * @param plannedBill
	 * @return
	 */
	protected Map<Long, DynamicObject> getPlannedMap(DynamicObjectCollection plannedBill){
		// Reloads the queried rows as full bills with all fields and entries, keyed by id, so that
		// they can be edited and saved; the set removes duplicate ids first.
		Map<Long, DynamicObject> resultMap = new HashMap<>(16);
		Set<Long> ids = new HashSet<>(16);
		plannedBill.forEach(p->ids.add(p.getLong("id")));
		DynamicObject[] planneds = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eca_workhoursfee"));
		for(DynamicObject planned:planneds){
			resultMap.put(planned.getLong("id"), planned);
		}
		return resultMap;
	}

	/**
	 * 计算工时费用分摊金额
	 * @param srcBill
	 * @param compareData
	 * @param targetBill
	 * @param workHoursRateMap
	 * @param context
	 * @param existCostObjectMap
	 * @param collConfigRuleMappingMap
	 * @param costCarryBillVoucher
	 * @return
	 */
	protected String calWorkHoursFee(DynamicObject srcBill, DynamicObject compareData,DynamicObject targetBill, Map<String, DynamicObject> workHoursRateMap, WorkHoursFeeContext context,
			Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, HashMap<Long,String> costCarryBillVoucher) {

		// A non-null compareData marks an update: its entries become the base entries, and the
		// target's own entry collection is emptied and rebuilt from them. The method returns null
		// on success, or a localized message that ends the import of this source row.
		Boolean isUpdateData = compareData != null;

		//1.匹配工时费率价目表
		long costcenterId = getDyId(targetBill, "costcenter");
		List<String> hourExpenses = context.getWorkHoursFeeArgs().getHourExpenses();
		long trade = getDyId(targetBill, "trade");
		long resource = getDyId(targetBill, "resource");
		Object role = targetBill.get("role");
		// A missing role adds a single space to the key instead of being skipped, and a base-data
		// role adds its primary key.
		if(role == null) {
			role = " ";
		}else if(role instanceof DynamicObject) {
			role = ((DynamicObject)role).getPkValue();
		}
		// The key is '@' plus each selected dimension, fixed in trade, role, resource order, then
		// the other listed fields in list order. For example, trade 5 and resource 7 selected with
		// cost center 100 give 100@5@7, and on a miss 0@5@7 is tried.
		StringBuilder sg = new StringBuilder();
		//行业
		if(hourExpenses.contains(HourExpenseEnum.TRADE.getValue())) {
			sg.append('@').append(trade);
		}
		//岗位
		if(hourExpenses.contains(HourExpenseEnum.ROLE.getValue())) {
			sg.append('@').append(role);
		}
		//资源
		if(hourExpenses.contains(HourExpenseEnum.RESOURCE.getValue())) {
			sg.append('@').append(resource);
		}
		for(String hourExpense:hourExpenses) {
			String customkey = hourExpense.toLowerCase().trim();
			if(CadEmptyUtils.isEmpty(customkey) || "trade".equals(customkey) || "role".equals(customkey) || "resource".equals(customkey)) {
				continue;
			}
			// Custom dimension fields go through getDyId, so a field that is empty or holds
			// neither a base-data object nor a Long adds @0.
			long customValue = getDyId(targetBill, customkey);
			sg.append('@').append(customValue);
		}
		String key = sg.toString();
		String rateKey = costcenterId + key;
		// A price list stored under the bill's cost center takes precedence over the one stored
		// under cost center 0.
		DynamicObject workHoursRate = workHoursRateMap.get(rateKey);
		if (workHoursRate == null) {
			rateKey = "0" + key;
			workHoursRate = workHoursRateMap.get(rateKey);
		}
		if (workHoursRate == null) {
			logger.info("源单{}行号{} key{}未找到匹配的工时费率价目表",srcBill.getString("billno"),srcBill.getString("entryseq"),rateKey);
			return String.format(ResManager.loadKDString("源单“%1$s”行号%2$s未找到匹配的工时费率价目表，该单导入结束。", "BaseImportDataAction_6", "macc-eca-mservice" , new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq"));
		}

		//费用要素
		Object element = workHoursRate.get("element");
		Object subelement = workHoursRate.get("subelement");

		// Trade and resource are written back as ids, and role as its primary key or the space
		// placeholder.
		targetBill.set("trade", trade);
		targetBill.set("role", role);
		targetBill.set("resource", resource);

		//2.匹配成本核算对象
		Long accountOrgId = context.getWorkHoursFeeArgs().getAccountOrgId();
		logger.info("匹配成本核算对象，成本中心->{}",costcenterId);

		//核算组织+成本中心
		Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrgId) + String.valueOf(costcenterId));
		if (CadEmptyUtils.isEmpty(matInfoList)) {
			matInfoList = existCostObjectMap.get(String.valueOf(accountOrgId));
		}
		if (CadEmptyUtils.isEmpty(matInfoList)) {
			return String.format(ResManager.loadKDString("核算组织“%1$s”、成本中心“%2$s”没有对应的成本核算对象，该单导入结束。", "BaseImportDataAction_7", "macc-eca-mservice" , new Object[0]), accountOrgId,costcenterId);
		}
		// Within the group, the cost object is found by the key built from the source row's mapped
		// fields; an empty mapping yields the empty key.
		String costObjectHashCode = getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);

		DynamicObject costObject = matInfoList.get(costObjectHashCode);
		if (costObject == null) {
			return String.format(ResManager.loadKDString("源单“%1$s”行号%2$s没有对应的成本核算对象，该单导入结束。", "BaseImportDataAction_8", "macc-eca-mservice" , new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq"));
		}

		//3.计算分摊系数
		BigDecimal rateminuteValue = TimeConverter.convertPriceByConversionFactor(workHoursRate.getLong("workhoursunit.id"), 9L, BigDecimal.ONE);
		BigDecimal qty = workHoursRate.getBigDecimal("qty");
		if(qty == null) {
			qty = BigDecimal.ZERO;
		}
		DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");

		DynamicObjectCollection entrys= null;
		if(isUpdateData){
			entrys = compareData.getDynamicObjectCollection("entryentity");
		} else {
			entrys = entryentity;
		}

		if(isUpdateData){
			entryentity.clear();
		}

		// entryList holds only entries still to be added: the recalculated base entries in the
		// update case, because the target collection was cleared, and the extra standard-rate
		// lines in both cases.
		ArrayList<DynamicObject> entryList = new ArrayList<>();
		for(DynamicObject entry :entrys) {
			BigDecimal facthour = entry.getBigDecimal("facthour");
			// A zero or empty actual hour stops the whole row; base entries handled earlier in the
			// loop keep the values already set.
			if(CadEmptyUtils.isEmpty(facthour)) {
				return String.format(ResManager.loadKDString("源单“%1$s”行号%2$s转换成工时费用归集后,实际工时为零,请检查。", "BaseImportDataAction_9", "macc-eca-mservice" , new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq"));
			}
			long workhourId = getDyId(entry, "workhour");
			BigDecimal minuteValue = TimeConverter.convertPriceByConversionFactor(workhourId, 9L, BigDecimal.ONE);
			if(CadEmptyUtils.isEmpty(minuteValue) || CadEmptyUtils.isEmpty(workhourId)) {
				return String.format(ResManager.loadKDString("源单“%1$s”行号%2$s“时间单位”转换为分钟时转换系数为空，请检查。", "BaseImportDataAction_10", "macc-eca-mservice" , new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq"));
			}
			// amount = qty re-expressed per minute × facthour ÷ one entry unit re-expressed per
			// minute, at 10 decimals; e.g. qty 50 per hour (1/60 per minute) and facthour 120 in
			// minutes (1) give 50/60×120÷1 = 100, the same as 50 per hour for 2 hours.
			entry.set("amount", rateminuteValue.multiply(qty).multiply(facthour).divide(minuteValue, 10, RoundingMode.HALF_UP));
			// The rate uses the same factors without facthour, e.g. 50 per hour with minute
			// entries gives 50 × 1/60 ÷ 1, about 0.8333333333.
			entry.set("rate", qty.multiply(rateminuteValue).divide(minuteValue, 10, RoundingMode.HALF_UP));
			entry.set("costobject", costObject.get("id"));
			entry.set("project", costObject.get("projectnumber"));
			entry.set("subelement", subelement);
			entry.set("element", element);
			if(isUpdateData){
				entryList.add(entry);
			}

		}
		// 按费率价目表分录的标准费率追加分录
		DynamicObjectCollection workHoursRateEntrys = workHoursRate.getDynamicObjectCollection("entryentity");
		// Each price-list entry adds one line per base entry, copying its cost object, project,
		// unit and hours and using stdrate (zero when null) in place of qty. For example, 2 base
		// entries and 3 price-list entries end with 2 + 6 = 8 lines.
		for(DynamicObject workHoursRateEntry:workHoursRateEntrys) {
			BigDecimal stdrate = workHoursRateEntry.getBigDecimal("stdrate");
			if(stdrate == null) {
				stdrate = BigDecimal.ZERO;
			}
			for(DynamicObject workHoursEntry:entrys) {
				DynamicObjectType entryType = workHoursEntry.getDynamicObjectType();
				DynamicObject addEntry = new DynamicObject(entryType);
				long workhourId = getDyId(workHoursEntry, "workhour");
				BigDecimal minuteValue = TimeConverter.convertPriceByConversionFactor(workhourId, 9L, BigDecimal.ONE);
				BigDecimal facthour = workHoursEntry.getBigDecimal("facthour");
				addEntry.set("costobject", workHoursEntry.get("costobject"));
				addEntry.set("project", workHoursEntry.get("project"));
				addEntry.set("subelement", workHoursRateEntry.get("entrysubelement"));
				addEntry.set("element", workHoursRateEntry.get("entryelement"));
				addEntry.set("workhour", workhourId);
				addEntry.set("rate", stdrate.multiply(rateminuteValue).divide(minuteValue, 10, RoundingMode.HALF_UP));
				addEntry.set("facthour", facthour);
				addEntry.set("amount", rateminuteValue.multiply(stdrate).multiply(facthour).divide(minuteValue, 10,RoundingMode.HALF_UP));
				entryList.add(addEntry);
			}
		}
		entryentity.addAll(entryList);

		return null;
	}

	/**
	 * Builds the filter from org, cost account and cost centers, adding each condition only when
	 * its argument is non-empty; without an org it uses org -1. Nothing is deleted when the cost
	 * account has no current period, and bills that a carry-forward bill with a voucher number
	 * refers to are kept.
	 */
	protected void deleteAll(Long acctOrg, Long costAccountId, List<Long> costCenters){
		// 查询出当前核算组织、成本账簿、成本中心及当前期间下已存在的工时费用归集单
		QFilter qfOrgAndCostCenter = new QFilter("org", "=", -1L);
		if (!CadEmptyUtils.isEmpty(acctOrg)) {
			qfOrgAndCostCenter = new QFilter("org", "=", acctOrg);
		}
		if(!CadEmptyUtils.isEmpty(costAccountId)) {
			qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costaccount", "=", costAccountId));
		}
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
		}
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if(currentPeriod == null){
			return;
		}
		qfOrgAndCostCenter.and(new QFilter("period","=",currentPeriod.getPkValue()));
		DynamicObjectCollection plannedBill = QueryServiceHelper.query("eca_workhoursfee", "id", new QFilter[] {qfOrgAndCostCenter});
		Set<Long> deleteIds = new HashSet<>(16);
		plannedBill.forEach(p->deleteIds.add(p.getLong("id")));
		// 收集已生成核算结转单和凭证的工时费用归集单
		Map<Long, String> costCarryMap = getCostCarryBillVoucher(deleteIds, new HashMap<>());
		//剔除已生成核算结转单和凭证的工时费用归集单，即不能删除
		deleteIds.removeAll(costCarryMap.keySet());
		if(!CadEmptyUtils.isEmpty(deleteIds)){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eca_workhoursfee"), deleteIds.toArray(new Long[0]));
			DeleteServiceHelper.delete("eca_costcarrybill", new QFilter[] {new QFilter("srcbillid", "in", deleteIds)});
		}
		// The counter is updated even when nothing was deleted, in which case it adds zero.
		getWorkHoursFeeContext().setDelNum(getWorkHoursFeeContext().getDelNum()+deleteIds.size());

	}

	/**
	 * 获取已生成核算结转单凭证的工时费用归集单及其凭证号
	 * @param existWorkHourIdSets
	 * @param existEntryCarryMap
	 * @return
	 */
	protected Map<Long, String> getCostCarryBillVoucher(Set<Long> existWorkHourIdSets,
			Map<Long, String> existEntryCarryMap ){
		// An empty id set returns the given map untouched. Only carry-forward rows with a
		// non-empty voucher number are recorded, and when one fee bill has several such rows, the
		// last row read wins.
		if(CadEmptyUtils.isEmpty(existWorkHourIdSets)) {
			return existEntryCarryMap;
		}
		QFilter qFilter = new QFilter("srcbillid", "in", existWorkHourIdSets);
		try(DataSet rows = QueryServiceHelper.queryDataSet("getCostCarryBill", "eca_costcarrybill", "srcbillid,vouchernum",new QFilter[] {qFilter},null)) {
			while(rows.hasNext()) {
				Row next = rows.next();
				Long srcbillid = next.getLong("srcbillid");
				String vouchernum = next.getString("vouchernum");
				if(CadEmptyUtils.isEmpty(vouchernum)) {
					continue;
				}
				existEntryCarryMap.put(srcbillid, vouchernum);
			}
		}
		return existEntryCarryMap;
	}

	/**
	 * 收集实体的字段
	 * @param entryName
	 * @return
	 */
	protected Set<String> getPropertys(String entryName){
		// Returns the field names that the named entity's metadata declares.
		return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
	}

	/**
	 * Saves all bills in one operation. On failure, the handler's message is logged and thrown as
	 * KDBizException, so nothing is recorded; otherwise the ids that saved are appended to the
	 * context list.
	 */
	protected void save(List<DynamicObject> plannedBills) {
		//保存
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", "eca_workhoursfee", plannedBills.toArray(new DynamicObject[0]) , OperateOption.create());
		if(!operateResult.isSuccess()) {
			String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
			logger.error("保存失败。"+errorInfo);
			throw new KDBizException(errorInfo);
		}
		List<Object> successPkIds = operateResult.getSuccessPkIds();
		getWorkHoursFeeContext().getSaveSuccessWorkHoursFeeList().addAll(successPkIds);
	}

	/**
	 * 用目标单据的字段更新已存在的单据
	 * @param plan
	 * @param targetBill
	 */
	protected void updateData(DynamicObject plan, DynamicObject targetBill) {
		// Header fields are copied from targetBill except billno, creator and createtime, so an
		// updated bill keeps its number and creation stamp.
		Set<String> propertys = EntityPropertyHelper.getPropertys("eca_workhoursfee");
		HashSet<String> notUpdateFieldSet = Sets.newHashSet("billno","creator","createtime");
		for(String property:propertys){
			if(notUpdateFieldSet.contains(property)){
				continue;
			}
			plan.set(property,targetBill.get(property));
		}

		DynamicObjectCollection entryentity = plan.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection targetBillEntrys = targetBill.getDynamicObjectCollection("entryentity");
		// The entry collection is resized to the target's count before copying: extra entries are
		// dropped from the front and missing ones are appended empty. For example, 5 stored and 3
		// target entries lose the first 2, and the remaining 3 are overwritten.
		int diffnum = entryentity.size() - targetBillEntrys.size();
		if(diffnum > 0){
			Iterator<DynamicObject> iterator = entryentity.iterator();
			while(iterator.hasNext() && diffnum!=0){
				iterator.next();
				diffnum --;
				iterator.remove();
			}
		}else if(diffnum < 0){
			while(diffnum !=0){
				diffnum++;
				entryentity.addNew();
			}
		}

		// Entry fields are copied by index, so stored and target entries are paired by position,
		// not by id.
		Set<String> entryPropertys = EntityPropertyHelper.getEntryPropertys("eca_workhoursfee", "entryentity");
		int size = entryentity.size();
		for(int i=0;i<targetBillEntrys.size();i++){
			DynamicObject targetBillEntry = targetBillEntrys.get(i);
			if(i < size){
				DynamicObject entry = entryentity.get(i);
				for(String entryProperty:entryPropertys) {
					entry.set(entryProperty, targetBillEntry.get(entryProperty));
				}
			}

		}

	}

	/**
	 * 为工时费用归集单赋值
	 * @param srcBill
	 * @param workHour
	 * @param workHoursFeeContext
	 */
	protected void setValuePlanData(DynamicObject srcBill,DynamicObject workHour, WorkHoursFeeContext workHoursFeeContext) {
		// 1.设置基础字段信息
		WorkHoursFeeArgs workHoursFeeArgs = workHoursFeeContext.getWorkHoursFeeArgs();
		// Org, cost account, currency and period come from the run arguments, and sourceid and
		// sourcebillentry tie the bill to its source row for the key built in dealExistsManu. The
		// status is always set to "C".
		workHour.set("org", workHoursFeeArgs.getAccountOrgId());
		workHour.set("costaccount", workHoursFeeArgs.getCostAccountId());
		workHour.set("currency", workHoursFeeArgs.getCurrencyId());
		workHour.set("period", workHoursFeeArgs.getPeriodId());
		workHour.set("sourceid", srcBill.getLong("id"));//源单
		workHour.set("sourcebillentry", srcBill.getLong("entryId"));//源单
		workHour.set("billstatus", "C");

		// 2.设置创建、修改、审核等信息
		Date now = TimeServiceHelper.now();
		long currUserId = RequestContext.get().getCurrUserId();
		// Creator and create time are set only when the bill has no creator yet, so updates keep
		// them. Modifier and auditor are always the current user, and the biz and book dates are
		// filled only while still empty.
		Object creator = workHour.get("creator");
		if (creator == null) {
			workHour.set("creator", currUserId);
			workHour.set("createtime", now);
		}
		workHour.set("modifier", currUserId);
		workHour.set("modifytime", now);
		workHour.set("auditor", currUserId);
		workHour.set("auditdate", now);
		if (workHour.get("bizdate") == null) {
			workHour.set("bizdate", now);
		}
		if (workHour.get("bookdate") == null) {
			workHour.set("bookdate", now);
		}

	}

	/**
	 * Returns the helper's flag for the two bills, compared over billFieldNames and
	 * entryFieldNames only.
	 */
	protected Boolean compareIsExistSame(DynamicObject plan, DynamicObject targetBill) {
		return BaseDataCompareDiffHelper.recentDataDiffFlag(plan,targetBill,billFieldNames,entryFieldNames);
	}

	/**
	 * Reduces a field to a long id: the primary key of a base-data object, the value itself when
	 * it is a Long, and otherwise 0, including for a null value or an empty field name.
	 */
	protected Long getDyId(DynamicObject dy, String fieldName) {
		if(CadEmptyUtils.isEmpty(fieldName)) {
			return 0L;
		}
		Object value = dy.get(fieldName);
		if(value instanceof DynamicObject) {
			return (Long)((DynamicObject)value).getPkValue();
		}else if(value instanceof Long) {
			return (Long) value;
		}
		return 0L;
	}

	/**
	 * Builds the cost-object key by joining the mapped source fields' values with '@' in the
	 * TreeMap's sorted key order. For example, mapped values x and then
	 * sumentry.mroorderentryid.bdproject give srcBill's x value, '@', and the project from the
	 * process report. The key is empty when the mapping is empty or no report row is found.
	 */
	private String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, TreeMap<String, String> collConfigRuleMappingMap) {
		String srcStr = "";
		if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
			return srcStr;
		}

		//查询工序汇报单分录的项目字段
		QFilter[] filters = new QFilter[] {new QFilter("id", "=", srcBill.getLong("id")),
				new QFilter("sumentry.id", "=", srcBill.getLong("entryId"))};
		logger.info("工序汇报单ID:{}",srcBill.getString("id")+"@"+srcBill.getString("entryId"));
		String selectFields = "sumentry.mroorderentryid.bdproject AS project";
		DynamicObject reportBill = QueryServiceHelper.queryOne("sfc_processreportbill", selectFields, filters);
		if(reportBill == null){
			return srcStr;
		}
		// The source property names are gathered only for the log line below.
		DataEntityPropertyCollection cols = srcBill.getDataEntityType().getProperties();

		//源单字段
		StringBuilder sg = new StringBuilder();
		for (IDataEntityProperty col : cols) {
			sg.append(col.getName());
			sg.append(',');
		}
		logger.info("源单字段：{}",sg.toString());

		for (Map.Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
				String srcField =  configRule.getValue();
				// The separator is added only once srcStr is non-empty, so when the leading values
				// are empty, the key starts at the first non-empty value with no leading '@'.
				if(CadEmptyUtils.isEmpty(srcStr)){
					if("sumentry.mroorderentryid.bdproject".equals(srcField)){
						srcStr = reportBill.getString("project");
						logger.info("project:{}",reportBill.getString("project"));
					}else {
						logger.info("成本核算对象匹配信息源单字段：{}",srcField);
						srcStr = srcBill.getString(srcField);
					}
				}else {
					if("sumentry.mroorderentryid.bdproject".equals(srcField)){
						srcStr += ("@" + (reportBill.getString("project")));
						logger.info("project:{}",reportBill.getString("project"));
					}else {
						logger.info("成本核算对象匹配信息源单字段：{}",srcField);
						srcStr += ("@" + (srcBill.getString(srcField)));
					}
				}
		}
		return srcStr;
	}
}
