/*
 * Runs pick, feed and return bill scenarios and checks which bills reach ok, the error text and
 * level for the others, and the events and transactions fired on audit. Several tests share the
 * mftproorder-audit-checks scenario, one rejected bill each.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Pick, feed and return bill checks and operations (operations.md rows 33-41). */
class PickCheckOpsTest {

    @Test
    void omPickAuditFiresRecalcAndBookDateDespiteChargeOffBill() {
        String out = Scenarios.run("ops/omoutbill-audit.json");
        // The recalc event carries mode 2, order 5501 and entry 55011, with iscloseorder 1.
        assertTrue(out.contains("event: auditCalMaterial {\"operate\":\"audit\",\"isautoflag\":\"0\",\"modetype\":\"2\",\"isautocal\":\"0\",\"appId\":\"im\",\"orderids\":[\"5501\"],\"iscloseorder\":\"1\",\"orderentryids\":[\"55011\"]}"), out);
        // Both audited bills 7101 and 7102 reach the book date transaction.
        assertTrue(out.contains("dtx: scmc/im/InBillUpdateBookDateServiceImpl {entityName=im_mdc_omoutbill, orderEntity=om_mftorder, ids=[7101, 7102]}"), out);
    }

    @Test
    void omPickAuditNeedsAnAuditedOrder() {
        String out = Scenarios.run("ops/omoutbill-audit.json");
        assertTrue(out.contains("operate: audit im_mdc_omoutbill: success=false ok=[7101, 7102]"), out);
        // 7103 and 7104 both fail for missing outsourcing order info, on rows 1 and 2.
        assertTrue(out.contains("error: bill 7103 (OMOUT-7103) Error: 请填写第1行分录的委外工单信息。"), out);
        // a row without a component-list record does not end the checks of the later rows
        assertTrue(out.contains("error: bill 7104 (OMOUT-7104) Error: 请填写第2行分录的委外工单信息。"), out);
    }

    @Test
    void omReturnSubmitRefusesNegativeWipAndManualUnauditOfBackflushBill() {
        String out = Scenarios.run("ops/omreturnbill-submit-wip.json");
        assertTrue(out.contains("operate: submit im_mdc_omreturnbill: success=false ok=[7201]"), out);
        // Submit is refused when the linked component list row's WIP quantity is negative.
        assertTrue(out.contains("error: bill 7202 (OMRET-7202) Error: 第1行分录对应委外组件清单“OCL-5601” 第1行分录的“在制数量”为负数，不允许提交。"), out);
        // a backflush return bill may not be unaudited by hand
        assertTrue(out.contains("operate: unaudit im_mdc_omreturnbill: success=false ok=[]"), out);
        assertTrue(out.contains("error: bill 7203 (OMRET-7203) Error: 倒冲委外退料单，不允许手工反审核。"), out);
    }

    @Test
    void olderOmFlowChecksOrderAndWip() {
        String out = Scenarios.run("ops/omproorder-old-flow.json");
        assertTrue(out.contains("operate: audit im_mdc_omproorder: success=false ok=[7301]"), out);
        // An empty outsourcing order on row 1 fails the old-flow audit of 7302.
        assertTrue(out.contains("error: bill 7302 (OMPRO-7302) Error: 第1行分录的委外订单为空，请检查数据的正确性。"), out);
        // 7400's component list is missing; the later bill 7401 is still checked
        assertTrue(out.contains("operate: audit im_mdc_omreturnorder: success=true ok=[7400, 7401]"), out);
        // A Warning does not keep 7401 out of ok: the audit completes with the negative WIP only
        // warned.
        assertTrue(out.contains("error: bill 7401 (OMRO-7401) Warning: 第1行分录对应委外组件清单“CL-4101”第1行分录在制数量为负，是否继续“审核”？"), out);
        // manual unaudit of the simple OM pick order: negative WIP refused (control B) or warned (A); backflushed pick orders refused;
        // 7310's missing component list does not stop the later bills' checks
        out = Scenarios.run("ops/omproorder-old-flow-unaudit.json");
        // Of this unaudit batch, 7311 and 7312 are refused while 7313 passes with a warning.
        assertTrue(out.contains("operate: unaudit im_mdc_omproorder: success=false ok=[7310, 7313, 7314]"), out);
        // issued 3, this order 4: WIP -1
        assertTrue(out.contains("error: bill 7311 (OMPRO-7311) Error: 第1行分录对应委外组件清单CL-4101第1行分录“在制数量”为负，不允许反审核。"), out);
        // 7312 is a backflush pick bill, so manual unaudit is refused whatever the quantities.
        assertTrue(out.contains("error: bill 7312 (OMPRO-7312) Error: 倒冲委外领料单，不允许手工反审核。"), out);
        // issued 3 - used 1 + fed 1 - 4 = -1, return control A
        assertTrue(out.contains("error: bill 7313 (OMPRO-7313) Warning: 第1行分录对应委外组件清单“CL-4102”第1行分录在制数量为负，是否继续“反审核”？"), out);
        // 7314 ends at status A after its unaudit.
        assertTrue(out.contains("{\"id\":7314,\"billno\":\"OMPRO-7314\",\"billstatus\":\"A\""), out);
    }

    @Test
    void mftPickAuditNeedsWorkOrder() {
        String out = Scenarios.run("ops/mftproorder-audit-checks.json");
        // 7601 and 7606 pass; the other bills of the batch fail with their own errors.
        assertTrue(out.contains("operate: audit im_mdc_mftproorder: success=false ok=[7601, 7606]"), out);
        assertTrue(out.contains("error: bill 7602 (PRO-7602) Error: 第1行分录生产工单为空，请检查数据的正确性。"), out);
    }

    @Test
    void mftReturnAuditOverIssueShowsComparedQuantities() {
        String out = Scenarios.run("ops/mftproorder-audit-checks.json");
        // return 2 + returned 1 - fed 0 > picked 2: the message shows the return, fed and picked quantities
        assertTrue(out.contains("error: bill 7605 (RO-7605) Error: 第1行分录退料数量“2”减去组件清单补料数量“0”超过组件清单领料数量“2”，审核失败。"), out);
    }

    @Test
    void mftPickAuditNeedsNormalOrderLine() {
        String out = Scenarios.run("ops/mftproorder-audit-checks.json");
        // the batch's last bill 7606 is picked from an MRO component list; the other bills' order lines are still checked
        assertTrue(out.contains("error: bill 7603 (PRO-7603) Error: im_mdc_mftproorder“PRO-7603”第1行对应的工单“MO-9101”第2行业务状态需要为“正常”，审核失败。"), out);
    }

    @Test
    void mftPickAuditRefusesOrderClosedInClosedPeriod() {
        String out = Scenarios.run("ops/mftproorder-audit-checks.json");
        // Audit asks the close date service for accounting org 1001; an order closed with a
        // booking date not after that close date fails 7604.
        assertTrue(out.contains("service: fi/cal/CalCloseService.getAcctOrgCloseDate([[1001]])"), out);
        assertTrue(out.contains("error: bill 7604 (PRO-7604) Error: im_mdc_mftproorder“PRO-7604”第1行对应的工单“MO-9101”第3行已关闭，且工单关闭记账日期（2024-04-28）小于等于核算组织关账日期（2024-04-30），审核失败。"), out);
    }

    @Test
    void reworkRowsMustFitTheOrderProductType() {
        String out = Scenarios.run("ops/omoutbill-submit-rework.json");
        assertTrue(out.contains("operate: submit im_mdc_omoutbill: success=false ok=[7701, 7703]"), out);
        // Rework rows are refused on an order whose production type is standard or in-production
        // restructure.
        assertTrue(out.contains("error: bill 7702 (OMOUT-7702) Error: 单据编号OMOUT-7702：第1行返工物料明细，工单的生产类型不能为标准生产或在产改制。"), out);
    }

    @Test
    void backflushPickSaveStaysWithinRemainingQty() {
        String out = Scenarios.run("ops/omoutbill-save-backflushqty.json");
        assertTrue(out.contains("operate: save im_mdc_omoutbill: success=false ok=[7801]"), out);
        // Saving 5 against a remaining backflush quantity of 4 fails 7802.
        assertTrue(out.contains("error: bill 7802 (OMOUT-7802) Error: 领料单“OMOUT-7802”的数量“5”大于剩余应倒冲数量“4”，保存失败。"), out);
    }
}
