/*
 * Checks the workers started from the backflush progress popup: page mode, batch mode,
 * batch-thread auditing and the outsourced worker. Each test runs the generate-page,
 * generate-batch, generate-om or unbackflush-pairs scenario. It then looks for push, save, submit,
 * audit, unaudit and delete operation lines, stored pick bills, per-line result messages and the
 * batch log dump. The generate scenarios also undo what they made, so a single run covers both
 * directions.
 */
package kd.scmc.im.backflush;

import static kd.scmc.im.backflush.BackFlushPlatformTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The workers the progress popup starts: page mode (MyTaskBackFlush) and batch mode (BatchBackFlushBusiness and kin). */
class BackFlushWorkerTest {

    /** MyTaskBackFlush: pushes, saves, submits and audits the pick bill of the open line, logs the done line as refused; undoes a backflush. */
    @Test
    void pageModeWorkerBackflushesAndUndoes() {
        String page = run("generate-page");
        assertTrue(page.contains("operate: submit im_mdc_mftproorder: success=true"), page);
        assertTrue(page.contains("operate: audit im_mdc_mftproorder: success=true"), page);
        // With (?s), .* can span lines. The pattern ties the audited pick bill (billstatus C) to
        // in-bill entry 1101 of MI-001 and to component entry 8101 of stock bill 8001, with qty
        // and baseqty 10. The [^]]* part keeps the match inside the first billentry array.
        assertTrue(page.matches("(?s).*\"billstatus\":\"C\",\"billentry\":\\[\\{[^]]*\"srcbillentryid\":1101,\"srcbillnumber\":\"MI-001\","
                + "\"mainbillentity\":\"pom_mftstock\",\"mainbillid\":8001,\"mainbillentryid\":8101,.*\"qty\":10,\"baseqty\":10,.*"), page);
        // The done component C-02 gets a bfres result message instead of a pick bill line.
        assertTrue(page.contains("\"materielmasterid\":{\"id\":312,\"number\":\"C-02\"},\"bfres\":\"已倒冲完成或倒冲关闭,倒冲失败。\""), page);
        // The undo unaudits bill 9001 and then deletes it. The newline between the two expected
        // lines pins that order.
        assertTrue(page.contains("operate: unaudit im_mdc_mftproorder: success=true ok=[9001]\noperate: delete im_mdc_mftproorder: success=true ok=[9001]"), page);
        // A row with nothing issued offers its whole canbfqty of 5 as nowbfqty, with flag A.
        assertTrue(page.contains("{\"materielmasterid\":\"C-02\",\"canbfqty\":\"5\",\"actissuebfqty\":\"0\",\"nowbfqty\":\"5\",\"bfflag\":\"A\"}"), page);
        // the saved pick bill's quantity counts as issued at once, and the in-bill's status follows
        assertTrue(page.contains("bill: {\"billentry\":[{\"materielmasterid\":\"C-01\",\"canbfqty\":\"10\",\"actissuebfqty\":\"10\",\"nowbfqty\":\"0\",\"bfflag\":\"C\"}"), page);
        // Entry 7001 shows B because one component is done and the other is not.
        assertTrue(page.contains("\"mainbillentryid\":7001,\"baseqty\":5,\"remainreturnbaseqty\":5,\"returnbaseqty\":0,\"backflushstatus\":\"B\"}"), page);
    }

    /** MyTaskBatchBackFlush / MyTaskBackFlushExec: one line pushed, the done line and a line over its sendable qty refused, all logged by SQL; unbackflush deletes. */
    @Test
    void batchModeWorkerBackflushesAndUndoes() {
        String batch = run("generate-batch");
        // The log dump columns are source bill, stock entry, a flag and a message. The assertions
        // pin which entries carry a message.
        assertTrue(batch.contains("MI-001 | 8101 | A |"), batch);
        assertTrue(batch.contains("MI-001 | 8102 | B | 已倒冲完成或倒冲关闭，倒冲失败。"), batch);
        assertTrue(batch.contains("MI-001 | 8102 | C |"), batch);
        // For entry 8104, this run's quantity 4 is above the sendable 2, so the over-issue check
        // refuses it.
        assertTrue(batch.contains("MI-001 | 8104 | B | 超发控制：不可超发，本次倒冲数量4>可发数量2=倒冲失败。"), batch);
        // Batch-mode unbackflush also unaudits pick bill 9001 before deleting it.
        assertTrue(batch.contains("operate: unaudit im_mdc_mftproorder: success=true ok=[9001]\noperate: delete im_mdc_mftproorder: success=true ok=[9001]"), batch);
    }

    /** BatchBackFlushBusiness: runs the batches, publishes the log id and progress, so the popup closes and the log opens. */
    @Test
    void batchBusinessPublishesLogAndProgress() {
        String batch = run("generate-batch");
        // The progress reaches 4/4 and 100%, so every line is counted, including the refused ones.
        assertTrue(batch.contains("label: lblprogress: 处理进度：4/4。\nprogress: progressbarap: 100%  完成"), batch);
        // The popup closes before the log list opens, and the newline pins that order.
        assertTrue(batch.contains("close: im_mdc_backflushpro\nform: bos_list bill=im_mdc_backflushlog"), batch);
    }

    /** BackFlushBatchTheadBusiness (mode 2): the submitted pick bill is audited per work order. */
    @Test
    void batchThreadsAuditPickBills() {
        String batch = run("generate-batch");
        assertTrue(batch.contains("operate: audit im_mdc_mftproorder: success=true"), batch);
        // The audited pick bill belongs to ORG1, and its first entry carries manubillid 7000.
        assertTrue(batch.matches("(?s).*\\{\"id\":\\d+,\"org\":\\{\"id\":1,\"number\":\"ORG1\"},.*?\"billstatus\":\"C\",\"billentry\":\\[\\{\"manubillid\":7000.*"), batch);
    }

    /** OMTaskBackFlush: on the outsourced platform the open line becomes an audited outsourced pick bill; a zero quantity is refused; unbackflush undoes the bill. */
    @Test
    void outsourcedWorkerMakesOmPickBill() {
        String om = run("generate-om");
        assertTrue(om.contains("operate: save im_mdc_omoutbill: success=true"), om);
        assertTrue(om.contains("operate: audit im_mdc_omoutbill: success=true"), om);
        // The outsourced pick bill takes im_mdc_omcmplinbill 1001 as its source.
        assertTrue(om.contains("bill: {\"billstatus\":\"C\",\"billentry\":[{\"srcbillentity\":\"im_mdc_omcmplinbill\",\"srcbillid\":1001,"), om);
        // C-02 with a zero quantity gets a refusal message instead of a bill line.
        assertTrue(om.contains("\"materielmasterid\":{\"id\":312,\"number\":\"C-02\"},\"bfres\":\"本次倒冲数量为零,倒冲失败。\""), om);
        // the push took the stored default rule's bill type, so unbackflush finds the bill it made
        assertTrue(om.contains("operate: unaudit im_mdc_omoutbill: success=true ok=[100006]\noperate: delete im_mdc_omoutbill: success=true ok=[100006]"), om);
        // An empty im_mdc_omoutbill dump followed directly by the log table shows that no
        // outsourced pick bill is left.
        assertTrue(om.contains("== im_mdc_omoutbill\n== im_mdc_backflushlog"), om);
    }

    /** Unbackflush of two rows undoes only their pick bills, not those of the other source/stock combinations (page and batch mode). */
    @Test
    void unbackflushUndoesOnlySelectedPairs() {
        String page = run("unbackflush-pairs");
        // Page mode deletes only bills 9001 and 9004 of the selected pairs. PO-B and PO-C, which
        // belong to the other combinations, stay in the dump.
        assertTrue(page.contains("operate: delete im_mdc_mftproorder: success=true ok=[9001, 9004]"), page);
        assertTrue(page.contains("\"billno\":\"PO-B\"") && page.contains("\"billno\":\"PO-C\""), page);
        String batch = run("unbackflush-pairs-batch");
        // Batch mode deletes the same two bills but in the other order, so the order is asserted
        // separately for each mode.
        assertTrue(batch.contains("operate: delete im_mdc_mftproorder: success=true ok=[9004, 9001]"), batch);
        assertTrue(batch.contains("\"billno\":\"PO-B\"") && batch.contains("\"billno\":\"PO-C\""), batch);
    }

    /** MftBackFlushOverissurecontrlExt: a line whose push would exceed the issue limit (4 > 3) is refused with its message. */
    @Test
    void overIssueExtensionRefusesLine() {
        String batch = run("generate-batch");
        // Entry 8103 would push 4 against an issue limit of 3, and the extension refuses it with
        // its own message.
        assertTrue(batch.contains("MI-001 | 8103 | B | 超发控制：不可超发，下推领料基本数量大于领料上限基本数量，倒冲失败。"), batch);
    }
}
