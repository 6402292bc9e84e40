/*
 * Fills the project, WBS and track number fields of a bill entry row from a source order entry,
 * based on which of those dimensions the row's requirement type says to carry. getTraceWay turns a
 * requirement type into three flags. propChangeSetTraceValue clears the row through
 * clearTraceValue, finds the source order and entry from the row's id fields, and passes them to
 * the private setTraceValue, which writes the flagged fields between beginInit and endInit and
 * then refreshes the view. The public setTraceValue overloads apply the same flags to an entry
 * object or to a form row given directly. updateRequireType separately refreshes the fields listed
 * in enabled bd_manustrconfig records for the current bill.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

import org.apache.commons.lang3.ArrayUtils;

public class RequireTypeUtil {

    /**
     * Used only by updateRequireType, to report a refresh that threw.
     */
    private static final Log log = LogFactory.getLog(RequireTypeUtil.class);
    public static final String BD_REQUIRETYPE = "bd_requiretype";
    /**
     * Serves both as the single field selected when the requirement type is loaded from cache and
     * as the property read back from it.
     */
    public static final String TRACEWAY = "traceway";
    public static final String BILLENTRY_WBS = "wbs";
    public static final String BILLENTRY_PROJECT = "project";
    /**
     * The three tracking keys are both the keys of getTraceWay's result and the form field names
     * that setTraceValue writes.
     */
    public static final String BILLENTRY_TRACKNUMBER = "tracknumber";
    public static final String BILLENTRY_REQUIRETYPE = "requiretype";
    public static final String BILLENTRY = "billentry";

    /**
     * Bills with no productiondomain or materialtype field that take their tracking values from
     * om_mftorder.
     */
    public static final List<String> OM_ENTITYLIST = Arrays.asList("im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill");
    /**
     * Bills whose source is pm_om_purorderbill, read with the project field and the billentry
     * entry instead of bdproject and treeentryentity.
     */
    public static final List<String>  OM_ORDER_ENTITYLIST = Arrays.asList("im_mdc_omproorder", "im_mdc_omfeedorder", "im_mdc_omreturnorder");

    /**
     * Accepts a DynamicObject, whose primary key is used, or a Long id; any other argument, null
     * included, loads nothing, so all three flags come back true. Example: a type whose traceway
     * collection holds only GZ002 yields project=true, wbs=false, tracknumber=false.
     */
    public static Map<String, Boolean> getTraceWay(Object requireType) {

        // All flags start false so that only the codes found in the collection turn one on.
        Map<String, Boolean> result = new HashMap<>(16);
        result.put(BILLENTRY_TRACKNUMBER, Boolean.FALSE);
        result.put(BILLENTRY_PROJECT, Boolean.FALSE);
        result.put(BILLENTRY_WBS, Boolean.FALSE);
        DynamicObject newRequireType  = null;
        if (requireType instanceof DynamicObject){
            DynamicObject requireTypeObj = (DynamicObject)requireType;
            newRequireType =  BusinessDataServiceHelper.loadSingleFromCache(requireTypeObj.getPkValue(), BD_REQUIRETYPE, TRACEWAY);
        }else if (requireType instanceof Long){
            newRequireType = BusinessDataServiceHelper.loadSingleFromCache(requireType, BD_REQUIRETYPE, TRACEWAY);
        }

        // A missing type, or a type with no traceway value, means no restriction: every dimension
        // is carried.
        if (null == newRequireType || null == newRequireType.get(TRACEWAY)){
            result.put(BILLENTRY_TRACKNUMBER, Boolean.TRUE);
            result.put(BILLENTRY_PROJECT, Boolean.TRUE);
            result.put(BILLENTRY_WBS, Boolean.TRUE);
            return  result;
        }
        Object sourceData = newRequireType.get(TRACEWAY);

        if (sourceData instanceof MulBasedataDynamicObjectCollection){
            MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection)sourceData;
            // An empty collection, unlike a missing one, returns all flags false, which callers
            // treat as an untraced row.
            if(sourceColl.isEmpty()){
                return result;
            }
            for(int i = 0; i < sourceColl.size(); ++i) {
                DynamicObject dy = sourceColl.get(i);
                // Each multi-basedata row holds the referenced record under fbasedataid; its
                // number picks the flag, and numbers other than the three cases are ignored.
                DynamicObject basedata = dy.getDynamicObject("fbasedataid");
                String number = basedata.getString("number");
                switch(number) {
                    case "GZ008":
                        result.put(BILLENTRY_WBS, Boolean.TRUE);
                        break;
                    case "GZ002":
                        result.put(BILLENTRY_PROJECT, Boolean.TRUE);
                        break;
                    case "GZ001":
                        result.put(BILLENTRY_TRACKNUMBER, Boolean.TRUE);
                        break;
                }
            }
        }
        return  result;
    }

    /*
     * 需求类型变更触发的带值
     * */
    public static void propChangeSetTraceValue(int rowIndex, Object newValue, IFormView view) {
        // A form opened with a matchingrule custom parameter is left alone; not even the clearing
        // step runs.
        FormShowParameter parameter = view.getFormShowParameter();
        if (parameter.getCustomParam("matchingrule") != null) {
            return;
        }

        IDataModel model = view.getModel();
        Map<String, Boolean> traceWay = RequireTypeUtil.getTraceWay(newValue);

        // Clearing runs before the early return, so switching to a type with no dimensions still
        // empties all three fields.
        boolean notrace = clearTraceValue(rowIndex, traceWay, model);
        if (notrace)
            return;

        // productType is the key of a header field, not its value; MdcApplyBillUtils resolves the
        // order entity from that key and the model.
        String productType = getMaterialTypeKey(model);
        String entityName = model.getDataEntityType().getName();
        String mftorderEntity;
        // These defaults suit the manufacturing order branch; only the purchase order branch
        // overrides them.
        String selectFields = "tracknumber,wbs,bdproject";
        String entryName = "treeentryentity";
        //1.通过productiondomain获取实体
        if (productType != null) {
            mftorderEntity = MdcApplyBillUtils.getEntityName(productType, model, 0);
        } else {
        //出入库
           if(OM_ENTITYLIST.contains(entityName)){
               mftorderEntity = "om_mftorder";
           }else if(OM_ORDER_ENTITYLIST.contains(entityName)) {
               mftorderEntity = "pm_om_purorderbill";
               selectFields = "tracknumber,wbs,project";
               entryName = "billentry";
           }else{
               // A bill with neither header field and in neither list has no source order, so the
               // row stays cleared.
               return;
           }
        }
        // The id filter uses getOrderId, which gives 0L when the row has neither manubillid nor
        // orderid.
        DynamicObject[] orderObjArr = BusinessDataServiceHelper.load(mftorderEntity, selectFields, new QFilter("id", "=", getOrderId(model,rowIndex)).toArray());
        if (ArrayUtils.isNotEmpty(orderObjArr)) {
            DynamicObjectCollection treeentryentity = orderObjArr[0].getDynamicObjectCollection(entryName);
            Object orderEntryId = getOrderEntryId(model,rowIndex);
            // The row's entry id is compared with each entry's primary key; if none matches,
            // nothing is written and the row stays cleared.
            Optional<DynamicObject> optional = treeentryentity.stream().filter(x -> x.getPkValue().equals(orderEntryId)).findFirst();
            optional.ifPresent(orderEntry -> {
                setTraceValue(rowIndex, traceWay, orderEntry, view);
            });
        }
    }


    /**
     * @desc 清除带值
     * @param rowIndex 行
     * @param traceWay 追踪维度
     * @param model 界面模型
     * @return 是否没有任何追踪维度
     */
    private static boolean clearTraceValue(int rowIndex, Map<String, Boolean> traceWay, IDataModel model) {
        // 清除字段值，避免存在未清除的带值
        model.setValue("project", null, rowIndex);
        model.setValue("wbs", null, rowIndex);
        model.setValue("tracknumber", null, rowIndex);

        // True only when all three flags are false; unboxing is safe because getTraceWay always
        // puts all three keys. Example: flags wbs=false, project=false, tracknumber=false return
        // true and the caller stops.
        return !traceWay.get(BILLENTRY_TRACKNUMBER) && !traceWay.get(BILLENTRY_WBS) && !traceWay.get(BILLENTRY_PROJECT);
    }



    /*
     * 设置带值
     * */
    public static void setTraceValue(Object requireType, Object orderEntry, DynamicObject reqOutEntry) {
        // Writes straight onto the given entry object rather than through a form model, so no view
        // refresh happens, and unflagged fields keep their current values because nothing is
        // cleared first.
        Map<String, Boolean> traceWay = getTraceWay(requireType);
        traceWay.forEach((traceKey, traceValue) -> {
            switch (traceKey) {
                case BILLENTRY_WBS:
                    if (traceValue) {
                        // getObj takes the referenced object from a DynamicObject entry, or loads
                        // bd_wbs by the id held in a Row.
                        reqOutEntry.set(traceKey, getObj(orderEntry, "wbs", "bd_wbs"));
                    }
                    break;
                case BILLENTRY_PROJECT:
                    if (traceValue) {
                        reqOutEntry.set(traceKey, getObj(orderEntry, "bdproject", "bd_project"));
                    }
                    break;
                case BILLENTRY_TRACKNUMBER:
                    if (traceValue) {
                        reqOutEntry.set(traceKey, getObj(orderEntry, "tracknumber", "bd_tracknumber"));
                    }
                    break;
            }
        });

    }

    /*
     * 设置带值
     * */
    public static void setTraceValue(int rowIndex, Object requireType, DynamicObject orderEntry, IFormView view) {
        // Unlike the private overload, this one works out the flags itself and clears the row
        // first, so callers pass only the requirement type.
        FormShowParameter parameter = view.getFormShowParameter();
        if (parameter.getCustomParam("matchingrule") != null) {
            return;
        }
        Map<String, Boolean> traceWay = getTraceWay(requireType);
        IDataModel model = view.getModel();
        boolean notrace = clearTraceValue(rowIndex, traceWay, model);
        if (notrace)
            return;
        // The writes are bracketed by beginInit and endInit, and each field is then refreshed
        // explicitly with updateView.
        model.beginInit();
        traceWay.forEach((traceKey, traceValue) -> {
            switch (traceKey) {
                case BILLENTRY_WBS:
                    if (traceValue) {
                        model.setValue(traceKey, orderEntry.get("wbs"), rowIndex);
                    }
                    break;
                case BILLENTRY_PROJECT:
                    if (traceValue) {
                        // bdproject takes precedence; if the entry has neither bdproject nor
                        // project, project stays cleared.
                        if (orderEntry.containsProperty("bdproject")) {
                            model.setValue(traceKey, orderEntry.get("bdproject"), rowIndex);
                        } else if (orderEntry.containsProperty("project")) {
                            //出入库认领的出货订单没有bdproject属性
                            model.setValue(traceKey, orderEntry.get("project"), rowIndex);
                        }
                    }
                    break;
                case BILLENTRY_TRACKNUMBER:
                    if (traceValue) {
                        model.setValue(traceKey, orderEntry.get("tracknumber"), rowIndex);
                    }
                    break;
            }
        });
        model.endInit();
        // All three keys are refreshed, unflagged ones too, so the values cleared earlier show on
        // screen.
        traceWay.keySet().forEach(traceKey -> {
            view.updateView(traceKey, rowIndex);
        });
        // projectname is refreshed along with the project field.
        view.updateView("projectname",rowIndex);
    }

   /**
    * Expects the caller to have built the flags, cleared the row and checked for matchingrule; it
    * only writes and refreshes.
    */
   private static void setTraceValue(int rowIndex, Map<String, Boolean> traceWay, DynamicObject orderEntry, IFormView view) {
        IDataModel model = view.getModel();
        model.beginInit();

        traceWay.forEach((traceKey, traceValue) -> {
            switch (traceKey) {
                case BILLENTRY_WBS:
                    if (traceValue) {
                        model.setValue(traceKey, orderEntry.get("wbs"), rowIndex);
                    }
                    break;
               case BILLENTRY_PROJECT:
                    if (traceValue) {
                        if (orderEntry.containsProperty("bdproject")) {
                            model.setValue(traceKey, orderEntry.get("bdproject"), rowIndex);
                        } else if (orderEntry.containsProperty("project")) {
                            //出入库认领的出货订单没有bdproject属性
                            model.setValue(traceKey, orderEntry.get("project"), rowIndex);
                        }
                    }
                    break;
                case BILLENTRY_TRACKNUMBER:
                    if (traceValue) {
                        model.setValue(traceKey, orderEntry.get("tracknumber"), rowIndex);
                    }
                    break;
            }
        });

        model.endInit();

        traceWay.keySet().forEach(traceKey -> {
            view.updateView(traceKey, rowIndex);
        });
       view.updateView("projectname",rowIndex);

    }


   /**
    * A DynamicObject entry gives the referenced object directly; a Row holds a raw id, which is
    * loaded from cache from entityKey; any other entry type, or a null id, gives null.
    */
   private static DynamicObject getObj(Object orderEntry, String fieldKey, String entityKey) {
        if (orderEntry instanceof DynamicObject) {
            return  ((DynamicObject) orderEntry).getDynamicObject(fieldKey);
        } else {
            Object fieldValue = null;
            if (orderEntry instanceof Row) {
                fieldValue = ((Row) orderEntry).get(fieldKey);
            }
            if (null != fieldValue && !fieldValue.equals(0)) {
                return BusinessDataServiceHelper.loadSingleFromCache(fieldValue, entityKey);
            }
            return null;
        }
    }

    /**
     * Bills differ in how they name the source order id, so the billentry properties are
     * inspected; manubillid wins over orderid, and 0L is returned when neither exists.
     */
    private static Object getOrderId(IDataModel model, int rowIndex) {
        Object manubillid = 0L;
        // The property name set is rebuilt on every call and requires the model to have a
        // billentry entry.
        Set<String> propKeySet = model.getEntryEntity("billentry").getDynamicObjectType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        if (propKeySet.contains("manubillid")) {
            manubillid = model.getValue("manubillid", rowIndex);
        } else if (propKeySet.contains("orderid")) {
            manubillid = model.getValue("orderid", rowIndex);
        }
        return manubillid;
    }

    /**
     * Same lookup as getOrderId, for the entry id: manuentryid before orderentryid, else 0L.
     */
    private static Object getOrderEntryId(IDataModel model, int rowIndex) {
        Object manuentryid = 0L;
        Set<String> propKeySet = model.getEntryEntity("billentry").getDynamicObjectType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        if (propKeySet.contains("manuentryid")) {
            manuentryid = model.getValue("manuentryid", rowIndex);

        } else if (propKeySet.contains("orderentryid")) {
            manuentryid = model.getValue("orderentryid", rowIndex);
        }
        return manuentryid;
    }

    /**
     * Returns the field key, not its value; productiondomain wins when both exist, and null sends
     * propChangeSetTraceValue to the entity list branch.
     */
    private static String getMaterialTypeKey(IDataModel model) {
        String materialTypeKey = null;
        Set<String> propKeySet = model.getDataEntityType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        if (propKeySet.contains("productiondomain")) {
            materialTypeKey = "productiondomain";
        } else if (propKeySet.contains("materialtype")) {
            materialTypeKey = "materialtype";
        }
        return materialTypeKey;
    }

    /*
     *  根据制造策略维度配置，刷新界面上配置的字段
     * */
    public static void updateRequireType(IDataModel model, IFormView view) {
        // With no model or view there is nothing to refresh.
        if (model == null || view == null) {
            return;
        }
        // Any exception from the configuration query or the refresh is caught and logged with the
        // bill entity name, so callers never see it.
        try {
            updateViewRequireType(model, view);
        } catch (Exception e) {
            log.info("请检查制造策略维度配置：" + model.getDataEntityType().getName());
        }
    }


    /**
     * Queries configuration records that are enabled, in status C, list this bill's entity and use
     * one fixed dimension id, then refreshes each configured field path.
     */
    private static void updateViewRequireType(IDataModel model, IFormView view) {
        String billEntityName = model.getDataEntityType().getName();
        DynamicObject dataEntity = model.getDataEntity();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("entryentity.billentity", "=", billEntityName);
        qFilter.and("entryentity.subentryentity.dimension", "=", 2071880066375110656L);
        DynamicObjectCollection manuStrConfigs = QueryServiceHelper.query("bd_manustrconfig", "entryentity.subentryentity.field", qFilter.toArray());
        for (DynamicObject manuStrConfig : manuStrConfigs) {

            String updateFiled = manuStrConfig.getString("entryentity.subentryentity.field");
            // The number of dot-separated parts picks the refresh form. Example: "billentry.wbs.x"
            // has 3 parts and refreshes wbs in every billentry row; 2 parts refresh header field
            // split[0]; 4 parts refresh split[2] in every sub-entry row; any other count is
            // skipped.
            String[] split = updateFiled.split("\\.");
            switch (split.length) {
                case 2:
                    view.updateView(split[0]);
                    break;
                case 3:
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(split[0]);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        view.updateView(split[1], i);
                    }
                    break;
                case 4:
                    DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(split[0]);
                    for (int i = 0; i < entryEntities.size(); i++) {
                        kd.bos.dataentity.entity.DynamicObject entryentity = (kd.bos.dataentity.entity.DynamicObject) entryEntities.get(i);
                        DynamicObjectCollection subEntryEntities = entryentity.getDynamicObjectCollection(split[1]);
                        for (int j = 0; j < subEntryEntities.size(); j++) {
                            // updateView takes the sub-entry row index first, then the parent
                            // entry row index.
                            view.updateView(split[2], j, i);
                        }

                    }
                    break;

            }

        }
    }
}
