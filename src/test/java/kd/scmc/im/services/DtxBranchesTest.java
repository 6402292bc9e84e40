/*
 * Runs the distributed-transaction branches that the in-bill and pick-bill operations register,
 * and checks the bill dumps and the call log. The branches remove co-product order rows on
 * unaudit, link added rows, reverse a backflush, set backflush status, and move order book dates
 * and finish times. The assertions match fixed JSON fragments, so the field order in the dumps
 * matters.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The distributed-transaction branches the in-bill and pick-bill operations register (KDTXUtils.executeEC), run by the host. */
class DtxBranchesTest {

    @Test
    void coProductOrderEntriesAreRemovedOnUnaudit() {
        String out = Scenarios.run("services/dtx-del-order.json");
        // a blank entity name does nothing; the real run drops order entry 80013 and relinks the row to its parent
        assertTrue(out.contains("{\"id\":8001,\"billno\":\"MO-1\",\"treeentryentity\":[{\"id\":80011,\"seq\":1,\"pid\":\"0\",\"producttype\":\"C\"}]}"), out);
        // In-bill row 90012 keeps producttype B and isadd true, but now points at order row 80011
        // with an empty manuentry.
        assertTrue(out.contains("\"id\":90012,\"producttype\":\"B\",\"isadd\":true,\"manubillid\":8001,\"manuentryid\":80011,\"manuentry\":\"\""), out);
        // Its link rows are emptied, and mainbillentryid and mainbillentryseq follow the parent
        // 80011, seq 1.
        assertTrue(out.contains("\"billentry_lk\":[],\"mainbillentryid\":80011,\"mainbillentryseq\":1"), out);
    }

    @Test
    void addedRowsAreLinkedToTheirOrderRow() {
        String out = Scenarios.run("services/dtx-fix-link.json");
        assertTrue(out.contains("\"billentry_lk\":[{\"billentry_lk_stableid\":"), out);
        // The new link row of the added in-bill row points at order 8001, row 80013.
        assertTrue(out.contains("\"billentry_lk_sbillid\":8001,\"billentry_lk_sid\":80013"), out);
        assertTrue(out.contains("\"xbillid\":9001,\"xbillno\":\"IN-1\""), out);
        // The record for IN-1 carries order row 80013 at seq "2", material 302 and qty "5.00",
        // with seq and qty as strings.
        assertTrue(out.contains("\"orderentryid\":80013,\"orderentryseq\":\"2\",\"producttype\":\"B\",\"material\":302,\"qty\":\"5.00\""), out);
        // iscontrolqty and rcvinhighlimit are strings while rcvinlowlimit is the number 0, so a
        // change of type in the dump breaks this match.
        assertTrue(out.contains("\"iscontrolqty\":\"否\",\"rcvinhighlimit\":\"10\",\"rcvinlowlimit\":0,\"batchno\":\"B01\""), out);
        // the charge-off bill is left alone
        assertTrue(out.contains("\"manuentry\":\"2\",\"manuentryid\":80013}]}"), out);
    }

    @Test
    void unbackflushUnauditsAndDeletesThePickBills() {
        String out = Scenarios.run("services/dtx-unbackflush.json");
        // Pick bill 7001 is deleted and IN-1's row is back at backflushstatus A, the same end
        // state the queued batch reaches in BackFlushTasksTest.
        assertTrue(out.contains("operate: delete im_mdc_mftproorder: success=true ok=[7001]"), out);
        assertTrue(out.contains("\"billno\":\"IN-1\",\"billstatus\":\"C\",\"productiondomain\":\"A\",\"billentry\":[{\"id\":90011,\"seq\":1,\"mainbillentryid\":80011,\"baseqty\":5,\"remainreturnbaseqty\":5,\"backflushstatus\":\"A\"}"), out);
        // the split pick bill may not be unaudited: the branch fails with the in-bill's message
        assertTrue(out.contains("call: scmc/im/InBillUnBackFlushServiceImpl failed: 单据IN-2反倒冲失败，失败原因：PRO-2,分割改制生成的单据不允许反审核。。"), out);
        // After its branch failed, PRO-2 is still dumped with billstatus C.
        assertTrue(out.contains("{\"id\":7002,\"billno\":\"PRO-2\",\"billstatus\":\"C\""), out);
        // an outsourcing in-bill whose simple OM pick bill may not be unaudited gets the fixed text
        assertTrue(out.contains("call: scmc/im/InBillUnBackFlushServiceImpl failed: 单据OMIN-1反倒冲失败，失败原因：反倒冲失败，失败原因：对应的简单委外领料单反审核失败。。"), out);
    }

    @Test
    void backflushStatusOfInBills() {
        String out = Scenarios.run("services/dtx-update-bfstatus.json");
        // The row's backflushstatus becomes C while remainreturnbaseqty stays 5, and no call in
        // the log failed.
        assertTrue(out.contains("\"remainreturnbaseqty\":5,\"backflushstatus\":\"C\"}"), out);
        assertFalse(out.contains("failed"), out);
    }

    @Test
    void orderBookDateMovesToTheEarliestBookDate() {
        String out = Scenarios.run("services/dtx-update-bookdate.json");
        // PRO-1 (05-10) lists MO-2 (earliest 05-08) before MO-1: MO-1 is still compared with PRO-1's own date
        assertTrue(out.contains("{\"id\":80011,\"pid\":0,\"beginbookdate\":\"2024-05-10 00:00:00\"}"), out);
        // MO-2's row 80021 and its child 80022 (pid 80021) both show the earliest date, 05-08.
        assertTrue(out.contains("{\"id\":80021,\"pid\":0,\"beginbookdate\":\"2024-05-08 00:00:00\"},{\"id\":80022,\"pid\":80021,\"beginbookdate\":\"2024-05-08 00:00:00\"}"), out);
        // The record with source row 80021 carries the same 05-08 date.
        assertTrue(out.contains("{\"id\":1,\"srcbillid\":8002,\"srcbillentryid\":80021,\"beginbookdate\":\"2024-05-08 00:00:00\"}"), out);
    }

    @Test
    void orderFinishTimeFromAuditedInBills() {
        String out = Scenarios.run("services/dtx-update-worktime.json");
        // Only 80011 gets an endworktime (05-15); 80012 is dumped with no fields besides its id.
        assertTrue(out.contains("\"treeentryentity\":[{\"id\":80011,\"endworktime\":\"2024-05-15 00:00:00\"},{\"id\":80012}]"), out);
    }
}
