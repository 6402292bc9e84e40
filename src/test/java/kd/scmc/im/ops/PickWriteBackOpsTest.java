/*
 * Two scenarios: pick audits that write issued quantities to component list entries, and an
 * in-bill unaudit refused while a distributed transaction is unfinished.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Pick quantities written back to the component list, and unaudit held back by an unfinished distributed transaction (conversions-services-core.md rows 42-43). */
class PickWriteBackOpsTest {

    @Test
    void pickAuditWritesIssuedQtyBackAndRefusesOverIssue() {
        String out = Scenarios.run("ops/mftproorder-audit-writeback.json");
        assertTrue(out.contains("operate: audit im_mdc_mftproorder: success=true ok=[7701]"), out);
        // The over-issue check traced: issued 0 + this audit 5 - returned 0 + fed 0 - scrapped 0 =
        // 5, above the limit 3.00, so this audit ends with ok=[].
        assertTrue(out.contains("operate: audit im_mdc_mftproorder: success=false ok=[] message=组件清单分录ID：92012，组件清单不可超发，已实发数量（0）+本次审核数量（5）"
                + "-退料数量（0）+补料数量（0）-报废数量（0）>领料上限数量（3.00）=审核失败。组件清单号及物料：CL-9201。"), out);
        assertTrue(out.contains("92011 | 4 | 6 | 6 | 4\n92012 | 0 | 10 | 10 | 0"), out);
        // a saved bill whose rows from the prop component list were all removed takes that list's pushed-out quantity back
        assertTrue(out.contains("93011 | 0"), out);
    }

    @Test
    void inBillUnauditWaitsForUnfinishedReverseBackflush() {
        String out = Scenarios.run("ops/inbill-unaudit-unfinished-dtx.json");
        // the clean bill MI-1002 comes first in the batch; the refusal lands on MI-1001, which has the unfinished branch
        assertTrue(out.contains("operate: unaudit im_mdc_mftmanuinbill: success=false ok=[1002]"), out);
        // Only 1001 is refused; 1002 in the same batch still unaudits.
        assertTrue(out.contains("error: bill 1001 (MI-1001) Error: 单据MI-1001存在未完成的分布式事务，不允许unaudit，请处理后再试。"), out);
    }
}
