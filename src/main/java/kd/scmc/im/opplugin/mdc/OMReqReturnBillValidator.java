/*
 * Validates the audit of outsourcing return bills. Each entry is matched to its om_componentlist
 * stock entry, and the in-process quantity is recomputed as if this return had already been
 * applied. A negative result is reported as a warning or an error, depending on the transaction
 * type's return control. Other operations are not checked.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * 委外退料单校验
 *
 */
public class OMReqReturnBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        switch (operate) {
            // Only "audit" is validated. Every other operate key falls through to the empty
            // default.
            case "audit": // 退料单审核
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();

                    // 委外退料数量在制异常控制
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // 行分录数量
                        BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
                        // 委外退料单上长源于委外清单的分录ID
                        Long mainbillentryid = entryObj.getLong("mainbillentryid");
                        // 获取主单数据
                        DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(entryObj.getLong("mainbillid"), "om_componentlist", "id,billno,transactiontypeid,wipqty,actissueqty,rejectedqty,feedingqty,useqty");
                        if (manuObj == null) {
                            continue;
                        }

                        DynamicObjectCollection stockEntry = manuObj.getDynamicObjectCollection("stockentry");

                        // 是否能匹配上分录ID
                        for (int k = 0; k < stockEntry.size(); k++) {
                            if (mainbillentryid.equals(stockEntry.get(k).getPkValue())) {
                                // 【退料数量】+【不合格数量】<=【领料数量】-【耗用数量】+【追加数量】
                                // 【领料数量】-（【不合格数量】+【退料数量】）+【追加数量】-【耗用数量】
                                BigDecimal actissueQty = stockEntry.get(k).getBigDecimal("actissueqty"); // 领料数量
                                BigDecimal rejectedQty = stockEntry.get(k).getBigDecimal("rejectedqty"); // 不合格数量
                                BigDecimal feedingQty = stockEntry.get(k).getBigDecimal("feedingqty"); // 追加数量
                                BigDecimal useQty = stockEntry.get(k).getBigDecimal("useqty"); // 耗用数量

                                // 【领料数量】-（【不合格数量】+【退料数量】）+【追加数量】-【耗用数量】
                                BigDecimal wipQty = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);

                                if (wipQty.compareTo(BigDecimal.ZERO) < 0) {
                                    // 需要特殊处理的事务类型
                                    DynamicObject transactionType = manuObj.getDynamicObject("transactiontypeid");
                                    // Non-return transaction types pass even when the result is
                                    // negative. Code A warns, code B errors, and other codes add
                                    // nothing.
                                    if (transactionType.getBoolean("isreturn")) {
                                        // 改为警告返回
                                        if ("A".equals(transactionType.get("returncontrol"))) {
                                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单“%2$s”第%3$d行分录在制数量为负，是否继续“%4$s”？",
                                                    "OMReqReturnBillValidator_3", "scmc-mm-mdc", new Object[0]), j + 1, manuObj.getString("billno"), (k + 1), OperateEnum.getValue(operate));
                                            addWarningMessage(dataEntities[i], format);
                                        } else if ("B".equals(transactionType.get("returncontrol"))) {
                                            // 改为错误返回
                                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单%2$s第%3$d行分录在制数量为负，不允许%4$s。",
                                                    "OMReqReturnBillValidator_4", "scmc-mm-mdc", new Object[0]), j + 1, manuObj.getString("billno"), (k + 1), OperateEnum.getValue(operate));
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

}
