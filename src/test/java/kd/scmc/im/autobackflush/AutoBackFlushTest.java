/*
 * Checks automatic backflush by running scenario files and searching the printed transcript for
 * calls, operation results and the final dump of saved bills. Several tests run the same scenario
 * file again on their own. Assertions after the "== im_mdc_mftproorder" marker look only at the
 * bill dump that follows it. The expected strings hold exact Chinese messages and JSON key order,
 * so changing either breaks the tests.
 */
package kd.scmc.im.autobackflush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Automatic backflush through MdcCheckMftorderService.batchAutoBackFlush and the StockBackFlushUtils / ReserveBackFlushUtils / TailDiffBackFlush parts it runs. */
class AutoBackFlushTest {

    private static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences, including one at the very end; for example "a,b," with "," gives
        // 3 pieces, so 2. Pattern.quote makes braces and dots in the part literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** conversions-services-core #11: the in-bill row is pushed, saved, submitted and audited; the row with nothing left is refused; a second run rolls the first pick bill back. The default extension (forms-backflush #20, AutoBackFlushExt) leaves the result message as it is. */
    @Test
    void autoBackflushPushesAuditsAndRollsBack() {
        String out = Scenarios.run("autobackflush/inbill-autobackflush.json");
        // Each of the two runs reports partial success for bill 7001, row 1.
        assertEquals(2, count(out, "call: scmc/im/MdcCheckMftorderService.batchAutoBackFlush -> {\"7001\":\"MI-1：第1行分录 部分倒冲成功。"), out);
        assertTrue(out.contains("第2行分录没有需要倒冲的数据。\"}"), out);
        // One audit per run; the unaudit and the delete are the rollback of the first run's pick
        // bill.
        assertEquals(2, count(out, "operate: audit im_mdc_mftproorder: success=true"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_mftproorder: success=true"), out);
        assertTrue(out.contains("operate: delete im_mdc_mftproorder: success=true"), out);
        // PO-0 and the pick bill of the second run are left
        String bills = out.substring(out.indexOf("== im_mdc_mftproorder"));
        // Two audited pick bills remain in the dump, one of them tied to row 70011 of MI-1.
        assertEquals(2, count(bills, "\"billstatus\":\"C\""), bills);
        assertTrue(bills.contains("\"srcbillentryid\":70011,\"srcbillnumber\":\"MI-1\""), bills);
    }

    /** conversions-services-core #35: the readers give each component's amount due and issued, so the status update writes all (C), part (B) and no backflush (F). */
    @Test
    void readersGiveBackflushStatuses() {
        String out = Scenarios.run("autobackflush/bfstatus.json");
        // An empty message for each bill means no error for it.
        assertTrue(out.contains("batchAutoBackFlushAndUpdateStatus -> {\"7000\":\"\",\"7002\":\"\"}"), out);
        // Row 70001 is fully backflushed (C), 70021 partly (B) and 70022 not at all (F).
        assertTrue(out.contains("{\"id\":70001,\"seq\":1,\"mainbillentryid\":\"80011\",\"baseqty\":50,\"remainreturnbaseqty\":50,\"backflushstatus\":\"C\"}"), out);
        assertTrue(out.contains("\"id\":70021,\"seq\":1,\"mainbillentryid\":\"80021\",\"baseqty\":10,\"remainreturnbaseqty\":10,\"backflushstatus\":\"B\""), out);
        assertTrue(out.contains("\"id\":70022,\"seq\":2,\"mainbillentryid\":\"80031\",\"baseqty\":10,\"remainreturnbaseqty\":10,\"backflushstatus\":\"F\""), out);
    }

    /** conversions-services-core #36: the stock filter drops the component short of stock (5 wanted, 2 there) and keeps the other. */
    @Test
    void stockFilterDropsShortComponent() {
        String out = Scenarios.run("autobackflush/inbill-autobackflush.json");
        // The message pairs 5.00 wanted with 2 available; C-301 stays in the pick bill and C-303
        // has no row.
        assertTrue(out.contains("库存查询结果中倒冲物料（编码：C-303；名称：Comp 303），基本数量“5.00”，可用基本数量“2”，库存不足。"), out);
        String bills = out.substring(out.indexOf("== im_mdc_mftproorder"));
        assertTrue(bills.contains("\"materialmasterid\":{\"id\":301,\"number\":\"C-301\"}"), bills);
        assertFalse(bills.contains("C-303"), bills);
    }

    /** conversions-services-core #37: a short reservation is written as the row's error record and the row is left out. */
    @Test
    void reserveErrorRecordedForShortRow() {
        String out = Scenarios.run("autobackflush/reserve.json");
        // The reservation shortage of 2 is appended to row 1's message.
        assertTrue(out.contains("-> {\"7001\":\"MI-1：第1行分录 部分倒冲成功。预留失败预留短缺2。第2行分录没有需要倒冲的数据。\"}"), out);
        assertFalse(out.substring(out.indexOf("== im_mdc_mftproorder")).contains("C-303"), out);
    }

    /** conversions-services-core #38: the pick rows are reserved through a reserve bill, the records move to the saved pick bill and the reserve bill is deleted. */
    @Test
    void reservationMovesToPickBill() {
        String out = Scenarios.run("autobackflush/reserve.json");
        assertTrue(out.contains("operate: save im_mdc_reqreserve: success=true"), out);
        // The full 100.01 is reserved for one row, and only 2 of 5 for the short row.
        assertTrue(out.contains(": 100.01 of 100.01 reserved"), out);
        assertTrue(out.contains(": 2 of 5 reserved"), out);
        assertTrue(out.contains("\"base_qty\":100.01,\"qty\":100.01,\"org\":1001,\"material\":301,\"warehouse\":501"), out);
        // rem_bill_entity shows that the reservation record now belongs to the pick bill.
        assertTrue(out.contains("\"rem_bill_entity\":\"im_mdc_mftproorder\""), out);
        // the short row's record goes with the deleted reserve bill; only RS-0 is left
        assertTrue(out.contains(" released"), out);
        String reserves = out.substring(out.indexOf("== im_mdc_reqreserve"));
        // Exactly one reserve record is left in the dump.
        assertEquals(1, count(reserves, "\"billentity\""), reserves);
    }

    /** conversions-services-core #47: with isadjustbf on and the order's in-stock total reached, a 0.01 remainder is taken in full; a larger gap is not. Also for a manual backflush from the platform (batch mode). */
    @Test
    void tailDifferenceTakesSmallRemainder() {
        String out = Scenarios.run("autobackflush/inbill-autobackflush.json");
        String bills = out.substring(out.indexOf("== im_mdc_mftproorder"));
        // 100.01 shows that the small remainder was taken in full, while the short row still shows
        // 5.00.
        assertTrue(bills.contains("\"qty\":100.01,\"baseqty\":100.01"), bills);
        assertTrue(out.contains("基本数量“5.00”"), out);
        out = Scenarios.run("backflush/generate-batch.json"); // C-01: 10 due, 10.01 left to issue
        bills = out.substring(out.indexOf("== im_mdc_mftproorder"));
        // The batch run issues 10.01 for entry 8101, not the 10 due.
        assertTrue(bills.contains("\"mainbillentryid\":8101,") && bills.contains("\"qty\":10.01,\"baseqty\":10.01"), bills);
    }

    /** InvMatchingRuleOutHelperNew + BfQtyConvertHelper: an auto-matched pick row is split over the lots (earliest expiry first) with its second-unit quantity; a component short of stock is dropped with its message. */
    @Test
    void matchingRuleSplitsRowsByLot() {
        String out = Scenarios.run("autobackflush/matching-rule.json");
        // The message lists the lot-backflush material with a demand of 5.00 and a shortage of
        // 3.00.
        assertTrue(out.contains("-> {\"7001\":\"MI-1：第1行分录 部分倒冲成功。批次倒冲物料（编码：C-303；名称：Comp 303；规格型号：），仓库（编码：WH1；名称：Main），"
                + "需求数量“5.00”，库存短缺数量“3.00”。\"}"), out);
        String bills = out.substring(out.indexOf("== im_mdc_mftproorder"));
        // the allowed quantity of the row is the sum of its lot rows (16 + 4), so the pick bill is saved with both
        assertTrue(bills.matches("(?s).*\"qty\":16,\"baseqty\":16,\"qtyunit2nd\":4,[^}]*\"lotnumber\":\"L1\".*"), bills);
        // L2 holds 4 with 1 in the second unit.
        assertTrue(bills.matches("(?s).*\"qty\":4,\"baseqty\":4,\"qtyunit2nd\":1,[^}]*\"lotnumber\":\"L2\".*"), bills);
        assertFalse(bills.contains("C-303"), bills);
    }
}
