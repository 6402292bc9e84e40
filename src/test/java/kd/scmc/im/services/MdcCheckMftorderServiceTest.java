/*
 * Calls the order-check and pick-pair simulation services through scenarios and checks the logged
 * call and service lines. The line helper cuts out a single log line, so the fields of a JSON
 * answer are checked only within that call's answer and not anywhere in the output.
 * simulatedPickPairs reuses the event-cal-material scenario of BusinessEventsTest.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The services other apps call as scmc/im/MdcCheckMftorderService and scmc/im/MdcSimulatePickPairsService. */
class MdcCheckMftorderServiceTest {

    /**
     * Returns the first output line that starts with start, or an empty string when none does,
     * which makes every contains check on the result fail.
     */
    private static String line(String out, String start) {
        return out.lines().filter(l -> l.startsWith(start)).findFirst().orElse("");
    }

    @Test
    void downstreamBillsOfAnOrderEntry() {
        String out = Scenarios.run("services/check-exists-next.json");
        // The internal isExistsNext result and the service call line right after it must both read
        // true.
        assertTrue(out.contains("isExistsNext -> true\ncall: scmc/im/MdcCheckMftorderService.isExistsNext -> true"), out);
        assertTrue(out.contains("call: scmc/im/MdcCheckMftorderService.isExistsNext -> false"), out);
        // an audited pick bill counts, a submitted one does not; a null id answers false
        assertTrue(out.contains("call: scmc/im/MdcCheckMftorderService.isExistsMaterialReq -> true\n"), out);
        assertTrue(out.contains("isExistsMaterialReq([80012])\nservice: scmc/im/MdcCheckMftorderService.isExistsMaterialReq -> false"), out);
        assertTrue(out.contains("isExistsMaterialReq([null])\nservice: scmc/im/MdcCheckMftorderService.isExistsMaterialReq -> false"), out);
    }

    @Test
    void inventorySchemeDefaults() {
        String out = Scenarios.run("services/check-invscheme-info.json");
        // The prefix with "out" selects the getInvSchemeInfo answer that begins with an out key,
        // which leaves the bare {"success":false} answer for the last check.
        String info = line(out, "call: scmc/im/MdcCheckMftorderService.getInvSchemeInfo -> {\"out");
        for (String s : new String[] { "\"success\":true", "\"isInUpdate\":false", "\"outInvTypeId\":42", "\"outInvStatusId\":110",
                "\"outOwnerType\":\"bos_org\"", "\"ownerId\":1001", "\"outKeeperId\":1001" }) {
            // The message names the fragment that was not found, followed by the full output.
            assertTrue(info.contains(s), s + " in " + out);
        }
        // This lowercase key is absent: "outInvTypeId\":" has a capital I, so it does not match
        // "invTypeId\":".
        assertFalse(info.contains("invTypeId\":"), out);
        assertTrue(out.contains("getInvSchemeInfo -> {\"success\":false}"), out);
    }

    @Test
    void defaultsOnAGeneratedBill() {
        String out = Scenarios.run("services/check-set-prop.json");
        String set = line(out, "call: scmc/im/MdcCheckMftorderService.setProp");
        // setProp's answer fills supplyowner 2001, billstatus A and settlement currency 1, CNY.
        assertTrue(set.contains("\"supplyowner\":{\"id\":2001") && set.contains("\"billstatus\":\"A\"")
                && set.contains("\"settlecurrency\":{\"id\":1,\"number\":\"CNY\"}"), out);
        String add = line(out, "call: scmc/im/MdcCheckMftorderService.addprop");
        // addprop fills out inventory type 42 and status 110, the same ids getInvSchemeInfo
        // returned.
        assertTrue(add.contains("\"outinvtype\":{\"id\":42") && add.contains("\"outinvstatus\":{\"id\":110"), out);
        // without an org no shipper and no currency are looked up
        assertFalse(add.contains("shipper") || add.contains("settlecurrency"), out);
    }

    @Test
    void backflushCloseFlagOfComponentRows() {
        String out = Scenarios.run("services/check-backflush-close.json");
        // Record 1 links source row 90011 to stock row 60011 with bfclose false, and stock row
        // 60012 also stays false.
        assertTrue(out.contains("{\"id\":1,\"sourcebillentry\":\"A\",\"sourcebillentryid\":90011,\"stockentryid\":60011,\"bfclose\":false}"), out);
        assertTrue(out.contains("\"stockentryid\":60012,\"bfclose\":false}"), out);
        // a component that is not backflushed (isbackflush A) keeps its record
        assertTrue(out.contains("\"stockentryid\":60021,\"bfclose\":true}"), out);
    }

    @Test
    void warehouseOfRequestBillsFromTheWorkCentre() {
        String out = Scenarios.run("services/check-req-warehouse.json");
        // Row 40011 (project 701, work centre 501) gets warehouse WH-1 and location 611; rows
        // 40012 and 40021 are dumped without a warehouse.
        assertTrue(out.contains("{\"id\":40011,\"project\":{\"id\":701},\"workcenter\":{\"id\":501},\"warehouse\":{\"id\":601,\"number\":\"WH-1\"},\"location\":{\"id\":611"), out);
        assertTrue(out.contains("{\"id\":40012,\"project\":{\"id\":702},\"workcenter\":{\"id\":501}}"), out);
        assertTrue(out.contains("{\"id\":40021,\"project\":{\"id\":701},\"workcenter\":{\"id\":501}}"), out);
    }

    @Test
    void simulatedPickPairs() {
        String out = Scenarios.run("services/event-cal-material.json");
        // Order row 80011 gets 40 pairs, the variant with the operation key keys the answer as
        // "80011__null-entry_60011", and a third call answers an empty map.
        assertTrue(out.contains("call: scmc/im/MdcSimulatePickPairsService.simulatePickPairs -> {\"80011\":40}"), out);
        assertTrue(out.contains("call: scmc/im/MdcSimulatePickPairsService.simulatePickPairsWithOprKey -> {\"80011__null-entry_60011\":40}"), out);
        assertTrue(out.contains("call: scmc/im/MdcSimulatePickPairsService.simulatePickPairs -> {}"), out);
    }
}
