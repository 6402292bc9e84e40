/*
 * Exercises the backflush tasks. Clean-up tasks remove pick bills of dead runs and stale
 * reservations, one batch is taken from the queue, and generated pick bills are audited in
 * batches. Each test runs one JSON scenario and searches its text for operation logs, JSON dumps
 * and pipe-separated listings. The whole output is always the failure message, so a failed check
 * shows the full scenario log.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The backflush clean-up tasks, one distributed backflush batch from the queue, and the batched audit of generated pick bills. */
class BackFlushTasksTest {

    @Test
    void pickBillsOfDeadRunsAreRemoved() {
        String out = Scenarios.run("services/task-deal-pick-data.json");
        // Only 7002 goes through unsubmit, yet the single delete call that follows covers both
        // 7003 and 7002.
        assertTrue(out.contains("operate: unsubmit im_mdc_mftproorder: success=true ok=[7002]"), out);
        assertTrue(out.contains("operate: delete im_mdc_mftproorder: success=true ok=[7003, 7002]"), out);
        // the live run U1 and the audited PRO-4 stay; the old deleted log row is purged
        assertTrue(out.contains("{\"id\":7001,\"billno\":\"PRO-1\",\"billstatus\":\"A\"}\n{\"id\":7004,\"billno\":\"PRO-4\",\"billstatus\":\"C\"}"), out);
        // In the run listing, 7001 keeps 0 under run U1, while 7002 to 7004 show 1 under U2; the
        // next check proves that the U0 row no longer appears.
        assertTrue(out.contains("7001 | U1 | 0\n7002 | U2 | 1\n7003 | U2 | 1\n7004 | U2 | 1"), out);
        assertFalse(out.contains("7000 | U0"), out);
    }

    @Test
    void staleReservationsAreDeleted() {
        String out = Scenarios.run("services/task-deal-reserve-data.json");
        // The deletion of 501 is printed right before the task's done line, so it happens inside
        // BackFlushDealReserveDataTask.
        assertTrue(out.contains("operate: delete im_mdc_reqreserve: success=true ok=[501]\nrun: BackFlushDealReserveDataTask done"), out);
        // without predate the age limit is 12 hours
        assertTrue(out.contains("operate: delete im_mdc_reqreserve: success=true ok=[503]"), out);
        // RS-2 (502) is the only reservation left in the table dump.
        assertTrue(out.contains("== im_mdc_reqreserve\n{\"id\":502,\"billno\":\"RS-2\"}"), out);
    }

    @Test
    void oneBatchFromTheQueue() {
        String out = Scenarios.run("services/mq-batch-backflush.json");
        // The queue consumer must report batch #1 as done before the effects below are checked.
        assertTrue(out.contains("batchtask: kd.mmc.pdm.business.batcktask.PDMBatchTaskConsumer_queue#1 done"), out);
        assertTrue(out.contains("operate: delete im_mdc_mftproorder: success=true ok=[7001]"), out);
        // After the batch, pick bill 7001 is deleted, and IN-1 row 90011 is back at
        // backflushstatus A with remainreturnbaseqty equal to its baseqty of 5.
        assertTrue(out.contains("\"billno\":\"IN-1\",\"billstatus\":\"C\",\"productiondomain\":\"A\",\"billentry\":[{\"id\":90011,\"seq\":1,\"mainbillentryid\":80011,\"baseqty\":5,\"remainreturnbaseqty\":5,\"backflushstatus\":\"A\"}"), out);
        // Row 90011 ends at C with an empty message; row 90021 ends at D with the message that it
        // has no backflush pick bill.
        assertTrue(out.contains("90011 | C | \n90021 | D | 没有倒冲领料单。"), out);
        // Progress of run U1 must reach 100, and no bfexception text may appear anywhere in the
        // output.
        assertTrue(out.contains("U1opProgressPro = 100"), out);
        assertFalse(out.contains("bfexception"), out);
    }

    @Test
    void generatedPickBillsAreAuditedInBatchesPerOrder() {
        String out = Scenarios.run("services/batch-audit-picks.json");
        // auditbatchnum 1: the three work orders' pick bills are audited in separate batches; MO-003 and MO-004 are not audited yet
        assertTrue(Pattern.compile("operate: save im_mdc_mftproorder: success=true ok=\\[\\d+, \\d+, \\d+\\]").matcher(out).find(), out);
        assertTrue(Pattern.compile("operate: audit im_mdc_mftproorder: success=true ok=\\[\\d+\\]").matcher(out).find(), out);
        assertTrue(Pattern.compile("operate: delete im_mdc_mftproorder: success=true ok=\\[\\d+, \\d+\\]").matcher(out).find(), out);
        // Row 1101 stays at A with a blank message, and row 1102 turns to B with the audit-failure
        // prefix.
        assertTrue(out.contains("1101 | A |  \n1102 | B | 审核领料单失败："), out);
        // each failed row carries its own pick bill's message
        Matcher m = Pattern.compile("\\n110([23]) \\| B \\| 审核领料单失败：.*\\{(\\d+)=audit: 1 of 1 bills failed validation第1行分录生产工单非审核状态，审核失败。}").matcher(out);
        Set<String> picks = new HashSet<>();
        while (m.find()) picks.add(m.group(2));
        assertEquals(2, picks.size(), out);
    }
}
