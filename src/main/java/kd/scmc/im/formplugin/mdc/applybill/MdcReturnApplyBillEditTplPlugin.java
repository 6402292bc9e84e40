/*
 * Drives the edit form of a material return application bill. It fills defaults when a bill is
 * created or copied, limits F7 pick lists by organization, warehouse, project and order, and keeps
 * entry fields in step as the user edits them. Picking orders through the orderno field opens a
 * list; its close callback writes one entry row per picked order entry, reusing the selected row
 * for the first pick. A header invorg change goes through a confirm box, and the old and new ids
 * pass from propertyChanged to confirmCallBack through the page cache. Field enablement is
 * recomputed on bind, after operations and per row as the grid binds, and PluginProxy extension
 * points add order filters and post-processing.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectCloseCallBackExt;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectFilterExt;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectCloseCallBackExtImpl;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectFilterExtImpl;
import kd.scmc.im.business.mdc.returnapply.BuildFilterImpl;
import kd.scmc.im.business.mdc.returnapply.BuildFilterInterface;
import kd.scmc.im.business.mdc.returnapply.IOrderSelectCloseCallBackExt;
import kd.scmc.im.business.mdc.returnapply.OrderSelectCloseCallBackImpExt;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 退料申请单插件
 */
public class MdcReturnApplyBillEditTplPlugin extends AbstractBillPlugIn
        implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Header and entry keys that enableAll and disableAll switch together; afterBindData locks all
     * of them for billstatus D and unlocks all of them for billstatus A.
     */
    private static final String[] allkeys = new String[] { "billentry", "unit", "auditqty", "biztime", "applyuser",
            "settlecurrency", "comment", "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow",
            "deleterow", "fillbatch", "attachmentpanel","billtype" };

    /**
     * Fields whose F7 list beforeF7Select filters. registerListener casts each control to
     * BasedataEdit without a null check, so every key here must exist on the layout, unlike wbs,
     * which is optional.
     */
    private static final String[] f7Keys = new String[] { "supplierid", "outwarehouseid", "outlocation", "warehouse",
            "location","manftechentryid","backfeedreason"};

    /**
     * reqtype values that make backfeedreasonBeforeF7Select filter reasons to group attribute B; a
     * value in neither this list nor returntypes leaves the reason list unfiltered.
     */
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");

    /**
     * reqtype values that switch the reason filter to group attribute A.
     */
    private static final List<String> returntypes = Arrays.asList("C", "D");

    private static final Log logger = LogFactory.getLog(MdcReturnApplyBillEditTplPlugin.class);
    
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
    
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";

    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    
    public static final String ENTITY_MATERIALREP = "materialrep";
    
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    
    public static final String ENTITY_STOCKBILLNO = "stockbillno";
    
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    
    public static final String KEY_STOCK_BILL = "pom_mftstock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking orderno opens the order list through click and showBillList rather than plain
        // editing.
        this.addClickListeners("orderno");
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // wbs is looked up separately and registered only when present, so layouts without a wbs
        // field still load.
        BasedataEdit wbs = (BasedataEdit) this.getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
    }

    @Override
	public void initialize() {
        super.initialize();
        // Row-level binding goes through entryGridBindData, which recomputes productline and
        // outwarehouseid enablement for each bound row.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // The app id that opened the form picks the branch. om and pom fix materialtype to C and A
        // and force a fixed bill type. Any other app reads bill type and materialtype from the
        // parent view's custom parameters.
        String appId = this.getView().getFormShowParameter().getAppId();
        this.getModel().getValue("billtype");
        if (StringUtils.equals("om", appId)) {
            model.setValue("materialtype", "C");
            String billstatus = (String) model.getValue("billstatus");
            // Returning here also skips applyUserInit and initInspectOrg at the end of the method,
            // so accountorg and qcorg are only defaulted when billstatus is A.
            if (!("A".equals(billstatus))) {
                // 排除其他情况下的调用
                return;
            }
            QFilter qf = new QFilter("number", QCP.equals, "im_mdc_mftomreapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] { qf });
            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            // Bill type and business type are replaced only when the current bill type is empty or
            // has a different primary key. The writes sit between beginInit and endInit so that
            // they are made without firing value-change handling.
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] { new QFilter("number",QCP.equals,"WX110") });
                model.setValue("biztype", biztype);
                model.endInit();
            }
        }else if (StringUtils.equals("pom", appId)) {
            model.setValue("materialtype", "A");
            String billstatus = (String) model.getValue("billstatus");
            if (!("A".equals(billstatus))) {
                // 排除其他情况下的调用
                return;
            }
            // Same sequence as the om branch with another bill type number; the business type
            // number is WX110 in all three branches.
            QFilter qf = new QFilter("number", QCP.equals, "im_mdc_mftreturnapplybill_BT_S");
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] { qf });
            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.beginInit();
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] { new QFilter("number",QCP.equals,"WX110") });
                model.setValue("biztype", biztype);
                model.endInit();
            }
        } else {
            String billstatus = (String) model.getValue("billstatus");
            if (!("A".equals(billstatus))) {
                // 排除其他情况下的调用
                return;
            }
            // Without a parent view, or without a billtype custom parameter on it, nothing is set
            // here, yet the method still goes on to default accountorg and qcorg.
            if (this.getView().getParentView() != null
                    && this.getView().getParentView().getFormShowParameter().getCustomParam("billtype") != null) {
                String billtypeStr = (String) this.getView().getParentView().getFormShowParameter()
                        .getCustomParam("billtype");
                String materialtype = (String) this.getView().getParentView().getFormShowParameter()
                        .getCustomParam("materialtype");
                // materialtype is copied from the parent as given; getEntityName later maps only A
                // and E to an operation F7 entity, so other values turn off operation editing.
                model.setValue("materialtype", materialtype);
                QFilter qf = new QFilter("number", QCP.equals, billtypeStr);
                DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] { qf });
                DynamicObject billtype = (DynamicObject) model.getValue("billtype");
                if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                    model.beginInit();
                    model.setValue("billtype", billTypeQuery);
                    DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] { new QFilter("number",QCP.equals,"WX110") });
                    model.setValue("biztype", biztype);
                    model.endInit();
                }
            }
        }
        // Runs after the bill type is settled: applyUserInit fills accountorg from the header org,
        // and initInspectOrg fills qcorg on every existing entry row.
        applyUserInit();
        initInspectOrg();
       

    }

    /**
     * 质检组织是否启用质检
     */
    public static boolean checkOrgWithFisqc(Long orgId, String orgRole) {

        boolean result = false;

        // orgRole is both the property list loaded from the cached bos_org record and the boolean
        // field read from it, so callers pass a field name such as fisqc. An org that can't be
        // loaded yields false.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", orgRole);

        if (null != org) {
            result = org.getBoolean(orgRole);
        }

        return result;
    }

    private void initInspectOrg() {
        // Every row gets the same qcorg because setInspectOrg resolves it from the header invorg;
        // org only matters for deciding whether there is anything to resolve.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            this.setInspectOrg(org, i);
        }
    }

    private void setInspectOrg(DynamicObject org, int i) {
        // qcorg is cleared first, so a row keeps no stale value when nothing is found. The first
        // hit wins, in this order: invorg itself when its fisqc flag is on; else the first org
        // from getAllToOrg for view 06 starting at invorg; else the first org of view 06 as a
        // whole.
        this.getModel().setValue("qcorg", (Object) null, i);
        DynamicObject entryReqOrg = (DynamicObject) this.getModel().getValue("invorg");
        if (entryReqOrg == null && org == null) {
            return;
        } else {
            Object invorg = this.getModel().getValue("invorg");
            Long invOrgId = this.getDyObjId(invorg);
            if (MdcReturnApplyBillEditTplPlugin.checkOrgWithFisqc(invOrgId, "fisqc")) {
                this.getModel().setValue("qcorg", invOrgId, i);
                logger.info("initOrgId:invOrgId");
            } else {
                List<Long> fromOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", invOrgId, true);
                if (fromOrgs.size() > 0) {
                    this.getModel().setValue("qcorg", fromOrgs.get(0), i);
                    logger.info("initOrgId:fromOrgs.get(0)");
                    return;
                }
                List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", false);
                if (orgIds.size() > 0) {
                    this.getModel().setValue("qcorg", orgIds.get(0), i);
                    logger.info("initOrgId:orgIds.get(0)");
                }
            }
        }
    }

    /**
     * 物料是否启用质检
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet, Long orgID) {

        // Null, not an empty set, comes back for a null or empty material set or an org id that is
        // null or 0; setCheckBack treats null and empty alike.
        if (materialIDSet == null || materialIDSet.size() < 1 || orgID == null || orgID == 0) {
            return null;
        }

        QFilter[] qfs = null;

        // Only inspection configs with status C and enable 1 are loaded, narrowed by the
        // bd_inspect_cfg base-data filter for orgID, and the result is keyed by config id.
        QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", orgID));
        qfs = qFilter.toArray();

        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
                "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qfs);

        if (dyMap == null) {
            return null;
        }

        // Keys join masterid and orgID with an underscore; material master 100 in org 7 gives
        // 100_7. Being a set, several matching configs for one material add a single key.
        Set<String> returnMaterialIDSet = new HashSet<String>(10);

        for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            // 判断检验类型是否为 qcpp-005_S 且未勾选“可不检”
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryeEntity) {
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                if ("qcpp-005_S".equals(number) && !nocheckflag) {
                    isUpdateFlag = true;
                }
            }

            // One matching entry row is enough, since the flag is only ever set to true inside a
            // config's loop.
            if (isUpdateFlag) {
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() + "_" + orgID);
            }
        }
        return returnMaterialIDSet;

    }

    /**
     * 获取id
     */
    public static Long getDyObjId(Object dyObj) {

        // Accepts a loaded record, read through its id field, or a bare Long; any other type, such
        // as a String id, gives null.
        if (dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return (Long) ((DynamicObject) dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long) dyObj;
        }
        return null;
    }

    private void applyUserInit() {
        // Sets the header accountorg to the id from the map that getCompanyByOrg returns for org;
        // a null map writes null and clears an earlier value. Nothing changes when org is empty.
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"), Boolean.FALSE,
                Boolean.TRUE);
        Object settleOrgId = null;
        if (map != null) {
            settleOrgId = map.get("id");
        }
        this.getModel().setValue("accountorg", settleOrgId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Dispatches on the edited property's name. The keys come from f7Keys plus wbs, and any
        // other property opens its F7 without an added filter.
        String fieldKey = e.getProperty().getName();

        switch (fieldKey) {
        case "supplierid":
            this.supplierFieldBeforeF7Select(e);
            break;
        case "outwarehouseid":
            this.outwareHouseFieldBeforeF7Select(e);
            break;
        case "outlocation":
            this.outlocationFieldBeforeF7Select(e);
            break;
        case "warehouse":
            this.warehouseFieldBeforeF7Select(e);
            break;
        case "location":
            this.locationFieldBeforeF7Select(e);
            break;
        case "backfeedreason":
            this.backfeedreasonBeforeF7Select(e);
            break;
        // 更换工序
        case "manftechentryid":
            this.manftechentryidBeforeF7Select(e);
            break;
        case "wbs":
            this.wbsBeforeF7Select(e);
            break;
        default:
            break;
        }
    }

    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // Uses the grid's current row, so the project is read from the row the F7 was opened on.
        int index = model.getEntryCurrentRowIndex("billentry");
        DynamicObject entryRow = model.getEntryRowEntity("billentry", index);
        DynamicObject bdProject = entryRow.getDynamicObject("project");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (bdProject != null) {
            String projectNumber = bdProject.getString("number");
            ArrayList<Long> idList = new ArrayList<Long>();
            try {
                // The bd BdWbsService queryBdWbs service gets only the project number. Its result
                // map carries success, data as a list of maps holding wbsId, and errorMsg on
                // failure.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd",
                        "bd", "BdWbsService", "queryBdWbs", new Object[] { projectNumber, null, null, null, null });
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }

                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error(ResManager.loadKDString("wbs服务调用失败。", "MdcReturnApplyBillEditTplPlugin_7", "scmc-mm-mdc"));
            }
            // Runs even after a failed or throwing call, with idList then empty, so the filter
            // becomes id in an empty list. With no project, no filter is set; in both cases only
            // one WBS can be picked.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);

        }
        showParameter.setMultiSelect(false);
    }
    
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        switch (entityName){
            case "billentry":
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                String appId = this.getView().getFormShowParameter().getAppId();
                // New billentry rows get manftechtype from the app id: pom gives
                // im_mdc_manftech_f7, prop gives im_mdc_manftechf7, and any other app an empty
                // string. These match the names getEntityName derives from materialtype A and E.
                String manftechtype = "";
                if (StringUtils.equals(appId,"pom")) {
                    manftechtype = "im_mdc_manftech_f7";
                }else if(StringUtils.equals(appId,"prop")){
                    manftechtype = "im_mdc_manftechf7";
                }
                for (RowDataEntity row : rowDataEntities) {
                    this.getModel().setValue("manftechtype",manftechtype,row.getRowIndex());
                }
                break;
            default:
                break;
        }
        
    }

    // 工序选择关联
    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String) model.getValue("orderno",row);
        String orderentryseq = (String) model.getValue("orderentryseq",row);
        // An empty entity name means materialtype is neither A nor E, so the F7 is cancelled with
        // a tip.
        String entityName = this.getEntityName();
        if (entityName.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("抱歉，工序信息编辑暂不支持委外业务。",
                    "MdcApplyBillEditTplPlugin_9", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        // The row needs both an order number and an entry sequence. The tip counts rows from 1, so
        // row index 2 is reported as row 3.
        if (StringUtils.isEmpty(orderno) || StringUtils.isEmpty(orderentryseq)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc"),
                            row+1));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = null;
        // With a known orderentryid the operations are matched on that entry id; otherwise on bill
        // number plus entry sequence. Either way, operations with oprinvalid true are left out.
        Object orderentryid = model.getValue("orderentryid",row);
        if (Objects.isNull(orderentryid)) {
            qFilter =  new QFilter("entrymftentryseq.headbillno", QCP.equals, orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq",QCP.equals, orderentryseq));
        }else {
            qFilter = new QFilter("entrymftentryseq", QCP.equals, orderentryid);
        }
        qFilter.and(new QFilter("oprinvalid", QCP.equals, Boolean.FALSE));
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
        
    }

    
	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // billstatus D disables every allkeys field. billstatus A re-enables them, unlocks unit
        // and auditqty on all rows, and sets outwarehouseid per row from its outinvorg. Other
        // statuses change no enablement in this block.
        String status = (String) this.getModel().getValue("billstatus");
        if ("D".equals(status)) {
            disableAll();
        } else if ("A".equals(status)) {
            enableAll();
            setEntryEnable();
            setEntryEnable(this.getModel().getFilterEntryRowCount("billentry"));
        }
        
        // 根据物料类型设置工序信息字段的可见性和可编辑性
        setEntryEnableByMatrialType();
        // billcretype 4 locks the bill type whatever the status.
        String billcretype = (String)this.getModel().getValue("billcretype");
        if(StringUtils.equals("4", billcretype)){
            this.getView().setEnable(false, new String[]{"billtype"});
        }
    }

    private void setEntryEnableByMatrialType() {
        // Only materialtype A or E keeps manftechtype and manftechentryid. Any other value hides
        // both columns and disables them on every row, in line with manftechentryidBeforeF7Select
        // refusing those types.
        Object materialtype = this.getModel().getValue("materialtype");
        if (Objects.equals(materialtype,"A") || Objects.equals(materialtype,"E")) {
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {"manftechtype", "manftechentryid"});
        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"manftechtype", "manftechentryid"});
        }
    }

	/**
	 * size is the filtered row count passed from afterBindData; outwarehouseid is editable on a
	 * row only while that row has an outinvorg.
	 */
	private void setEntryEnable(int size) {
        for (int i = 0; i < size; i++) {
            if (this.getModel().getValue("outinvorg", i) == null) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "outwarehouseid" });
            } else {
                this.getView().setEnable(Boolean.valueOf(true), i, new String[] { "outwarehouseid" });
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The grid selection is read for every operation but used only by entryclose and
        // entryunclose.
        FormOperate op = (FormOperate) args.getSource();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行分录。",
                        "MdcReturnApplyBillEditTplPlugin_0", "scmc-mm-mdc"));
                args.setCancel(true);
            } else {
                // Selected rows reach the operation as entry primary keys, each followed by @;
                // rows with keys 11 and 12 give 11@12@ in the entryids variable.
                StringBuilder sb = new StringBuilder();
                DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject billentry = billentrys.get(selectRows[i]);
                    sb.append(billentry.getPkValue());
                    sb.append("@");
                }
                op.getOption().setVariableValue("entryids", sb.toString());
            }
        }

        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            // 记录界面布局编码
            String name = ((BillView) this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname", name);
        }

        if ("newentry".equals(op.getOperateKey())) {
            // New rows need a header invorg; warehouseFieldBeforeF7Select and setSupplyDefalut
            // read the same field for each row.
            Object invorg = this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("库存组织为空，不能新增行。",
                        "MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc"));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
            // The refresh reloads the bill so closed or reopened rows show their new state, and
            // happens only when the operation succeeded.
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
            enableAll();
            setEntryEnable();
        }
        // isadd 1 on the first selected row marks it as added by hand;
        // setEntryEnable(RowDataEntity) then lets productline be edited while the row has no order
        // number. Nothing is marked when no row is selected.
        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd", "1", rowIndex);
        }
        // Only the refresh depends on success; re-enabling unit and auditqty and
        // RequireTypeUtil.updateRequireType run after every submit.
        if ("submit".equals(operate)) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            setEntryEnable();
            RequireTypeUtil.updateRequireType(this.getModel(), this.getView());
        }
    }

    /**
     * Unlocks only unit and auditqty on each row and leaves the other allkeys fields as they are.
     */
    private void setEntryEnable() {
        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(Boolean.TRUE, i, new String[] { "unit", "auditqty" });
        }
    }

    private void enableAll() {
        this.getView().setEnable(Boolean.valueOf(true), allkeys);
    }

    private void disableAll() {
        this.getView().setEnable(Boolean.valueOf(false), allkeys);
    }

    @Override
    public void click(EventObject evt) {
        // MdcApplyBillUtils.valOrgIsNull is checked before the source control is even looked at;
        // when it returns true, the click is ignored.
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        if (StringUtils.equals(key, "orderno")) {
            this.showBillList();
        }
    }

    private void showBillList() {
        // Opens the order list in multi-select mode for the entity getEntityName returns with
        // index 0. closedCallBack later loads detail records from the entity returned with index
        // 1.
        ListShowParameter showParameter = ShowFormHelper
                .createShowListForm(MdcApplyBillUtils.getEntityName(this.getModel(), 0), true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        // Restrictions stack: the shared order filter, tree entries with planstatus C, transaction
        // types with isoffreqallowed set, the selected row's productline if it has one, then the
        // hook and extension filters.
        filters.add(new QFilter("treeentryentity.planstatus", QCP.equals, "C"));
        filters.add(new QFilter("transactiontype.isoffreqallowed", QCP.equals, true)); // 单据类型允许退料申请
        DynamicObject productline = (DynamicObject) this.getModel().getValue("productline",
                this.getSelectEntryRowIndex());
        if (productline != null) {
            filters.add(new QFilter("treeentryentity.productline", QCP.equals, productline.getPkValue()));
        }
        QFilter extQFilter = this.getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }
        List<QFilter> qFilterList = this.getExtQFilterList();
        if (!CollectionUtils.isEmpty(qFilterList)) {
            filters.addAll(qFilterList);
        }
        // The action id orderno routes the picked rows back to the orderno branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private List<QFilter> getExtQFilterList() {
        // Both extension points write into one list: first IM_RETURNAPPLY_ORDER_FILTER_EXT with
        // the page data, then the order-select filter called with source click and row -1.
        // propertyChanged reuses this list when an order number is typed, so typed and picked
        // orders meet the same rules.
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 扩展点：退料申请单订单过滤
        BuildFilterInterface buildFilter = new BuildFilterImpl();
        PluginProxy<BuildFilterInterface> pluginProxy = PluginProxy.create(buildFilter,BuildFilterInterface.class,"IM_RETURNAPPLY_ORDER_FILTER_EXT",null);
        pluginProxy.callAfter(given -> {
            given.buildEntityFilterByPageData(getModel(),qFilterList);
            return null;
        });
        // 扩展点：订单选单过滤
        IMdcOrderSelectFilterExt orderSelectFilterExt = new MdcOrderSelectFilterExtImpl();
        PluginProxy<IMdcOrderSelectFilterExt> filterExtProxy = PluginProxy.create(orderSelectFilterExt, IMdcOrderSelectFilterExt.class,"IM_MDC_ORDER_SELECT_FILTER_EXT", null);
        filterExtProxy.callAfter(given -> {
            given.buildOrderSelectFilter(this.getView(),this.getModel(),"click",-1,qFilterList);
            return null;
        });
        logger.info("kd.scmc.im.formplugin.mdc.applybill.MdcReturnApplyBillEditTplPlugin.getExtQFilterList qFilterList:"+qFilterList);
        return qFilterList;
    }

    /**
     * Adds no filter here. Both callers skip a null result, and as a public non-final method it
     * can be overridden to supply one.
     */
    public QFilter getExtQFilter() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The page cache key flag is set to 1 on every close callback, whatever the action id.
        this.getPageCache().put("flag", "1");

        // The returned index is not used here; rowIndex below is read from the grid instead.
        getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // Fields loaded from the detail entity for each picked order entry; productline is
            // added only for prop_mftstock, the one entity that copies it into the row.
            String field = "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber,wbs";

            String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
            if ("prop_mftstock".equals(entityName)) {
                field = field + ",productline";
            }
            EntryGrid entryGrid = this.getView().getControl("billentry");
            // Nothing is written unless a grid row is selected, because that row receives the
            // first pick.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];

            List<Integer> rowIndexs = new ArrayList<Integer>();

            // Rows are edited directly in the bill's entry collection rather than through
            // setValue; the single updateView at the end shows the result.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");

            // Each picked list row contributes its entry primary key, so the detail records come
            // back in one query instead of one per pick.
            List<Object> pkValues = new ArrayList();
            rows.forEach(t -> {
                pkValues.add(t.getEntryPrimaryKeyValue());
            });
            DynamicObject[] stock = BusinessDataServiceHelper.load(entityName, field,
                    new QFilter[] { new QFilter("orderentryid", "in", pkValues) });

            Map<Long, DynamicObject> fieldMapping = new HashMap<>(16);
            for (DynamicObject dynamicObject : stock) {
                // Indexes detail records by the primary key of their orderentryid; if two records
                // share an entry, the one loaded later wins.
                Long orderentryid1 = (Long) dynamicObject.getDynamicObject("orderentryid").getPkValue();
                fieldMapping.put(orderentryid1, dynamicObject);
            }
            boolean flag = true;
            // newentry appends a blank row carrying the form's defaults. It is taken off the
            // collection at once and kept as tempt, the template that later picks are cloned from.
            this.getView().invokeOperation("newentry");
            
            DynamicObject tempt = (DynamicObject) billentry.get(billentry.size() - 1);
            // 将新增的记录信息去除
            billentry.remove(tempt);

            DynamicObject dynamicObject = new DynamicObject();

            // Picks are written in selection order. The first goes into the selected row, and each
            // later one into a deep clone of the template inserted after the previous one. With
            // row 2 selected and three picks, rows 2, 3 and 4 are filled, rowIndexs is [2, 3, 4],
            // and former lower rows move down.
            for (int i = 0; i < pkValues.size(); i++) {
                Long o = (Long) pkValues.get(i);
                DynamicObject res = fieldMapping.get(o);
                if (flag) {
                    dynamicObject = (DynamicObject) billentry.get(rowIndex);
                } else {
                    dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);
                }
                // orderentryseq comes from the order entry's entryseq, and both srcbillnumber and
                // mainbillnumber take the detail record's billno.
                dynamicObject.set("orderno", res.getString("orderno"));
                dynamicObject.set("orderid", res.get("orderid"));
                DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
                dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
                dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));
                dynamicObject.set("srcbillnumber", res.get("billno"));
                dynamicObject.set("mainbillnumber", res.get("billno")); // 来源单据编号
                dynamicObject.set("mainbillid", res.getPkValue()); // 来源单据id
                dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(this.getModel(), 1)); // 来源单据实体编码
                // For pom_mrostock, customer, project, header project and work card come from the
                // order entry. Other entities take source bill type, number and id from the detail
                // record, and RequireTypeUtil.setTraceValue copies trace data based on the row's
                // requiretype.
                if ("pom_mrostock".equals(entityName)) {
                    DynamicObject project = orderEntryf7.getDynamicObject("project");
                    dynamicObject.set("customer", orderEntryf7.get("customer"));
                    dynamicObject.set("project", project);
                    dynamicObject.set("headproject", project);
                    dynamicObject.set("workcard", orderEntryf7.get("workcard"));
                } else {
                    dynamicObject.set("srcbilltype", res.get("billtype"));
                    dynamicObject.set("srcbillnumber", res.get("billno"));
                    dynamicObject.set("srcbillid", res.get("id"));
                    RequireTypeUtil.setTraceValue(dynamicObject.get("requiretype"), res, dynamicObject);
                }
                        
                if ("prop_mftstock".equals(entityName)) {
                    dynamicObject.set("productline", res.get("productline"));
                }
                if (flag) {
                    flag = false;
                    rowIndexs.add(rowIndex);
                } else {
                    billentry.add(rowIndex + 1, dynamicObject);
                    rowIndex = rowIndex + 1;
                    rowIndexs.add(rowIndex);
                }
            }
            
            // 扩展点：订单选单回调生产退料申请单附加逻辑
            IOrderSelectCloseCallBackExt orderSelectCloseCallBack = new OrderSelectCloseCallBackImpExt();
            // Extensions receive the entity and rowIndexs only after all rows are written, so they
            // work on exactly the rows this callback filled; the generic callback below runs after
            // this one.
            PluginProxy<IOrderSelectCloseCallBackExt> pluginProxy = PluginProxy.create(orderSelectCloseCallBack,IOrderSelectCloseCallBackExt.class,"IM_RETURNAPPLY_ORDER_SELECT_CLOSE_CALL_BACK_EXT",null);
            pluginProxy.callAfter(given ->{
                given.dealDateByEntryDyn(this.getView(),dataEntity,rowIndexs);
                return null;
            });
            // 订单选单回调逻辑处理
            IMdcOrderSelectCloseCallBackExt mdcOrderSelectCloseCallBackExt = new MdcOrderSelectCloseCallBackExtImpl();
            PluginProxy<IMdcOrderSelectCloseCallBackExt> callBackExtProxy = PluginProxy.create(mdcOrderSelectCloseCallBackExt,IMdcOrderSelectCloseCallBackExt.class,"IM_MDC_ORDER_SELECT_CLOSE_CALL_BACK_EXT",null);
            callBackExtProxy.callAfter(given -> {
                given.afterOrderSelectCloseCallBack(this.getView(),this.getModel(),"closedCallBack",dataEntity,rowIndexs);
                return null;
            });
            // One grid refresh covers all rows, since they were changed on the entity rather than
            // through the model's setValue.
            this.getView().updateView("billentry");
            
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // For mftreqbind the chosen group arrives through the page cache key mftreqbindgroup;
            // 0 means leave rows alone, any other value becomes materialgroup on every selected
            // row.
            String group = this.getPageCache().get("mftreqbindgroup");
            if (!"0".equals(group)) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel().setValue("materialgroup", group, selectRows[i]);
                }
            }
        }

    }

    public int getSelectEntryRowIndex() {
        // Returns the first selected billentry row, or -1 when none is selected; the F7 handlers
        // read row values with this index.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set gives the row index and new value; manftechentryid is
        // the one case that walks the whole set.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        ChangeData cd = e.getChangeSet()[0];
        Object newValues = cd.getNewValue();
        cd.getOldValue();
        switch (key) {
        case "orderno":
            String stockno = (String) this.getModel().getValue("orderno", changeIndex);
            // A typed order number is checked against the same filters as the order list: billno,
            // the hook filter, the extension filters and the shared order filter.
            if (!StringUtils.isBlank(stockno)) {
                QFilter filter = new QFilter("billno", QCP.equals, stockno);
                QFilter extQFilter = this.getExtQFilter();
                if (extQFilter != null) {
                    filter.and(extQFilter);
                }
                List<QFilter> qFilterList = this.getExtQFilterList();
                if (!CollectionUtils.isEmpty(qFilterList)) {
                    for (QFilter qFilter : qFilterList) {
                        filter.and(qFilter);
                    }
                }

                filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] { filter });
                // No matching order clears the row's stock data through setStockInfo with null.
                // For prop_mftstock, productline is also cleared and made editable again on the
                // selected row.
                if (order == null) {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());

                    String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                    if ("prop_mftstock".equals(entityName)) {
                        this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
                        this.getView().setEnable(Boolean.TRUE, this.getSelectEntryRowIndex(), "productline");
                    }

                } else {
                    DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");

                    // Only the order's first tree entry is used to find the detail record; its
                    // data fills the row, then trace values and the rework flag follow.
                    DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                            MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                            "productline,orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject,wbs",
                            new QFilter[] { new QFilter("orderentryid", QCP.equals,
                                    entrys.get(0).getPkValue()) });
                    MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());

                    // 根据需求跟踪类型带入跟踪信息
                    RequireTypeUtil.setTraceValue(changeIndex, this.getModel().getValue("requiretype", changeIndex),
                            stockdym, this.getView());
                    this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                }
            } else {
                MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());

                String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                if ("prop_mftstock".equals(entityName)) {
                    this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
                    this.getView().setEnable(Boolean.TRUE, this.getSelectEntryRowIndex(), "productline");
                }

            }
            // outinvorg is read without a row index; outwarehouseid on the changed row becomes
            // editable only while that value is set.
            Object outinvorg = this.getModel().getValue("outinvorg");
            if (null != outinvorg) {
                this.getView().setEnable(Boolean.TRUE, changeIndex, "outwarehouseid");
            } else {
                this.getView().setEnable(Boolean.FALSE, changeIndex, "outwarehouseid");
            }
            break;
        case "material":

            // A new material reapplies the default supplier, rechecks rework against the linked
            // order entry, clears mversion, recomputes checkback for the row's invorg and
            // refreshes trace values.
            this.setSupplyDefalut(changeIndex);
            Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
            if (ObjectUtils.isNotEmpty(orderentryid)) {
                QFilter filter = new QFilter("treeentryentity.id", QCP.equals, orderentryid);
                DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] { filter });
                if (null != order) {
                    DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                    this.setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                }
            }
            this.getModel().setValue("mversion", null, changeIndex);
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg", changeIndex);
            this.setCheckBack(invorg, changeIndex);

            // 根据需求跟踪类型带入跟踪信息
            Object requireType = this.getModel().getValue("requiretype", changeIndex);
            RequireTypeUtil.propChangeSetTraceValue(changeIndex, requireType, this.getView());
            break;
        case "supplymode":
            this.setSupplyDefalut(changeIndex);
            break;
        case "warehouse":
            // Any warehouse change clears location. location stays editable only when the new
            // warehouse has isopenlocation set, and is locked when the warehouse is cleared.
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", changeIndex);
            if (warehouse != null) {
                boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                this.getModel().setValue("location", null, changeIndex);
                this.getView().setEnable(Boolean.valueOf(isOpenLocation), changeIndex, "location");
            } else {
                this.getView().setEnable(Boolean.FALSE, changeIndex, "location");
                this.getModel().setValue("location", null, changeIndex);
            }
            break;
        case "outwarehouseid":// 调出仓库
            DynamicObject outwarehouseid = (DynamicObject) this.getModel().getValue("outwarehouseid", changeIndex);
            if (outwarehouseid == null) {
                this.getModel().setValue("outlocation", null, changeIndex);
            }
            break;
        case "unit":
        case "qty":
        case "auditqty":

            // Unit and both quantity fields feed setBizQtyAndUnit, which recomputes the base and
            // unpicked quantities.
            this.setBizQtyAndUnit(changeIndex);

            break;
        case "qtyunit2nd":

            // auditbaseqty follows baseqty only when auditqty equals qty. BigDecimal.equals also
            // compares scale, so 5.0 and 5.00 count as different here.
            if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);

            }
            break;
        case "outinvorg":
            // 调出库存组织改变
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (null != newValue) {
                this.getView().setEnable(Boolean.TRUE, changeIndex, "outwarehouseid");
            } else {
                this.getModel().setValue("outwarehouseid", null);
                this.getView().setEnable(Boolean.FALSE, changeIndex, "outwarehouseid");
            }
            break;
        case "invorg":
            // 库存组织字段改变
            DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // Ids are cached as strings, with an empty string for no organization, so
            // confirmCallBack can restore either side through setValueNoChange.
            String newtran = "";
            String oldtran = "";
            if (newObj != null) {
                newtran = newObj.getPkValue().toString();
            }

            if (oldObj != null) {
                oldtran = oldObj.getPkValue().toString();
            }
            this.getPageCache().put("newheadinvorg", newtran);
            this.getPageCache().put("oldheadinvorg", oldtran);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
            if (oldObj != null) {
                // oldheadinvorg was just set to the old id, so this compares new against old. The
                // confirm shows only when an org was already set, the id changed and entries
                // exist; otherwise the change simply stands.
                if (!(newtran.equals(this.getPageCache().get("oldheadinvorg"))) && entryEntity != null
                        && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip = ResManager.loadKDString("切换库存组织将清除物料明细信息，是否切换？",
                            "MdcReturnApplyBillEditTplPlugin_2", "scmc-mm-mdc");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBacks);
                    
                }
            }

            break;
        case "qcorg":
            DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
            this.setCheckBack(newOrg, changeIndex);
            break;
          //更换工序
        case "manftechentryid":
            // 设置关联工序信息
            this.manftechentryidPropertyChange(e);
            break;
        case "project":
            // The WBS is kept only while its project.number matches the new project's number;
            // clearing the project clears the WBS too.
            Object wbs = this.getModel().getValue("wbs", changeIndex);
            if (wbs != null) {
                // 只有项目和关联WBS不相等时将WBS置空
                DynamicObject dy = (DynamicObject) wbs;
                if (newValues != null) {
                    if (!StringUtils.equals(((DynamicObject) newValues).getString("number"),
                            dy.getString("project.number"))) {
                        this.getModel().setValue("wbs", null, changeIndex);
                    }
                } else {
                    this.getModel().setValue("wbs", null, changeIndex);
                }
            }
            break;
        case "wbs":
            // A picked WBS sets the row's project to the WBS's own project, or to null when it has
            // none; a value whose text is 0 is ignored.
            if (newValues != null && !"0".equals(newValues.toString())) {
                DynamicObject paWbs = (DynamicObject) newValues;
                DynamicObject project = paWbs.getDynamicObject("project");
                this.getModel().setValue("project", project == null ? null : project.getPkValue(), changeIndex);
            }
            break;
        case "requiretype":
            // 根据需求跟踪类型初始化对应内容
            RequireTypeUtil.propChangeSetTraceValue(changeIndex, newValues, this.getView());
            break;
        default:
            break;
        }
    }

    private void manftechentryidPropertyChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Gathers the new operation ids of every changed row, whether given as records or raw
        // keys, so that one cached query serves the whole change set, such as a paste over many
        // rows.
        Set<Object> ids = new HashSet<>(16);
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (Objects.isNull(newValue)) {
                continue;
            }
            ids.add(getPkValue(newValue));
        }
        // 根据实体,批量获取数据
        String entityName = this.getEntityName();
        // Returns before any field is cleared when materialtype is neither A nor E.
        if (entityName.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> queryData = new HashMap<>();
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", QCP.in, ids);
            // loadFromCache returns a map keyed by primary key; with no ids the map stays empty
            // and every row falls into the clearing branch.
            queryData = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
        }
        
        // Rows whose new value is empty or not found get all eight process fields cleared. Found
        // rows fill them from the operation record, for example oprno into processno and the
        // operation's number into processnumber.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
            // 填值
            if (Objects.isNull(dynamicObject)) {
                  this.getModel().setValue("processseq", null, rowIndex);
                  this.getModel().setValue("processno", null, rowIndex);
                  this.getModel().setValue("processnumber", null, rowIndex);
                  this.getModel().setValue("processinfo", null, rowIndex);
                  this.getModel().setValue("workcenter", null, rowIndex);
                  this.getModel().setValue("workstation", null, rowIndex);
                  this.getModel().setValue("machiningtype", null, rowIndex);
                  this.getModel().setValue("supply", null, rowIndex);
                continue;
            }
            this.getModel().setValue("processseq", dynamicObject.get("oprparent"), rowIndex);
            this.getModel().setValue("processno", dynamicObject.get("oprno"), rowIndex);
            this.getModel().setValue("processnumber",
                    Objects.isNull(dynamicObject.get("oproperation")) ? null
                            : ((DynamicObject) dynamicObject.get("oproperation")).getString("number"),
                    rowIndex);
            this.getModel().setValue("processinfo", dynamicObject.get("oprdescription"), rowIndex);
            this.getModel().setValue("workcenter", dynamicObject.get("oprworkcenter"), rowIndex);
            this.getModel().setValue("workstation", dynamicObject.get("workstation"), rowIndex);
            this.getModel().setValue("machiningtype", dynamicObject.get("machiningtype"), rowIndex);
            this.getModel().setValue("supply", dynamicObject.get("supplier"), rowIndex);
        }
    }

    /**
     * Turns a record into its primary key and passes any other value, null included, through
     * unchanged.
     */
    private Object getPkValue(Object newValue) {
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return newValue;
    }

    private String getEntityName() {
        // Maps materialtype A to im_mdc_manftech_f7 and E to im_mdc_manftechf7. Any other value
        // gives an empty string, which callers treat as no operation support.
        Object materialtype = this.getModel().getValue("materialtype");

        String res = "";
        if (Objects.equals(materialtype,"A")) {
            res = "im_mdc_manftech_f7";
        } else if (Objects.equals(materialtype,"E")) {
            res = "im_mdc_manftechf7";
        }
        return res;
    }

    private void setCheckBack(DynamicObject newOrg, int changeIndex) {
        // checkback becomes true only when queryMaterialQCIsTrueInfo returns a key for the row's
        // material master in this org. A missing org gives null there and so false here.
        Object material = this.getModel().getValue("materialmasterid", changeIndex);
        Long materialMasterId = getDyObjId(material);
        Long invOrgId = getDyObjId(newOrg);
        Set<Object> materialMasterIds = new HashSet<Object>(16);
        materialMasterIds.add(materialMasterId);
        Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds, invOrgId);
        if (materialQCIsTrueInfo != null && materialQCIsTrueInfo.size() > 0) {
            this.getModel().setValue("checkback", Boolean.valueOf(true), changeIndex);
        } else {
            this.getModel().setValue("checkback", Boolean.valueOf(false), changeIndex);
        }
    }

    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        // Sets rework when any order tree entry with producttype C has the same material master as
        // the given material; this method never sets rework back to false.
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject) obj;
        // 物料主档ID
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");
        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype"))
                    && reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                this.getModel().setValue("rework", true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes deletes every entry row and keeps the new invorg; any other result puts the old
        // invorg back. Both go through setValueNoChange, so the invorg case in propertyChanged
        // does not ask again.
        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            // 切换库存组织，清空明细行确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 删除表体数据
                this.getModel().deleteEntryData("billentry");
                setValueNoChange("invorg", this.getPageCache().get("newheadinvorg"));
            } else {
                setValueNoChange("invorg", this.getPageCache().get("oldheadinvorg"));
            }
        }
    }

    // 设置组织值，不触发值改变逻辑
    private void setValueNoChange(String keystr, Object oldObj) {
        this.getModel().beginInit();
        Long newOrg;
        // oldObj must be one of the cached id strings: an empty string writes null, and anything
        // else is parsed as a Long, so 123 becomes 123L.
        if ("".equals((String) oldObj)) {
            newOrg = null;
        } else {
            newOrg = Long.valueOf((String) oldObj);
        }
        this.getModel().setValue(keystr, newOrg);
        this.getModel().endInit();
        this.getView().updateView(keystr);
    }

    private void setBizQtyAndUnit(int changeIndex) {
        IDataModel model = this.getModel();

        // 取页面信息
        DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", changeIndex);
        // Nothing is computed until the row has a material, because the unit conversion needs its
        // master record.
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");

        BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", changeIndex);
        BigDecimal qty = (BigDecimal) model.getValue("qty", changeIndex);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", changeIndex);
        // Audited and entered quantities are both converted from the row unit into baseunit with
        // the material's conversion; BigDecimalUtils.showBigDecimalErrorTip then gets each result
        // together with its target field.
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
                (DynamicObject) model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
                (DynamicObject) model.getValue("unit", changeIndex), qty, baseUnit);

        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");

        // Results are written between beginInit and endInit without firing value-change handling,
        // and the row is redrawn afterwards. Unpicked equals audited minus used-out: auditqty 10
        // with useoutqty 4 gives unpickqty 6, and the base quantities follow the same rule.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", changeIndex)),
                changeIndex);
        model.setValue("unpickbaseqty",
                auditbaseQty.subtract((BigDecimal) model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(this.getView(), changeIndex, "billentry");

    }

    private void setSupplyDefalut(int changeIndex) {
        // Only supplymode bos_org with a header invorg gives a default. The first owner from
        // MdcApplyBillUtils.getOwners wins. With no owners, the inventory organization itself is
        // used when fisaccounting is set; otherwise supplierid keeps its value.
        String supplymode = (String) this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long) invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            // 设置默认值为找到的第一个货主
            if (!ownerArray.isEmpty()) {
                this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
            } else {
                if ((Boolean) invorg.get("fisaccounting")) {
                    this.getModel().setValue("supplierid", invorg, changeIndex);
                }
            }

        }
    }

    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The selected row's outgoing warehouse is required; without it the F7 is cancelled with a
        // tip.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehouseid", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入调出仓库。", "MdcReturnApplyBillEditTplPlugin_3", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.locationFilter(warehouse, e);
    }

    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>(16);// 存放当前仓库下的库位
        // Reloads the warehouse to read its location entries and limits the list to those ids; a
        // warehouse with no locations gives a filter over an empty list.
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseold.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // reqtype is read from the header, and the two lists decide which reason group attribute
        // is allowed.
        String reqtype = (String) this.getModel().getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {
            // 领料
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", QCP.equals, "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            // 退料
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", QCP.equals, "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

    }

    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        // The selected row's outinvorg decides which warehouses appear; without it the F7 is
        // cancelled with a tip.
        DynamicObject org = (DynamicObject) this.getModel().getValue("outinvorg", seq);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入调出库存组织。", "MdcReturnApplyBillEditTplPlugin_4",
                    "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.warehouseFilter(org, e);
    }

    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // Takes the warehouses that MdcApplyBillUtils.getAllFinishInitWarehouseIDs returns for the
        // org and drops null entries.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            // With no warehouse found, a filter on id 0 is added instead of leaving the list
            // unfiltered.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same as the outgoing location case, but reads the row's warehouse field.
        int seq = this.getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入仓库。", "MdcReturnApplyBillEditTplPlugin_5", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }
        this.locationFilter(warehouse, e);
    }

    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Filters warehouses by the header invorg rather than a row value.
        DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");

        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入库存组织。", "MdcReturnApplyBillEditTplPlugin_6", "scmc-mm-mdc"));
            e.setCancel(true);
            return;
        }

        this.warehouseFilter(org, e);

    }

    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Offers the same candidates setSupplyDefalut chooses from: all owners of the header
        // invorg, plus the organization itself when fisaccounting is set. Other supply modes leave
        // the list unfiltered.
        int index = this.getSelectEntryRowIndex();
        String supplyfield = (String) this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
        if ("bos_org".equals(supplyfield) && invorg != null) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long) invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if ((Boolean) invorg.get("fisaccounting")) {
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        // Imported rows are post-processed by MdcApplyBillImportHelper, which receives this plugin
        // along with the model and view.
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 根据申请组织设置核算组织
        this.applyUserInit();
        // 重新初始化币别
        this.initCurrency();

        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        // For each copied row this repeats what propertyChanged does for material, orderno and
        // qtyunit2nd, then recomputes quantities; seq 3 maps to row index 2. The order lookup here
        // uses only the shared order filter, loads the detail record without productline or wbs,
        // and sets no trace values.
        for (DynamicObject entry : billentryColl) {
            int changeIndex = entry.getInt("seq") - 1;// 获取分录序号(从0开始)
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            if (materialObj != null) {
                this.setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", QCP.equals, orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                            MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                            "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                            new QFilter[] { filter });
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        this.setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                this.getModel().setValue("mversion", null, changeIndex);
            }
            if (orderno != null) {
                String stockno = orderno.toString();
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", QCP.equals, stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                            MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                            "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                            new QFilter[] { filter });
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");

                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                                MdcApplyBillUtils.getEntityName(this.getModel(), 1), "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                                new QFilter[] { new QFilter("orderentryid", QCP.equals,
                                        entrys.get(0).getPkValue()) });
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());

                        this.setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());

                }
            }
            if (qtyunit2ndObj != null) {
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
            }
            // Runs for every row; rows without a material make setBizQtyAndUnit return at once.
            this.setBizQtyAndUnit(changeIndex);
        }
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Called with the rows being bound, so enablement follows each row's own data whenever the
        // grid redraws.
        List<RowDataEntity> entities = e.getRows();
        entities.stream().forEach(entry -> {
            this.setEntryEnable(entry);
        });
    }
    
	private void setEntryEnable(RowDataEntity row) {
        IFormView view = this.getView();
        // productline is editable only on rows flagged isadd after newentry that carry no order
        // number; rows from an order, or without the flag, keep it locked.
        if (!row.getDataEntity().getBoolean("isadd")) {
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
        } else {
            if (row.getDataEntity().getString("orderno") == null
                    || row.getDataEntity().getString("orderno").length() <= 0) {
                view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "productline" });
            } else {
                view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
            }
        }

        // outwarehouseid follows outinvorg the same way as in setEntryEnable(int) and in
        // propertyChanged.
        DynamicObject outinvorg = row.getDataEntity().getDynamicObject("outinvorg");
        if (null != outinvorg) {
            view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "outwarehouseid" });
        } else {
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "outwarehouseid" });
        }
    }

    /**
     * 初始化币别
     */
    private void initCurrency() {
        // settlecurrency becomes the base currency that CurrencyHelper.getCurrencyAndExRateTable
        // returns for the header org, or null when there is no org or no map.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }
    
}
