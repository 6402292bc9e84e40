/*
 * Closes production requisition bills inside the operation transaction, either whole or only
 * selected rows. beginOperationTransaction sets the closed statuses and saves the bills. It also
 * stores the closed row ids in entryIds, and endOperationTransaction hands these to
 * ImECServiceHelper to release the rows' reservations. onPreparePropertys loads the fields this
 * work reads and writes.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.Date;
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

/**
 * 生产领料单整单关闭、行关闭操作服务插件
 *
 */
public class MdcReqBillCloseOp extends AbstractOperationServicePlugIn{

    /**
     * Filled in beginOperationTransaction and read in endOperationTransaction, so it carries the
     * closed row ids between the two phases.
     */
    private Set<Long> entryIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ensures the entries, statuses and closer fields are loaded on the bills handed to the
        // transaction.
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
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MdcReqBillCloseOnAddVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // The option "entryids" defaults to "1", which closes every row of each bill; any other
        // value is a list of row ids separated by "@", e.g. "101@102".
        String entryids = getOption().getVariableValue("entryids", "1");
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        Date now = TimeServiceHelper.now();
        entryIds = new HashSet<>(bills.length);
        if("1".equals(entryids)){
            for(DynamicObject bill : bills){
                bill.set("billstatus", "D");
                bill.set("closer", currentUser);
                bill.set("closedate", now);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entrys){
                    entry.set("rowstatus", "D");
                    entryIds.add(entry.getLong("id"));
                }
            }
        }else{
            Set<Long> ids = new HashSet<>(16);
            String[] split = entryids.split("@");
            for(String s : split){
                // A non-numeric part makes parseLong throw and aborts the operation.
                ids.add(Long.parseLong(s));
            }
            for(DynamicObject bill : bills){
                int label = 1;//1,表示整单都已关闭
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entrys){
                    if(ids.contains(entry.getPkValue())){
                        entry.set("rowstatus", "D");
                        entryIds.add(entry.getLong("id"));
                    }
                    // Rows already closed earlier also count, so a bill closes once all its rows
                    // have status D, whichever run closed them.
                    if(!entry.getString("rowstatus").equals("D")){
                        label = 2;
                    }
                }
                if(label == 1){
                    bill.set("billstatus", "D");
                    bill.set("closer", currentUser);
                    bill.set("closedate", now);
                }
            }

        }

        // Saves within the same transaction, before reservations are released in the end phase.
        SaveServiceHelper.save(bills);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Nothing is released when no row was closed.
        if(entryIds == null || entryIds.isEmpty()){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities.length == 0){
            return;
        }
        // The form id comes from the first bill, since all bills in one operation share an entity
        // type.
        String formId = dataEntities[0].getDataEntityType().getName();
        String operationKey = e.getOperationKey();
        ImECServiceHelper.billRowCloseReserveRelease(entryIds, formId, operationKey);
    }

}
