/*
 * Each test runs one scenario and reads the operate line's ok list together with the per-bill
 * error lines: the bill left out of ok is the one with the error line.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Bill rule validators (operations.md rows 42-46): warehouse, line type, split feed bills, source bills, process cost. */
class BillRuleOpsTest {

    @Test
    void submitNeedsAnAuthorizedWarehouse() {
        String out = Scenarios.run("ops/omoutbill-submit-warehouse.json");
        assertTrue(out.contains("operate: submit im_mdc_omoutbill: success=false ok=[7901]"), out);
        assertTrue(out.contains("error: bill 7902 (OMOUT-7902) Error: 第1行分录所选的仓库没有权限，提交失败。"), out);
    }

    @Test
    void lineTypeMustBelongToBusinessType() {
        String out = Scenarios.run("ops/reqapplybill-submit-linetype.json");
        assertTrue(out.contains("operate: submit im_mdc_mftreqapplybill: success=false ok=[8201]"), out);
        // One bill can fail on several rows, each row giving its own error: here a line type
        // outside the business type, then an empty line type.
        assertTrue(out.contains("error: bill 8202 (REQ-8202) Error: 第1行分录行类型“费用类”不存在于“生产领料”业务类型中，不允许“提交”。"), out);
        assertTrue(out.contains("error: bill 8202 (REQ-8202) Error: 第2行分录行类型为空，请检查数据的正确性。"), out);
    }

    @Test
    void splitFeedBillUnauditNeedsTheOption() {
        String out = Scenarios.run("ops/omfeedbill-unaudit-split.json");
        // The scenario unaudits 8302 twice: first refused as split or restructure generated, later
        // accepted, so both lines must appear.
        assertTrue(out.contains("operate: unaudit im_mdc_omfeedbill: success=false ok=[8301]"), out);
        assertTrue(out.contains("error: bill 8302 (OMFEED-8302) Error: 拆分/改制生成不允许反审核。"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_omfeedbill: success=true ok=[8302]"), out);
    }

    @Test
    void rowsFromMoveMaterialOrDirectDeliveryStayAudited() {
        String out = Scenarios.run("ops/mftproorder-unaudit-source.json");
        assertTrue(out.contains("operate: unaudit im_mdc_mftproorder: success=false ok=[8401]"), out);
        // 8402 fails on a row sourced from a move-material bill and 8403 on one from a direct
        // delivery handover; a later run in the same scenario unaudits 8402.
        assertTrue(out.contains("error: bill 8402 (PRO-8402) Error: 第1行分录来源于生产挪料单，无法反审核。"), out);
        assertTrue(out.contains("error: bill 8403 (PRO-8403) Error: 第1行分录来源于直送交接单，无法反审核。"), out);
        assertTrue(out.contains("operate: unaudit im_mdc_mftproorder: success=true ok=[8402]"), out);
    }

    @Test
    void processCostNeedsOperationInfo() {
        String out = Scenarios.run("ops/propproorder-audit-processcost.json");
        assertTrue(out.contains("operate: audit im_mdc_propproorder: success=false ok=[8501]"), out);
        assertTrue(out.contains("error: bill 8502 (PPRO-8502) Error: 启用核算工序成本且控制领料、入库业务必须到工序，第1行工序信息不能为空。"), out);
    }
}
