/*
 * Checks each bill in the operation, unless the operation key is delete, that every entry's
 * warehouse is one the current user may use in the bill's organization, and that the entry's
 * location fits that warehouse's location setting. validate first gathers organization and
 * warehouse ids from all bills. getWarehouse then builds one allowed-warehouse array per
 * organization, trying setWareHouseIsolate first and falling back to getAllWarehouseIDs. Warehouse
 * records and their location ids are loaded once in bulk, and a final pass adds one error per
 * failing entry to its bill.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验分录所选仓库的权限，以及仓库与仓位是否相符。
 */
public class MFTReqOutWarehouseValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(MFTReqOutWarehouseValidator.class);


    /**
     * Entries without a warehouse are never checked, and an entry with a warehouse gets at most
     * one error, either for permission or for its location.
     */
    @Override
    public void validate() {
        // The trace span is closed by try-with-resources on every exit, including the early return
        // for delete.
        try (TraceSpan span = Tracer.create("MFTReqOutWarehouseValidator", "validate")) {
            String operate = getOperateKey();
            // 若为删除操作，则无需校验
            if ("delete".equals(operate)) {
                return;
            }

            // 收集分录中有仓库的组织和仓库
            Set<Long> orgIds = new HashSet<>(16);
            // Organization ids are collected only from bills that have an organization and at
            // least one entry with a warehouse, so other bills add nothing to the permission
            // query.
            Set<Long> warehouseIds = new HashSet<>(16);

            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();

                DynamicObject org = obj.getDynamicObject("org");
                if (org != null) {

                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
                        if (warehouse != null) {
                            // warehouseIds is shared by all organizations; getAllWarehouseIDs
                            // later narrows it per organization through its setup query.
                            orgIds.add(org.getLong("id"));
                            warehouseIds.add(warehouse.getLong("id"));
                        }
                    }
                }
            }

            // 根据当前登陆人ID, 和组织ID，查询按仓库隔离的授权仓库
            Map<Long, Long[]> warehouseMap = new HashMap<>(16);
            // With no organization ids the permission lookup is skipped and the map stays empty.
            if (!orgIds.isEmpty()) {
                // 根据当前登录人,以及单据体的组织和仓库信息，查询可用的仓库信息
                warehouseMap = getWarehouse(entityKey, orgIds, warehouseIds);
            }
            // 根据仓库pkvalue,批量获取对应仓库的仓位信息
            Set<Object> warehousePkvalues = new HashSet<>();
            // Keys here are primary key values, the same keys later used to look up
            // warehouseAndLocationIds and wareHouseMapping.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
                    if (warehouse != null) {
                        warehousePkvalues.add(warehouse.getPkValue());
                    }
                }
            }
            // 启用了仓位的仓库及仓库下具体的仓位,key:仓库pkValue,value:仓库下具体的仓位Id集合
            Map<Object, List<Long>> warehouseAndLocationIds = WarehouseHelper.getWarehouseAndLocationIds(warehousePkvalues);
            // Full warehouse records are needed so the location check can read isopenlocation from
            // them rather than from the entry's reference.
            Map<Object, DynamicObject> wareHouseMapping = getWareHouseMapping();
            // 逐个校验单据
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObject org = obj.getDynamicObject("org");
                // A bill without an organization gets null here, so each of its entries with a
                // warehouse fails the permission check.
                Long[] longs = org == null ? null : warehouseMap.get(org.getLong("id"));
                Set<Long> warehouseIDSet = new HashSet<>(16);
                if (longs != null && longs.length > 0) {
                    // Example: an array of {10, 20} lets an entry with warehouse 20 pass and one
                    // with warehouse 30 fail.
                    warehouseIDSet = new HashSet<>(Arrays.asList(longs));
                }
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
                    DynamicObject location = entryObj.getDynamicObject("location");
                    // 仓库字段不为空时才校验
                    if (warehouse != null) {
                        // The continue keeps an organization with no allowed warehouses to a
                        // single permission error per entry and skips the location check.
                        if (longs == null || longs.length == 0) {
                            // 第{0}行分录所选的仓库没有权限，{1}失败
                            String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。",
                                                                                  "MFTReqOutWarehouseValidator_3",
                                                                                  "scmc-mm-mdc",
                                                                                  new Object[] {}),
                                                          j + 1,
                                                          OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], format);
                            continue;
                        }

                        if (!warehouseIDSet.contains(warehouse.getLong("id"))) {
                            // 第{0}行分录所选的仓库没有权限，{1}失败
                            String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。",
                                                                                  "MFTReqOutWarehouseValidator_3",
                                                                                  "scmc-mm-mdc",
                                                                                  new Object[] {}),
                                                          j + 1,
                                                          OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], format);
                        }
                        // 校验仓库与仓位
                        else {
                            // The entry's reference is swapped for the cached full record with the
                            // same primary key.
                            warehouse = wareHouseMapping.get(warehouse.getPkValue());
                            if (warehouse.getBoolean("isopenlocation")) {
                                List<Long> locationIds = warehouseAndLocationIds.get(warehouse.getPkValue());
                                // A blank location is accepted even when the warehouse uses
                                // locations; only a location outside that warehouse's id list is
                                // reported.
                                if (location != null && !locationIds.contains(location.getLong("id"))) {
                                    String format = String.format(ResManager.loadKDString("“%1$s”第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。",
                                                                                          "MFTReqOutWarehouseValidator_4",
                                                                                          "scmc-mm-mdc",
                                                                                          new Object[] {}),
                                                                  BillTypeEnum.getValue(entityKey),
                                                                  j + 1,
                                                                  OperateEnum.getValue(operate));
                                    addErrorMessage(dataEntities[i], format);
                                }
                            } else if (location != null) {
                                // "{0}：第{1}行分录的仓库未启用仓位但是仓位有值，{2}失败。"
                                String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。",
                                                                                      "MFTReqOutWarehouseValidator_5",
                                                                                      "scmc-mm-mdc",
                                                                                      new Object[] {}),
                                                              BillTypeEnum.getValue(entityKey),
                                                              j + 1,
                                                              OperateEnum.getValue(operate));
                                // Reverse case of the check above: the warehouse does not use
                                // locations, yet the entry names one.
                                addErrorMessage(dataEntities[i], format);
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Collects the primary keys of every entry's warehouse across all bills and loads them in one
     * call. Returns an empty map without loading when no entry has a warehouse.
     */
    private Map<Object, DynamicObject> getWareHouseMapping() {
        Map<Object, DynamicObject> res = new HashMap<>();
        Set<Object> warehouseid = new HashSet<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                if (!Objects.isNull(warehouse)) {
                    warehouseid.add(warehouse.getPkValue());
                }
            }
        }
        if (!warehouseid.isEmpty()) {
            res = BusinessDataServiceHelper.loadFromCache(warehouseid.toArray(), "bd_warehouse");
        }
        return res;
    }

    /**
     * 获取当前登录人在组织之下的维度授权仓库
     *
     * @param formId 业务单据formId
     * @return Key:orgID, Value: [warehouseID1, warehouseID2]
     */
    private Map<Long, Long[]> getWarehouse(String formId, Set<Long> orgIDs, Set<Long> warehouseIDs) {
        // 仓库隔离是否开启的判断放在获取仓库的逻辑里处理
        Map<Long, Long[]> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(orgIDs)) {
            return resultMap;
        }

        // 根据业务单据和组织id集合，批量获取每个组织业务单据上是否开启仓库隔离等参数信息
        Map<String, Map<String, Object>> orgParamMap = AppParameterHelper.getBatchAppParameterByFormId(formId, new ArrayList<>(orgIDs));

        // Each organization is resolved on its own. A null result means isolation does not apply,
        // and the organization's setup warehouses among the collected ids are used instead.
        for (Long orgId : orgIDs) {
            List<Long> result = setWareHouseIsolate(formId, orgId, orgParamMap);
            if (result == null) {
                Long[] allWarehouseIDs = getAllWarehouseIDs(orgId, warehouseIDs);
                resultMap.put(orgId, allWarehouseIDs);
                continue;
            }
            // Isolated organizations get exactly the user's assigned warehouses, whether or not
            // the bills reference them.
            resultMap.put(orgId, result.toArray(new Long[result.size()]));
        }
        return resultMap;
    }

    /**
     * Rows must match the organization, one of the collected warehouse ids and the start status
     * code B. Example: with warehouseIDs {10, 30} and matching setup rows for warehouses 10 and
     * 20, the result is [10]. The HashSet drops duplicate rows.
     */
    private Long[] getAllWarehouseIDs(Long orgId, Set<Long> warehouseIDs) {
        // 查询组织下已启用的仓库
        QFilter orgf = new QFilter("org", "=", orgId);
        orgf.and(new QFilter("warehouse.id", "in", warehouseIDs));
        orgf.and(new QFilter("startstatus", "=", "B"));
        Set<Long> result = new HashSet<Long>();
        String selects = "warehouse.id";
        // The query name is the class name joined with the method name. The DataSet is closed once
        // every row has been copied into result.
        try (DataSet wareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getAllWarehouseIDs",
                                                                   "im_warehousesetup",
                                                                   selects,
                                                                   new QFilter[] {orgf},
                                                                   null)) {
            wareDataSet.forEach(row -> result.add(row.getLong(selects)));
        }
        return result.toArray(new Long[0]);
    }

    /**
     * Returns the current user's isolated warehouse ids for one organization, or null to ask
     * getWarehouse for the fallback. Parameters are looked up with the organization id as a string
     * key.
     */
    private List<Long> setWareHouseIsolate(String formId, Long id, Map<String, Map<String, Object>> orgParamMap) {
        // 返回null时，按getAllWarehouseIDs()处理
        long userId = UserServiceHelper.getCurrentUserId();
        // Default false, so an organization missing from orgParamMap is treated as not isolated.
        Object wareHouseIsolate = Boolean.FALSE;
        // 判断业务参数中是否开启了仓库隔离的功能
        if (orgParamMap.containsKey(id.toString())) {
            Map<String, Object> map = orgParamMap.get(id.toString());
            wareHouseIsolate = map.get("fwarehouseisolate");
        }

        // Only a Boolean false turns isolation off; true, or any non-Boolean value, goes on to the
        // per-user query.
        if (wareHouseIsolate instanceof Boolean && !(boolean) wareHouseIsolate) {
            return null;
        }

        List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(id));

        // An isolated organization where the user has no assigned warehouses also returns null. It
        // then falls back to the setup warehouses instead of failing every entry.
        if (CollectionUtils.isEmpty(wareHouses)) {
            return null;
        } else {
            List<Long> wareHouseIds = new ArrayList<>(wareHouses.size());
            for (DynamicObject wareHose : wareHouses) {
                // The cast expects each primary key to be a Long, matching the Long ids compared
                // in validate.
                Long wareHosePkValue = (Long) wareHose.getPkValue();
                wareHouseIds.add(wareHosePkValue);
            }
            return wareHouseIds;
        }
    }
}
