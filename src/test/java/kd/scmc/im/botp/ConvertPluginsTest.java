/*
 * Checks the convert plug-ins by running botp scenario files through Scenarios.run and reading the
 * bills that the push step prints. Target entry rows are printed as brace-delimited key=value
 * maps, and target bills as lines starting with "push:   target ". The helpers cut out the row or
 * bill that carries a given source id, and the tests compare its prefix, its suffix or a run of
 * fields in the middle. The printed field order is therefore part of every expectation.
 */
package kd.scmc.im.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The convert plug-ins, each run by a push step between the entities it is bound to. */
class ConvertPluginsTest {

    /** Every printed target row (as rendered by the push step) that holds {@code marker}. */
    private static List<String> rows(String out, String marker) {
        List<String> rows = new ArrayList<>();
        // Each search restarts one character after the previous hit, so every occurrence of the
        // marker yields its own row.
        for (int at = out.indexOf(marker); at >= 0; at = out.indexOf(marker, at + 1)) {
            // The row's end is the first '}' after the first "}]" that follows the marker. Because
            // substring stops before that index, the closing brace is left out, which lets tests
            // check a row's last field with endsWith.
            int end = out.indexOf('}', out.indexOf("}]", at) + 2);
            // The row starts at the last '{' before the marker.
            rows.add(out.substring(out.lastIndexOf('{', at), end));
        }
        return rows;
    }

    /** The printed target bill that holds {@code marker}. */
    private static String target(String out, String marker) {
        // Only the first matching target line is used. With no match the result is the empty
        // string, so a later contains check fails while an assertFalse on it passes.
        return out.lines().filter(l -> l.startsWith("push:   target ") && l.contains(marker)).findFirst().orElse("");
    }

    /**
     * Requires exactly one row holding the marker and otherwise fails with the whole output, so a
     * split or missing row is caught before any field is compared.
     */
    private static String row(String out, String marker) {
        List<String> rows = rows(out, marker);
        assertEquals(1, rows.size(), marker + " in " + out);
        return rows.get(0);
    }

    @Test
    void returnApplyToInspectionFindsProcessOperationOfTheOrg() {
        String out = Scenarios.run("botp/return-apply-to-inspection.json");
        // Row 60011's process number resolves to operation 71 within the bill's org.
        assertTrue(row(out, "srcbillentryid=60011").endsWith("oproperation_id=71"), out);
        // P20 is another org's procedure; the third row has no process number
        assertTrue(row(out, "srcbillentryid=60012").endsWith("oproperation_id=null"), out);
        assertTrue(row(out, "srcbillentryid=60013").endsWith("oproperation_id=null"), out);
    }

    @Test
    void returnApplyToOmReturnTakesOwnerTypesFromScheme() {
        String out = Scenarios.run("botp/return-apply-to-om-return.json");
        // Row 60011's scheme suggests bd_supplier as both owner type and keeper type.
        assertTrue(row(out, "srcbillentryid=60011").contains("outownertype=bd_supplier, outkeepertype=bd_supplier"), out);
        // empty suggestion in the scheme, and a bill with no scheme: mapped values stay
        assertTrue(row(out, "srcbillentryid=60012").contains("outownertype=bos_org, outkeepertype=bos_org"), out);
        assertTrue(row(out, "srcbillentryid=60021").contains("outownertype=bos_org, outkeepertype=bos_org"), out);
    }

    @Test
    void returnApplyToReturnOrderSplitsByQuantityCategory() {
        String out = Scenarios.run("botp/return-apply-to-return-order.json");
        // Unsplit row: baseqty 24 PCS converts to qty 2 BOX, that is 12 PCS per BOX, with
        // returnmaterialtype A and status 110.
        assertTrue(row(out, "srcbillentryid=60011").endsWith("unit=BOX, baseunit=PCS, returnmaterialtype=A, baseqty=24, qty=2, outinvstatus=110"), out);
        // Row 60012 splits into two rows by quantity category, so rows() is used here instead of
        // the single-row helper.
        List<String> checked = rows(out, "srcbillentryid=60012");
        assertEquals(2, checked.size(), out);
        // Part A: baseqty 12 is exactly 1 BOX at 12 PCS per BOX, with status 110.
        assertTrue(checked.get(0).endsWith("baseqty=12, qty=1, returnmaterialtype=A, outinvstatus=110"), out);
        // Part B: baseqty 5 gives 5 / 12 = 0.4166…, printed as qty 0.42, with returnmaterialtype B
        // and status 115.
        assertTrue(checked.get(1).endsWith("baseqty=5, qty=0.42, returnmaterialtype=B, outinvstatus=115"), out);
        // the second bill's scheme has no 110: its own default, not the first bill's statuses
        assertTrue(row(out, "srcbillentryid=60021").endsWith("outinvstatus=120"), out);
        // fields that only later rows carry are mapped too
        assertTrue(row(out, "srcbillentryid=60021").contains(", supplymode=B, remark=R-2,"), out);
        // a row with no material is not split and keeps what was mapped
        assertFalse(row(out, "srcbillentryid=60031").contains("returnmaterialtype"), out);
        assertTrue(row(out, "srcbillentryid=60031").startsWith("{qty=3,"), out);
        // a scheme with neither 110 nor a default status leaves the row's status as converted
        assertTrue(row(out, "srcbillentryid=60041").endsWith("returnmaterialtype=A, baseqty=24, qty=2"), out);
    }

    @Test
    void returnBillCarriesTheOperatorGroup() {
        String out = Scenarios.run("botp/return-apply-to-om-return.json");
        // The first bill's target carries invscheme, operator and operator group next to each
        // other, in that order.
        assertTrue(target(out, "srcbillid=6001,").contains(", invscheme=SCH-OUT, operator=OP-01, operatorgroup=GRP-01,"), out);
        // no operator on the second bill: no group either
        assertFalse(target(out, "srcbillid=6002,").contains("operator"), out);
    }

    @Test
    void reqApplyToPickTakesInventoryUnitAndQtyFromBaseQty() {
        String out = Scenarios.run("botp/req-apply-unit.json");
        // qty is computed from baseqty in the inventory unit: 30 PCS becomes 2.5 BOX.
        assertTrue(row(out, "srcbillentryid=70011").startsWith("{material=M301, unit=BOX, baseunit=PCS, baseqty=30, qty=2.5,"), out);
        // When the inventory unit is the base unit PCS, qty equals baseqty, which is 5.
        assertTrue(row(out, "srcbillentryid=70012").startsWith("{unit=PCS, baseunit=PCS, baseqty=5, qty=5,"), out);
    }

    @Test
    void omCompletionInBillGetsAccountingOrgOfRequestOrg() {
        String out = Scenarios.run("botp/om-order-to-cmplin-account-org.json");
        assertTrue(out.contains("push: om_mftorder -> im_mdc_omcmplinbill: success"), out);
        // Request org ACC-1 yields accounting org ACC-1, and request org PRD-2 yields ACC-3.
        assertTrue(row(out, "srcbillentryid=80011").startsWith("{entryreqorg=ACC-1, entryaccountorg=ACC-1,"), out);
        assertTrue(row(out, "srcbillentryid=80012").startsWith("{entryreqorg=PRD-2, entryaccountorg=ACC-3,"), out);
        // no accounting org found, and no request org: the mapped one stays
        assertTrue(row(out, "srcbillentryid=80013").startsWith("{entryreqorg=PRD-9, entryaccountorg=ACC-1,"), out);
        // Row 80014 prints no request org and keeps the mapped ACC-1.
        assertTrue(row(out, "srcbillentryid=80014").startsWith("{entryaccountorg=ACC-1,"), out);
    }

    @Test
    void pullFiltersSourceRowsByProductionDomain() {
        String out = Scenarios.run("botp/pull-by-production-domain.json");
        // Rows outside the production domain fail the rule's condition, which leaves source REQ-A
        // with nothing to push.
        assertTrue(out.contains("push:   source REQ-A: 没有可下推的分录 [row 1 (70011): 分录不满足转换规则的条件]"), out);
        // The comma after the id stops 7002 from also matching a longer bill id.
        assertEquals(1, rows(out, "srcbillid=7002,").size(), out);
        assertTrue(out.contains("push:   source PICK-A: 没有可下推的分录 [row 1 (50011): 分录不满足转换规则的条件]"), out);
        // the last push has an empty production domain: no filter
        assertEquals(1, rows(out, "srcbillid=5001,").size(), out);
        // With no domain filter, both rows of source 5002 are pushed.
        assertEquals(2, rows(out, "srcbillid=5002,").size(), out);
    }

    @Test
    void pickBillTakesSettlementCurrencyOfTheCompany() {
        String out = Scenarios.run("botp/stock-to-pick.json");
        // The company above PLANT-1 supplies settlement currency CNY.
        assertTrue(target(out, "srcbillid=4001,").contains(", settleorg=PLANT-1, settlecurrency=CNY,"), out);
        // no company above PLANT-2: the mapped currency stays
        assertTrue(target(out, "srcbillid=4002,").contains(", settleorg=PLANT-2, settlecurrency=USD,"), out);
    }

    @Test
    void pickBillTakesOwnerTypesFromItsOwnScheme() {
        String out = Scenarios.run("botp/stock-to-pick.json");
        // Owner and keeper types come from each row's own scheme: 40011 and 40022 get bd_supplier,
        // 40021 gets bos_org, and outinvtype 11 or 12 is kept as it was.
        assertTrue(row(out, "srcbillentryid=40011").startsWith("{outinvtype=11, outownertype=bd_supplier, outkeepertype=bd_supplier,"), out);
        assertTrue(row(out, "srcbillentryid=40021").startsWith("{outinvtype=11, outownertype=bos_org, outkeepertype=bos_org,"), out);
        assertTrue(row(out, "srcbillentryid=40022").startsWith("{outinvtype=12, outownertype=bd_supplier, outkeepertype=bd_supplier,"), out);
    }
}
