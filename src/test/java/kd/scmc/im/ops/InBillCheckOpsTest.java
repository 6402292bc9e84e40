/*
 * Runs in-bill scenarios for production, outsourcing and OM completion in-bills and asserts on the
 * printed output: operation results, error lines, service and distributed-transaction calls, and
 * stored rows or table lines. Several tests rerun the same scenario file and each checks a
 * different part of its output, so a change to one scenario file can break more than one test. An
 * operate line can report success=false and still list ids in ok, as below, where 6001 and 6003
 * appear in error lines and 6002 is listed.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** In-bill checks and operations (operations.md rows 25-32): production/outsourcing in-bills and OM completion in-bills. */
class InBillCheckOpsTest {

    @Test
    void unauditRefusedWhileRowsLinkPurchaseInBills() {
        String out = Scenarios.run("ops/inbill-unaudit-purin.json");
        assertTrue(out.contains("operate: unaudit im_mdc_mftmanuinbill: success=false ok=[6002]"), out);
        assertTrue(out.contains("error: bill 6001 (IN-6001) Error: 反审核失败，第[1]行分录有关联的采购入库单。"), out);
        // every row of the linked purchase in-bill counts, not only the first one
        assertTrue(out.contains("error: bill 6003 (IN-6003) Error: 反审核失败，第[1]行分录有关联的采购入库单。"), out);
    }

    @Test
    void outsourcingInBillAuditSignsQtyAndNeedsScheme() {
        String out = Scenarios.run("ops/ominbill-audit.json");
        assertTrue(out.contains("operate: audit im_mdc_ominbill: success=false ok=[6101]"), out);
        // Entry 61011 of the passing bill 6101 is stored with qty -4, the sign change the test
        // name refers to.
        assertTrue(out.contains("\"id\":61011,\"seq\":1,\"mainbillid\":3001,\"mainbillentryid\":30011,\"qty\":-4"), out);
        assertTrue(out.contains("error: bill 6102 (OMIN-6102) Error: 请选择“库存事务”，以确保审核通过。"), out);
        // the two-row bill gets its pick message once
        String pick = "error: bill 6103 (OMIN-6103) Error: 存在未完全领料的物料：入库产品编码“P-102” 产品名称“Fan” 入库基本数量“6”，物料编码“C-201” 物料名称“Bolt”应领用“12”，实际领用“8”。";
        // Comparing indexOf with lastIndexOf proves the exact message occurs once and only once in
        // the output.
        assertTrue(out.contains(pick) && out.indexOf(pick) == out.lastIndexOf(pick), out);
        // with loss considered, the fixed scrap 4 is required in full: 4 × (20 − 4) / 10 + 4 = 10
        assertTrue(out.contains("error: bill 6104 (OMIN-6104) Error: 存在未完全领料的物料：入库产品编码“P-101” 产品名称“Pump” 入库基本数量“4”，物料编码“C-201” 物料名称“Bolt”应领用“10”，实际领用“8”。"), out);
    }

    @Test
    void omCompletionAuditMakesPriceTableAndNeedsScheme() {
        String out = Scenarios.run("ops/omcmplinbill-audit.json");
        // The price table is built for the entity and only the bill that passed, 6201, and the
        // next line expects deletePriceTable to report 1.
        assertTrue(out.contains("service: scmc/ism/ProfitCenterGetPriceService.genPriceTable([\"im_mdc_omcmplinbill\",[6201]])"), out);
        assertTrue(out.contains("service: scmc/ism/ProfitCenterGetPriceService.deletePriceTable -> 1"), out);
        assertTrue(out.contains("error: bill 6202 (OMC-6202) Error: 请选择“库存事务”，以确保审核通过。"), out);
        // 6204's co-product row needs no pick check; its product row is still checked
        assertTrue(out.contains("error: bill 6204 (OMC-6204) Error: 存在未完全领料的物料：入库产品编码“P-101”、产品名称“Pump” 累计入库基本数量“2”，"
                + "物料编码“C-202”、物料名称“Nut”应领用“4”，实际领用“0”。"), out);
    }

    @Test
    void omCompletionAuditRegistersOrderWriteBacks() {
        String out = Scenarios.run("ops/omcmplinbill-audit.json");
        // The used-quantity service gets the order entry 50011 of the completed row, while the
        // work-time service gets its order header 5001.
        assertTrue(out.contains("dtx: bd/mpdm/AculUseQtyByOrderServiceImpl {productiondomain=om_mftorder, productiondomainParIsOrderName=true, orderEntryIdList=[50011]}"), out);
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateWorkTimeServiceImpl {orderidSet=[5001], entity=om_mftorder}"), out);
        // This fragment is searched in the whole output, not tied to a particular event or service
        // line.
        assertTrue(out.contains("\"modetype\":\"2\""), out);
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateBookDateServiceImpl {entityName=im_mdc_omcmplinbill, orderEntity=om_mftorder, ids=[6201]}"), out);
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateBFStatusServiceImpl {entityName=im_mdc_omcmplinbill, ids=[6201], omAction=true}"), out);
        // After audit the completed row keeps its order links 5001/50011 and shows backflush
        // status D.
        assertTrue(out.contains("\"id\":62011,\"seq\":1,\"manubillid\":5001,\"manuentryid\":50011,\"producttype\":\"C\",\"qty\":4,\"baseqty\":4,\"backflushstatus\":\"D\""), out);
    }

    @Test
    void omCompletionSubmitTakesProfitCentresOfTheMainProduct() {
        String out = Scenarios.run("ops/omcmplinbill-submit.json");
        // 6301 is listed in ok while 6302 fails for lacking an outsourcing order on its first row.
        assertTrue(out.contains("operate: submit im_mdc_omcmplinbill: success=false ok=[6301]"), out);
        // Row 53011's profit centre 1501 and counterpart 1502 are the main product's values, which
        // is what the test name checks.
        assertTrue(out.contains("\"pid\":\"53011\",\"profitcenter\":{\"id\":1501},\"cprofitcenter\":{\"id\":1502}"), out);
        assertTrue(out.contains("error: bill 6302 (OMC-6302) Error: 第1行分录请录入委外工单。"), out);
        // a row under a parent without counterpart profit centre submits, and a supplier that is an
        // internal company gives the counterpart profit centre mapped to it
        assertTrue(out.contains("operate: submit im_mdc_omcmplinbill: success=true ok=[6303]"), out);
        // The profit centre is still 1501 but the counterpart becomes 1503, the centre mapped from
        // the supplier.
        assertTrue(out.contains("\"pid\":\"53021\",\"profitcenter\":{\"id\":1501},\"cprofitcenter\":{\"id\":1503}"), out);
    }

    @Test
    void omCompletionAuditNeedsProcessPlanAndWritesSnQcStatus() {
        String out = Scenarios.run("ops/omcmplinbill-audit.json");
        // Only 6201 passes; 6203 has no process plan and 6204's linked plan is not audited.
        assertTrue(out.contains("operate: audit im_mdc_omcmplinbill: success=false ok=[6201]"), out);
        assertTrue(out.contains("error: bill 6203 (OMC-6203) Error: 该委外完工入库单没有工序计划。"), out);
        // 6204 also fails the pick check in another test, so one bill can produce several error
        // lines in a run.
        assertTrue(out.contains("error: bill 6204 (OMC-6204) Error: 该委外完工入库单关联的工序计划未审核。"), out);
        // A printed table line pairing id 9901 with status B, the serial-number QC status named in
        // the test.
        assertTrue(out.contains("9901 | B"), out);
    }

    @Test
    void opmCompletionUnauditDeletesDownstreamPurchaseInBills() {
        String out = Scenarios.run("ops/omcmplinbill-opm-unaudit.json");
        // The downstream purchase in-bill 8101 is deleted in the same run in which 6401 is
        // unaudited.
        assertTrue(out.contains("operate: delete pur_instock: success=true ok=[8101]"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_omcmplinbill: success=true ok=[6401]"), out);
        // 6402 is refused because it has collaborative in or return bills.
        assertTrue(out.contains("error: bill 6402 (OMC-6402) Error: 存在协同入库或者协同退货单据，反审核失败。"), out);
    }

    @Test
    void omCompletionChargeAgainstWaitsForBackflushPickBills() {
        String out = Scenarios.run("ops/omcmplinbill-chargeagainst.json");
        assertTrue(out.contains("operate: chargeagainst im_mdc_omcmplinbill: success=false ok=[6501]"), out);
        // 6501 passes while 6502 is refused because the backflush pick bills of its first row are
        // not all charged against.
        assertTrue(out.contains("error: bill 6502 (OMC-6502) Error: 冲销失败，第1行分录的倒冲领料单未全部冲销。"), out);
    }
}
