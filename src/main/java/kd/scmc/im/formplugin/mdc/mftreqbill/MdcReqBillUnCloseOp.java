/*
 * Reopens closed material requisition bills, either whole or by selected entry rows, and then
 * releases reservations for the reopened rows. onPreparePropertys loads the fields that the later
 * steps read, and onAddValidators adds the unclose check. beginOperationTransaction resets
 * statuses, saves the bills, and stores the affected entry ids in entryIds.
 * endOperationTransaction reads that field, so it depends on beginOperationTransaction having run
 * first in the same operation.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

/**
 * 领料申请单-反关闭
 */
public class MdcReqBillUnCloseOp extends AbstractOperationServicePlugIn {
    /**
     * 反关闭的分录ID
     */
    private Set<Long> entryIds;


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 补充反关闭所需字段
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("billstatus");
        keys.add("closer");
        keys.add("closedate");
        keys.add("materialtype");
        keys.add("orderentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MdcReqBillUnCloseOnAddVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        entryIds = new HashSet<>(bills.length);
        // The option "entryids" defaults to "1", which means every row of every bill. Any other
        // value is read as entry ids joined by "@", for example "101@102". A non-numeric or empty
        // segment makes Long.parseLong throw.
        String entryids = this.getOption().getVariableValue("entryids", "1");

        if ("1".equals(entryids)) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "C");
                bill.set("closer", null);
                bill.set("closedate", null);

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    entry.set("rowstatus", "C");
                    entryIds.add(entry.getLong("id"));
                }
            }
        } else {
            Set<Long> ids = new HashSet<>(10);
            String[] split = entryids.split("@");
            for (String s : split) {
                ids.add(Long.parseLong(s));
            }

            // In row mode every bill still gets status C and cleared closer fields, even when none
            // of its rows are in ids.
            for (DynamicObject bill : bills) {
                // 整个单据
                bill.set("billstatus", "C");
                bill.set("closer", null);
                bill.set("closedate", null);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                // 具体行
                for (DynamicObject entry : entrys) {
                    if (ids.contains(entry.getPkValue())) {
                        entry.set("rowstatus", "C");
                        // 只收集反关闭的行
                        entryIds.add(entry.getLong("id"));
                    }
                }
            }
        }

        // Saves the changed bills inside the operation transaction, before endOperationTransaction
        // releases reservations.
        SaveServiceHelper.save(bills);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // There is nothing to release when no row was reopened, for example when no listed id
        // matched any entry.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // The form id comes from the first bill, so all bills in one call are treated as the same
        // form.
        String formId = dataEntities[0].getDataEntityType().getName();
        String operationKey = e.getOperationKey();

        ImECServiceHelper.billRowUnCloseReserveRelease(entryIds,formId,operationKey);
    }

}
