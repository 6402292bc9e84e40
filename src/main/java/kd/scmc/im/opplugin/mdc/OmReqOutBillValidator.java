/*
 * On audit only, checks each entry of an outsourcing requisition-out bill against its outsourcing
 * purchase order and the source bill's stock entry. Each entry needs a non-zero order id, an order
 * that exists with status "C", and a non-empty source entity name. Records are loaded one entry at
 * a time through BusinessDataServiceHelper and QueryServiceHelper. When the source stock row
 * exists, the entry's base quantity is tested against issue limits. The source row's overissue
 * control and the transceiver type's direction flags choose which limit applies. Each failure adds
 * a row-numbered error to that bill, and other operation keys do nothing.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外领料标准领料单审核校验器
 */
public class OmReqOutBillValidator extends AbstractValidator {

    /**
     * 标准校验器校验接口，可返单个校验错误或批量校验错误
     */
    @Override
    public void validate() {
        String operate = getOperateKey();

        switch (operate) {

            case "audit":
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // 根据来源单据查询
                        String selectFields = "id,billno,billstatus,transouttypeid,billentry.id,billentry.seq,billentry.material";
                        // A zero order id means no order is linked, so the row is reported and no
                        // lookups are done for it.
                        if (0 == entryObj.getLong("manubillid")) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的委外订单为空，请检查数据的正确性。",
                                    "Om_OmReqOutBillValidator_0", "scmc-mm-mdc"), j + 1));
                        } else {
                            // Only the listed fields are loaded, and billstatus is the one read
                            // here.
                            DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(entryObj.getLong("manubillid"), "pm_om_purorderbill", selectFields);
                            if (manuObj == null) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录委外订单不存在，不允许审核。",
                                        "Om_OmReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
                            } else if (!"C".equals(manuObj.getString("billstatus"))) {
                                // Any status other than "C" blocks the audit for that row.
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的委外订单不为审核状态，不允许审核。",
                                        "Om_OmReqOutBillValidator_2", "scmc-mm-mdc"), j + 1));
                            } else {
                                // The transceiver type comes from the bill's invscheme; when it is
                                // null, the remaining checks for this row are skipped without an
                                // error.
                                DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                                if (transObj != null) {
                                    // The referenced object is reloaded in full so that
                                    // bizdirection and transceiver can be read from it.
                                    transObj = BusinessDataServiceHelper.loadSingle(transObj.getPkValue(), transObj.getDataEntityType().getName());
                                    QFilter stockFilter = new QFilter("stockentry.id", "=", entryObj.getLong("mainbillentryid"));
                                    final QFilter stockFilte2 = new QFilter("stockentry.overissuecontrl", "=", "B");
                                    if (null == entryObj.getString("mainbillentity") || "".equals(entryObj.getString("mainbillentity"))) {
                                        // A null or empty source entity name cannot be queried, so
                                        // the row is reported instead.
                                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的来源单据为空，请检查数据的正确性。",
                                                "Om_OmReqOutBillValidator_3", "scmc-mm-mdc"), j + 1));
                                    } else if (QueryServiceHelper.exists(entryObj.getString("mainbillentity"), new QFilter[]{stockFilter})) {
                                        // The source row is found by the entry's mainbillentryid
                                        // in the stockentry of the named entity; when no such row
                                        // exists, no quantity check runs.
                                        DynamicObject stockObj = QueryServiceHelper.queryOne(entryObj.getString("mainbillentity"), "id,stockentry.overissuecontrl,stockentry.extraratioqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.scrapqty,stockentry.iscannegative", (new QFilter[]{stockFilter}));
                                        // Each quantity equal in value to zero is replaced by
                                        // BigDecimal.ZERO, so 0.00 prints as 0 in the messages;
                                        // other values are kept as read.
                                        BigDecimal actQty = stockObj.getBigDecimal("stockentry.actissueqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.actissueqty");
                                        BigDecimal rejQty = stockObj.getBigDecimal("stockentry.rejectedqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.rejectedqty");
                                        BigDecimal feedQty = stockObj.getBigDecimal("stockentry.feedingqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.feedingqty");
                                        BigDecimal scrQty = stockObj.getBigDecimal("stockentry.scrapqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.scrapqty");
                                        BigDecimal extraratioQty = stockObj.getBigDecimal("stockentry.extraratioqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.extraratioqty");
                                        // Overissue control "B" with bizdirection "0" and
                                        // transceiver "1" applies the upper limit: baseqty +
                                        // issued + fed - rejected - scrapped must not exceed
                                        // extraratioqty. For example, 5 + 10 + 2 - 1 - 0 = 16
                                        // against a limit of 15 fails.
                                        if ("B".equals(stockObj.getString("stockentry.overissuecontrl")) && "0".equals(transObj.getString("bizdirection")) && "1".equals(transObj.getString("transceiver"))) {
                                            if (entryObj.getBigDecimal("baseqty")
                                                    .add(actQty).add(feedQty).subtract(rejQty).subtract(scrQty)
                                                    .compareTo(extraratioQty) > 0) {
                                                // Numbers are shown in plain notation with trailing
                                                // zeros stripped, in the same order as the terms of
                                                // the formula.
                                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的出库基本数量“%2$s”+组件领料基本数量“%3$s”-组件退料基本数量“%4$s”+组件补料基本数量“%5$s”-组件报废基本数量“%6$s”＞组件领料上限基本数量“%7$s”，不允许审核。", "Om_OmReqOutBillValidator_4", "scmc-mm-mdc"), j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString(), rejQty.stripTrailingZeros().toPlainString(), feedQty.stripTrailingZeros().toPlainString(), scrQty.stripTrailingZeros().toPlainString(), extraratioQty.stripTrailingZeros().toPlainString()));
                                            }
                                        } else if (Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative")) && "1".equals(transObj.getString("bizdirection")) && "0".equals(transObj.getString("transceiver"))
                                                && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty).compareTo(actQty) > 0) {
                                            // Added only when the limit branch's condition is
                                            // false, iscannegative is false, bizdirection is "1"
                                            // and transceiver is "0", and baseqty + rejected - fed
                                            // exceeds issued; for example, 4 + 3 - 1 = 6 against 5
                                            // issued fails.
                                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的组件退料基本数量“%2$s”减去组件补料基本数量“%3$s”大于组件领料基本数量“%4$s”，不允许审核。", "Om_OmReqOutBillValidator_5", "scmc-mm-mdc"), j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(), rejQty.stripTrailingZeros().toPlainString(), feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

}
