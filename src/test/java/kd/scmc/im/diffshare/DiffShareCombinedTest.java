/*
 * Runs the shareandpush scenario once and checks the shared transcript for both halves: share with
 * assignment, and the chained cancellations that return the bill and its detail rows to their
 * start.
 */
package kd.scmc.im.diffshare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/**
 * The difference-share bill's combined actions (MftBackDiffShareEdit → BackDiffShareTaskOp → MyTaskBackDiffShare):
 * share-and-assign, then cancel assignment (pick and return orders) chained with cancel share. The share step writes
 * the detail rows by raw SQL and the assign step reads them as the detail bill's rows.
 */
class DiffShareCombinedTest {

    /**
     * Filled once before any test and only read afterwards, so the tests can run in any order.
     */
    private static String out;

    @BeforeAll
    static void run() {
        out = Scenarios.run("diffshare/shareandpush.json");
    }

    /** shareandpush: shares 10 over MO-1/MO-3 (7.69/2.31) and -3 over MO-1 (-2.14; MO-3 has nothing picked), then pushes and audits the bills. */
    @Test
    void shareAndPushReachesThePushedBills() {
        // The share covers both difference rows.
        assertTrue(out.contains("successTip: 分摊成功2条。"), out);
        // two pick orders (one per order) and one return order; ids come from the host's counter
        assertTrue(Pattern.compile("operate: audit im_mdc_mftproorder: success=true ok=\\[\\d+, \\d+\\]").matcher(out).find(), out);
        assertTrue(Pattern.compile("operate: audit im_mdc_mftreturnorder: success=true ok=\\[\\d+\\]").matcher(out).find(), out);
        assertTrue(out.contains("successTip: 分摊明细分配“生产退料单/生产领料单”成功3条，失败0条,具体请查看分摊明细。"), out);
        // Row 1 shares all 10 (7.69 + 2.31), so nothing waits and both statuses are C. Row 2
        // shares -2.14 of -3, which leaves -0.86 waiting and sharestatus B.
        assertTrue(out.contains("{\"isshare\":true,\"isassagin\":true,\"billentry\":[{\"difnum\":\"10\",\"waitsharenum\":\"0\",\"assignnum\":\"10\","
                + "\"sharestatus\":\"C\",\"assignstauts\":\"C\"},{\"difnum\":\"-3\",\"waitsharenum\":\"-0.86\",\"assignnum\":\"-2.14\","
                + "\"sharestatus\":\"B\",\"assignstauts\":\"C\"}]"), out);
        // A second share attempt on the already shared bill is refused.
        assertTrue(out.contains("tip: 已审核未分摊才允许分摊。"), out);
    }

    /** unshareandpush: the pick orders are found through the return order (one table), unaudited and deleted with it; then the share is cancelled. */
    @Test
    void unshareAndPushUndoesPickAndReturnBills() {
        // Both pick orders go in one delete operation. Their ids depend on the counter, so only
        // the count of ids is fixed.
        assertTrue(Pattern.compile("operate: delete im_mdc_mftproorder: success=true ok=\\[\\d+, \\d+\\]").matcher(out).find(), out);
        assertTrue(out.contains("successTip: 删除“生产退料单/生产领料单”成功3张，失败0张，具体请查看分摊明细。"), out);
        assertTrue(out.contains("successTip: 取消分摊成功2条。"), out);
        // Each waiting amount equals its difference again, and all statuses are back to A.
        assertTrue(out.contains("{\"isshare\":false,\"isassagin\":false,\"billentry\":[{\"waitsharenum\":\"10\",\"assignnum\":\"0\",\"sharestatus\":\"A\","
                + "\"assignstauts\":\"A\"},{\"waitsharenum\":\"-3\",\"assignnum\":\"0\",\"sharestatus\":\"A\",\"assignstauts\":\"A\"}]"), out);
        assertTrue(out.contains("tip: 已分配的才允许取消分配。"), out);
        // The output ends with empty dumps of both order tables and the detail bill, and the raw
        // count shows that the detail rows written by the share step are gone.
        assertTrue(out.endsWith("== im_mdc_mftproorder\n== im_mdc_mftreturnorder\n== im_mdc_diffsharedetail\n"
                + "== select count(*) detailrows from t_im_mdc_shdifsharedetail\ndetailrows\n0"), out);
        // No step of the chain printed an exception.
        assertFalse(out.contains("exception:"), out);
    }
}
