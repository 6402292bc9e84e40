/*
 * Fills each bill entry's noupdateinvfields text from the requirement type on that entry, and
 * reads such text back as a set of field names. setNoUpdateFields4Dyc collects the
 * requirement-type ids across the entries of all bills and asks the remote NoUpdateInvService once
 * for a map from id to field text. It then writes the matching text into each entry.
 * getNoUpdateInvFieldSet parses that text as JSON and returns the strings under its setnull array,
 * while getDefaultVal gives a zero-like placeholder for a property based on its property type.
 */
package kd.scmc.im.common.mdc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;

/**
 * 设置【下游是否要更新库存字段】值--出入单共用类
 *
 */
public class NoUpdateInvFieldsHelper {

    /**
     * 设置【下游是否要更新库存字段】noupdateinvfields--出入单共用
     */
    public static void setNoUpdateFields4Dyc(DynamicObject[] billDycs) {
        // Uses the field keys that inbound and outbound bills share: entries under billentry,
        // target field noupdateinvfields and requirement type requiretype.
        setNoUpdateFields4Dyc(billDycs, "billentry","noupdateinvfields","requiretype");
    }

    /**
     * 获取下游单【下游是否要更新库存字段】值
     */
    public static Set<String> getNoUpdateInvFieldSet(DynamicObject entry) {
        Set<String> noUpdateInvFieldSet = new HashSet<>(16);
        String noUpdateInvFields = entry.getString("noupdateinvfields");
        // Empty or missing text gives an empty, mutable set rather than null, so callers can test
        // it or add to it without a null check.
        if (StringUtils.isEmpty(noUpdateInvFields)) {
            return noUpdateInvFieldSet;
        }
        JSONObject jsonObject = JSON.parseObject(noUpdateInvFields);
        // Text such as {"setnull":["lot","project"]} gives the set {lot, project}; a missing
        // setnull array gives an empty set, and null elements are dropped.
        if (jsonObject != null) {
            JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
            noupdateFields = noupdateFields == null ? new JSONArray() : noupdateFields;
            for (Object noupdateField : noupdateFields) {
                if(noupdateField==null) {
                    continue;
                }
                noUpdateInvFieldSet.add(noupdateField.toString());
            }
        }
        return noUpdateInvFieldSet;
    }

    /**
     * 设置【下游是否要更新库存字段】noupdateinvfields
     *
     * @param billDycs                  单据
     * @param entryKey                  分录字段key
     * @param entryNoUpdateFieldKey     不更新库存字段的字段key 分录上
     * @param requireTypeKey            需求类型 key
     */
    public static void setNoUpdateFields4Dyc(DynamicObject[] billDycs, String entryKey, String entryNoUpdateFieldKey, String requireTypeKey) {
        if (billDycs==null ||billDycs.length < 1) {
            return;
        }
        // The form id comes from the first bill only, so all bills in one call are expected to be
        // of the same entity type.
        String formId = billDycs[0].getDataEntityType().getName();
        Set<Object> reqIdSet = getReqIdSet(billDycs, entryKey, requireTypeKey);
        // When there are no requirement types, no remote call is made and no entry changes.
        if (reqIdSet.isEmpty()) {
            return;
        }
        // For entryKey billentry and requireTypeKey requiretype the path is
        // billentry.requiretype.id, which the remote service receives together with the form id
        // and the entry key.
        String requireTypePath = new StringBuilder(entryKey).append(".").append(requireTypeKey).append(".id").toString();

        Map<Object, String> noUpdateFieldsMap = getNoUpdateFieldsMap(entryKey, formId, reqIdSet, requireTypePath);

        for (DynamicObject billDyc:billDycs) {
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryDyc:entryDycs){
                Long reqTypeId = MDCDyObjUtil.getBaseId(entryDyc,requireTypeKey);
                // Entries without a requirement type are left untouched.
                if(reqTypeId==null || reqTypeId.longValue()==0){
                    continue;
                }
                String noUpdateFieldValue = noUpdateFieldsMap.get(reqTypeId);
                // An id the service did not map, or mapped to empty text, keeps the entry's
                // current value, so this loop never clears a value that is already set.
                if(StringUtils.isEmpty(noUpdateFieldValue)){
                    continue;
                }
                entryDyc.set(entryNoUpdateFieldKey,noUpdateFieldValue);
            }
        }

    }

    /**
     * 根据实体属性获取默认值
     */
    public static Object getDefaultVal(MainEntityType entityType, String field) {
        // Returns null when the field is not found or its property type matches none of the checks
        // below.
        Object result = null;
        IDataEntityProperty entProp = entityType.findProperty(field);
        if (entProp == null) {
            return null;
        }
        if (entProp instanceof BigIntProp || entProp instanceof LongProp) {
            result = 0L;
        } else if (entProp instanceof IntegerProp) {
            result = 0;
        } else if (entProp instanceof DecimalProp) {
            result = BigDecimal.ZERO;
        } else if (entProp instanceof TextProp) {
            result = " ";
        } else if (entProp instanceof BooleanProp) {
            result = Boolean.FALSE;
        } else if (entProp instanceof ComboProp) {
            result = " ";
        } else if (entProp instanceof BasedataProp) {
            // For a base data reference the placeholder follows the type of its id property: 0L
            // for long ids, and a single space otherwise.
            BasedataProp basedataProp = (BasedataProp) entProp;
            IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
            if (refIdProp instanceof LongProp) {
                result = 0L;
            } else {
                result = " ";
            }
        }
        return result;
    }

    /**
     * 获取下游单是否要更新库存
     *
     * @param entryKey        分录字段key
     * @param formId          表单id
     * @param reqIdSet        需求类型id
     * @param requireTypePath 需求类型路径
     */
    private static Map<Object, String> getNoUpdateFieldsMap(String entryKey, String formId, Set<Object> reqIdSet, String requireTypePath) {
        // Remote call into the bd/sbd service; the result is cast without a check, and the caller
        // looks values up by the Long id it reads from each entry.
        Map<Object, String> noUpdateFieldsMap = (Map<Object, String>) DispatchServiceHelper.invokeBizService("bd"
                , "sbd", "NoUpdateInvService", "getNoUpdateFieldsByRequireTypes", new Object[]{formId, entryKey, requireTypePath, reqIdSet});
        return noUpdateFieldsMap;
    }

    /**
     * 获取需求类型id
     *
     * @param billDycs        单据
     * @param entryKey        分录字段key
     * @param requireTypeKey  需求类型 key
     */
    private static Set<Object> getReqIdSet(DynamicObject[] billDycs, String entryKey, String requireTypeKey) {
        Set<Object> reqIdSet = new HashSet<>(16);
        for (DynamicObject billDyc : billDycs) {
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryDyc : entryDycs) {
                // Collecting into a set means each requirement type is sent once however many
                // entries use it; nothing here filters out a null or zero id, so such a value can
                // also reach the set.
                Long reqTypeId = MDCDyObjUtil.getBaseId(entryDyc, requireTypeKey);
                reqIdSet.add(reqTypeId);
            }
        }
        return reqIdSet;
    }
}
