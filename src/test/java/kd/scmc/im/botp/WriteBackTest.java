/*
 * Checks per save whether the pick bill's write-back is cancelled or run, by matching each
 * write-back line in the pick-writeback output followed by its save result.
 */
package kd.scmc.im.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The pick bill's write-back plug-in, run when pick bills linked to a component list are saved. */
class WriteBackTest {

    @Test
    void sqlWriteBackBillCancelsTheRuleToThePickBill() {
        String out = Scenarios.run("botp/pick-writeback.json");
        // The save of 5001 cancels the write-back to 4001 and the save of 5002 runs it. The
        // newline ties each write-back line to its save.
        assertTrue(out.contains("writeback: save im_mdc_mftproorder -> pom_mftstock [4001]: cancelled by MftOutBackWrite\n"
                + "operate: save im_mdc_mftproorder: success=true ok=[5001]"), out);
        assertTrue(out.contains("writeback: save im_mdc_mftproorder -> pom_mftstock [4001]: run by MftOutBackWrite\n"
                + "operate: save im_mdc_mftproorder: success=true ok=[5002]"), out);
    }
}
