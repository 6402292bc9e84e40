/*
 * Validates the unaudit of outsourcing requisition bills. Manually unauditing a backflushed bill
 * is an error. For each entry, the linked om_componentlist stock entry is loaded and its
 * in-process quantity is recomputed with the entry quantity taken away. If the result is negative,
 * the transaction type's return control decides between a warning and an error. Other operations
 * are not checked.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * 委外领料单校验器
 *
 */
public class OMReqProBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only "unaudit" has checks. The default branch accepts every other operation unchanged.
        String operate = this.getOperateKey();
        switch (operate) {
            case "unaudit": // 反审核
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    // The backflush check adds its error independently and does not skip the
                    // quantity check for the same bill.
                    this.validateinvsheme(dataEntities[i]);


                    // 校验在制数量是否为负(按退料控制警告或报错)
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // 行分录数量
                        BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
                        // 委外领料单上长源于委外清单的分录ID
                        Long mainbillentryid = entryObj.getLong("mainbillentryid");
                        // The component list is loaded once per entry with a single-id filter.
                        // Entries whose mainbillid matches nothing are skipped by the empty check
                        // below.
                        QFilter qf = new QFilter("id", "=", entryObj.getLong("mainbillid"));

                        // 获取主单数据
                        DynamicObject[] manuObj = BusinessDataServiceHelper.load("om_componentlist", "id,billno,transactiontypeid,wipqty,actissueqty,rejectedqty,feedingqty,useqty", new QFilter[] {qf});
                        if (manuObj == null || manuObj.length == 0) {
                            continue;
                        }

                        DynamicObjectCollection stockEntry = manuObj[0].getDynamicObjectCollection("stockentry");

                        // 是否能匹配上分录ID
                        for (int k = 0; k < stockEntry.size(); k++) {
                            // The match is done by primary key against mainbillentryid, so entries
                            // that reference no stock entry are never checked.
                            if (mainbillentryid.equals(stockEntry.get(k).getPkValue())) {
                                // 领料数量-不合格数量-消耗数量+追加数量-行上数量
                                BigDecimal actissueQty = stockEntry.get(k).getBigDecimal("actissueqty"); // 领料数量
                                BigDecimal rejectedQty = stockEntry.get(k).getBigDecimal("rejectedqty"); // 不合格数量
                                BigDecimal feedingQty = stockEntry.get(k).getBigDecimal("feedingqty"); // 追加数量
                                BigDecimal useQty = stockEntry.get(k).getBigDecimal("useqty"); // 耗用数量

                                // In-process quantity after removing this entry's quantity. For
                                // example, issued 10, rejected 1, used 6, added 2 and entry 6
                                // gives 10-1-6+2-6 = -1, which is negative and triggers the
                                // control.
                                BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty).subtract(qty);
                                if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                                    // 需要特殊处理的事务类型
                                    DynamicObject transactionType = manuObj[0].getDynamicObject("transactiontypeid");
                                    // Only return-type transactions are controlled. Code A gives a
                                    // confirmable warning, code B blocks with an error, and any
                                    // other code lets a negative result pass.
                                    if (transactionType.getBoolean("isreturn")) {
                                        // 改为警告返回
                                        if ("A".equals(transactionType.get("returncontrol"))) {
                                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单“%2$s”第%3$d行分录在制数量为负，是否继续“%4$s”？",
                                                    "OMReqProBillValidator_8", "scmc-mm-mdc", new Object[0]), j + 1, manuObj[0].getString("billno"), (k + 1), OperateEnum.getValue(operate));
                                            addWarningMessage(dataEntities[i], format);
                                        } else if ("B".equals(transactionType.get("returncontrol"))) {
                                            // 改为错误返回
                                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单%2$s第%3$d行分录“在制数量”为负，不允许%4$s。",
                                                    "OMReqProBillValidator_9", "scmc-mm-mdc", new Object[0]), j + 1, manuObj[0].getString("billno"), (k + 1), OperateEnum.getValue(operate));
                                            addErrorMessage(dataEntities[i], format);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
        }

    }

    private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 手工反审核时，倒冲生成的领料单不允许反审核
        if (getOption().containsVariable("ismanual") && dataEntity.getBoolean("isbackflush")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("倒冲委外领料单，不允许手工反审核。",
                    "OMReqProBillValidator_7", "scmc-mm-mdc", new Object[0]));
        }
    }
}
