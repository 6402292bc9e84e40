/*
 * Implements the manufacturing-order service. Existence checks run as ORM filters on entries'
 * manuentryid field. Inventory-scheme flags and ids are copied into a string-keyed map. Bills get
 * a default owner or shipper, scheme-driven entry values and a settlement currency. Backflush,
 * close and warehouse calls are thin delegations to utilities. The two property setters share a
 * private organization lookup. The class holds only constants, so calls are independent.
 */
package kd.scmc.im.mservice.mdc;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftreqbill.WorkcenterWarehouseUtils;
import kd.scmc.im.mservice.api.mdc.MdcCheckMftorderService;

public class MdcCheckMftorderServiceImpl implements MdcCheckMftorderService {


    private static final String MftManuInBill = "im_mdc_mftmanuinbill";
    private static final String MFTPROORDER = "im_mdc_mftproorder";
    private static final String OMPROORDER = "im_mdc_omproorder";




    @Override
    public boolean isExistsNext(Object pkValue, String key, String billtype)throws KDException{
        // A null key returns false without touching the database.
        if(pkValue == null){return false;}
        ORM orm = ORM.create();
        // The filters are ANDed: an entry must reference pkValue and the bill type number must
        // equal billtype. Because key names the queried entity, the same check serves any bill
        // with billentry.manuentryid.
        QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
        qfilter.and(new QFilter("billtype.number", "=", billtype));
        boolean isExistsOutBill = orm.exists(key, new QFilter[]{qfilter});
        return isExistsOutBill;
    }

    @Override
    public boolean isExistsMaterialReq(Object pkValue)throws KDException{
        if(pkValue == null){return false;}
        ORM orm = ORM.create();
        QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
        // All three filters must hold: an entry references pkValue, the bill type's form id is the
        // production order entity itself, and billstatus equals C.
        QFilter qfilter_1 = new QFilter("billtype.billformid", "=", MFTPROORDER);
        QFilter qfilter_2 = new QFilter("billstatus", "=", "C");
        boolean isExistsOutBill = orm.exists(MFTPROORDER, new QFilter[]{qfilter,qfilter_1,qfilter_2});
        return isExistsOutBill;
    }


    @Override
    public HashMap<String,Object> getInvSchemeInfo(DynamicObject invScheme, DynamicObject supplyowner){
        // success is always set. The inbound type and id keys appear only when isInUpdate is true,
        // and the outbound keys only when isOutUpdate is true. For example, a scheme with
        // isinupdate true and isoutupdate false yields ownerType, keeperType, invStatusId and
        // invTypeId, but no outOwnerType.
        HashMap<String,Object> result = new HashMap<String,Object>();
        // Without a scheme, only success=false comes back and supplyowner is never read.
        if(invScheme==null) {
            result.put("success", false);
            return result;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        result.put("isInUpdate", isInUpdate);
        result.put("isOutUpdate", isOutUpdate);
        if (isInUpdate) {
            String ownerType = invScheme.getString("ownertype");
            String keeperType = invScheme.getString("keepertype");
            DynamicObject invStatus = invScheme.getDynamicObject("invstatus");
            DynamicObject invType = InvSchemeHelper.getDefaltInvtype(invScheme);
            // A missing status or type becomes a null id rather than an error.
            Object invStatusId = invStatus == null ? null : invStatus.getPkValue();
            Object invTypeId = invType == null ? null : invType.getPkValue();
            result.put("ownerType", ownerType);
            result.put("keeperType", keeperType);
            result.put("invStatusId", invStatusId);
            result.put("invTypeId", invTypeId);
        }
        if (isOutUpdate) {
            String outOwnerType = invScheme.getString("outownertype");
            String outKeeperType = invScheme.getString("outkeepertype");
            DynamicObject outInvStatus = invScheme.getDynamicObject("outinvstatus");
            DynamicObject outInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);
            Object outInvStatusId = outInvStatus == null ? null : outInvStatus.getPkValue();
            Object outInvTypeId = outInvType == null ? null : outInvType.getPkValue();
            result.put("outOwnerType", outOwnerType);
            result.put("outKeeperType", outKeeperType);
            result.put("outInvStatusId", outInvStatusId);
            result.put("outInvTypeId", outInvTypeId);
        }
        // All four owner and keeper ids take the same supplyowner primary key cast to Long.
        // Whenever a scheme is given, supplyowner must therefore be non-null and carry a Long key.
        Long ownerId =( Long) supplyowner.getPkValue();
        Long keeperId = (Long) supplyowner.getPkValue();
        Long outOwnerId = (Long) supplyowner.getPkValue();
        Long outKeeperId = (Long) supplyowner.getPkValue();
        result.put("ownerId", ownerId);
        result.put("keeperId", keeperId);
        result.put("outOwnerId", outOwnerId);
        result.put("outKeeperId", outKeeperId);
        result.put("success", true);
        return result;
    }

    /*
    获取组织对应的库存组织或者成本组织
     */
    private static DynamicObject getAccountByOrg(Long orgId,String orgType){
        if(orgId == null){
            return null;
        }
        // Takes the first id returned by getFromOrgs for orgType and loads it as bos_org. A null
        // or empty list leaves the result null.
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
        DynamicObject account = null;
        if(idList!=null&&!idList.isEmpty()){
            Object settleOrgId = idList.get(0);
            account = BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org");
        }
        return account;
    }

    /*
    根据映射表赋值
    */
    @Override
    public DynamicObject setProp(String tgtMainType,DynamicObject obj,DynamicObjectCollection entry){
        DynamicObject org= obj.getDynamicObject("org");
        DynamicObject shipper= obj.getDynamicObject("supplyowner");
        // supplyowner is filled only when an org exists and no value is set, so an existing value
        // is kept.
        if(org!=null&&shipper==null){
            shipper =  getAccountByOrg(org.getLong("id"), "05");
            obj.set("supplyowner",shipper);
        }
        ImBillBotpHelp.setDefultVaule(tgtMainType,obj);
        // The scheme is read after setDefultVaule runs, so any scheme that call sets is the one
        // passed to dealEntryScheme for the supplied entries.
        DynamicObject invScheme = obj.getDynamicObject("invscheme");
        ImBillBotpHelp.dealEntryScheme(obj, entry, invScheme);

        //币别
        if (org != null) {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
            // When the org has no currency table, setProp returns null after the defaults have
            // already been written to obj. addprop returns obj in the same case.
            if (map == null) {
                return null;
            }
            // The settlement currency is the org's base currency, loaded as bd_currency.
            obj.set("settlecurrency", BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"), "bd_currency"));
        }
        return obj;
    }


    @Override
    public DynamicObject addprop(String tgtMainType,DynamicObject obj){
        DynamicObject org= obj.getDynamicObject("org");
        // Follows the same steps as setProp, but fills shipper instead of supplyowner and reads
        // the entries from the bill's own billentry collection.
        DynamicObject shipper= obj.getDynamicObject("shipper");
        if(org!=null&&shipper==null){
            shipper =  getAccountByOrg(org.getLong("id"), "05");
            obj.set("shipper",shipper);
        }
        ImBillBotpHelp.setDefultVaule(tgtMainType,obj);
        DynamicObject invScheme = obj.getDynamicObject("invscheme");
        DynamicObjectCollection entrycoll = obj.getDynamicObjectCollection("billentry");
        ImBillBotpHelp.dealEntryScheme(obj, entrycoll, invScheme);
        //币别
        if (org != null) {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
            if (map == null) {
                return  obj;
            }
            obj.set("settlecurrency", BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"), "bd_currency"));
        }
        return obj;
    }


    @Override
    public Map<Long,String> batchAutoBackFlush(List<Map<String,Object>> bfParam,boolean isOpenTX) {

        // The parameters pass through unchanged, and the utility's id-to-message map is returned
        // as is.
        return AutoBackFlushUtils.backFlushbatchTX(bfParam,isOpenTX);
    }


    @Override
    public Map<Long,String> batchAutoBackFlushAndUpdateStatus(List<Map<String,Object>> bfParam,boolean isOpenTX,List<Object> entryIdList,String entityName) {
        // The status update runs only after backFlushbatchTX returns, so an exception there skips
        // it. The backflush map is returned after the update.
        Map<Long,String> res = AutoBackFlushUtils.backFlushbatchTX(bfParam,isOpenTX);
        AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList,entityName);
        return res;
    }


    @Override
    public void batchBackFlushClose(Map<Object, Object> info, String bill) {
        // The stock bill entity is fixed to pom_mftstock here. The three-argument overload below
        // lets the caller choose it.
        StockBackFlushUtils.batchBackFlushClose(info,bill,"pom_mftstock");
    }


    @Override
    public void batchBackFlushClose(Map<Object, Object> info, String bill, String stockBillEntity) {
        StockBackFlushUtils.batchBackFlushClose(info,bill,stockBillEntity);
    }

    @Override
    public void updateReqWarehouseInfo(Set<Long> projectIdSet, Long orgId) throws ParseException {
        // Delegates directly. A ParseException from the utility propagates to the caller.
        WorkcenterWarehouseUtils.updateReqWarehouseInfo(projectIdSet, orgId);
    }
}
