/*
 * Checks, on submit, submit-and-new and audit of a finished-goods inbound bill, that each added
 * co-product or by-product line has valid material production info marked as a joint product.
 * validate groups the bills by production org and collects, per org, the material master ids of
 * the qualifying lines. For each org, getMaterialMftInfo runs one query, preferring the org's own
 * record for each material. validJointProduct then reports every qualifying line of that org's
 * bills that has no such record. Lines count as qualifying when "isadd" is set and the product
 * type is not "C".
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Each production org gets one query and one pass over the bills, and material ids are kept per
 * org so one org's records never satisfy another org's bills.
 */
public class ManuFactureorderInwarehsJoinProductValidator extends AbstractValidator {
   public void validate() {
      try (TraceSpan span = Tracer.create("ManuFactureorderInwarehsJoinProductValidator", "validate")) {
         Map<Long, Set<Long>> materialMasterIds = new HashMap(8);
         String operate = this.getOperateKey();
         switch (operate) {
            case "submit":
            case "submitandnew":
            case "audit":
               String entityKey = this.entityKey;
               if ("im_mdc_mftmanuinbill".equals(entityKey)) {
                  Map<Long, DynamicObject> productionorgs = new HashMap(8);

                  for (ExtendedDataEntity dataEntity : this.dataEntities) {
                     DynamicObject obj = dataEntity.getDataEntity();
                     DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                     // Each bill is checked against its own production org. A bill without one
                     // is not checked.
                     DynamicObject productionorg = obj.getDynamicObject("productionorg");
                     if (productionorg == null) {
                        continue;
                     }

                     // The first production org object seen for an id is the one passed to the
                     // query.
                     productionorgs.putIfAbsent(productionorg.getLong("id"), productionorg);
                     // The set is created as soon as the bill is seen, so every org in
                     // productionorgs has a non-null set, even when none of its lines qualify.
                     Set<Long> orgMaterialMasterIds = materialMasterIds.computeIfAbsent(productionorg.getLong("id"), (orgId) -> new HashSet(16));

                     for (DynamicObject eColRow : col) {
                        boolean isadd = eColRow.getBoolean("isadd");
                        String productType = eColRow.getString("producttype");
                        if (isadd && !"C".equals(productType)) {
                           orgMaterialMasterIds.add(MDCDyObjUtil.getDyObjId(eColRow.get("materialmasterid")));
                        }
                     }
                  }

                  for (Map.Entry<Long, DynamicObject> orgEntry : productionorgs.entrySet()) {
                     Map<Long, Map<String, Object>> data = this.getMaterialMftInfo(materialMasterIds.get(orgEntry.getKey()), orgEntry.getValue());
                     this.validJointProduct(data, orgEntry.getKey());
                  }
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Returns, keyed by material master id, the enabled, status "C", joint-product production-info
    * records visible to the org. An empty id set returns an empty map without querying.
    */
   private Map<Long, Map<String, Object>> getMaterialMftInfo(Set<Long> materialMasterIds, DynamicObject productionorg) {
      String algoKey = "getMaterialMftInfo";
      Map<Long, Map<String, Object>> map = new HashMap(materialMasterIds.size());
      if (CollectionUtils.isEmpty(materialMasterIds)) {
         return map;
      } else {
         // A material only gets an entry in the result when all of these filters match; that entry
         // is what validJointProduct checks for.
         QFilter qFilter = new QFilter("masterid", "in", materialMasterIds);
         qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", productionorg.getLong("id")));
         qFilter.and(new QFilter("isjointproduct", "=", Boolean.TRUE));
         qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
         qFilter.and(new QFilter("status", "=", "C"));
         DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialmftinfo", "id,masterid,isjointproduct,createorg", new QFilter[]{qFilter}, "");
         Throwable error = null;

         try {
            Map<Long, Object> materialMap = new HashMap(8);

            while(dataSet.hasNext()) {
               Row row = dataSet.next();
               // a row of the production org itself wins over rows shared from other orgs
               if (row.getLong("createorg") == productionorg.getLong("id")) {
                  materialMap.put(row.getLong("masterid"), row);
               } else {
                  materialMap.putIfAbsent(row.getLong("masterid"), row);
               }

               // The result entry is rebuilt from whichever row currently wins, so when the loop
               // ends each material holds the production org's own row if the query returned one.
               row = (Row)materialMap.get(row.getLong("masterid"));
               Map<String, Object> map1 = new HashMap(8);
               map1.put("id", row.getLong("id"));
               map1.put("masterid", row.getLong("masterid"));
               map1.put("isjointproduct", row.getBoolean("isjointproduct"));
               map.put(row.getLong("masterid"), map1);
            }
         } catch (Throwable queryError) {
            error = queryError;
            throw queryError;
         } finally {
            if (dataSet != null) {
               if (error != null) {
                  try {
                     dataSet.close();
                  } catch (Throwable closeError) {
                     error.addSuppressed(closeError);
                  }
               } else {
                  dataSet.close();
               }
            }

         }

         return map;
      }
   }

   /**
    * Adds an error for each qualifying line, in bills of the given org, whose material master id
    * has no entry in data; the message shows the 1-based row number and the material name.
    */
   private void validJointProduct(Map<Long, Map<String, Object>> data, Long productionorgId) {
      for (ExtendedDataEntity dataEntity : this.dataEntities) {
         DynamicObject manuInBill = dataEntity.getDataEntity();
         DynamicObject billOrg = manuInBill.getDynamicObject("productionorg");
         // Bills of other orgs, or with no org, were handled or skipped in their own pass.
         if (billOrg == null || billOrg.getLong("id") != productionorgId.longValue()) {
            continue;
         }
         if ("im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
            DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");

            for(int j = 0; j < entryCol.size(); ++j) {
               DynamicObject eColRow = entryCol.get(j);
               Boolean isadd = eColRow.getBoolean("isadd");
               Long materialmasterid = MDCDyObjUtil.getDyObjId(eColRow.get("materialmasterid"));
               String producttype = eColRow.getString("producttype");
               // These conditions must stay the same as in validate, or lines would be checked
               // against materials that were never queried.
               if (isadd && !"C".equals(producttype)) {
                  Map<String, Object> map = (Map)data.get(materialmasterid);
                  if (MapUtils.isEmpty(map)) {
                     String format = String.format(ResManager.loadKDString("请完善第%1$s行物料明细“%2$s”的物料生产信息或可联副产品属性。", "ManuFactureorderInwarehsJoinProductValidator_1", "scmc-mm-mdc", new Object[0]), j + 1, eColRow.getString("materialname"));
                     this.addErrorMessage(dataEntity, format);
                  }
               }
            }
         }
      }

   }
}
