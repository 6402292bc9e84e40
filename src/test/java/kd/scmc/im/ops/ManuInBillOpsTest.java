/*
 * Checks manufacturing in-bill audit and unaudit, including the process outsourcing receipts the
 * audit pushes and the unaudit removes. A Pattern is used where a generated entry id cannot be
 * known in advance, and ReqOutBillOpsTest.row reads single bills from the printed store.
 */
package kd.scmc.im.ops;

import static kd.scmc.im.ops.ReqOutBillOpsTest.row;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Manufacturing in-bill audit and unaudit (operations.md rows 21-24). */
class ManuInBillOpsTest {

    @Test
    void auditAddsOrderEntriesForAddedRowsAndUnauditTakesThemBack() {
        String out = Scenarios.run("ops/inbill-audit.json");
        assertTrue(out.contains("operate: audit im_mdc_mftmanuinbill: success=false ok=[8201]"), out);
        // the added joint-product row became a new order entry in the seq gap 2, logged as an order change
        assertTrue(Pattern.compile("\"srcbillid\":9001,\"srcbillno\":\"MO-9001\",\"srcbillentryid\":\\d+,\"srcbillentryseq\":2,\"xbillentryid\":82012").matcher(out).find(), out);
        assertTrue(out.contains("\"orderentryseq\":\"2\",\"producttype\":\"A\",\"material\":3021,\"qty\":\"2\""), out);
        // The link repair transaction is registered for domain A on bill 8201.
        assertTrue(out.contains("dtx: scmc/im/InBillFixLinkServiceImpl {productiondomain=A, entityName=im_mdc_mftmanuinbill, ids=[8201]}"), out);
        assertTrue(out.contains("3501 | B"), out); // SN QC status written on audit
        assertTrue(out.contains("error: bill 8202 (IN-8202) Error: 请选择库存事务,以确保审核通过。"), out);
        // the pick check covers every bill, not only up to the first row that needs none
        assertTrue(out.contains("error: bill 8203 (IN-8203) Error: 存在未完全领料的物料：入库产品编码“M-3010”"), out);
        // unaudit: backflush status D, the added order entry is removed and the row points at its parent again
        assertTrue(out.contains("dtx: scmc/im/InBillDelOrderServiceImpl {entityName=im_mdc_mftmanuinbill, ids=[8201]}"), out);
        // After unaudit the row points back at order entry 90011 of 9001, and 9001 no longer has a
        // seq 2 entry.
        assertTrue(row(out, 8201).contains("\"manuentryid\":90011,\"mainbillid\":9001,\"producttype\":\"A\""), out);
        assertTrue(row(out, 8201).contains("\"backflushstatus\":\"D\"}"), out);
        assertFalse(row(out, 9001).contains("\"seq\":2"), out);
        // unaudit checks every row, not only the first one on the order entry
        assertTrue(out.contains("error: bill 8204 (IN-8204) Error: 生产工单“MO-9001”第1行不合格品入库基本数量减去第2行分录入库数量小于0，反审核失败。"), out);
    }

    @Test
    void auditPushesProcessOutsourcingReceiptsOrTellsWhenNoOrder() {
        String out = Scenarios.run("ops/inbill-audit-push.json");
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateBookDateServiceImpl {entityName=im_mdc_mftmanuinbill, orderEntity=pom_mftorder, ids=[8301]}"), out);
        assertTrue(out.contains("operate: save im_mdc_omcmplinbill: success=true"), out);
        assertTrue(out.contains("\"srcbillentity\":\"pm_om_purorderbill\",\"srcbillid\":9501,\"srcbillentryid\":95011"), out);
        assertTrue(out.contains("\"srcsysbillid\":8301,\"srcsysbillentryid\":83011,\"srcsystem\":\"IN-8301\",\"baseqty\":5"), out);
        // the stored rule's field pairs give the receipt its order, so its chained submit and audit pass
        assertTrue(out.contains("\"manubillid\":9001,\"manuentryid\":90011,\"id\":100001,"), out);
        // The newline requires the receipt audit to be logged directly before the in-bill audit.
        assertTrue(out.contains("operate: audit im_mdc_omcmplinbill: success=true ok=[100000]\noperate: audit im_mdc_mftmanuinbill: success=true ok=[8301]"), out);
        // A bill with no process outsourcing order gets an Info line telling to create the order
        // by hand, not an Error.
        assertTrue(out.contains("error: bill 8302 (Receiver) Info: 单据“IN-8302”无对应的工序委外订单，需手工生成订单后下推工序委外接收单。"), out);
        // the conversion rule no longer leads to the receipt: the push failure is told, the audit stands
        assertTrue(out.contains("operate: audit im_mdc_mftmanuinbill: success=true ok=[8303]\nerror: bill 8303 (Receiver) Info: 下推失败:无匹配规则"), out);
        // return path: the return bill builds a receipt from the receipt of its in-bill, with its own qty and source
        assertTrue(out.contains("operate: audit im_mdc_mftreturnbill: success=true ok=[8311]"), out);
        assertTrue(out.contains("\"srcbillentity\":\"im_mdc_omcmplinbill\",\"srcbillid\":100000,\"srcbillentryid\":100001,"), out);
        // The return bill's receipt takes base qty 2 and source 8311 from the return bill itself.
        assertTrue(out.contains("\"srcsysbillid\":8311,\"srcsysbillentryid\":83111,\"srcsystem\":\"RT-8311\",\"baseqty\":2"), out);
    }

    @Test
    void unauditRemovesLinkedReceiptsAndFailsWithTheirErrors() {
        String out = Scenarios.run("ops/inbill-unaudit-receipts.json");
        // Receipt 9702 is unsubmitted before both 9701 and 9702 are deleted; 8403 fails carrying
        // the receipt's validation message.
        assertTrue(out.contains("operate: unsubmit im_mdc_omcmplinbill: success=true ok=[9702]"), out);
        assertTrue(out.contains("operate: delete im_mdc_omcmplinbill: success=true ok=[9701, 9702]"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_mftmanuinbill: success=true ok=[8401]"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_mftmanuinbill: success=false ok=[8403] message=数据校验发生错误：OMIN-9704 "), out);
        // The deleted receipt no longer prints in the store.
        assertFalse(out.contains("\"billno\":\"OMIN-9701\""), out);
    }

    @Test
    void unauditRefusedWhileReceiptsHaveReportsOrDownstreamBills() {
        String out = Scenarios.run("ops/inbill-unaudit-blocked.json");
        assertTrue(out.contains("error: bill 8402 (IN-8402) Error: 存在工序汇报单“OPR-9801”，不允许反审核，请删除工序汇报单“OPR-9801”后再进行反审核。"), out);
        assertTrue(out.contains("error: bill 8404 (IN-8404) Error: 工序委外接收单“OMIN-9705”存在下游单据，不允许反审核。"), out);
    }
}
