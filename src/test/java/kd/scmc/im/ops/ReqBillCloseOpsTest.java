/*
 * Runs request bill close, unclose and submit scenarios and checks reserve release calls, bill and
 * row statuses, and warnings.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Request bill close, reopen and submit check (forms-bills.md rows 9-11). */
class ReqBillCloseOpsTest {

    @Test
    void closingTheLastOpenRowClosesTheBill() {
        String out = Scenarios.run("ops/mftreqbill-close.json");
        // Closing row 86011 releases its reservation through the reserve service with the
        // entryclose action.
        assertTrue(out.contains("service: mpscmm/mscommon/MpsReserveService.billRowCloseReserveRelease([\"im_mdc_mftreqbill\",[86011],\"entryclose\"])"), out);
        assertTrue(out.contains("\"billentry_id\":86011,\"base_qty\":3,\"released\":true"), out);
        // With both rows at D the bill itself becomes D and records closer 100 and a close time.
        assertTrue(out.contains("{\"id\":8601,\"billno\":\"MREQ-8601\",\"billstatus\":\"D\",\"billentry\":[{\"id\":86011,\"seq\":1,\"rowstatus\":\"D\"},"
                + "{\"id\":86012,\"seq\":2,\"rowstatus\":\"D\"}],\"closer\":{\"id\":100},\"closedate\":\"2024-05-20 10:30:00\"}"), out);
        assertTrue(out.contains("error: bill 8602 (MREQ-8602) Error: 只有已审核的单据才能关闭。"), out);
    }

    @Test
    void reopeningARowReopensTheBill() {
        String out = Scenarios.run("ops/mftreqbill-unclose.json");
        assertTrue(out.contains("\"billentry_id\":87011,\"base_qty\":3,\"released\":false"), out);
        // Reopening row 87011 sets it and the bill back to C, while row 87012 stays D.
        assertTrue(out.contains("{\"id\":8701,\"billno\":\"MREQ-8701\",\"billstatus\":\"C\",\"billentry\":[{\"id\":87011,\"seq\":1,\"rowstatus\":\"C\"},"
                + "{\"id\":87012,\"seq\":2,\"rowstatus\":\"D\"}]}"), out);
        assertTrue(out.contains("error: bill 8702 (MREQ-8702) Error: 单据未关闭，不能反关闭。"), out);
    }

    @Test
    void submitWarnsWhenOrderMaterialIsRequestedTwice() {
        String out = Scenarios.run("ops/mftreqbill-submit-duplicate.json");
        assertTrue(out.contains("operate: submit im_mdc_mftreqbill: success=true ok=[8801, 8802]"), out);
        assertTrue(out.contains("error: bill 8801 (MREQ-8801) Warning: 第1行分录对应的工单物料“MAT-101”、“Shaft”，在生产领料申请单“MREQ-8800”上存在相同的申请记录。是否继续提交领料申请？"), out);
        // A Warning leaves both bills in ok; only 8801, whose order material is already on
        // MREQ-8800, gets it.
        assertTrue(!out.contains("bill 8802 (MREQ-8802) Warning"), out);
    }
}
