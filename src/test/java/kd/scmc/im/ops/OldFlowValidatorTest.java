package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The older outsourcing flow's pick-order unaudit check (mdc.OMReqProBillValidator on im_mdc_omproorder/unaudit). */
class OldFlowValidatorTest {

    /** operations #36: a manual unaudit that would leave the component list's WIP negative is refused (control B) or warned (A); backflushed pick orders are refused. */
    @Test
    void omPickUnauditChecksWipAndBackflush() {
        String out = Scenarios.run("ops/omproorder-old-flow-unaudit.json");
        assertTrue(out.contains("operate: unaudit im_mdc_omproorder: success=false ok=[7313, 7314]"), out);
        // issued 3, this order 4: WIP -1
        assertTrue(out.contains("error: bill 7311 (OMPRO-7311) Error: 第1行分录对应委外组件清单CL-4101第1行分录“在制数量”为负，不允许反审核。"), out);
        assertTrue(out.contains("error: bill 7312 (OMPRO-7312) Error: 倒冲委外领料单，不允许手工反审核。"), out);
        // issued 3 - used 1 + fed 1 - 4 = -1, return control A
        assertTrue(out.contains("error: bill 7313 (OMPRO-7313) Warning: 第1行分录对应委外组件清单“CL-4102”第1行分录在制数量为负，是否继续“反审核”？"), out);
        assertTrue(out.contains("{\"id\":7314,\"billno\":\"OMPRO-7314\",\"billstatus\":\"A\""), out);
    }
}
