/*
 * Collects the ids of orders referenced by reworked, added entry rows across a batch of bills, and
 * keeps only those whose transaction type passes a product-type test. getOrderIds first gathers
 * candidate order ids from each bill's "billentry" rows. It then runs one query against the order
 * entity that getOrderEntityName picks from the first bill, and filters the returned rows. Both
 * methods are static and keep no state.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderQueryUtils {

    public static Set<Long> getOrderIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> orderIds = new HashSet<>();
        Set<Long> allOrderIds = new HashSet<>();
        // Only the first bill decides which order entity is queried, so the array must not be
        // empty and every bill is read against that one entity.
        String orderEntityName = getOrderEntityName(dataEntities[0].getDataEntity());
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            final DynamicObject reqBill = rowDataEntity.getDataEntity();
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // A row is a candidate only when both "rework" and "isadd" are true; duplicate
                // order ids collapse in the set.
                if(entry.getBoolean("rework") && entry.getBoolean("isadd")){
                    allOrderIds.add(entry.getLong("orderid"));
                }
            }
        }
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("getOrderIds", orderEntityName,
                "id,transactiontype.producttype producttype," +
                        "transactiontype.canusereworkitem canusereworkitem",
                new QFilter("id", "in", allOrderIds).toArray(), null)) {
            for (Row row : dataSet) {
                String producttype = row.getString("producttype");
                // Keeps an order when its product type is "C" in any case, or "A" with
                // canusereworkitem false; for example "a" with false is kept, while "A" with true
                // is dropped.
                if ("C".equalsIgnoreCase(producttype)
                        || ("A".equalsIgnoreCase(producttype) && !row.getBoolean("canusereworkitem"))) {
                    orderIds.add(row.getLong("id"));
                }
            }
        }
        return orderIds;
    }

    private static String getOrderEntityName(DynamicObject dataEntity) {
        // This default stays for any entity name not matched below, and also when materialtype or
        // productiondomain holds a value the branches do not test.
        String orderEntityName = "pom_mftorder";
        String entityName = dataEntity.getDataEntityType().getName();
        if ("im_mdc_mftomreqapplybill".equalsIgnoreCase(entityName) || "im_mdc_mftreturnapplybill".equalsIgnoreCase(entityName)) {
            String materialtype = dataEntity.getString("materialtype");
            if ("C".equals(materialtype)) {
                orderEntityName = "om_mftorder";
            } else if ("E".equals(materialtype)) {
                orderEntityName = "prop_mftorder";
            }
        } else if ("im_mdc_mftproorder".equalsIgnoreCase(entityName) || "im_mdc_mftreturnorder".equalsIgnoreCase(entityName) || "im_mdc_mftfeedorder".equalsIgnoreCase(entityName)) {
            String productiondomain = dataEntity.getString("productiondomain");
            if ("E".equals(productiondomain)) {
                orderEntityName = "prop_mftorder";
            }
        } else if ("im_mdc_omoutbill".equalsIgnoreCase(entityName) || "im_mdc_omreturnbill".equalsIgnoreCase(entityName)
                || "im_mdc_omfeedbill".equalsIgnoreCase(entityName)) {
            orderEntityName = "om_mftorder";
        }

        return orderEntityName;
    }

}
