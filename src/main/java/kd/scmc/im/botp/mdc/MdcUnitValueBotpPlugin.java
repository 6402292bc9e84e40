/*
 * After field mapping, resets each mapped entry row's unit to its material's inventory unit. It
 * then recomputes qty from the row's base quantity and base unit through MaterialUtils, rounded to
 * that unit's precision.
 */
package kd.scmc.im.botp.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.scmc.im.common.mdc.utils.MaterialUtils;

public class MdcUnitValueBotpPlugin extends AbstractConvertPlugIn {


    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] byEntityKey = dataEntitySet.FindByEntityKey("billentry");
        if (byEntityKey == null) {
            return;
        }
        // The lookup key is billentry, so each item here is an entry row rather than a bill; rows
        // without material keep their mapped values.
        for (ExtendedDataEntity entity : byEntityKey) {
            DynamicObject billEntry = entity.getDataEntity();
            DynamicObject material = (DynamicObject) billEntry.get("material");
            if (material == null) {
                continue;
            }
            DynamicObject masterId = material.getDynamicObject("masterid");
            // Setting unit first matters: the unit read back below and the precision passed on
            // both come from the inventory unit, not from the mapped one.
            billEntry.set("unit", material.getDynamicObject("inventoryunit"));
            DynamicObject unit = (DynamicObject) billEntry.get("unit");
            DynamicObject baseunit = (DynamicObject) billEntry.get("baseunit");
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
            //按库存单位精度由基本数量换算数量
            BigDecimal qty = MaterialUtils.calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
                    unit.getLong("id"), baseunit.getLong("id"),
                    billEntry.getDynamicObject("unit").getInt("precision"));
            billEntry.set("qty", qty);
        }

    }
}
