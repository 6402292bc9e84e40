/*
 * After a push to im_mdc_omcmplinbill, fills each entry's accounting organization from its
 * requesting organization. A first pass resolves each distinct requesting organization once
 * through getAccountOrgByReqOrg and caches the result. One bulk cached load then fetches the
 * resolved organizations, and a second pass writes them into the entries. Entries that resolve to
 * nothing keep their mapped value, and other target types are left untouched.
 */
package kd.scmc.im.botp.mdc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 下推时按分录申请组织带出核算组织
 */

public class OmCmplinBillCarryAccountOrgBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        if("im_mdc_omcmplinbill".equals(tgtMainType)){
            ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
            //存放 申请组织id：核算组织id
            Map<Long,Long> reqToAccountIdMap = new HashMap<>(16);
            for(int i=0 ;i<entitys.length;i++){
                //获取单据分录
                DynamicObject obj = entitys[i].getDataEntity();
                DynamicObjectCollection entryentity= obj.getDynamicObjectCollection("billentry");
                for(DynamicObject dynamicObject :entryentity){
                    //申请组织
                    DynamicObject reqOrg = dynamicObject.getDynamicObject("entryreqorg");
                    Long reqOrgId = reqOrg == null ? null : reqOrg.getLong("id");
                    Long accountOrgId = reqToAccountIdMap.get(reqOrgId);
                    // Results of 0 are cached too, since only a missing key triggers the lookup.
                    if(accountOrgId == null){
                        accountOrgId = getAccountOrgByReqOrg(reqOrg);
                        reqToAccountIdMap.put(reqOrgId, accountOrgId);
                    }
                }
            }

            // One cached load for every resolved id, which may include 0; entries mapped to 0 are
            // skipped below, so that id is never used.
            Map<Object, DynamicObject> bos_orgIdMap = BusinessDataServiceHelper.loadFromCache(reqToAccountIdMap.values().toArray(), "bos_org");
            //遍历设置核算组织
            for(int i=0 ;i<entitys.length;i++){
                //获取单据分录
                DynamicObject obj = entitys[i].getDataEntity();
                DynamicObjectCollection entryentity= obj.getDynamicObjectCollection("billentry");
                for(DynamicObject dynamicObject :entryentity){
                    //申请组织
                    DynamicObject reqOrg = dynamicObject.getDynamicObject("entryreqorg");
                    Long accountOrgId = reqToAccountIdMap.get(reqOrg == null ? null : reqOrg.getLong("id"));
                    // Null and 0 both mean no accounting organization was found, so the entry
                    // keeps its mapped value.
                    if(accountOrgId != null && accountOrgId != 0L){
                        dynamicObject.set("entryaccountorg", bos_orgIdMap.get(accountOrgId));
                    }
                }
            }
        }

    }


    /**
     * Resolves in this order: the organization itself when it is an accounting organization, else
     * its default relation between the production and accounting views, else the first business
     * relation of that kind, else the company from getCompanyByOrg, else 0. A null organization
     * gives 0.
     */
    private Long getAccountOrgByReqOrg(DynamicObject reqOrg) {
        if (reqOrg == null) {
            return 0L;
        }
        long reqOrgId = reqOrg.getLong("id");
        if (reqOrg.getBoolean("fisaccounting")) {
            return reqOrgId;
        }
        OrgRelationParam orgParam = new OrgRelationParam();
        orgParam.setToViewType(OrgViewTypeEnum.IS_PRODUCE.getViewType());
        orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        orgParam.setDirectViewType("fromorg");
        orgParam.setOrgId(reqOrgId);
        long defaultOrgRelation = OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
        if (defaultOrgRelation == 0L) {
            List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgParam);
            if (bizRelationOrgIds != null && !bizRelationOrgIds.isEmpty()) {
                defaultOrgRelation = bizRelationOrgIds.get(0);
            }
        }
        if (defaultOrgRelation != 0L) {
            return defaultOrgRelation;
        }

        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(reqOrgId, Boolean.FALSE, Boolean.TRUE);
        // A null or empty company map yields 0L, which the caller treats as no accounting
        // organization.
        Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
        return (Long) fromOrg;
    }
}
