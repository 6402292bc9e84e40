/*
 * Drives the edit form of a material requisition/return apply bill by reacting to the form's
 * lifecycle, field-change, picker, click and dialog events. registerListener and initialize wire
 * up the click, F7 and grid-bind listeners. afterCreateNewData and afterCopyData fill in defaults,
 * while afterBindData, entryGridBindData and afterDoOperation switch field and row editability by
 * bill status and row content. click opens the order picker or the substitute-material picker;
 * their selections come back through closedCallBack, which branches on the action id.
 * propertyChanged cascades edits across related fields, and an inventory-org change goes through a
 * confirm dialog whose answer confirmCallBack applies using the old and new org ids held in the
 * page cache.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectCloseCallBackExt;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectFilterExt;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectCloseCallBackExtImpl;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectFilterExtImpl;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 领料/退料申请单
 */
public class MdcApplyBillEditTplPlugin extends AbstractBillPlugIn
        implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Header and entry control keys that enableAll and disableAll switch on or off as one batch
     * through a single setEnable call.
     */
    private static final String[] allkeys = {"billentry", "unit", "auditqty", "biztime", "applyuser", "settlecurrency",
            "comment", "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow", "deleterow", "fillbatch",
            "attachmentpanel", "billtype"};

    /**
     * registerListener adds this plugin as the before-F7 listener for each key, casting each
     * control to BasedataEdit without a null check, so each key must name a basedata control on
     * the form.
     */
    private static final String[] f7Keys = {"supplierid", "outwarehouseid", "outlocation", "warehouse", "location","manftechentryid","backfeedreason"};
    /**
     * Used to log a failed WBS service call in the WBS picker filter.
     */
    private static Log logger = LogFactory.getLog(MdcApplyBillEditTplPlugin.class);
    /**
     * Header reqtype values for which the feedback-reason picker is limited to reason groups with
     * attribute "B"; for the values in returntypes it is limited to attribute "A", and any other
     * reqtype leaves the picker unfiltered.
     */
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");
    private static final List<String> returntypes = Arrays.asList("C", "D");
    private static final List<String> updateFields = Arrays.asList("wbs", "project", "tracknumber", "projectname");
    /**
     * 生产领料替代料f7界面
     */
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";

    /**
     * 委外加工领料替代料f7界面
     */
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";

    /**
     * 替代物料实体字段
     */
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";

    /**
     * 替代物料实体字段
     */
    public static final String ENTITY_MATERIALREP = "materialrep";

    /**
     * 投料单分录id
     */
    public static final String ENTITY_STOCKENTRYID = "stockentryid";

    /**
     * 投料单分录序号字段
     */
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";

    /**
     * 投料单编号字段
     */
    public static final String ENTITY_STOCKBILLNO = "stockbillno";


    public static final String KEY_OUTSTOCK_BILL= "om_mftstock";

    public static final String KEY_STOCK_BILL= "pom_mftstock";

    /**
     * Clicks on orderno and materialreplace are routed to click(). Every F7 registration sends its
     * picker opening to beforeF7Select, which dispatches on the field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These two keys must match the key checks in click(); a key with no matching branch there
        // only runs the apply-org check.
        this.addClickListeners(new String[] {"orderno", "materialreplace"});

        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        //wbs
        BasedataEdit wbs = (BasedataEdit) this.getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Registers the grid bind listener so that entryGridBindData runs each time the billentry grid
     * binds rows. If the grid isn't on the view, nothing is registered and the per-row locks from
     * setEntryEnable(RowDataEntity) are never applied.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * The app id picks the default material type: "pom" sets "A" and "om" sets "C". For either
     * app, a bill whose status is not "A" returns before the settlement org default is set. Any
     * other app id goes straight to applyUserInit.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String appId = this.getView().getFormShowParameter().getAppId();
        if(StringUtils.equals("pom",appId)) {
            //设置物料属性默认值
            model.setValue("materialtype", "A");
            // Returning here skips applyUserInit, so a non-"A" bill opened from the pom app keeps
            // whatever accountorg it already has.
            if (!"A".equals(model.getValue("billstatus"))){
                return;
            }
        }else if(StringUtils.equals("om",appId)) {
            //设置物料属性默认值
            model.setValue("materialtype", "C");
            if (!"A".equals(model.getValue("billstatus"))){
                return;
            }
            //单据类型，获取默认值
            QFilter qf = new QFilter("number","=","im_mdc_omreqapplybill_BT_S");
            DynamicObject billTypeQuery = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",new QFilter[]{qf});
            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            // The cached bill type is dereferenced without a null check, so a bos_billtype record
            // with that number has to exist.
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.setValue("billtype", billTypeQuery);
                DynamicObject biztype = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",new QFilter[]{new QFilter("number","=","WX110")});
                model.setValue("biztype",biztype);
            }

        }
        applyUserInit();
    }

    /**
     * Sets the settlement org (accountorg) to the company returned for the header apply org. Does
     * nothing when the apply org is empty, and writes 0L when the lookup returns no id. Called
     * from afterCreateNewData and afterCopyData.
     */
    private void applyUserInit(){
        //结算组织默认为申请组织的核算组织
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("org");
        if (applyOrg==null) {return;}
        Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation(applyOrg.getLong("id"), false, true);
        // The map returned by getCompanyByOrgAndCorporation is read without a null check; only a
        // missing "id" key falls back to 0L.
        Object settleOrgId = companyByOrgAndCorporation.get("id")==null? 0L : companyByOrgAndCorporation.get("id");
        this.getModel().setValue("accountorg", settleOrgId);
    }

    /**
     * BeforeF7Select
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "supplierid":
                supplierFieldBeforeF7Select(e);
                break;
            case "outwarehouseid":
                outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocation":
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehouse":
                warehouseFieldBeforeF7Select(e);
                break;
            case "location":
                locationFieldBeforeF7Select(e);
                break;
            case "backfeedreason":
                backfeedreasonBeforeF7Select(e);
                break;
            case "manftechentryid":
                manftechentryidCeforeF7Select(e);
                break;
            case "wbs":
                wbsBeforeF7Select(e);
                break;
            default: break;
        }
    }

    /**
     * WBS过滤
     *
     * @param e e
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // The row is taken from the model's current entry row, not from the grid selection that
        // the other per-row pickers use.
        int index = model.getEntryCurrentRowIndex("billentry");
        DynamicObject entryRow = model.getEntryRowEntity("billentry", index);
        DynamicObject bdProject = entryRow.getDynamicObject("project");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (bdProject != null) {
            String projectNumber = bdProject.getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            try {
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                        .invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs",
                                new Object[] { projectNumber, null, null, null, null });
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    // Entries whose wbsId is null are skipped; the others are converted to Long
                    // through their string form.
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId")!=null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error(ResManager.loadKDString("wbs服务调用失败。", "MdcApplyBillEditTplPlugin_10",
                        "scmc-mm-mdc", new Object[0]));
            }
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setMultiSelect(false);
    }

    /**
     * Opens the process picker only when the material type is "A" or "E" (getEntityName returns a
     * non-empty name) and the row has both an order number and an order entry sequence; otherwise
     * it shows a tip and cancels. The filter matches the process rows to the order entry and
     * leaves out rows flagged oprinvalid.
     */
    private void manftechentryidCeforeF7Select(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String) model.getValue("orderno", row);
        String orderentryseq = (String) model.getValue("orderentryseq", row);
        String entityName = getEntityName();
        if (entityName.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("抱歉，工序信息编辑暂不支持委外业务。",
                    "MdcApplyBillEditTplPlugin_9", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }

        if (StringUtils.isEmpty(orderno) || StringUtils.isEmpty(orderentryseq)) {
            // The row number in the message is 1-based: e.g. event row 0 appears as row 1.
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8",
                            "scmc-mm-mdc", new Object[0]), row + 1));
            e.setCancel(true);
            return;
        }

        QFilter qFilter = null;

        Object orderentryid = model.getValue("orderentryid", row);

        // Without a stored order entry id, the order entry is matched by bill number plus entry
        // sequence; with one, it is matched directly by id.
        if(Objects.isNull(orderentryid)){
            qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));
        }else {
            qFilter = new QFilter("entrymftentryseq", "=", orderentryid);
        }
        // This condition is added in both branches, so invalid process rows never appear in the
        // picker.
        qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 分录新增默认值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        switch (entityName) {
            case "billentry": // 明细分录
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                String manftechtype = "";
                String appId = this.getView().getFormShowParameter().getAppId();
                if(StringUtils.equals(appId,"pom"))  {
                    manftechtype = "im_mdc_manftech_f7";

                }else if(StringUtils.equals(appId,"prop")) {
                    manftechtype = "im_mdc_manftechf7";
                }
                for (RowDataEntity row : rowDataEntities) {
                    this.getModel().setValue("manftechtype", manftechtype, row.getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status "D" locks every key in allkeys. Status "A" unlocks them, enables unit and auditqty on
     * each row, and sets outwarehouseid per row from its outinvorg. The material-type hiding and
     * the bill-type lock for billcretype "4" then run for every status, so they override the
     * unlocking above.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查询下单据状态
        String status = (String) this.getModel().getValue("billstatus");
        if ("D".equals(status)) {
            // 已作废，设置全部不可编辑
            this.disableAll();
        } else if ("A".equals(status)) {
            // 设置为全可读全可写
            this.enableAll();
            // 单据为暂存状态，设置单据分录收件库存组织，出库仓库是否可编辑
            setEntryEnable();
            // Only the filtered row count is walked, so rows at or beyond that count keep their
            // current outwarehouseid state.
            setEntryEnable(this.getModel().getFilterEntryRowCount("billentry"));
        }
        // 设置单据分录是否可编辑
        setEntryEnableByMatrialType();
        String billcretype = (String)this.getModel().getValue("billcretype");
        if (StringUtils.equals("4",billcretype)) {
            getView().setEnable(false, new String[] { "billtype"});
        }

    }

    /**
     * 设置单据分录是否可编辑
     */
    private void setEntryEnableByMatrialType() {

        Object materialtype = this.getModel().getValue("materialtype");
        if(!Objects.equals(materialtype,"A") && !Objects.equals(materialtype,"E")){
            getView().setVisible(Boolean.FALSE,"manftechtype","manftechentryid");
            DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < billEntrys.size(); i++) {
                this.getView().setEnable(false, i,"manftechtype","manftechentryid");
            }
        }

    }

    /**
     * 设置单据分录收件库存组织，出库仓库是否可编辑
     */
    private void setEntryEnable(int size) {
        // 根据调出库存组织设置调出仓库是否可编辑
        for (int i = 0; i < size; i++) {
            if (this.getModel().getValue("outinvorg", i) == null) {
                this.getView().setEnable(false, i, "outwarehouseid");
            } else {
                this.getView().setEnable(true, i, "outwarehouseid");
            }
        }

    }

    /**
     * Runs on each grid data bind, so the per-row locks are applied again every time rows are
     * rendered and are not lost on a refresh.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        entities.forEach(this::setEntryEnable);

    }

    /**
     * productline is locked on rows that are not marked isadd and on added rows that already carry
     * an order number. For example, an isadd row with orderno "" stays editable. Rows get isadd
     * set in afterDoOperation after a newentry operation.
     */
    private void setEntryEnable(RowDataEntity row) {
        IFormView view = getView();
        // 设置产品线 选单界面隐藏该字段
        if (!row.getDataEntity().getBoolean("isadd")) {
            view.setEnable(false, row.getRowIndex(), "productline");
        } else {
            if (row.getDataEntity().getString("orderno") != null
                    && row.getDataEntity().getString("orderno").length() > 0) {
                view.setEnable(false, row.getRowIndex(), "productline");
            } else {
                view.setEnable(true, row.getRowIndex(), "productline");
            }
        }

        // 设置单据分录是否可编辑
        DynamicObject outinvorg = row.getDataEntity().getDynamicObject("outinvorg");
        // Same rule as setEntryEnable(int): outwarehouseid is editable only when the row has an
        // outgoing inventory org.
        if (null != outinvorg) {
            view.setEnable(true, row.getRowIndex(), "outwarehouseid");
        } else {
            view.setEnable(false, row.getRowIndex(), "outwarehouseid");
        }

    }

    /**
     * beforeDoOperation
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        EntryGrid entryGrid = this.getView().getControl("billentry");
        // The selection is read for every operation, so the grid control must exist on the view
        // even for operations that don't use the selection.
        int[] selectRows = entryGrid.getSelectRows();
        // 行操作
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择至少一行分录。", "MdcApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
            } else {
                StringBuilder sb = new StringBuilder();

                DynamicObjectCollection billentrys = (DynamicObjectCollection)this.getModel().getEntryEntity("billentry");

                for (int i = 0; i < selectRows.length; i++) {
                    // Selected grid indexes are used directly as positions in the full entry
                    // collection.
                    DynamicObject billentry = (DynamicObject) billentrys.get(selectRows[i]);
                    sb.append((Object) billentry.getPkValue());
                    sb.append("@");
                }

                op.getOption().setVariableValue("entryids", sb.toString());
            }
        }
        if (!"audit".equals(op.getOperateKey()) && !"unaudit".equals(op.getOperateKey())) {
            // 新增行校验：库存组织为空，则提示不能新增行
            if ("newentry".equals(op.getOperateKey())) {
                Object invorg = this.getModel().getValue("invorg");
                if (invorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("库存组织为空，不能新增行。",
                            "MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc", new Object[0]));
                    args.setCancel(true);
                }
            }

        } else {
            // 记录分录执行情况布局单元展开情况
            String name = ((BillView)this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname", name);
        }

    }

    /**
     * afterDoOperation
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
            // 单据暂存状态，设置单据分录收件库存组织，出库仓库是否可编辑
            this.enableAll();
            this.setEntryEnable();
        }

        // 新增行操作，设置行是否可编辑并设置是否新增行标记
        if ("newentry".equals(operate)) {

            // 获取分录控件
            EntryGrid entryGrid = this.getView().getControl("billentry");
            // 如果没有新增行则返回
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            // 获取新增行的行号
            int rowIndex = entryGrid.getSelectRows()[0];
            // 设置新增行的isadd字段值
            this.getModel().setValue("isadd", "1", rowIndex);
        }

        if ("submit".equals(operate)) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            // 单据暂存状态，设置单据分录收件库存组织，出库仓库是否可编辑
            this.setEntryEnable();
            RequireTypeUtil.updateRequireType(this.getModel(), this.getView());
        }
    }

    /**
     * 设置单据分录收件库存组织，出库仓库是否可编辑
     */
    private void setEntryEnable() {

        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(true, i, "unit", "auditqty");
        }

    }

    /**
     * enableAll
     */
    private void enableAll() {
        this.getView().setEnable(true, allkeys);
    }

    /**
     * disableAll
     */
    private void disableAll() {
        this.getView().setEnable(false, allkeys);
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {

        // 申请组织为空
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }

        Control sourceField = (Control)evt.getSource();
        String key = sourceField.getKey();
        // 关联单据编号
        if (StringUtils.equals(key, "orderno")) {
            showBillList();
        }

        if (StringUtils.equals(key, "materialreplace")) {
            // Index of the first selected grid row, or -1 when no row is selected.
            int entryCurrentRowIndex = this.getSelectEntryRowIndex();
            String manubill = (String) this.getModel().getValue("orderno",entryCurrentRowIndex);
            String dataEntityName = this.getModel().getDataEntityType().getName();
            String name = ((BillView)this.getView()).getRootControl().getKey();
            if (StringUtils.isBlank(manubill)) {
                String orderNoName = queryName("orderno", dataEntityName);
                // The message shows the 1-based row number and the display name of orderno; e.g.
                // selected index 2 appears as row 3.
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("请选择%1$s%2$s。", "MdcApplyBillEditTplPlugin_6", "scmc-mm-mdc",
                                new Object[0]), (entryCurrentRowIndex + 1), orderNoName));
                return;
            }

            Long mainbillid = (Long) this.getModel().getValue("mainbillid",entryCurrentRowIndex);
            String stockName = ENTITYID_MATERIALREPLACE_F7;
            // The outsourcing requisition form (root key im_mdc_omreqapplybill) opens the
            // outsourcing substitute list; every other root key opens the production one.
            if (StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                stockName = ENTITYID_OUTMATERIALREPLACE_F7;
            }
            QFilter qfList = new QFilter("entryid", "=", mainbillid);
            ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm(stockName, false);
            CloseCallBack closeCallBack = new CloseCallBack(this, "materialreplace");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().getQFilters().add(qfList);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 展示列表
     */
    private void showBillList() {
        ListShowParameter showParameter = (ListShowParameter)ShowFormHelper
                .createShowListForm(MdcApplyBillUtils.getEntityName(getModel(), 0), true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        // 业务类型有效性判断
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));

        // 过滤产品线
        DynamicObject productline =
                (DynamicObject)this.getModel().getValue("productline", this.getSelectEntryRowIndex());
        if (productline != null) {
            filters.add(new QFilter("treeentryentity.productline", "=", productline.getPkValue()));
        }
        // 添加子类自定义过滤条件
        QFilter extQFilter = this.getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }
        // 调用过滤扩展插件
        IMdcOrderSelectFilterExt orderSelectFilterExt = new MdcOrderSelectFilterExtImpl();
        PluginProxy<IMdcOrderSelectFilterExt> filterExtProxy = PluginProxy.create(orderSelectFilterExt,
                IMdcOrderSelectFilterExt.class, "IM_MDC_ORDER_SELECT_FILTER_EXT", null);
        // The extension gets the same filter list that the picker reads, so any filter it adds or
        // removes takes effect on the list. It is called with source "click" and row -1.
        filterExtProxy.callAfter(filterExt -> {
            filterExt.buildOrderSelectFilter(this.getView(), this.getModel(), "click", -1, filters);
            return null;
        });
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 自定义过滤条件
     */
    public QFilter getExtQFilter() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getPageCache().put("flag", "1");

        int currentRowIndex = this.getSelectEntryRowIndex();

        // 关联单据编号
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            // Each order entry picked in the list becomes one bill row. The first fills the
            // selected grid row and each further one is inserted right after the previous one;
            // e.g. selected row 2 with three picks fills row 2 and inserts rows 3 and 4.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("billentry");
            // 没有选中行则返回
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObjectCollection billentry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");

            // 选择多个工单卡片，需要形成多条记录，返回工单关联项id
            List<Object> pkValues = new ArrayList<>();
            rows.forEach(t -> pkValues.add(t.getEntryPrimaryKeyValue()));

            // Fields read from the feed bill; the prop_mftstock entity also has productline, which
            // is added to the list only for that entity.
            String field = "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber,wbs";
            String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
            if ("prop_mftstock".equals(entityName)) {
                // 产品线
                field += ",productline";
            }
            DynamicObject[] stock =
                    BusinessDataServiceHelper.load(entityName, field, new QFilter[] {new QFilter("orderentryid", "in", pkValues)});
            // Feed bills are mapped by their order entry id; if two bills share an order entry,
            // the one loaded later replaces the other.
            Map<Long, DynamicObject> fieldMapping = new HashMap<>(16);
            for (DynamicObject dynamicObject : stock) {
                Long orderentryid = (Long) dynamicObject.getDynamicObject("orderentryid").getPkValue();
                fieldMapping.put(orderentryid, dynamicObject);
            }
            // true only during the first loop pass, which overwrites the selected row instead of
            // inserting one.
            boolean flag = true;

            // 新增一行
            this.getView().invokeOperation("newentry");
            // 默认行
            DynamicObject tempt = (DynamicObject)billentry.get(billentry.size() - 1);
            // 删除默认行
            billentry.remove(tempt);
            DynamicObject dynamicObject = new DynamicObject();
            for (int i = 0; i < pkValues.size(); i++) {
                Long o = (Long)pkValues.get(i);
                DynamicObject res = fieldMapping.get(o);
                if (flag) {
                    dynamicObject = (DynamicObject)billentry.get(rowIndex);
                } else {
                    dynamicObject = (DynamicObject)OrmUtils.clone(tempt, true, true);
                }

                // 查询获得的数据
                // 工单关联
                dynamicObject.set("orderno", res.getString("orderno"));
                dynamicObject.set("orderid", res.get("orderid"));
                DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
                dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
                dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));
                // 来源单据编号
                dynamicObject.set("srcbillnumber", res.get("billno"));
                // 主单据编号
                dynamicObject.set("mainbillnumber", res.get("billno"));
                dynamicObject.set("mainbillid", res.getPkValue());
                dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(this.getModel(), 1));
                // Feed bills of type pom_mrostock take customer, project, header project and work
                // card from the order entry. Every other type takes the source bill type, number
                // and id, plus trace values chosen by the row's require type.
                if ("pom_mrostock".equals(entityName)) {
                    DynamicObject project = orderEntryf7.getDynamicObject("project");
                    dynamicObject.set("customer", orderEntryf7.get("customer"));
                    dynamicObject.set("project", project);
                    dynamicObject.set("headproject", project);
                    dynamicObject.set("workcard", orderEntryf7.get("workcard"));
                } else {
                    dynamicObject.set("srcbilltype", res.get("billtype"));
                    dynamicObject.set("srcbillnumber", res.get("billno"));
                    // 来源单据分录
                    dynamicObject.set("srcbillid", res.get("id"));
                    RequireTypeUtil.setTraceValue(dynamicObject.get("requiretype"), res, dynamicObject);
                }
                if ("prop_mftstock".equals(entityName)) {
                    // 产品线
                    dynamicObject.set("productline", res.get("productline"));
                }
                // Inserting at rowIndex + 1 keeps the new rows in the order in which they were
                // picked.
                if (flag) {
                    flag = false;
                } else {
                    rowIndex++;
                    billentry.add(rowIndex, dynamicObject);
                }
            }

            // 调用关闭回调扩展插件
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<Integer> rowIndexs = new ArrayList<>();
            // Only the last filled row index is passed on; in the three-pick example from row 2 it
            // is 4.
            rowIndexs.add(rowIndex);

            IMdcOrderSelectCloseCallBackExt mdcOrderSelectCloseCallBackExt = new MdcOrderSelectCloseCallBackExtImpl();
            PluginProxy<IMdcOrderSelectCloseCallBackExt> callBackExtProxy =
                    PluginProxy.create(mdcOrderSelectCloseCallBackExt, IMdcOrderSelectCloseCallBackExt.class,
                            "IM_MDC_ORDER_SELECT_CLOSE_CALL_BACK_EXT", null);
            callBackExtProxy.callAfter(callBackExt -> {
                callBackExt.afterOrderSelectCloseCallBack(this.getView(), this.getModel(), "closedCallBack", dataEntity,
                        rowIndexs);
                return null;
            });
            // The rows above were changed directly on the data entity and not through setValue, so
            // the grid is redrawn explicitly.
            this.getView().updateView("billentry");
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // The material group stored in the page cache is written to every selected row unless
            // the cached value is "0".
            String group = this.getPageCache().get("mftreqbindgroup");
            if (!"0".equals(group)) {
                EntryGrid entryGrid = this.getView().getControl("billentry");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel().setValue("materialgroup", group, selectRows[i]);
                }
            }
        } else if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
            // Only the first picked substitute row is used. It is loaded from the same list entity
            // that click() opened, and its data goes into the row that was selected when the
            // callback started.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            Object pkValue = rows.get(0).getPrimaryKeyValue();
            String name = ((BillView)this.getView()).getRootControl().getKey();
            String stockName = ENTITYID_MATERIALREPLACE_F7;
            // The chosen entry is loaded from the picker that click() opened for this root key.
            if (StringUtils.equals(name, "im_mdc_omreqapplybill")) {
                stockName = ENTITYID_OUTMATERIALREPLACE_F7;
            }
            DynamicObject mftstockf7 = (DynamicObject) BusinessDataServiceHelper.loadSingle(pkValue, stockName);
            if(mftstockf7==null) {
                return;
            }
            DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");
            // The material number is written only when the material and its master are both
            // present. materialrep, stockentryid and stockentryseq are written either way, so
            // materialrep becomes null when the substitute has no material.
            if(null!=materialid){
                DynamicObject masterid = materialid.getDynamicObject("masterid");
                if (null != masterid) {
                    String number = masterid.getString("number");
                    this.getModel().setValue(MdcApplyBillEditTplPlugin.ENTITY_MATERIALREPLACE, number, currentRowIndex);
                }
            }
            this.getModel().setValue(MdcApplyBillEditTplPlugin.ENTITY_MATERIALREP, materialid, currentRowIndex);
            this.getModel().setValue(MdcApplyBillEditTplPlugin.ENTITY_STOCKENTRYID, pkValue, currentRowIndex);
            this.getModel().setValue(MdcApplyBillEditTplPlugin.ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), currentRowIndex);
            // 根据主单据获取编号
            Long mainbillid = (Long) this.getModel().getValue("mainbillid",currentRowIndex);
            String stock = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
            DynamicObject stockBill = QueryServiceHelper.queryOne(stock, "id,billno",new QFilter[]{new QFilter("id","=",mainbillid)});
            if (null != stockBill) {
                this.getModel().setValue(MdcApplyBillEditTplPlugin.ENTITY_STOCKBILLNO, stockBill.get("billno"), currentRowIndex);
            }
        }
    }

    /**
     * Returns the field's localized display name on the given entity, falls back to the property
     * name when the display name is empty, and returns null when the entity has no such field.
     */
    public static String queryName(String field, String entityNum) {
        Map<String, IDataEntityProperty> allFieldMap =
            EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
        if (iDataEntityProperty != null) {
            String strname = iDataEntityProperty.getName();
            LocaleString name = iDataEntityProperty.getDisplayName();
            if (!name.isEmpty()) {
                strname = name.toString();
            }
            return strname;
        }
        return null;
    }

    /**
     * Index of the first selected row in the billentry grid, or -1 when nothing is selected;
     * several pickers and callbacks use it as "the current row".
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * property事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 行序下标
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        ChangeData cd = e.getChangeSet()[0];
        Object newValues = cd.getNewValue();
        cd.getOldValue();

        switch (key) {
            case "orderno":
                // 获取分录工单编号
                String stockno = (String)this.getModel().getValue("orderno", changeIndex);
                // 工单编号有值
                if (!StringUtils.isBlank(stockno)) {
                    // 过滤条件
                    QFilter filter = new QFilter("billno", "=", stockno);
                    // 自定义过滤条件
                    QFilter extQFilter = this.getExtQFilter();
                    if (extQFilter != null) {
                        filter.and(extQFilter);
                    }
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,"
                            + "treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (order == null) {
                        // 清空数据
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
                        // 清空产品线 判断是否时子类
                        String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                        if ("prop_mftstock".equals(entityName)) {
                            this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
                            this.getView().setEnable(true, this.getSelectEntryRowIndex(), "productline");
                        }
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // Only the first tree entry of the order is used to find the feed bill,
                        // whatever the number of entries the order has.
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                            MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                            "productline,orderno,orderid,orderentryid," + "billno,billtype,tracknumber,"
                                + "bdproject,wbs",
                            new QFilter[] {
                                new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});

                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, getModel());
                        RequireTypeUtil.setTraceValue(changeIndex, this.getModel().getValue("requiretype", changeIndex),
                            stockdym, this.getView());
                        setReworkFlag(getModel().getValue("material", changeIndex), entrys, changeIndex);

                    }
                } else {
                    // 清空数据
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
                    // 清空产品线 判断是否时子类
                    String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                    if ("prop_mftstock".equals(entityName)) {
                        this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
                        this.getView().setEnable(true, this.getSelectEntryRowIndex(), "productline");
                    }
                }
                // Whatever path is taken above, this row's outwarehouseid editability then follows
                // the outinvorg value read here.
                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(true, changeIndex, "outwarehouseid");
                } else {
                    this.getView().setEnable(false, changeIndex, "outwarehouseid");
                }
                break;

            // 物料
            case "material":
                // A material change sets the default supplier again, sets the rework flag from the
                // linked order entry when there is one, clears the material version, and fills in
                // trace values for the row's require type.
                setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,"
                            + "treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (null != order) {

                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // The new material from the change set is compared against the order's
                        // tree entries.
                        setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }

                }

                this.getModel().setValue("mversion", null, changeIndex);
                // 根据分录需求类型带出对应追踪号和追踪号名称
                Object requireType = this.getModel().getValue("requiretype", changeIndex);
                RequireTypeUtil.propChangeSetTraceValue(changeIndex, requireType, this.getView());
                break;
            case "supplymode":
                setSupplyDefalut(changeIndex);
                break;
            case "warehouse":
                // Any warehouse change clears the location. The location stays editable only when
                // the new warehouse has locations enabled (isopenlocation), and it is disabled
                // when the warehouse is cleared.
                DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", changeIndex);
                if (warehouse != null) {
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                    this.getModel().setValue("location", null, changeIndex);
                    this.getView().setEnable(isOpenLocation, changeIndex, "location");
                } else {
                    this.getView().setEnable(false, changeIndex, "location");
                    this.getModel().setValue("location", null, changeIndex);
                }
                break;
            case "outwarehouseid":
                DynamicObject outwarehouseid = (DynamicObject)this.getModel().getValue("outwarehouseid", changeIndex);
                // 如果调出仓库为空，则清空调出库位
                if (outwarehouseid == null) {
                    this.getModel().setValue("outlocation", null, changeIndex);
                }
                break;

            case "unit":
            case "qty":
            // Any change to unit or to either quantity converts both quantities to the base unit
            // again and recomputes the unpicked amounts.
            case "auditqty":
                // 转换库存基本数量和基本数量
                setBizQtyAndUnit(changeIndex);
                break;

            case "qtyunit2nd":
                // 当辅单位数量等于申请数量时 辅单位基本数量等于基本数量
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
                break;

            // 调出库存组织
            case "outinvorg":
                // A non-empty outgoing inventory org enables this row's outwarehouseid. Clearing
                // it empties outwarehouseid through a setValue with no row index and disables the
                // field on this row.
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView().setEnable(true, changeIndex, "outwarehouseid");
                } else {
                    this.getModel().setValue("outwarehouseid", null);
                    this.getView().setEnable(false, changeIndex, "outwarehouseid");
                }
                break;

            // 库存组织
            case "invorg":
                // Old and new org ids are stored in the page cache as strings, empty when null, so
                // that confirmCallBack can apply one or restore the other.
                DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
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

                DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getEntryEntity("billentry");

                // 库存组织变更且已有分录时，提示确认是否清除分录
                if (oldObj != null && !newtran.equals(this.getPageCache().get("oldheadinvorg")) && entryEntity != null
                    && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip =
                        ResManager.loadKDString(
                                "切换库存组织将清除物料明细信息，是否切换？", "MdcApplyBillEditTplPlugin_7", "scmc-mm-mdc", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBacks);
                }
                break;
            default:
                break;
        }

        switch (key) {
            case "manftechentryid":
                manftechentryidPropertyChange(e);
                break;
            case "project":
                // The WBS is cleared when the project is removed or when its number differs from
                // the WBS's project number; e.g. project P1 with a WBS under P2 clears the WBS.
                if (this.getModel().getValue("wbs",changeIndex)!=null) {
                    DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", changeIndex);
                    //如果项目为空或者项目与WBS映射的项目不一致时清空WBS
                    if (newValues==null || !StringUtils.equals(((DynamicObject) newValues).getString("number"),wbs.getString("project.number"))) {
                        this.getModel().setValue("wbs",null,changeIndex);
                    }
                }
                break;
            case "wbs":
                // Choosing a WBS sets the row project to the WBS's project id, or to null when the
                // WBS has no project; a null value or "0" leaves the project as it is.
                if (newValues!=null && !"0".equals(newValues.toString())) {
                    DynamicObject paWbs = (DynamicObject) newValues;
                    DynamicObject project = paWbs.getDynamicObject("project");
                    this.getModel().setValue("project", project==null?null:project.getPkValue(), changeIndex);
                }
                break;
            case "requiretype":
                // 根据分录需求类型带出对应追踪号和追踪号名称
                RequireTypeUtil.propChangeSetTraceValue(changeIndex, newValues, this.getView());
                break;
        }
    }

    /**
     * Collects the ids of all non-null new process values in the change set and loads them in one
     * cache query from the process entity for the header material type. It returns at once for
     * material types other than "A" or "E". Each changed row then gets the eight process fields
     * copied from its record, or all eight cleared when the value is null or wasn't found.
     */
    private void manftechentryidPropertyChange(PropertyChangedArgs e) {
        ChangeData [] changeSet = e.getChangeSet();

        Set<Object> ids = new HashSet<>(16);

        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (Objects.isNull(newValue)) {
                continue;
            }
            ids.add(getPkValue(newValue));
        }
        String entityName = getEntityName();
        if (entityName.isEmpty()){
            return;
        }
        Map<Object, DynamicObject> queryData = new HashMap<>();

        if (!ids.isEmpty()){
            QFilter qFilter  = new QFilter("id","in",ids);
            // The query is skipped when every new value is null, which leaves the map empty so
            // that every row is cleared.
            queryData = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
        }

        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // getPkValue passes null through, so a cleared value finds nothing in the map and goes
            // to the clearing branch.
            DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
            if (Objects.isNull(dynamicObject)) {
                this.getModel().setValue("processseq",null,rowIndex);
                this.getModel().setValue("processno",null,rowIndex);
                this.getModel().setValue("processnumber",null,rowIndex);
                this.getModel().setValue("processinfo",null,rowIndex);
                this.getModel().setValue("workcenter",null,rowIndex);
                this.getModel().setValue("workstation",null,rowIndex);
                this.getModel().setValue("machiningtype",null,rowIndex);
                this.getModel().setValue("supply",null,rowIndex);
            }else {
                this.getModel().setValue("processseq",dynamicObject.get("oprparent"),rowIndex);
                this.getModel().setValue("processno",dynamicObject.get("oprno"),rowIndex);
                // The process number comes from the linked operation's number and is null when the
                // record has no operation.
                this.getModel().setValue("processnumber",Objects.isNull(dynamicObject.get("oproperation"))?null:dynamicObject.getDynamicObject("oproperation").getString("number"),rowIndex);
                this.getModel().setValue("processinfo",dynamicObject.get("oprdescription"),rowIndex);
                this.getModel().setValue("workcenter",dynamicObject.get("oprworkcenter"),rowIndex);
                this.getModel().setValue("workstation",dynamicObject.get("workstation"),rowIndex);
                this.getModel().setValue("machiningtype",dynamicObject.get("machiningtype"),rowIndex);
                this.getModel().setValue("supply",dynamicObject.get("supplier"),rowIndex);
            }

        }

    }

    /**
     * Turns a DynamicObject into its primary key and returns any other value unchanged, so objects
     * and raw ids produce the same map key.
     */
    private Object getPkValue(Object newValue) {
        if (newValue instanceof DynamicObject){
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return newValue;
    }

    /**
     * Material type "A" maps to im_mdc_manftech_f7, "E" to im_mdc_manftechf7, and any other value
     * to an empty string, which callers treat as "process editing not supported".
     */
    private String getEntityName() {

        Object materialtype = this.getModel().getValue("materialtype");
        String res = "";
        if(Objects.equals("A",materialtype)){
            res = "im_mdc_manftech_f7";
        }else if (Objects.equals("E",materialtype)){
            res = "im_mdc_manftechf7";
        }
        return res;

    }

    // 设置返工单标记
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {

        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject)obj;

        // 取需求物料的主物料
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");
        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype"))
                    && reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                this.getModel().setValue("rework", true);
            }
        }
    }

    /**
     * confirmCallBack
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                this.setValueNoChange("invorg", this.getPageCache().get("newheadinvorg"));
            } else {

                this.setValueNoChange("invorg", this.getPageCache().get("oldheadinvorg"));
            }
        }
    }

    /**
     * 设置字段值，不触发修改事件
     */
    private void setValueNoChange(String keystr, Object oldObj) {
        getModel().beginInit();
        getModel().setValue(keystr, oldObj);
        getModel().endInit();
    }

    /**
     * 根据数量和单位，转换库存基本数量和基本数量
     */
    private void setBizQtyAndUnit(int changeIndex) {
        IDataModel model = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        BigDecimal auditqty = (BigDecimal)model.getValue("auditqty", changeIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty", changeIndex);
        DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", changeIndex);
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
                (DynamicObject)model.getValue("unit", changeIndex), auditqty, baseUnit);
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
                (DynamicObject)model.getValue("unit", changeIndex), qty, baseUnit);
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
        // The writes are made in init mode so they don't run propertyChanged again (unit/qty
        // changes would call this method again); updateViewRow then pushes the new values to the
        // grid.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        // 未领退数量 = 本单数量 - 领料数量
        model.setValue("unpickqty", auditqty.subtract((BigDecimal)model.getValue("useoutqty", changeIndex)), changeIndex);
        // 未领退基本数量 = 本单基本数量 - 领料基本数量
        model.setValue("unpickbaseqty",
                auditbaseQty.subtract((BigDecimal)model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(getView(), changeIndex, "billentry");
    }

    private void setSupplyDefalut(int changeIndex) {
        // 生产物料启用、采供模式为组织内互供时，供应商默认为当前 库存组织的货主（如货主存在多个，取第一个比如货主1,id=02）,如果没有货主，
        // 则为当前库存组织的核算组织（id=88,若没有核算组织，则供应商字段为空
        String supplymode = (String)this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");
        // Applies only in supply mode "bos_org" with a header inventory org; otherwise supplierid
        // is left as it is. The org's fisaccounting flag is cast to boolean for the fallback.
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            if (!ownerArray.isEmpty()) {
                this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
            } else if ((boolean)invorg.get("fisaccounting")) {
                this.getModel().setValue("supplierid", invorg, changeIndex);
            }
        }
    }

    /**
     * outlocationFieldBeforeF7Select
     */
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {

        int seq = this.getSelectEntryRowIndex();
        // 校验调出仓库是否为空
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehouseid", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入调出仓库。", "MdcApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    /**
     * locationFilter
     */
    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fentryid,flocationid from t_bd_warehouseentry where fid = ?",
            new Object[] {warehouseold.getPkValue()});
        DataSet ds = DB.queryDataSet(MdcApplyBillEditTplPlugin.class.getName() + "locationFilter",
            DBRoute.of("sys"), sql);
        try {
            while (ds.hasNext()) {
                // 过滤仓位为0的数据
                Row next = ds.next();
                Object flocationid = next.get("flocationid");
                if (flocationid != null && !flocationid.equals(0L)) {
                    locationList.add(flocationid);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

    }

    /**
     * 反馈原因
     */
    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // 需求类型
        String reqtype = (String)this.getModel().getValue("reqtype");
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 调出库存组织
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        // 校验调出库存组织是否为空
        DynamicObject org = (DynamicObject)this.getModel().getValue("outinvorg", seq);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入“调出库存组织”。",
                    "MdcApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    /**
     * Limits the picker to the warehouses that MdcApplyBillUtils returns for the org, with null
     * ids dropped. When none are left, it adds an id = 0 filter instead of leaving the list
     * unfiltered.
     */
    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {

        // 获取对应库存组织的仓库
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
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Same pattern as the outgoing location picker, but using the selected row's supply warehouse.
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int seq = this.getSelectEntryRowIndex();
        // 校验供货仓库是否为空
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请录入“供货仓库”。",
                            "MdcApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    /**
     * The supply warehouse picker uses the header inventory org, not a row value, for its
     * warehouse list.
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // 校验库存组织是否为空
        DynamicObject org = (DynamicObject)this.getModel().getValue("invorg");
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入库存组织。", "MdcApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    /**
     * In supply mode "bos_org" with a header inventory org, the supplier picker is limited to the
     * org's owners, plus the org itself when it is an accounting org. This is the same candidate
     * set that setSupplyDefalut takes its default from. Other supply modes leave the picker
     * unfiltered.
     */
    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int index = this.getSelectEntryRowIndex();
        // 采购模式
        String supplyfield = (String)this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");
        if ("bos_org".equals(supplyfield) && invorg != null) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if ((boolean)invorg.get("fisaccounting")) {
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
        }
    }

    /**
     * 导入后事件
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 结算组织默认值
        applyUserInit();
        // 本位币
       initCurrency();

        // 获取所有分录
        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            // seq is 1-based, so a row with seq 3 is handled at model index 2.
            int changeIndex = entry.getInt("seq") - 1;
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");// 关联单据编号
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            // 物料
            if (materialObj != null) {
                setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,"
                            + "treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (null != order) {

                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        setReworkFlag(materialObj, entrys, changeIndex);
                    }

                }
                // 清空：校验物料版本相关信息
                this.getModel().setValue("mversion", null, changeIndex);
            }
            // 填充关联单据信息
            if (orderno != null) {
                // 获取分录工单编号
                String stockno = orderno.toString();
                // 工单编号有值
                if (!StringUtils.isBlank(stockno)) {
                    // 过滤条件
                    QFilter filter = new QFilter("billno", "=", stockno);
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(
                        MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                        "treeentryentity,treeentryentity.id,"
                            + "treeentryentity.producttype,treeentryentity.material",
                        new QFilter[] {filter});
                    if (order == null) {
                        // 清空数据
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
                    } else {

                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // Only the first tree entry of the order is used to find the feed bill,
                        // and its info is copied onto this row.
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                            MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                            "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                            new QFilter[] {
                                new QFilter("orderentryid", "=", entrys.get(0).getPkValue())});
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, getModel());
                        setReworkFlag(getModel().getValue("material", changeIndex), entrys, changeIndex);

                    }
                } else {
                    // 清空数据
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
                }
            }

            // 辅单位数量
            if (qtyunit2ndObj != null) {
                // 当辅单位数量等于申请数量时 辅单位基本数量等于基本数量
                if (this.getModel().getValue("auditqty", changeIndex).equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex), changeIndex);
                }
            }

            // 转换库存基本数量和基本数量
            setBizQtyAndUnit(changeIndex);
        }

    }

    /**
     * 本位币
     *
     */
    private void initCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(org==null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }

        Map<String, Long> map=CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if(map==null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }

        this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }

}
