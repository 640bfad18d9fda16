/*
 * Checks the work-hours fee import end to end against the in-memory store. setUp reloads the JSON
 * sample before each test, importFees runs the service for cost centers 301 to 303, and the
 * helpers read fee bills and their carry bills back to check counts and amounts. Loads hand out
 * copies, so a test that changes source rows, rates, parameters or configs saves them first. It
 * then imports again to see how new, changed, stale, posted and failing rows are handled.
 */
package kd.macc.eca.meservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.eca.meservice.api.WorkHoursFeeService;
import kd.macc.eca.meservice.workhours.CreateCostCarryBillAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeContext;
import kd.macc.eca.servicehelper.ServiceFactory;

/**
 * The import jobs, run through ServiceFactory on the sample data: process report PR-001 has son
 * rows 1003 (120 min) and 1004 (1.5 h) of SW cost center 301 and 1006 (90 min) of SP cost center
 * 302; PR-002 has son row 1013 (2 h) of CU cost center 303.
 */
public class WorkHoursFeeServiceTest {

    @Before
    public void setUp() {
        // Replaces the whole store, so records one test saved never reach the next test.
        DataStore.load(getClass().getResourceAsStream("/data/data.json"));
        RequestContext.get().setCurrUserId(1L);
        // Registers progress "p1", the key importFees passes and the first test reads back.
        ProgressHelper.setProgressParam("p1", new ProgressParamDto());
    }

    private Map<String, String> importFees() {
        // Every import covers all three sample cost centers; the returned map carries type,
        // successQty, msg and, where a collect report is made, colReportId.
        return ServiceFactory.getService(WorkHoursFeeService.class)
                .importWorkHoursFee(100L, 10L, 501L, Arrays.asList(301L, 302L, 303L), "eca", "p1");
    }

    private static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    private static DynamicObject feeBill(long sonId) {
        // Takes the first fee bill made from the given son row; an empty result throws
        // ArrayIndexOutOfBoundsException, so a missing bill fails the test here.
        return load("eca_workhoursfee", new QFilter("sonbillentry", "=", sonId))[0];
    }

    private static DynamicObject carryBill(DynamicObject feeBill) {
        // Where several carry bills share the fee bill's id as srcbillid, only the first is
        // returned.
        return load("eca_costcarrybill", new QFilter("srcbillid", "=", feeBill.getPkValue()))[0];
    }

    private static void pushToCarryBills(Object... feeBillIds) {
        // Marks the ids as saved fee bills and runs only the carry-bill action, skipping the
        // import, so a test can push an id that has no fee bill.
        WorkHoursFeeContext context = new WorkHoursFeeContext();
        context.getSaveSuccessWorkHoursFeeList().addAll(Arrays.asList(feeBillIds));
        CreateCostCarryBillAction action = new CreateCostCarryBillAction();
        action.setContext(context);
        action.execute();
    }

    private static void assertAmounts(DynamicObject bill, String... amounts) {
        // The entry row count is checked first, so a missing or extra rate line fails before any
        // amount is compared.
        assertEquals(amounts.length, bill.getDynamicObjectCollection("entryentity").size());
        for (int i = 0; i < amounts.length; i++) {
            // compareTo ignores scale: "100" matches an amount stored as 100.000000.
            assertEquals(0, new BigDecimal(amounts[i]).compareTo(bill.getDynamicObjectCollection("entryentity").get(i).getBigDecimal("amount")));
        }
    }

    /**
     * Sets a field of a process report entry row (found by id) or, with a son row id, of that son row.
     */
    private static void setSourceField(long rowId, String field, Object value) {
        // Changes are made on loaded copies, so only the save at the end makes them visible to the
        // import.
        DynamicObject[] bills = load("sfc_processreportbill");
        for (DynamicObject bill : bills) {
            // Both levels are searched, so one helper sets summary-row fields such as costcenter,
            // trade or zone and son-row fields such as facthour.
            for (DynamicObject row : bill.getDynamicObjectCollection("sumentry")) {
                if (row.getLong("id") == rowId) {
                    row.set(field, value);
                }
                row.getDynamicObjectCollection("sonentry").stream().filter(son -> son.getLong("id") == rowId).forEach(son -> son.set(field, value));
            }
        }
        SaveServiceHelper.save(bills);
    }

    @Test
    public void serviceIsOneInstanceByNameAndInterface() {
        Object service = ServiceFactory.getService("WorkHoursFeeService");
        assertTrue(service instanceof WorkHoursFeeServiceImpl);
        // Lookup by name and by interface must give the very same object.
        assertSame(service, ServiceFactory.getService(WorkHoursFeeService.class));
        // An unknown name must fail with that name in the message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"));
    }

    @Test
    public void importCreatesPricedBillsAndPushesThemToCarryBills() {
        Map<String, String> result = importFees();

        assertEquals("success", result.get("type"));
        // Four bills, one per son row 1003, 1004, 1006 and 1013; the message counts them as new.
        assertEquals("4", result.get("successQty"));
        assertTrue(result.get("msg").contains("新增4条"));
        // SW: cost center 301's own rate of 50 per hour, plus its standard rate of 10 per hour
        assertAmounts(feeBill(1003), "100", "20");
        // SP and CU: the rate without a cost center (key "0"), 40 per hour
        assertAmounts(feeBill(1006), "60");
        // As with 1003 (120 min = 2 h, so 2 × 50 = 100 and 2 × 10 = 20) and 1006 (90 min = 1.5 h,
        // 1.5 × 40 = 60), CU's 2 h × 40 gives 80.
        DynamicObject cuBill = feeBill(1013);
        assertAmounts(cuBill, "80");
        assertEquals(1403L, cuBill.getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
        // One carry bill per fee bill, each with its fee bill's amounts.
        assertEquals(4, load("eca_costcarrybill").length);
        assertAmounts(carryBill(cuBill), "80");
        // The import must drive progress "p1" to completion.
        ProgressParamDto progress = ProgressHelper.getProgressParam("p1");
        assertEquals(progress.getTotal(), progress.getComplete());
    }

    @Test
    public void amountAndRateFollowTheTimeUnitsOfRateAndSourceRow() {
        importFees();
        // a rate per hour over minutes (1003) and over hours (1004): rate × hours = amount
        for (long sonId : new long[]{1003L, 1004L}) {
            for (DynamicObject entry : feeBill(sonId).getDynamicObjectCollection("entryentity")) {
                // Where facthour stays 120 minutes, amount 100 needs a per-minute rate of about
                // 0.833333, the hourly 50 ÷ 60, not the hourly 50 itself.
                BigDecimal rateTimesHours = entry.getBigDecimal("rate").multiply(entry.getBigDecimal("facthour"));
                // Both sides are rounded to 6 decimals because a converted rate such as 0.8333… is
                // not exact, so the product matches only after rounding.
                assertEquals(0, rateTimesHours.setScale(6, RoundingMode.HALF_UP).compareTo(entry.getBigDecimal("amount").setScale(6, RoundingMode.HALF_UP)));
            }
        }
        // 1004 is already in hours: 1.5 × 50 = 75 and 1.5 × 10 = 15.
        assertAmounts(feeBill(1004), "75", "15");
    }

    @Test
    public void rateKeyHoldsTheEnabledDimensions() {
        // trade is an enabled dimension: no rate has trade 62, neither for 302 nor under "0"
        setSourceField(1005L, "trade", 62L);

        Map<String, String> result = importFees();

        // Only 1006 drops, leaving 3 of 4 bills and none for 302, whose only row it is.
        assertEquals("3", result.get("successQty"));
        assertEquals(0, load("eca_workhoursfee", new QFilter("costcenter", "=", 302L)).length);
    }

    @Test
    public void rateKeyKeepsTheParameterOrderOfCustomDimensions() {
        // a HashSet gives area before zone, the parameter names zone first
        DynamicObject[] params = load("bos_appparameter");
        // SysParamHelper keeps this order, so the enabled dimensions are trade, zone, area; role
        // and resource are added as disabled.
        params[0].set("hourexpense", "trade,zone,area");
        SaveServiceHelper.save(params);
        DynamicObject[] rates = load("eca_workhoursrate", new QFilter("id", "=", 601L));
        DynamicObject[] configs = load("cad_collconfig", new QFilter("id", "=", 901L));
        for (String field : new String[]{"zone", "area"}) {
            // The two values differ, so a key listing area before zone differs from one listing
            // zone first, and no rate would match.
            long value = "zone".equals(field) ? 81L : 91L;
            // Rate 601 and summary row 1002 get equal values, and config 901 maps both fields from
            // the summary entry, so only the order of dimensions in the key can break the match.
            rates[0].set(field, value);
            setSourceField(1002L, field, value);
            DynamicObject map = configs[0].getDynamicObjectCollection("mapentry").addNew();
            map.set("targetfield", field);
            map.set("srcfield", "sumentry." + field);
        }
        SaveServiceHelper.save(rates);
        SaveServiceHelper.save(configs);

        importFees();

        // 1003 still gets rate 601's prices only if the key built from the rate and the key built
        // from the row list zone and area in the same order.
        assertAmounts(feeBill(1003), "100", "20");
    }

    @Test
    public void reimportUpdatesChangedBillAndReplacesItsCarryBill() {
        importFees();
        // Kept to show that the re-import replaces the carry bill rather than editing it.
        Object oldCarryId = carryBill(feeBill(1003)).getPkValue();
        // 1003 drops from 120 to 60 minutes: 1 h × 50 = 50 and 1 h × 10 = 10 below.
        setSourceField(1003L, "facthour", 60L);

        Map<String, String> result = importFees();

        // Only the changed bill counts as a success; the other three are unchanged.
        assertEquals("1", result.get("successQty"));
        assertTrue(result.get("msg").contains("修改1条"));
        DynamicObject bill = feeBill(1003);
        assertAmounts(bill, "50", "10");
        assertNotEquals(oldCarryId, carryBill(bill).getPkValue());
        assertAmounts(carryBill(bill), "50", "10");
        // The old carry bill is gone, so the total stays at 4.
        assertEquals(4, load("eca_costcarrybill").length);
    }

    @Test
    public void reimportLeavesBillWhoseCarryBillHasVoucher() {
        importFees();
        DynamicObject carryBill = carryBill(feeBill(1003));
        // A voucher number marks the carry bill as posted.
        carryBill.set("vouchernum", "V001");
        SaveServiceHelper.save(new DynamicObject[]{carryBill});
        setSourceField(1003L, "facthour", 60L);

        Map<String, String> result = importFees();

        // The change is not applied: nothing succeeds, the bill keeps 100 and 20, and the posted
        // carry bill keeps its voucher.
        assertEquals("0", result.get("successQty"));
        assertAmounts(feeBill(1003), "100", "20");
        assertEquals("V001", carryBill(feeBill(1003)).getString("vouchernum"));
    }

    @Test
    public void postedCarryBillIsReversedOnceAndKeptWhenThePushFails() {
        importFees();
        DynamicObject bill = feeBill(1003);
        DynamicObject posted = carryBill(bill);
        posted.set("vouchernum", "V001");
        SaveServiceHelper.save(new DynamicObject[]{posted});
        Object unposted = carryBill(feeBill(1004)).getPkValue();

        // fee bill 1 does not exist, so the push fails after the earlier carry bills were cleared
        assertThrows(KDBizException.class, () -> pushToCarryBills(bill.getPkValue(), feeBill(1004).getPkValue(), 1L));
        // After the failed push, 1004's carry bill still has its old id and the total is still 4,
        // so the clearing was undone.
        assertEquals(unposted, carryBill(feeBill(1004)).getPkValue());
        assertEquals(4, load("eca_costcarrybill").length);

        // Pushing 1003 twice checks that the posted bill is reversed only once and that the second
        // push replaces the first push's new bill.
        pushToCarryBills(bill.getPkValue());
        pushToCarryBills(bill.getPkValue());
        // the posted bill, its one negated copy and the new push
        DynamicObject[] carryBills = load("eca_costcarrybill", new QFilter("srcbillid", "=", bill.getPkValue()));
        assertEquals(3, carryBills.length);
        // Exactly one copy has a billno ending in "-pzcx", the negated one.
        assertEquals(1, Arrays.stream(carryBills).filter(b -> b.getString("billno").endsWith("-pzcx")).count());
    }

    @Test
    public void configWithoutBillsLeavesTheOtherConfigsOfItsMethod() {
        // configs come in hash order, so several runs put the empty ones first
        for (int run = 0; run < 5; run++) {
            // Reloads the sample each run, so every run adds the four bills anew instead of
            // finding them unchanged.
            setUp();
            DynamicObject[] copies = load("cad_collconfig");
            for (int i = 0; i < copies.length; i++) {
                // clearPk drops the ids of the copy and its rows, so saving adds new configs
                // beside the originals.
                copies[i] = CloneUtils.copy(copies[i], true);
                // The suffix keeps each copy's number apart from its original.
                copies[i].set("number", copies[i].getString("number") + "-0");
                // no such field: every row has no hours, so the copy yields no bills
                copies[i].getDynamicObjectCollection("mapentry").get(4).set("srcfield", "sumentry.sonentry.nohour");
            }
            SaveServiceHelper.save(copies);

            // The empty copies must not stop the originals of the same method from yielding their
            // four bills.
            assertEquals("4", importFees().get("successQty"));
        }
    }

    @Test
    public void staleBillsAreDeletedWithTheirCarryBills() {
        importFees();
        // Read before the source row goes, so its id can be checked afterwards.
        DynamicObject removed = feeBill(1004);
        DynamicObject[] bills = load("sfc_processreportbill", new QFilter("id", "=", 1001L));
        // Removes the son row behind the bill read above.
        bills[0].getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("sonentry").remove(1);
        SaveServiceHelper.save(bills);

        Map<String, String> result = importFees();

        assertTrue(result.get("msg").contains("删除1条"));
        assertEquals(0, load("eca_workhoursfee", new QFilter("id", "=", removed.getPkValue())).length);
        assertEquals(0, load("eca_costcarrybill", new QFilter("srcbillid", "=", removed.getPkValue())).length);
        // Three carry bills remain, 4 minus the one deleted.
        assertEquals(3, load("eca_costcarrybill").length);

        // no source rows at all: the period's bills of the cost centers in scope go
        DeleteServiceHelper.delete("sfc_processreportbill", new QFilter[0]);
        result = importFees();

        // The three deletions count as the successes, and no bill of either kind is left.
        assertEquals("3", result.get("successQty"));
        assertEquals(0, load("eca_workhoursfee").length);
        assertEquals(0, load("eca_costcarrybill").length);
    }

    @Test
    public void importStopsWithoutRuleOrRateTable() {
        DeleteServiceHelper.delete("cad_costobjectrule", new QFilter[0]);
        Map<String, String> result = importFees();
        // A missing rule ends the import with a tip and creates no bills.
        assertEquals("tip", result.get("type"));
        assertEquals("没有可用的成本核算对象规则。", result.get("msg"));
        assertEquals(0, load("eca_workhoursfee").length);

        // Restores the sample, so the rules are back and only the rate tables are missing.
        setUp();
        DeleteServiceHelper.delete("eca_workhoursrate", new QFilter[0]);
        result = importFees();
        assertEquals("tip", result.get("type"));
        assertEquals("没有可用的工时费率价目表。", result.get("msg"));
        assertEquals(0, load("eca_workhoursfee").length);
    }

    @Test
    public void rowWithoutCostCenterBecomesSavedDifference() {
        setSourceField(1012L, "costcenter", null);

        Map<String, String> result = importFees();

        assertEquals("confirm", result.get("type"));
        // The other three bills are still made; the row without cost center becomes a difference
        // in the collect report named by colReportId.
        assertEquals("3", result.get("successQty"));
        DynamicObject report = load("cad_collectreport", new QFilter("id", "=", Long.valueOf(result.get("colReportId"))))[0];
        DynamicObject diff = report.getDynamicObjectCollection("diffentry").get(0);
        assertEquals("PR-002", diff.getString("billno"));
        assertEquals(1L, diff.getLong("seq"));
    }

    @Test
    public void failingActionIsReportedOrThrownWhenReportsAreOff() {
        // the rate without a cost center names an unknown time unit, so pricing SP fails
        DynamicObject[] rates = load("eca_workhoursrate", new QFilter("id", "=", 611L));
        rates[0].set("workhoursunit", 7L);
        SaveServiceHelper.save(rates);

        Map<String, String> result = importFees();
        // One failing action leaves no fee bill at all, not even SW's, and the collect report's
        // errorinfo carries the error.
        assertEquals("confirm", result.get("type"));
        assertEquals(0, load("eca_workhoursfee").length);
        DynamicObject[] reports = load("cad_collectreport", new QFilter("id", "=", Long.valueOf(result.get("colReportId"))));
        assertTrue(reports[0].getString("errorinfo").contains("内部系统错误"));

        // System properties are JVM-wide, so the finally clears it for the tests that follow.
        System.setProperty("collectreport.disable", "true");
        try {
            // With reports disabled the same failure reaches the caller as a NullPointerException.
            assertThrows(NullPointerException.class, this::importFees);
        } finally {
            System.clearProperty("collectreport.disable");
        }
    }

    @Test
    public void moreThan900BillsAreSavedInBatches() {
        DynamicObject source = load("sfc_processreportbill", new QFilter("id", "=", 1011L))[0];
        DynamicObject[] copies = new DynamicObject[1000];
        for (int i = 0; i < copies.length; i++) {
            // clearPk gives each copy and its rows new ids on save; the distinct billno keeps the
            // copies apart.
            copies[i] = CloneUtils.copy(source, true);
            copies[i].set("billno", "PR-C" + i);
        }
        SaveServiceHelper.save(copies);

        Map<String, String> result = importFees();

        // 1004 is the four sample bills plus exactly one per copy.
        assertEquals("1004", result.get("successQty"));
        assertEquals(1004, load("eca_workhoursfee").length);
        assertEquals(1004, load("eca_costcarrybill").length);
    }
}
