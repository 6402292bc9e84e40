/*
 * Runs requisition and return apply bill scenarios through Scenarios.run and checks the text they
 * print, using the row helper from ReqOutBillOpsTest to pick out one bill's stored line. Each test
 * runs its own scenario, and the routing test runs the submit scenario a second time instead of
 * sharing output with another test.
 */
package kd.scmc.im.ops;

import static kd.scmc.im.ops.ReqOutBillOpsTest.row;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** Requisition and return apply bills: submit and routing links (operations.md rows 17-19). */
class ApplyBillOpsTest {

    @Test
    void applySubmitMarksRowsAndSplitsWipStock() {
        String out = Scenarios.run("ops/apply-submit.json");
        // row gives an empty string when no printed line starts with this id, so the contains
        // checks below fail with the whole output as message rather than throwing.
        String bill = row(out, 7901);
        assertTrue(bill.contains("\"rowstatus\":\"B\""), out);
        // Both rows point at stock bill STK-6001 but at different entries, 60011 with 6 and 60012
        // with 2, which is how the split of one bill across two WIP stock entries shows up.
        assertTrue(bill.contains("\"refbaseqty\":6,\"refauditbaseqty\":6,\"refstockno\":\"STK-6001\",\"refstockentryid\":60011"), out);
        assertTrue(bill.contains("\"refbaseqty\":2,\"refauditbaseqty\":2,\"refstockno\":\"STK-6001\",\"refstockentryid\":60012"), out);
        assertTrue(out.contains("error: bill 7902 (APPLY-7902) Error: 第1行分录物料为配置件，配置号必填。"), out);
    }

    @Test
    void returnApplySubmitNeedsMaterialVersion() {
        String out = Scenarios.run("ops/apply-back-submit.json");
        assertTrue(row(out, 7951).contains("\"rowstatus\":\"B\""), out);
        assertTrue(out.contains("error: bill 7952 (BACK-7952) Error: 第2行分录物料启用版本管理，物料版本必填。"), out);
    }

    @Test
    void applySaveLinksRowsToRoutingAndSubmitClearsProfitCentres() {
        String out = Scenarios.run("ops/apply-routing.json");
        String bill = row(out, 7961);
        assertTrue(bill.contains("\"processno\":\"20\",\"manftechentryid\":88012,\"manftechtype\":\"im_mdc_manftech_f7\",\"processinfo\":\"weld\",\"workcenter\":42"), out);
        assertTrue(bill.contains("\"manftechentryid\":88011,\"manftechtype\":\"im_mdc_manftech_f7\",\"processseq\":\"1\",\"processno\":\"10\",\"processnumber\":\"WP-45\""), out);
        assertTrue(row(out, 7962).contains("\"manftechentryid\":{\"id\":88012},\"processno\":\"20\"}"), out); // a bound row is kept
        // The route is bound (process 20, entry 88012) while supply keeps its own value 801.
        assertTrue(bill.contains("\"id\":79611,\"seq\":1,\"supply\":{\"id\":801}"), out); // the route has no supply to copy
        // submit of a requisition apply bill clears the profit centre of rows not supplied by an org
        assertTrue(row(Scenarios.run("ops/apply-submit.json"), 7901).contains("\"supplymode\":\"bos_supplier\",\"material\""), out);
    }
}
