/*
 * Runs the upgrade services on the embedded database and checks the table listings and logs they
 * print: material master ids, the bill entity taken from the bill type, permission items and
 * preset business types. The two bill-entity tests run the same scenario, and each checks only its
 * own rows.
 */
package kd.scmc.im.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The upgrade services, run around the upgrade SQL on the embedded database. */
class UpgradesTest {

    @Test
    void diffShareMaterialMasterIds() {
        String out = Scenarios.run("services/upgrade-diffshare.json");
        // Row 3 (material 309) stays 0, and row 4, also material 301, shows 3999 and not 3010.
        assertTrue(out.contains("1 | 301 | 3010\n2 | 302 | 3020\n3 | 309 | 0\n4 | 301 | 3999"), out);
        // fid 12 already had its row: only fid 11 gets its two materials
        assertTrue(out.endsWith("fid | fbasedataid\n11 | 3010\n11 | 3020\n12 | 3020"), out);
    }

    @Test
    void inBillEntityFromTheBillType() {
        String out = Scenarios.run("services/upgrade-billentity.json");
        // Rows 1 and 2 get an entity name, and row 3 keeps its value "kept".
        assertTrue(out.contains("1 | im_mdc_mftmanuinbill\n2 | im_mdc_mftreturnbill\n3 | kept"), out);
    }

    @Test
    void reqOutBillEntityFromTheBillType() {
        String out = Scenarios.run("services/upgrade-billentity.json");
        assertTrue(out.contains("5 | im_mdc_mftproorder\n6 | kept"), out);
    }

    @Test
    void permissionItemsForClosingAndCost() {
        String out = Scenarios.run("services/upgrade-permission.json");
        assertTrue(out.contains("run: PermissionItemUpgradeService after: success=true"), out);
        // R1 is granted an item on im_mdc_mftproorder, and R2 one on im_mdc_mftreturnapplybill.
        assertTrue(out.contains("\"permitem\":\"53WP42L=CGD9\",\"role\":\"R1\",\"entity\":\"im_mdc_mftproorder\""), out);
        assertTrue(out.contains("\"permitem\":\"01RJ+=4PYY4G\",\"role\":\"R2\",\"entity\":\"im_mdc_mftreturnapplybill\""), out);
        // R2 already holds the close item: it is not granted twice
        assertTrue(out.indexOf("01L1OZ8JGMB3") == out.lastIndexOf("01L1OZ8JGMB3"), out);
    }

    @Test
    void presetBusinessTypesOnTheBillTypeParameters() {
        String out = Scenarios.run("services/upgrade-biztype.json");
        // The pick order keeps row 1 (business type 100) and gains a row for business type 323,
        // which the next check shows at seq 2 with isdefault false.
        assertTrue(out.contains("im_mdc_mftproorder | {\"entryentity\":[{\"biztypenumber_id\":100,\"seq\":1},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"323\""), out);
        assertTrue(out.contains("\"biztypenumber_id\":688864427902299136,\"id\":0,\"isdefault\":false,\"seq\":2}]}"), out);
        // The feed order's parameter gets the 323 row as its first entry.
        assertTrue(out.contains("im_mdc_mftfeedorder | {\"entryentity\":[{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"323\""), out);
        // the return order's parameter row has another bill type: untouched
        assertTrue(out.contains("im_mdc_mftreturnorder | {\"entryentity\":[]}"), out);
    }
}
