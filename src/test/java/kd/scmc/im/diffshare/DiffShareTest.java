package kd.scmc.im.diffshare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Scenarios;

/** The pick-difference share bill (MftBackDiffShareEdit), its worker MyTaskBackDiffShare, the share-log list and the extension defaults. */
class DiffShareTest {

    /** forms-backflush #9: bfquery rebuilds the stock rows (edited count carried over) and lists the orders with in-stock quantities. */
    @Test
    void bfqueryFillsStockAndOrders() {
        String out = Scenarios.run("diffshare/bfquery.json");
        // stock 100, counted 90 kept from the edited row; material 304 has no inventory info, so no row
        assertTrue(out.contains("\"materielmasterid\":\"C-301\",\"lotnumber\":\"L1\",\"invaccnum\":\"100\",\"inventorynum\":\"90\",\"difnum\":\"10\""), out);
        assertFalse(out.contains("C-304"), out);
        // stock 40, counted 35 kept from the edited row with auxiliary property 461
        assertTrue(out.contains("{\"materielmasterid\":\"C-302\",\"lotnumber\":\"\",\"invaccnum\":\"40\",\"inventorynum\":\"35\",\"difnum\":\"5\",\"waitsharenum\":\"5\",\"difshare\":true,\"ischange\":true}"), out);
        // MO-1 in-stock 30 + 20 (the 99 of the bill dated the day before is out); the closed MO-2 is cross-period and left out
        assertTrue(out.contains("{\"orderno\":\"MO-1\",\"orderentryid\":80011,\"inbasenum\":\"50\",\"difshare1\":true}"), out);
        assertFalse(out.contains("MO-2"), out);
        assertTrue(out.contains("tip: “按库存日期查询库存”等于是时，库存日期字段为必录。"), out);
    }

    /** forms-backflush #21: the default stock query reads the real-time balance, or the one-day report when a past stock date is asked for. */
    @Test
    void stockQueryExtensionReadsBalanceOrReport() {
        String out = Scenarios.run("diffshare/bfquery.json");
        assertTrue(out.contains("\"invaccnum\":\"100\",\"inventorynum\":\"90\",\"difnum\":\"10\""), out);
        // at 2024-05-19 the 5 issued on 2024-05-20 are still in stock
        assertTrue(out.contains("{\"materielmasterid\":\"C-301\",\"invaccnum\":\"105\",\"inventorynum\":\"90\",\"difnum\":\"15\"}"), out);
    }

    /** forms-backflush #10: share (after a refused try), cancel assignment chained with cancel share, cancel share. */
    @Test
    void shareAndCancelFromTheBill() {
        String out = Scenarios.run("diffshare/share.json");
        assertTrue(out.contains("errorTip: 库存信息页签第2行未找到生产工单组件清单子项物料相匹配，领料差异分摊失败。"), out);
        assertTrue(out.contains("successTip: 分摊成功1条。"), out);
        assertTrue(out.contains("{\"isshare\":true,\"billentry\":[{\"difnum\":\"10\",\"waitsharenum\":\"0\",\"sharestatus\":\"C\"}"), out);
        assertTrue(out.contains("tip: 已审核未分摊才允许分摊。"), out);

        out = Scenarios.run("diffshare/unshare.json");
        assertTrue(out.contains("errorTip: 删除“生产退料单/生产领料单”成功1张，失败1张，具体请查看分摊明细。"), out);
        // one return bill stays, so the chained cancel-share is refused
        assertTrue(out.contains("tip: 已分摊未分配才允许取消分摊。"), out);
        assertTrue(out.contains("{\"isshare\":true,\"isassagin\":true,\"billentry\":[{\"difnum\":\"-5\",\"assignnum\":\"-2\",\"assignstauts\":\"B\"}]"), out);
        assertTrue(out.contains("successTip: 取消分摊成功1条。"), out);
        assertTrue(out.contains("{\"isshare\":false,\"billentry\":[{\"waitsharenum\":\"5\",\"sharestatus\":\"A\"}"), out);
        assertFalse(out.contains("92011"), out);
    }

    /** forms-backflush #22: the default picked base quantity is issued - returned + fed. */
    @Test
    void pickQtyExtensionKeepsStandardQuantity() {
        String out = Scenarios.run("diffshare/share.json");
        assertTrue(out.contains("1 | 90011 | MO-1 | 81011 | 120 | 100 | 7.69 | 7.69 | C"), out);
        assertTrue(out.contains("2 | 90011 | MO-3 | 81031 | 25 | 30 | 2.31 | 2.31 | C"), out);
    }

    /** operations #11: the share-log list opens the difference-share detail of the selected log line. */
    @Test
    void shareLogOpensDetail() {
        String out = Scenarios.run("diffshare/sharelog-detail.json");
        assertTrue(out.contains("tip: 未选中行."), out);
        assertTrue(out.contains("bill=im_mdc_diffsharedetail filters=[billentry2.shdiffshareid = 90011]"), out);
        assertTrue(out.contains("tip: 不存在差异分摊数据。"), out);
    }

    /** operations #14: the worker pushes, saves, submits and audits pick and return bills for the shared detail rows. */
    @Test
    void workerGeneratesPickAndReturnBills() {
        String out = Scenarios.run("diffshare/generate.json");
        assertTrue(out.contains("tip: 已分配的才允许取消分配。"), out);
        assertTrue(out.contains("operate: audit im_mdc_mftproorder: success=true"), out);
        assertTrue(out.contains("operate: audit im_mdc_mftreturnorder: success=true"), out);
        assertTrue(out.contains("successTip: 分摊明细分配“生产退料单/生产领料单”成功3条，失败0条,具体请查看分摊明细。"), out);
        assertTrue(out.contains("{\"isassagin\":true,\"billentry\":[{\"difnum\":\"10\",\"assignnum\":\"10\",\"assignstauts\":\"C\"},{\"difnum\":\"-3\",\"assignnum\":\"-3\",\"assignstauts\":\"C\"}]"), out);
        assertTrue(out.contains("91014 | 90012 | 0 | A | null | null"), out);
        assertTrue(out.contains("91013 | 90012 | -3 | C | 生成成功。 | im_mdc_mftreturnorder"), out);
        // a pick bill save that throws (its SQL tables are missing) is written on its detail rows
        out = Scenarios.run("diffshare/generate-save-fails.json");
        assertTrue(out.contains("91011 | 90011 | 7.69 | A | SQL failed: ") && out.contains("91012 | 90011 | 2.31 | A | SQL failed: "), out);
    }
}
