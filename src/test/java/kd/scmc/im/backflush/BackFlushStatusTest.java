package kd.scmc.im.backflush;

import static kd.scmc.im.backflush.BackFlushPlatformTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Close/reopen, reverse backflush and the backflush statuses of the source bills; the line checks of generate. */
class BackFlushStatusTest {

    /** UnBackFlushOp: the backflushed in-bill loses its pick bill and goes back to A; nothing to undo and a closed row are refused. */
    @Test
    void unbackflushUndoesAndRefuses() {
        String out = run("unbackflush");
        assertTrue(out.contains("operate: delete im_mdc_mftproorder: success=true ok=[9001]"), out);
        assertTrue(out.contains("error: bill 1002 (MI-002) Error: 没有需要反倒冲的数据。"), out);
        assertTrue(out.contains("error: bill 1003 (MI-003) Error: 第“1”行分录已经倒冲关闭，不允许unbackflush。"), out);
        assertFalse(out.contains("\"billno\":\"PO-1\""), out);
        // a forward and a reverse outsourced completion bill each undo their own pick or return bill
        String mixed = run("unbackflush-omcmpl-mixed");
        assertTrue(mixed.contains("operate: delete im_mdc_omoutbill: success=true ok=[9001]")
                && mixed.contains("operate: delete im_mdc_omreturnbill: success=true ok=[9002]"), mixed);
    }

    /** BackFlushPlatformCloseOp + BackFlushCloseHelper: the open row is closed (record written) and reopened (record gone); the done row is refused. */
    @Test
    void platformCloseOpClosesAndReopens() {
        String out = run("close-reopen");
        assertTrue(out.contains("operate: bfclose im_mdc_backflushform: success=false ok=[") && out.contains(
                "message=倒冲明细第“2”行，倒冲标识为全部倒冲、超额倒冲、已关闭不允许倒冲关闭操作。"), out);
        assertTrue(out.contains("message=倒冲明细第“2”行，倒冲标识为未倒冲、部分倒冲、全部倒冲、超额倒冲不允许取消关闭操作。"), out);
        // the reopened row's record is gone; only the record of the row closed last stays
        assertTrue(out.contains("== im_mdc_backflushstock\n{\"sourcebillentryid\":1102,\"stockentryid\":8201,") && out.contains("\"id\":100013}\n== im_mdc_mftmanuinbill"), out);
        // reopening two rows leaves closed the row that pairs one's source entry with the other's component
        String pairs = run("unbackflush-pairs");
        assertTrue(pairs.contains("{\"stockentryid\":8101,\"sourcebillentryid\":1103,\"bfflag\":\"CLOSED\"}"), pairs);
    }

    /** MftManuInBillStatusUpdater: closing the only open component of a done entry writes CLOSED to the entry table. */
    @Test
    void statusUpdaterWritesClosed() {
        String out = run("close-reopen");
        assertTrue(out.contains("fentryid | fbackflushstatus\n1101 | CLOSED\n1102 | CLOSED"), out);
        assertTrue(out.contains("\"id\":1102,\"seq\":2,\"mainbillentity\":\"pom_mftorder\",\"mainbillnumber\":\"MO-002\",\"mainbillentryid\":7002,\"baseqty\":2,\"remainreturnbaseqty\":2,\"returnbaseqty\":0,\"backflushstatus\":\"CLOSED\"}"), out); // on the stored in-bill too
    }

    /** AutoBackFlushUtils.updateBFStatusByEntryId: statuses recomputed from the pick bills (A after undo, B with one component done). */
    @Test
    void statusRecomputedFromPickBills() {
        assertTrue(run("unbackflush").contains("{\"id\":1101,\"seq\":1,\"mainbillentryid\":7001,\"baseqty\":5,\"remainreturnbaseqty\":5,\"backflushstatus\":\"A\"}"));
        String close = run("close-reopen");
        assertTrue(close.contains("\"mainbillentryid\":7001,\"baseqty\":5,\"remainreturnbaseqty\":5,\"returnbaseqty\":0,\"backflushstatus\":\"B\"}"), close);
    }

    /** StockSnCheckHelper: a serial-numbered component may not be backflushed above what is left. */
    @Test
    void serialNumberedComponentNotOverIssued() {
        String form = run("platform-form");
        assertTrue(form.contains("tip: 倒冲明细第“4”行，组件清单存在序列号，不允许超额倒冲领料。"), form);
    }

    /** BackFlushCatchUtils: lines being generated are marked, so generating them again is refused with their names. */
    @Test
    void linesInProgressAreNotGeneratedTwice() {
        String form = run("platform-form");
        assertTrue(form.contains("tip: 重新查询或者刷新后再操作。"), form);
        assertTrue(form.contains("工单编号“MO-001”，源单编号“MI-001”，物料编码“C-01”正在执行生成操作。"), form);
        assertTrue(form.contains("工单编号“MO-001”，源单编号“MI-001”，物料编码“C-02”正在执行生成操作。"), form);
    }
}
