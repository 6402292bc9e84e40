/*
 * Runs two serial-number scenarios through Scenarios.run and checks the text they print. Saving
 * outsourcing in-bills must move SNs from their process report rows to the bill rows. Saving
 * generated pick bills must trim SN rows to each row's quantity. Every assertion passes the full
 * output as its failure message.
 */
package kd.scmc.im.ops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Serial-number bindings of in-bills and generated pick bills (operations.md rows 47-48, conversions-services-core.md row 41). */
class SnBindingOpsTest {

    @Test
    void inBillSaveClaimsSnsOfTheLinkedReport() {
        String out = Scenarios.run("ops/omcmplinbill-save-sn-claim.json");
        assertTrue(out.contains("operate: save im_mdc_omcmplinbill: success=true ok=[6601, 6602]"), out);
        // Only SN-2 is rebound to in-bill 6601, row 66011, while SN-1 stays on report row 77011,
        // so the claim goes one serial number at a time.
        assertTrue(out.contains("SN-1 | 5001 | 7701 | 77011 | om_processreport | sumentry"), out);
        assertTrue(out.contains("SN-2 | 5001 | 6601 | 66011 | im_mdc_omcmplinbill | billentry"), out);
        // 6602 holds 2 in base qty but only one SN: left alone
        assertTrue(out.contains("SN-3 | 5001 | 7702 | 77021 | om_processreport | sumentry"), out);
    }

    @Test
    void inBillSaveKeepsSourcePassSnsNotInStock() {
        String out = Scenarios.run("ops/omcmplinbill-save-sn-deal.json");
        // endsWith pins the last table in the output, which holds one row only: entry 31 keeps
        // SN-1 with inspect type PASS.
        assertTrue(out.endsWith("fentryid | fsnnumber | finspecttype\n31 | SN-1 | PASS"), out);
    }

    @Test
    void generatedPickSaveTrimsSnsToTheQuantity() {
        String out = Scenarios.run("ops/omoutbill-save-sn-assign.json");
        // 7951 needs 1: SN-1 is held by 7950, so SN-2 stays; 7952 needs 3 but only SN-3 is left: unchanged
        assertTrue(out.endsWith("fentryid | fsnnumber\n42 | SN-2\n51 | SN-2\n52 | SN-3"), out);
    }
}
