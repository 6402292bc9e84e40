/*
 * Links rows of an outsourced requisition bill to order entries and their component lists, and
 * filters the warehouse, business org and unit lookups. A row gets its order link in one of two
 * ways. Clicking the manubill field opens a multi-select order list, and closedCallBack fills or
 * inserts rows from a joined order and component-list query. Typing an order number or entry seq
 * makes propertyChanged call setOrderInfo, which looks up and writes the same link fields.
 * Handlers share flags through the page cache: isIgnoreChangeListener, isIgnoreChangeEntryIsAdd,
 * isIgnoreEntrySeqChange, and operation for the last chosen procedure. After every operation,
 * afterDoOperation re-applies row field enablement from each row's material settings.
 */
package kd.scmc.im.formplugin.mdc.omoutbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectCloseCallBackExt;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectFilterExt;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectCloseCallBackExtImpl;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectFilterExtImpl;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance listens for the F7, hyperlink and click events of its own controls. State that must
 * last across events lives in the page cache rather than in fields.
 */
public class OMReqOutBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {

    /**
     * Records the row index, order number and entry seq whenever order fields are looked up.
     */
    private static Log logger = LogFactory.getLog(OMReqOutBillEdit.class);
    public static final String KEY_QTY = "qty";
    public static final String KEY_BIZTYPR = "biztype";
    public static final String KEY_MANUBILL = "manubill";
    public static final String KEY_MANUBILLID = "manubillid";
    public static final String KEY_MANUENTRY = "manuentry";
    public static final String KEY_MANUENTRYID = "manuentryid";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_OPERATIONID = "operationid";

    /**
     * These entity ids double as keeper type values: initEntryKeeper compares outkeepertype
     * against bos_org, bd_supplier and bd_customer.
     */
    public static final String ENTITY_ORG = "bos_org";
    public static final String ENTITY_CUSTOMER = "bd_customer";
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
    /**
     * Order entity used by setOrderInfo, setIsRework and the selection list, and opened read-only
     * by hyperLinkClick.
     */
    public static final String ENTITYID_MANUFACTUREBILL = "om_mftorder";
    /**
     * Component list entity. Its orderentryid points back to an order entry, and this id is
     * written into mainbillentity when a row is linked.
     */
    public static final String ENTITYID_STOCKBILL = "om_mftstock";
    public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
    public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
    public static final String KEY_WAREHOUSE = "warehouse";
    public static final String KEY_ORG = "org";
    public static final String KEY_BIZORG = "bizorg";
    public static final String KEY_ENTRY = "billentry";
    /**
     * Entry collection key of the order entity. setOrderInfo reads it to pick the matching order
     * entry.
     */
    public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";
    public String isinital = "false";
    /**
     * Same value as ENTITY_ORG. It is the keeper type that disables outkeeper and the entity
     * loaded by getAccountByOrg.
     */
    private static final String KEY_BOS_ORG = "bos_org";
    public void initialize() {
        super.initialize();
    }



    /**
     * The casts require manubill to be a TextEdit, unit a UnitEdit, and bizorg and warehouse
     * BasedataEdits; a control of another type throws ClassCastException. beforeF7Select tells the
     * three lookups apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        // A click on the order number field goes to click, which opens the order selection list
        // through showBillList.
        TextEdit manuBill = (TextEdit)this.getView().getControl(KEY_MANUBILL);
        manuBill.addClickListener(this);
        UnitEdit unitEdit =(UnitEdit) this.getView().getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = (BasedataEdit)this.getView().getControl("bizorg");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit warehouseEdit = (BasedataEdit)this.getView().getControl(KEY_WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        // Hyperlinks in the entry grid reach hyperLinkClick, which opens the order referenced by
        // that row.
        entryGrid.addHyperClickListener(this);
    }


    /**
     * Narrows the warehouse, bizorg and unit lookups by adding to the list's QFilters; other
     * fields pass through untouched. Each branch cancels the lookup with a message when the value
     * it depends on is missing, so the list never opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        // The cast assumes that every lookup reaching here opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        if (StringUtils.equals(KEY_WAREHOUSE, fieldKey)) {
            DynamicObject org = (DynamicObject)getModel().getValue(KEY_ORG);
            // With no inventory org there are no warehouse ids to filter by, so the lookup is
            // cancelled.
            if(org==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入库存组织。", "OMReqOutBillEdit_0", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 仓库过滤条件追加：
            Long [] warehouseids=WarehouseHelper.getAllWarehouseIDs((Long)org.getPkValue());

            // Only warehouses returned by WarehouseHelper for the org's primary key are listed.
            // The filter is appended to any filters already present, not swapped in for them.
            QFilter qfilter = new QFilter("id", "in", warehouseids);

            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        else if (StringUtils.equals(KEY_BIZORG,  fieldKey))
        {
            DynamicObject supplyOrg = (DynamicObject) getModel().getValue(KEY_ORG);
            if(supplyOrg==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“库存组织”。", "OMReqOutBillEdit_1", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Offers only the orgs that getFromOrgs relates to the inventory org under the given
            // view numbers. afterBindData makes the same call to pick a default bizorg.
            List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long)supplyOrg.getPkValue(), "04", true);

            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));

        }
        else if(StringUtils.equals("unit", fieldKey)) {
            // A unit lookup needs a row, because the unit choices come from that row's material.
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length==0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OMReqOutBillEdit_2", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // When several rows are selected, only the first one supplies the material.
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject material = (DynamicObject) getModel().getValue("material",rowIndex);
            if (Objects.isNull(material)){
                this.getView().showMessage(ResManager.loadKDString("请录入物料。", "OMReqOutBillEdit_13", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Reads the measure units configured for the material and keeps their ids. For
            // example, units with ids 10 and 20 give idList [10, 20].
            DynamicObject[] ids = MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
            ArrayList<Long> idList = new ArrayList<>();
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    idList.add(ids[i].getDynamicObject("measureunitid").getLong("id"));
                }
            }
            // No new filter is added. The ids are appended in place to every existing filter of
            // the form id in, which widens its value list. The value is cast to ArrayList, and if
            // no such filter exists the list is left unchanged.
            if (CollectionUtils.isNotEmpty(idList)) {
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                List<QFilter> collect = qFilters.stream().filter(filter -> "in".equals(filter.getCP()) && "id".equals(filter.getProperty()))
                        .collect(Collectors.toList());
                for (QFilter qFilter : collect) {
                    ArrayList value = (ArrayList)qFilter.getValue();
                    value.addAll(idList);
                }

            }

        }
    }

    /**
     * Runs its handlers in a fixed order: the header invscheme, mversion enablement, then the row
     * handlers. The row handlers need a selected row but act on the row index of the first change
     * entry, not on the selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // afterCreateNewData sets this flag while it fills defaults, so its own setValue calls
        // skip every handler below.
        if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        ChangeData []cds=e.getChangeSet();
        // Only the first ChangeData is used, even when one change event covers several rows.
        Object newValue = cds[0].getNewValue();

        if("invscheme".equals(key)){
            // A new scheme can imply other keeper types, so outkeeper enablement is recomputed for
            // every row.
            initEntryKeeper();
        }


        if("materialmasterid".equals(key) || "material".equals(key)){
            //如果没有启用物料版本带出版本为空且不可编辑！！
            DynamicObject value = (DynamicObject)this.getModel().getValue("material");
            DynamicObjectCollection invBillEntryList = (DynamicObjectCollection)this.getModel().getValue(KEY_ENTRY);
            if(value==null){
                // The disabled row is the last row of the entry (size minus one), not necessarily
                // the changed one; with three rows, index 2 is disabled. The return also skips
                // every row handler below, including the material handler.
                this.getView().setEnable(Boolean.FALSE, invBillEntryList.size()-1,new String[]{"mversion"});
                return;
            }
            DynamicObject masterId = value.getDynamicObject("masterid");
            // With no master record nothing is disabled, and the method ends before the row
            // handlers.
            if(masterId==null){
                return;
            }
            boolean b = masterId.getBoolean("isenablematerialversion");
            if(!b){
                this.getView().setEnable(Boolean.FALSE, invBillEntryList.size()-1,new String[]{"mversion"});
            }
        }

        /**
         * 以上不需要选择逻辑，下面是必选中分录处理
         */
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        // Without a selected row, changes to manubill, manuentry, operation, outinvtype and
        // material do nothing further.
        if (entryGrid.getSelectRows().length==0) {
            return;
        }

        ChangeData cd = cds[0];
        int rowIndex = cd.getRowIndex();
        // The row's data object, handed to setIsRework after a successful order lookup.
        DynamicObject entryDyn=(DynamicObject)getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);
        if (KEY_MANUBILL.equals(key)) {//生产工单编号：
            String orderno = (String)getModel().getValue(KEY_MANUBILL,rowIndex);
            logger.info("rowIndex--orderno--NewValue："+rowIndex+"--"+orderno+"--"+cd.getNewValue());
            // A cleared order number also clears the order, entry and component-list link fields,
            // so the row keeps no link to an earlier order.
            if (StringUtils.isBlank(orderno)) {// 为空
                getModel().setValue(KEY_MANUBILL, null,rowIndex);
                getModel().setValue(KEY_MANUBILLID, null,rowIndex);
                getModel().setValue(KEY_MANUENTRYID, null,rowIndex);

                getModel().setValue("srcbillnumber", null,rowIndex);
                getModel().setValue("mainbillnumber", null,rowIndex);
                getModel().setValue("mainbillid", null,rowIndex);
                getModel().setValue("mainbillentity", null,rowIndex);

                getModel().setValue(KEY_MANUENTRY, null,rowIndex);

            } else {
                String manuentry = (String)getModel().getValue(KEY_MANUENTRY,rowIndex);
                // The typed number is looked up together with the row's entry seq, if one is set.
                // setOrderInfo writes the link fields and returns an empty string on success, or a
                // message.
                String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    // On failure the message is shown and the previous value of the field is
                    // written back.
                    getModel().setValue(key, cd.getOldValue());
                }else{
                    setIsRework(entryDyn);
                }
            }
            // Cleared after handling, so later changes are processed whatever the flag held
            // before.
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        if (KEY_MANUENTRY.equals(key)) {
            // Only a cached value of true skips the seq lookup. closedCallBack writes false before
            // it fills each row.
            String isIgnoreEntrySeqChange = this.getPageCache().get("isIgnoreEntrySeqChange");
            if(!"true".equals(isIgnoreEntrySeqChange)) {
                String orderno = (String)getModel().getValue(KEY_MANUBILL,rowIndex);
                String manuentry = (String)getModel().getValue(KEY_MANUENTRY,rowIndex);
                logger.info("rowIndex--manuentry--："+rowIndex+"--"+orderno+"--"+manuentry);
                // The lookup uses both the order number and the new seq, so changing the seq
                // re-links the row to another entry of the same order.
                String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
                if (!StringUtils.isBlank(setOrderInfo)) {
                    this.getView().showTipNotification(setOrderInfo);
                    getModel().setValue(key, cd.getOldValue());
                }else{
                    setIsRework(entryDyn);
                }
            }
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }

        if (KEY_OPERATION.equals(key)) {
            // An empty or null procedure clears operationid.
            if("".equals(newValue) || newValue == null){
                getModel().setValue(KEY_OPERATIONID, null,rowIndex);
            }
            // The cache key operation holds the number last picked in the procedure list. With no
            // cache entry, operationid is cleared. Otherwise any different non-null value is
            // replaced by the cached number. Example: the cache holds P01 and the user types P02,
            // so the field goes back to P01.
            if(this.getPageCache().get(KEY_OPERATION) == null){
                getModel().setValue(KEY_OPERATIONID, null,rowIndex);
            }else{
                String  str = this.getPageCache().get(KEY_OPERATION);
                if(newValue != null && !newValue.toString().equals(str)){
                    getModel().setValue(KEY_OPERATION, str,rowIndex);
                }
            }
        }

        /**
         * 根据出库类型带出货主类型与货主信息
         */
        if("outinvtype".equals(key)) {
            // getDyObjId accepts either a loaded object or a Long id, so both forms of the row
            // value compare correctly with the scheme entries.
            Object outinvType = getModel().getValue("outinvtype",rowIndex);
            Long outinvTypeId = getDyObjId(outinvType);

            DynamicObject invScheme=(DynamicObject)getModel().getValue("invscheme");
            // With no scheme there is nothing to map, and the return also skips the material
            // handler below.
            if(Objects.isNull(invScheme)){
                return;
            }
            DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");

            // Copies owner and keeper types from every scheme entry whose outbound type matches
            // and whose two types are non-empty. The loop does not stop at the first match, so a
            // later matching entry overwrites an earlier one.
            for (DynamicObject dyn : outInvTypeEntry) {
                Object outinvtype =  dyn.get("outinvtype");
                Long dyObjId = getDyObjId(outinvtype);
                String outOwnerType = dyn.getString("outownertype1");
                String outKeeperType = dyn.getString("outkeepertype1");

                if(dyObjId == null ){
                    continue;
                }
                if(dyObjId.equals(outinvTypeId) && (!"".equals(outOwnerType)) && (!"".equals(outKeeperType))){
                    getModel().setValue("outownertype", outOwnerType,rowIndex);
                    getModel().setValue("outkeepertype", outKeeperType,rowIndex);
                }
            }
        }

        // After a material change, the rework flag is recomputed against the row's linked order
        // entry, and the row's requiretype is passed to RequireTypeUtil for the trace fields.
        if("material".equals(key)){
            setIsRework(entryDyn);
            Object requireType = this.getModel().getValue("requiretype",rowIndex);
            RequireTypeUtil.propChangeSetTraceValue(rowIndex, requireType, this.getView());

        }
    }

    /**
     * 从动态对象下 取得id
     */
    public static Long getDyObjId(Object dyObj){
        if(dyObj == null){
            return null;
        }
        else if(dyObj instanceof DynamicObject){
            return ((DynamicObject)dyObj).getLong("id");
        }
        else if(dyObj instanceof Long){
            return  (Long)dyObj;
        }
        else {
            return null;
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con =(Control) evt.getSource();
        con.getKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {

            // 选单关闭
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            StringBuilder errMessage = new StringBuilder();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
            // The first selected grid row becomes the first target; further accepted order entries
            // are inserted after it.
            if (entryGrid.getSelectRows().length==0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObjectCollection billentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY);
            List<Object> pkValues = new ArrayList<>();

            rows.forEach(row -> {
                pkValues.add(row.getEntryPrimaryKeyValue());
            });

            // Joins order entries with component lists on the entry id. Each result row then holds
            // the order number, seq, tracking fields, and the list's number, status and id.
            try (DataSet order = QueryServiceHelper.queryDataSet("query_mftorder", "om_mftorder", "id,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.tracknumber as tracknumber,treeentryentity.wbs as wbs,treeentryentity.bdproject as bdproject", 
                    new QFilter[] {  new QFilter("treeentryentity.id", "in", pkValues) }, "")) {
                try (DataSet stock = QueryServiceHelper.queryDataSet("query_mftstock", "om_mftstock", "billno as stockbillno,billstatus,id as stockid,orderentryid.id", new QFilter[] {new QFilter("orderentryid.id", "in", pkValues) }, "")) {
                    DataSet res = order.join(stock).select(
                            new String[] { "id", "seq", "billno", "stockid", "billstatus", "stockbillno", "entryid", "tracknumber", "wbs", "bdproject" })
                            .on("entryid", "orderentryid.id").finish();
                    boolean flag = true;
                    // Runs newentry to get a row with the page's defaults, then takes it out of
                    // the collection and keeps it as tempt. tempt is the template cloned for each
                    // accepted entry after the first. newentry also fires afterAddRow and
                    // afterDoOperation for that row.
                    getView().invokeOperation("newentry");
                    DynamicObject tempt = (DynamicObject) billentry.get(billentry.size() - 1);
                    billentry.remove(tempt);
                    DynamicObject dynamicObject = new DynamicObject();
                    for (int i = 0; i < pkValues.size(); i++) {
                        Object o = pkValues.get(i);
                        // A DataSet is consumed as it is read, so each key is filtered on a copy
                        // and res stays whole for the next key. A key with no result row is
                        // skipped without a message.
                        DataSet select = res.copy().where("entryid =" + o);
                        if (select.hasNext()) {
                            Row next = select.next();
                            String stockbillno = next.getString("stockbillno");
                            // An empty component-list number means the entry has no list. The
                            // entry is reported and skipped, and no row is used for it.
                            if (StringUtils.isEmpty(stockbillno)) {
                                errMessage.append(String
                                        .format(ResManager.loadKDString("委外工单“%1$s”的第%2$s行分录没有相应的委外组件清单。", "OMReqOutBillEdit_11", "scmc-mm-mdc", new Object[0]),
                                                next.getString("billno"), next.get("seq")));
                                continue;
                            }
                            String billstatus = next.getString("billstatus");
                            // Only a list with status C is accepted; any other status is reported
                            // and the entry skipped.
                            if (!"C".equals(billstatus)) {
                                errMessage
                                        .append(String.format(ResManager.loadKDString("委外工单%1$s所对应的组件清单%2$s未审核。", "OMReqOutBillEdit_12", "scmc-mm-mdc", new Object[0]),
                                                next.get("billno"), next.get("stockbillno")));
                                continue;
                            }

                            // The first accepted entry overwrites the selected row in place; each
                            // later one fills a clone of the template row.
                            if (flag) {
                                dynamicObject = (DynamicObject) billentry.get(rowIndex);
                            } else {
                                dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);

                            }
                            // Written before the row is filled so that the manuentry seq is not
                            // treated as skipped.
                            this.getPageCache().put("isIgnoreEntrySeqChange", "false");
                            //将点击的文本框数据填入分录行中
                            dynamicObject.set(KEY_MANUBILL, next.getString("billno"));
                            dynamicObject.set(KEY_MANUBILLID, next.get("id"));
                            dynamicObject.set(KEY_MANUENTRYID, next.get("entryid"));
                            dynamicObject.set(KEY_MANUENTRY, next.get("seq"));
                            dynamicObject.set("srcbillnumber", next.get("stockbillno"));
                            dynamicObject.set("mainbillnumber", next.get("stockbillno"));
                            dynamicObject.set("mainbillid", next.get("stockid"));
                            dynamicObject.set("mainbillentity", ENTITYID_STOCKBILL);
                            // Computes rework on the object itself, because an inserted clone is
                            // not yet in the collection and setIsRework writes through the model
                            // by seq.
                            setReWorkByDynamicObject(dynamicObject);
                            // Clones go right after the previous filled row. With row 2 selected
                            // and three accepted entries, row 2 is filled and clones are inserted
                            // at 3 and 4; rowIndex ends at 4.
                            if (flag) {
                                flag = false;
                            } else {
                                rowIndex++;
                                billentry.add(rowIndex, dynamicObject);
                            }
                            // 按需求类型带出跟踪相关值
                            RequireTypeUtil.setTraceValue(dynamicObject.get("requiretype"), next, dynamicObject);
                        }
                    }
                }
            }
            // Extensions registered under IM_MDC_ORDER_SELECT_CLOSE_CALL_BACK_EXT are called
            // through PluginProxy.callAfter. They get the data entity and a list holding only the
            // last filled row index.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<Integer> rowIndexs = new ArrayList<>();
            rowIndexs.add(rowIndex);
            IMdcOrderSelectCloseCallBackExt mdcOrderSelectCloseCallBackExt = new MdcOrderSelectCloseCallBackExtImpl();
            PluginProxy<IMdcOrderSelectCloseCallBackExt> callBackExtProxy = PluginProxy.create(mdcOrderSelectCloseCallBackExt,
                    IMdcOrderSelectCloseCallBackExt.class, "IM_MDC_ORDER_SELECT_CLOSE_CALL_BACK_EXT", null);
            callBackExtProxy.callAfter(plugin -> {
                plugin.afterOrderSelectCloseCallBack(this.getView(), this.getModel(), "closedCallBack", dataEntity, rowIndexs);
                return null;
            });
            // Rows were set and inserted on the collection directly, not through setValue, so the
            // grid is refreshed to show them.
            this.getView().updateView(KEY_ENTRY);
            // All skipped entries are reported together in one tip after the refresh.
            if (!StringUtils.isBlank(errMessage)) {
                this.getView().showTipNotification(errMessage.toString());
            }
        }

        if ("operation".equals(closedCallBackEvent.getActionId())) {
            // 选单关闭
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();

            if (rows == null || rows.isEmpty()) {
                return;
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length==0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];

            // Only the first selected procedure is used.
            Object pkValue = rows.get(0).getPrimaryKeyValue();

            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKPROCEDURE);
            if (obj == null) {
                return;
            }
            // The number is cached before setValue fires propertyChanged, so the operation handler
            // sees it and keeps this value.
            this.getPageCache().put("operation", obj.getString("number"));
            getModel().setValue(KEY_OPERATION, obj.getString("number"),rowIndex);
            getModel().setValue(KEY_OPERATIONID, obj.getPkValue(),rowIndex);

        }

    }

    /**
     * Same check as setIsRework, but isrework is set on the given object instead of through the
     * model. The flag is true only when an order entry with id manuentryid exists whose material
     * has this master id. A row material is expected to carry a masterid.
     */
    private void setReWorkByDynamicObject(DynamicObject billEntry) {
        if(null == billEntry) {
            return;
        }
        boolean existsFlag = false;
        DynamicObject invMaterial = billEntry.getDynamicObject("material");
        if(null != invMaterial) {
            DynamicObject master = invMaterial.getDynamicObject("masterid");
            long masterid = master.getLong("id");
            long orderEntryId = billEntry.getLong("manuentryid");
            if(masterid != 0 && orderEntryId != 0) {
                QFilter qFilter = new QFilter("treeentryentity.material.masterid","=",masterid);
                qFilter.and("treeentryentity.id","=",orderEntryId);
                existsFlag = QueryServiceHelper.exists("om_mftorder", qFilter.toArray());
            }
        }
        billEntry.set("isrework",existsFlag);
    }

    /**
     * Fills supplyowner and keeper enablement for a new bill under the ignore flag, so these
     * setValue calls do not run propertyChanged's handlers.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("isIgnoreChangeListener", "true");
        setSupplyOwner();
        initEntryKeeper();
        this.getPageCache().put("isIgnoreChangeListener", "false");

    }
    /**
     * Sets outkeeper per row from its keeper type. bos_org disables it, supplier or customer
     * enables it, and a null or other type leaves it as it was.
     */
    private void initEntryKeeper(){
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(KEY_ENTRY);

        for (int i = 0; i < entryRowCount; i++) {
            Object keeperTypeObj =  model.getValue("outkeepertype",i);
            if(keeperTypeObj != null){
                switch (keeperTypeObj.toString()) {
                    case KEY_BOS_ORG:
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"outkeeper"});
                        break;
                    case ENTITY_SUPPLIER:
                    case ENTITY_CUSTOMER:
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"outkeeper"});
                        break;
                    default:
                        break;
                }

            }
        }
    }


    /**
     * Only for the forms im_mdc_omfeedbill and im_mdc_omreturnbill: enables addrow, and fills an
     * empty bizorg from the inventory org.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.getPageCache().put("isIgnoreChangeListener", "false");
        String formId = this.getModel().getDataEntityType().getName();
        boolean isMftReqOut = "im_mdc_omfeedbill".equals(formId);
        boolean isMftReqReturn = "im_mdc_omreturnbill".equals(formId);
        IFormView view = this.getView();
        if(isMftReqOut || isMftReqReturn) {
            view.setEnable(Boolean.valueOf(true), new String[] { "addrow" });
            DynamicObject bizorg = (DynamicObject)getModel().getValue("bizorg");
            if(null == bizorg) {
                DynamicObject supplyOrg = (DynamicObject)getModel().getValue("org");
                if (supplyOrg != null) {
                    // The inventory org itself is used when it is among its related orgs,
                    // otherwise the first related org. With no related orgs, the first org of view
                    // 04 is used. Example: org 100 with related [200, 100] gives 100; with [200,
                    // 300] it gives 200.
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long)supplyOrg.getPkValue(), "04", true);
                    if(null != idList && idList.size()> 0) {
                        Long supplyIrgId = supplyOrg.getLong("id");
                        if(idList.contains(supplyIrgId)) {
                            getModel().setValue("bizorg", supplyIrgId);
                        }else {
                            getModel().setValue("bizorg", idList.get(0));
                        }
                    }else {
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04", false);
                        if(orgIds.size()>0) {
                            getModel().setValue("bizorg", orgIds.get(0));
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only when org is set and supplyowner is empty, so an existing owner is never replaced.
     * In every other combination the method returns without change.
     */
    private void setSupplyOwner() {
        // 库存组织为空，货主组织为空，直接返回
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject supplyowner = (DynamicObject)getModel().getValue("supplyowner");
        if (isNull(org) && isNull(supplyowner))
            return;
        else if (isNull(org) && !isNull(supplyowner)) {
            return;
        } else if (!isNull(org) && isNull(supplyowner)) {
            // 必须为库存组织所在的核算组织
            supplyowner = getAccountByOrg(org.getLong("id"), "05");
            getModel().setValue("supplyowner", supplyowner);
        }
    }

    /**
     * A blank or whitespace-only String counts as null; any other object counts as null only when
     * it is null.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String)
            return (obj == null || obj.toString().trim().length()==0);
        return (obj==null);
    }

    /**
     * Loads from cache the first org id that getFromOrgs returns for the given type and view 10. A
     * null id or an empty result gives null.
     */
    private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
        if (orgId == null)
            return null;
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
        // 匹配不到核算组织时返回空
        Object settleOrgId = null;
        DynamicObject account = null;
        if(idList != null && idList.size()>0) {
        	settleOrgId = idList.get(0);
        	account =BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, KEY_BOS_ORG);
       }
        return account;
    }
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);


        // Records in the page cache that an existing bill was loaded; this key is separate from
        // the isinital field.
        this.getPageCache().put("isinital", Boolean.TRUE.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        String operateKey = source.getOperateKey();
        if ("unaudit".equals(operateKey)) {
            // Marks an unaudit started from this form by passing ismanual=true as an operation
            // variable.
            source.getOption().setVariableValue("ismanual", "true");
        }

        // 阻止复制操作走add新增行触发的逻辑
        if ("copyentryrow".equals(operateKey)) {
            // afterAddRow skips the copied rows while this flag is true; afterDoOperation resets
            // it.
            this.getPageCache().put("isIgnoreChangeEntryIsAdd", "true");
        }
    }

    /**
     * Runs after every operation. It first re-applies row enablement for all entry rows, then
     * handles newentry, copyentryrow and chargeagainst.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String  parentFormId = formShowParameter.getParentFormId();
        IDataModel bill = this.getModel();
        DynamicObjectCollection invBillEntryList = (DynamicObjectCollection)bill.getValue(KEY_ENTRY);
        int entrySize = invBillEntryList.size();
        for (int i = 0; i < entrySize; i++) {
            // setEnableByMaterial throws KDBizException when a row's material has no master
            // record, which ends the loop and the method.
            setEnableByMaterial((DynamicObject)invBillEntryList.get(i), i, this.getView());
            /**
             * 用于控制计量单位的启用禁用
             */
            DynamicObject object = (DynamicObject)invBillEntryList.get(i).getDynamicObject("material");
            //没有获取到物料则跳过
            if (object == null) {
                continue;
            }
            DynamicObject masterId = object.getDynamicObject("masterid");
            if(masterId==null){
                continue;
            }
            String name = this.getModel().getDataEntityType().getName();
            // On the return bill, unit is locked when the page was opened from im_mdc_omoutbill
            // and unlocked otherwise. Other forms leave unit as it is.
            if ("im_mdc_omreturnbill".equals(name)) {
                if ("im_mdc_omoutbill".equals(parentFormId)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"unit"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"unit"});
                }
            }

        }


        // Relies on newentry leaving the new row selected. If no row is selected, nothing is
        // marked.
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
            if (entryGrid.getSelectRows().length==0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            getModel().setValue("isadd", "1",rowIndex);// 手工新增行（非超领）
        }
        // 新增行的逻辑结束

        // 复制之后把标识归位
        if ("copyentryrow".equals(e.getOperateKey())) {
            this.getPageCache().put("isIgnoreChangeEntryIsAdd", "false");
        }

        // 冲销后重算组件清单的累计领用量
        if("chargeagainst".equals(e.getOperateKey())) {
            String name = this.getModel().getDataEntityType().getName();
            Set<Long> stockSet = new HashSet<>();
            if ("im_mdc_omreturnbill".equals(name)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject dynamicObject : billentry) {
                    long stockentryid = dynamicObject.getLong("mainbillid");
                    if (stockentryid != 0) {
                        stockSet.add(stockentryid);
                    }
                }
            }
            OperationServiceHelper.executeOperate("aculuseqty", "om_mftstock", stockSet.toArray());
        }
    }



    /**
     * Marks each new bill entry row as manual (isadd 1) when it has no billentry_lk link rows.
     * Rows added by copyentryrow are skipped.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        if("true".equals(this.getPageCache().get("isIgnoreChangeEntryIsAdd"))) {
            return;
        }

        if (KEY_ENTRY.equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();

                DynamicObject entry = (DynamicObject)((DynamicObject)getModel().getEntryEntity(KEY_ENTRY).get(rowIndex));
                // 分录行无超领来源
                DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
                if (linkColl == null || linkColl.size() == 0) {
                    getModel().setValue("isadd", "1", rowIndex);
                }
            }
        }
    }

    /**
     * Enables row fields from material settings. mversion, auxpty and qtyunit2nd follow the master
     * material; lotnumber and the shelf-life dates follow the row material. location follows the
     * warehouse's isopenlocation, and is disabled when there is no warehouse.
     */
    private void setEnableByMaterial(DynamicObject entry, int index, IFormView view) {
        DynamicObject stockMaterial = entry.getDynamicObject("material");
        if (stockMaterial == null) {
            return;
        }
        DynamicObject material = null;
        // Only a non-bd_material row material reads masterid. If the row material is bd_material
        // itself, or masterid is empty, material stays null and the method throws.
        if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {
            material = stockMaterial.getDynamicObject("masterid");
        }
        if (material == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "元数据配置有误：物料策略需引用物料“启用辅助属性 /isuseauxpty”属性。",
                    "OMReqOutBillEdit_4", "scmc-mm-mdc", new Object[0]));
        }
        boolean b = material.getBoolean("isenablematerialversion");
        this.getView().setEnable(Boolean.valueOf(b), index, new String[] { "mversion" });
        boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        view.setEnable(Boolean.valueOf(isUseAuxpty), index, new String[] { "auxpty" });
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        view.setEnable(Boolean.valueOf((unit2nd != null)), index, new String[] { "qtyunit2nd" });
        boolean enableLot = stockMaterial.getBoolean("enablelot");
        view.setEnable(Boolean.valueOf(enableLot), index, new String[] { "lotnumber" });
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        boolean isopenlocation = (warehouse != null) ? warehouse.getBoolean("isopenlocation") : false;
        view.setEnable(Boolean.valueOf(isopenlocation), index, new String[] { "location" });
        boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
        view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "producedate" });
        view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "expirydate" });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {

        if (StringUtils.equals(KEY_MANUBILL, arg0.getFieldName())) {
            Object manubillid = this.getModel().getValue("manubillid", arg0.getRowIndex());
            if (manubillid != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(ENTITYID_MANUFACTUREBILL);
                showParameter.setPkId(manubillid);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Loads one order matching the number, the optional seq, the status conditions and bizorg. It
     * picks the entry, finds its component list and writes the link fields to the row. Returns an
     * empty string on success or when orderno is blank, and a localized message otherwise.
     */
    private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
        String result = "";

        logger.info("rowIndex--setOrderInfo--："+rowIndex+"--"+orderno+"--"+manuentryStr);

        if (StringUtils.isNotBlank(orderno)) {
            QFilter filter = new QFilter("billno", "=", orderno);
            String seqInfo = ResManager.loadKDString("分录", "OMReqOutBillEdit_7", "scmc-mm-mdc", new Object[0]);
            if (StringUtils.isNotBlank(manuentryStr)) {
                // manuentryStr must be a whole number, otherwise no order entry can match it.
                int manuentry;
                try {
                    manuentry = Integer.parseInt(manuentryStr);
                } catch (NumberFormatException ex) {
                    // A non-numeric seq is queried as 0, while seqInfo still shows the text that
                    // was typed.
                    manuentry = 0;
                }
                filter.and(new QFilter("treeentryentity.seq", "=", manuentry));
                seqInfo = String.format(ResManager
                        .loadKDString("第%1$s", "OMReqOutBillEdit_8", "scmc-mm-mdc", new Object[0]), manuentryStr);

            }
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));
            filter.and(new QFilter("treeentryentity.planstatus", "in", new Object[] { "C" }));// 下达
            filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));// 正常状态
            filter.and(new QFilter("treeentryentity.producttype", "=", "C"));

            // 业务组织
            QFilter orgFilter;
            DynamicObject org1 = (DynamicObject)getModel().getValue(KEY_BIZORG);// 业务组织
            if (org1 != null) {
                orgFilter = new QFilter("org", "=", org1.getPkValue());
            } else {
                // With no bizorg, only orders whose org is 0 can match.
                orgFilter = new QFilter("org", "=", 0L);
            }
            filter.and(orgFilter);

            DynamicObject orderBill = BusinessDataServiceHelper.loadSingle("om_mftorder",
                    "billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject,treeentryentity.wbs", filter.toArray());

            DynamicObject orderEntry = null;
            // 再重生产工单分录，找到第一行，我们需要的分录行
            if (null != orderBill) {
                DynamicObjectCollection orderEntrys =
                        orderBill.getDynamicObjectCollection(KEY_MANUFACTUREBILLENTRY);
                // Without a seq, the first entry with producttype C is taken; with a seq, the
                // entry whose seq equals it. For example, "2" picks the entry with seq 2.
                for (Iterator<?> iterator = orderEntrys.iterator(); iterator.hasNext();) {
                    DynamicObject temp = (DynamicObject)iterator.next();
                    long seq = temp.getInt("seq");
                    String producttype = temp.getString("producttype");
                    if ((StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype))
                            || (StringUtils.isNotBlank(manuentryStr) && Integer.parseInt(manuentryStr) == seq)) {
                        orderEntry = temp;
                        break;
                    }
                }
            }
            if (null != orderEntry) {
                // 通过分录id查找对应的组件清单
                long orderentryid = orderEntry.getLong("id");
                // The component list is found by the order entry id it references.
                QFilter qf = new QFilter("orderentryid.id", "=", orderentryid);
                DynamicObject stockObj = BusinessDataServiceHelper.loadSingle(ENTITYID_STOCKBILL,
                        "billno,billstatus,stockentry,stockentry.id", qf.toArray());
                if (stockObj != null) {
                    if (!"C".equals(stockObj.getString("billstatus"))) {
                        result = String.format(
                                ResManager.loadKDString("委外组件清单%s未审核。", "OMReqOutBillEdit_5", "scmc-mm-mdc",
                                        new Object[0]),
                                stockObj.getString("billno"));
                    } else {
                        getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"),rowIndex);
                        getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(),rowIndex);
                        getModel().setValue(KEY_MANUENTRYID, orderEntry.getPkValue(),rowIndex);
                        getModel().setValue("srcbillnumber", stockObj.getString("billno"),rowIndex);
                        getModel().setValue("mainbillnumber", stockObj.getString("billno"),rowIndex);
                        getModel().setValue("mainbillid", stockObj.getString("id"),rowIndex);
                        getModel().setValue("mainbillentity", "om_mftstock",rowIndex);

                        // The seq is written last. If it differs from the row's current value,
                        // propertyChanged handles manuentry and looks the order up again.
                        getModel().setValue(KEY_MANUENTRY, orderEntry.get("seq"),rowIndex);

                        // 按需求类型带出跟踪相关值
                        RequireTypeUtil.setTraceValue(rowIndex, getModel().getValue("requiretype",rowIndex), orderEntry, this.getView());
                    }
                } else {
                    // The entry has no component list; the message names the order number and the
                    // entry seq.
                    result = String.format(ResManager.loadKDString("委外工单%1$s第%2$s行无对应委外组件清单。",
                            "OMReqOutBillEdit_9", "scmc-mm-mdc", new Object[0]), orderno,orderEntry.getInt("seq"));
                }
            } else {
                // No order entry met every condition; seqInfo names either the given seq or the
                // entry in general.
                result = String.format(ResManager.loadKDString(
                        "委外工单“%1$s”%2$s行不满足条件（委外工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领退料=是）或者无分录数据。",
                        "OMReqOutBillEdit_10", "scmc-mm-mdc", new Object[0]), orderno, seqInfo);
            }
        }
        return result;
    }

    // 是否返工
    private void setIsRework(DynamicObject billEntry) {
        if(null == billEntry) {
            return;
        }
        boolean existsFlag = false;
        DynamicObject invMaterial = billEntry.getDynamicObject("material");
        if(null != invMaterial) {
            DynamicObject master = invMaterial.getDynamicObject("masterid");
            long masterid = master.getLong("id");
            long orderEntryId = billEntry.getLong(KEY_MANUENTRYID);
            if(masterid != 0 && orderEntryId != 0) {
                QFilter qFilter = new QFilter("treeentryentity.material.masterid","=",masterid);
                qFilter.and("treeentryentity.id","=",orderEntryId);
                existsFlag = QueryServiceHelper.exists(ENTITYID_MANUFACTUREBILL, qFilter.toArray());
            }
        }
        // Writes to the row at index seq minus one, so the entry's seq must match its 1-based
        // position. Seq 3, for example, writes row index 2.
        getModel().setValue("isrework",existsFlag,billEntry.getInt("seq") - 1);
    }

    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control)evt.getSource();
        // Only the manubill field opens the order selection list; its key becomes the callback
        // action id.
        if (StringUtils.equals(sourceField.getKey(), KEY_MANUBILL)) {
            showBillList(sourceField.getKey());
        }
    }

    // 生产订单
    private void showBillList(String sourcekey) {
        if (StringUtils.isEmpty(sourcekey)) {
            return;
        }

        List<QFilter> qFilters = new ArrayList<>();
        // These are the same order conditions setOrderInfo applies to a typed order number.
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
        qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[] { "C" }));// 下达
        qFilters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));// 正常状态
        qFilters.add(new QFilter("treeentryentity.producttype", "=", "C"));

        // 业务组织
        QFilter orgFilter;
        DynamicObject org1 = (DynamicObject)getModel().getValue(KEY_BIZORG);// 业务组织
        if (org1 != null) {
            orgFilter = new QFilter("org", "=", org1.getPkValue());
        } else {
            orgFilter = new QFilter("org", "=", 0L);
        }
        qFilters.add(orgFilter);

        // 生产部门
        DynamicObject bizdept = (DynamicObject)getModel().getValue(("bizdept"));// 生产部门
        if (null != bizdept) {
            Set<Long> bizdeptIds = new HashSet<>(16);
            // Accepts entries whose producedept id is 0 as well as those in the bill's department.
            bizdeptIds.add(0L);
            bizdeptIds.add(bizdept.getLong("id"));
            QFilter bizdeptFilter = new QFilter("treeentryentity.producedept", "in", bizdeptIds);
            qFilters.add(bizdeptFilter);
        }
        // 扩展插件追加选单过滤条件
        IMdcOrderSelectFilterExt orderSelectFilterExt = new MdcOrderSelectFilterExtImpl();
        PluginProxy<IMdcOrderSelectFilterExt> filterExtProxy =
                PluginProxy.create(orderSelectFilterExt, IMdcOrderSelectFilterExt.class,
                        "IM_MDC_ORDER_SELECT_FILTER_EXT", null);
        filterExtProxy.callAfter(plugin -> {
            plugin.buildOrderSelectFilter(this.getView(), this.getModel(), "click", -1, qFilters);
            return null;
        });

        // 选单界面
        ListShowParameter showParameter =
                (ListShowParameter)ShowFormHelper.createShowListForm(ENTITYID_MANUFACTUREBILL, false);
        // setQFilters puts the built list in place of the list's own filters.
        showParameter.getListFilterParameter().setQFilters(qFilters);
        CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
        showParameter.setMultiSelect(true);// 支持复选
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
