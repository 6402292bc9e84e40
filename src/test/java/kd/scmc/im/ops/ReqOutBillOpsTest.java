/*
 * Runs pick, feed and return bill operation scenarios and asserts on their printed output; the
 * static row helper pulls one stored bill line out of that output and is also used by
 * ApplyBillOpsTest. Assertions look for fixed JSON fragments, so the key order and spacing of
 * printed rows matter as much as the values. Each assertion passes the full output as its failure
 * message.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Pick/feed/return bill operations (operations.md rows 1-8 and 20). */
class ReqOutBillOpsTest {

    /** The printed store row of the bill (or entry-holding object) with this id. */
    static String row(String out, long id) {
        // Takes the first line that starts with {"id":<id>, and the trailing comma keeps id 700
        // from matching the line of bill 7001.
        for (String line : out.split("\n")) {
            if (line.startsWith("{\"id\":" + id + ",")) return line;
        }
        // No match gives an empty string, so callers' contains checks fail instead of throwing.
        return "";
    }

    @Test
    void auditFiresRecalcAndBookDateSkippingChargeOffBills() {
        String out = Scenarios.run("ops/reqout-audit.json");
        // the charge-off bill 7002 comes first; the other bill's entries still reach the recalc event
        assertTrue(out.contains("event: auditCalMaterial {\"operate\":\"audit\",\"modetype\":\"1\""), out);
        // Only order entry 90011 is expected in the recalculated entry list.
        assertTrue(out.contains("\"orderentryids\":[\"90011\"]"), out);
        // The book-date service gets both bills, in the order 7002 then 7001.
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateBookDateServiceImpl {entityName=im_mdc_mftproorder, orderEntity=pom_mftorder, ids=[7002, 7001]}"), out);
        // Order 9001 gets its begin book date at midnight.
        assertTrue(row(out, 9001).contains("\"beginbookdate\":\"2024-05-10 00:00:00\""), out);
        // 7001 is refused on unaudit because its first row was pushed down by a share.
        assertTrue(out.contains("error: bill 7001 (PRO-7001) Error: 第1行分录是分摊下推，不允许手工反审核。"), out);
    }

    @Test
    void chargeAgainstResetsSourceBackflushStatusAndRecalcs() {
        String out = Scenarios.run("ops/reqout-chargeagainst.json");
        // Charge-against raises the same recalc event as audit, with modetype 9 instead of the 1
        // checked above.
        assertTrue(out.contains("event: auditCalMaterial {\"operate\":\"chargeagainst\",\"modetype\":\"9\""), out);
        String inBill = row(out, 8001);
        // Both rows of in-bill 8001, base quantities 5 and 3, end with backflush status F.
        assertTrue(inBill.contains("\"id\":80011,\"seq\":1,\"baseqty\":5,\"backflushstatus\":\"F\""), out);
        assertTrue(inBill.contains("\"id\":80012,\"seq\":2,\"baseqty\":3,\"backflushstatus\":\"F\""), out);
    }

    @Test
    void saveDefaultsWriteBackFlagSchemeValuesAndChargeOffLinks() {
        String out = Scenarios.run("ops/reqout-save.json");
        String fresh = row(out, 7201);
        // 7201 has no write-back rows and is stored with execsqlwb true, while 7202 below has them
        // and gets false.
        assertTrue(fresh.contains("\"execsqlwb\":true"), out);
        // Scheme values, master id and owner are matched as one fragment, so these fields must
        // print in this order.
        assertTrue(fresh.contains("\"outinvtype\":{\"id\":63,\"number\":\"T-63\"},\"materialmasterid\":{\"id\":3010,\"number\":\"M-3010\"},"
                + "\"outownertype\":\"bos_org\",\"outinvstatus\":{\"id\":71,\"number\":\"S-71\"},\"outowner\":{\"id\":1001,\"number\":\"ORG-01\"}"), out);
        // a row without material is skipped; the row after it still gets its master id
        assertTrue(fresh.contains("\"id\":72013,\"seq\":3,\"material\":{\"id\":302,\"number\":\"MAT-302\"},\"materialmasterid\":{\"id\":3020,\"number\":\"M-3020\"}"), out);
        // every row of every bill gets the owner type of its bill's header
        assertTrue(fresh.contains("\"id\":72012,\"seq\":2,\"outownertype\":\"bos_org\""), out);
        // Bill 7202's header owner type is a supplier, and its first row takes that value.
        assertTrue(row(out, 7202).contains("\"id\":72021,\"seq\":1,\"outownertype\":\"bd_supplier\""), out);
        assertTrue(row(out, 7202).contains("\"execsqlwb\":false"), out); // has write-back rows
        // 7203's entry is linked to source bill 6001 and its entry 60011.
        assertTrue(row(out, 7203).contains("\"billentry_lk_sbillid\":6001,\"billentry_lk_sid\":60011"), out);
    }

    @Test
    void saveBindsEntriesToRoutingOperationsAndFillsApiBills() {
        String out = Scenarios.run("ops/reqout-routing.json");
        String bill = row(out, 7301);
        // The row with operation number 20 binds to routing entry 88012 and takes its description
        // weld.
        assertTrue(bill.contains("\"oprno\":\"20\",\"remainreturnbaseqty\":0,\"manftechentryid\":88012,\"manftechtype\":\"im_mdc_manftech_f7\",\"operationdesc\":\"weld\""), out);
        assertTrue(bill.contains("\"manftechentryid\":88011,\"manftechtype\":\"im_mdc_manftech_f7\",\"processseq\":\"1\",\"oprno\":\"10\""), out);
        // The routing is bound but the supplier keeps its own value 801.
        assertTrue(bill.contains("\"id\":73011,\"seq\":1,\"supplier\":{\"id\":801}"), out); // the routing has no supplier to copy
        // a domain-E bill saved in the same batch binds to its own routing's operation
        assertTrue(row(out, 7303).contains("\"oprno\":\"20\",\"remainreturnbaseqty\":0,\"manftechentryid\":89012,\"manftechtype\":\"im_mdc_manftechf7\",\"operationdesc\":\"fill\""), out);
        // 7302 carries isadd true and is filled from order MO-9001 and stock bill STK-6001.
        String api = row(out, 7302);
        assertTrue(api.contains("\"isadd\":true,\"manubill\":\"MO-9001\",\"manuentry\":1,\"manubillid\":9001,\"processseq\":\"1\",\"oprno\":\"20\""), out);
        assertTrue(api.contains("\"mainbillid\":6001,\"srcbillid\":6001,\"srcbillnumber\":\"STK-6001\""), out);
        // Its settlement org and billcretype 3 are checked as well.
        assertTrue(api.contains("\"settleorg\":{\"id\":1001,\"number\":\"ORG-01\"},\"billcretype\":\"3\""), out);
    }

    @Test
    void submitUnifiesProfitCentresAndChecksPlanCost() {
        String out = Scenarios.run("ops/inbill-submit.json");
        String bill = row(out, 8101);
        // Entry 90012 under parent 90011 takes profit centre 51.
        assertTrue(bill.contains("\"manuentryid\":90012,\"pid\":90011,\"profitcenter\":{\"id\":51"), out);
        assertTrue(bill.contains("\"billentity\":\"im_mdc_mftmanuinbill\""), out);
        assertTrue(row(out, 7501).contains("{\"id\":75011,\"seq\":1,\"outownertype\":\"bos_supplier\"}"), out);
        // 8102 fails because the cost service has no plan cost for material 3010, and that message
        // follows the entry row number.
        assertTrue(out.contains("error: bill 8102 (IN-8102) Error: 工单分录第1行调用成本服务失败：no plan cost for material 3010"), out);
    }

    @Test
    void feedAndReturnBillsPublishStockUpdates() {
        String out = Scenarios.run("ops/feed-updatestock.json");
        // 7601 with an empty production domain and 7602 with domain E each publish their own
        // updateStock event.
        assertTrue(out.contains("event: mftstock.outupdate {\"outBillIds\":[7601],\"outBillEntityType\":\"im_mdc_omfeedbill\",\"appId\":\"mpdm\",\"operation\":\"updateStock\",\"productionDomain\":\"\"}"), out);
        assertTrue(out.contains("event: mftstock.outupdate {\"outBillIds\":[7602],\"outBillEntityType\":\"im_mdc_omfeedbill\",\"appId\":\"mpdm\",\"operation\":\"updateStock\",\"productionDomain\":\"E\"}"), out);
        // The deleteStock check only needs one delete event with an empty domain anywhere in the
        // output.
        assertTrue(out.contains("\"operation\":\"deleteStock\",\"productionDomain\":\"\"}"), out);
    }

    @Test
    void unsubmitKeepsProfitCentres() {
        String out = Scenarios.run("ops/bill-unsubmit.json");
        // After unsubmit both bills are back in status A but keep profit centre 51 and counterpart
        // profit centre 52.
        assertTrue(row(out, 7701).contains("\"billstatus\":\"A\",\"billentry\":[{\"id\":77011,\"seq\":1,\"profitcenter\":{\"id\":51"), out);
        assertTrue(row(out, 8701).contains("\"billstatus\":\"A\",\"billentry\":[{\"id\":87011,\"seq\":1,\"cprofitcenter\":{\"id\":52"), out);
    }

    @Test
    void outsourcingOutBillSaveWritesConsumptionBackToPurchasing() {
        String out = Scenarios.run("ops/omout-save-writeback.json");
        // Entries 78011 and 78012 of bill 7801 are written back to their source entries 55011 and
        // 55012.
        assertTrue(out.contains("\"srcentryid\":55011,\"billid\":7801,\"billno\":\"OMOUT-7801\",\"entryid\":78011"), out);
        assertTrue(out.contains("\"srcentryid\":55012,\"billid\":7801,\"billno\":\"OMOUT-7801\",\"entryid\":78012"), out);
        // Source entry 55099 must not appear anywhere in the output.
        assertFalse(out.contains("55099"), out);
    }

    @Test
    void feedSubmitRefusesExcessWhileDemandIsUnissued() {
        String out = Scenarios.run("ops/feed-excess-submit.json");
        // 7312 is submitted while 7311 is refused because demand on row 2 of stock bill STK-6101
        // is not fully issued.
        assertTrue(out.contains("operate: submit im_mdc_mftfeedorder: success=false ok=[7312]"), out);
        assertTrue(out.contains("error: bill 7311 (FEED-7311) Error: 生产补料单FEED-7311，物料明细第2行对应生产组件清单STK-6101第2行需求基本数量未完全领用，不允许超额领料。"), out);
    }
}
