/*
 * Checks the default backflush query readers by running the shared bfquery-readers scenario
 * through the platform test's run helper and searching its printed transcript for grid rows,
 * picker filters and tips. The expected strings must match exactly, including JSON field order and
 * how quantities are printed. A failing assertion prints the whole transcript.
 */
package kd.scmc.im.backflush;

import static kd.scmc.im.backflush.BackFlushPlatformTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The default bfquery of the backflush platform (disablebfnewquery off): the bf/ readers driven by the sbs_billfieldmapping config. */
class BackFlushReaderTest {

    /** PomBfReader: in-bill rows joined to the component list give due, done and now quantities; a closed order is refused, a line being generated is hidden. */
    @Test
    void pomReaderFillsGridAndRefusesClosedOrder() {
        // Each test reruns the whole scenario instead of sharing output, so the tests do not
        // depend on run order. In the expected grid, unbfqty is canbfqty minus actissuebfqty: C-01
        // gives 10 - 0 = 10 with flag A, and C-02 gives 5 - 5 = 0 with flag C and bfratio 100.
        String out = run("bfquery-readers");
        assertTrue(out.contains("bill: {\"billentry\":[{\"sourcebillno\":\"MI-001\",\"orderno\":\"MO-001\",\"materielmasterid\":\"C-01\",\"material\":\"#511\","
                + "\"bfflag\":\"A\",\"productqty\":\"5\",\"canbfqty\":\"10\",\"actissuebfqty\":\"0\",\"unbfqty\":\"10\",\"nowbfqty\":\"10\",\"bfratio\":\"0\"},"
                + "{\"sourcebillno\":\"MI-001\",\"orderno\":\"MO-001\",\"materielmasterid\":\"C-02\",\"material\":\"#512\",\"bfflag\":\"C\",\"productqty\":\"5\","
                + "\"canbfqty\":\"5\",\"actissuebfqty\":\"5\",\"unbfqty\":\"0\",\"nowbfqty\":\"0\",\"bfratio\":\"100\"}]}"), out);
        // with closed orders allowed MO-002 comes in; C-01 of MO-001 is being generated, so it stays out
        assertTrue(out.contains("bill: {\"billentry\":[{\"orderno\":\"MO-001\",\"materielmasterid\":\"C-02\",\"bfflag\":\"C\",\"canbfqty\":\"5\"},"
                + "{\"orderno\":\"MO-002\",\"materielmasterid\":\"C-01\",\"bfflag\":\"A\",\"canbfqty\":\"4\"}]}"), out);
    }

    /** OmBfReader: the outsourced in-bill row gets the quantity already on outsourced pick bills, the return in-bill row (OI-003) the quantity already on outsourced return bills; the return-direction in-bill of a type without return backflush is refused. */
    @Test
    void omReaderFillsGridAndRefusesReturnBill() {
        String out = run("bfquery-readers");
        // OI-001 has 10 on the in-bill and 4 already on pick bills, which leaves nowbfqty 6 with
        // flag B. OI-003 already has 1 of 1 returned, so 0 remains and its flag is C.
        assertTrue(out.contains("bill: {\"billentry\":[{\"sourcebillno\":\"OI-001\",\"orderno\":\"OM-001\",\"materielmasterid\":\"C-01\",\"bfflag\":\"B\","
                + "\"canbfqty\":\"10\",\"actissuebfqty\":\"4\",\"nowbfqty\":\"6\"},{\"sourcebillno\":\"OI-003\",\"orderno\":\"OM-002\",\"materielmasterid\":\"C-02\","
                + "\"bfflag\":\"C\",\"canbfqty\":\"1\",\"actissuebfqty\":\"1\",\"nowbfqty\":\"0\"}]}"), out);
        // The trailing quote pins OI-002 as a complete JSON value, so a longer bill number that
        // starts with it cannot satisfy or break the check.
        assertFalse(out.contains("OI-002\""), out);
        // the row its return bill already returned is not returned again
        assertTrue(out.endsWith("step: {\"formOperate\":\"generate\"}\ntip: 当前所选数据行都已倒冲完成或倒冲关闭。\nformOperate: generate cancelled"), out);
    }

    /** ProductDeptQueryHelper: the department picker offers the org's production departments (none: id 0), and the chosen one narrows the query. */
    @Test
    void productDepartmentPickerAndFilter() {
        String out = run("bfquery-readers");
        // For ORG1 the picker lists production department id 11.
        assertTrue(out.contains("f7: producedept: bos_listf7 bill=bos_org filters=[id in [11]]"), out);
        // Once the department is chosen, only MO-001's C-02 row is left in the grid.
        assertTrue(out.contains("bill: {\"billentry\":[{\"orderno\":\"MO-001\",\"materielmasterid\":\"C-02\",\"bfflag\":\"C\"}]}"), out);
        // After the org switches to ORG3, which has no production department, the picker filter
        // falls back to id 0.
        assertTrue(out.contains("value: org: ORG1 -> ORG3\nstep: {\"f7\":\"producedept\"}\nf7: producedept: bos_listf7 bill=bos_org filters=[id in [0]]"), out);
    }
}
