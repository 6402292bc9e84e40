/*
 * Drives the edit form of a manufacturing in-warehouse bill whose rows sit in the "billentry"
 * grid. It fills header and row defaults such as production org, shipper, settlement org,
 * inventory status and base quantity, and limits the F7 pickers with org, material, department,
 * WBS and owner filters. Clicking the work-order or work-center text cell opens a list picker, and
 * closedCallBack copies the chosen order row or work center into the grid. Rows that an
 * im_mdc_mftproorder entry already references are locked or kept from deletion. The page-cache key
 * "flag" is set to "1" while the plugin writes values in bulk, and propertyChanged returns at once
 * while it holds "1".
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectCloseCallBackExt;
import kd.scmc.im.business.mdc.ext.IMdcOrderSelectFilterExt;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectCloseCallBackExtImpl;
import kd.scmc.im.business.mdc.ext.MdcOrderSelectFilterExtImpl;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves both as the bill plugin and as the F7 listener, because registerListener registers this
 * same instance on the controls.
 */
public class ManuFactureorderInWarehsBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	public static final String KEY_WORKSHOP = "workshop";
	public static final String KEY_WORKSHOPID = "workshopid";
	public static final String KEY_MANUBILL = "manubill";
	public static final String KEY_MANUBILLID = "manubillid";
	public static final String KEY_MANUENTRY = "manuentry";
	public static final String KEY_MANUENTRYID = "manuentryid";
	public static final String KEY_WORKCENTER = "workcenter";
	public static final String KEY_WORKCENTERID = "workcenterid";
	public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
	public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
	public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
	public static final String ENTITYID_PRODUCTTYPE = "producttype";
	public static final String HEADER_PRODUCTIONORG = "productionorg";
	public static final String KEY_PRODUCEDEPT = "producedept";
	private static final Log logger = LogFactory.getLog(ManuFactureorderInWarehsBillEdit.class);
	/**
	 * Business-status codes that beforeClick excludes, through a not_in filter, from the
	 * work-order picker.
	 */
	private static String[] arr = { "B", "C", "D" };

	/**
	 * 注册事件
	 * 
	 * @param e
	 */
	public void registerListener(EventObject e) {
		// producedept and wbs are null-checked because the form may lack them; the other four
		// controls are used without a check, so the form must contain them.
		super.registerListener(e);

		BasedataEdit producedept = this.getView().getControl("producedept");
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}

		// Clicks on the manubill and workcenter text cells reach beforeClick, which opens the
		// matching list picker.
		TextEdit manuBill = this.getView().getControl("manubill");
		manuBill.addClickListener(this);

		TextEdit workcenter = this.getView().getControl("workcenter");
		workcenter.addClickListener(this);

		BasedataEdit edit = this.getView().getControl("productionorg");
		edit.addBeforeF7SelectListener(this);

		BasedataEdit material = this.getView().getControl("material");
		material.addBeforeF7SelectListener(this);

		BasedataEdit shipper = this.getView().getControl("shipper");
		shipper.addBeforeF7SelectListener(this);

		BasedataEdit wbs = this.getView().getControl("wbs");
		if (wbs != null) {
			wbs.addBeforeF7SelectListener(this);
		}

	}

	public void afterCreateNewData(EventObject e) {
		IDataModel bill = this.getModel();

		/**
		 * 生产组织字段值跟随变更
		 */
		setProduceOrg();

		// setProduceOrg has already run, so productionorg may already hold the inbound org when it
		// is read further down.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		BillModel source = (BillModel) e.getSource();
		String name = source.getDataEntityType().getName();
		if ("im_mdc_mftmanuinbill".equals(name)) {

		}
		// The shipper is only filled when an inbound org exists; setShipper also leaves a shipper
		// that is already set.
		if (!this.isNull(org)) {
			long orgpk = (Long) org.getPkValue();
			this.setShipper();
		}

		DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection) bill
		        .getValue("billentry");
		int entrySize = InvBillEntryList.size();

		for (int i = 0; i < entrySize; ++i) {

			if (bill.getValue("material", i) != null) {
			}
		}

		// Read after setProduceOrg, so a producing inbound org that was just copied into
		// productionorg also drives the settlement org of every existing row.
		DynamicObject obj = (DynamicObject) this.getModel().getValue("productionorg");
		if (!isNull(obj)) {
			setEntrysettleOrg(obj.getLong("id"));
		}
	}

	/**
	 * 结算组织
	 * @param mftOrg
	 */
	private void setEntrysettleOrg(long mftOrg) {
		// One lookup serves all rows: each "billentry" row gets the same settlement org id, which
		// is 0 when no company was found for the production org.
		Long settleOrgId = getSettleOrgIdByMftOrg(mftOrg);
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			this.getModel().setValue("entrysettleorg", settleOrgId, i);
		}
	}

	/**
	 * Resolves the production org's company through OrgHelper. A map without "id" gives 0 rather
	 * than null, and callers write that 0 into the row as it stands.
	 */
	private Long getSettleOrgIdByMftOrg(long mftOrg) {
		Map<String, Object> companyByOrgAndCorporation = OrgHelper
		        .getCompanyByOrgAndCorporation(mftOrg, false, true);
		long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0
		                : (Long) companyByOrgAndCorporation.get("id");
		return settleOrgId;
	}

	/**
	 * 货主组织
	 */
	private void setShipper() {
		// Never overwrites a shipper the user or the data already holds; it fills an empty shipper
		// from getAccountByOrg with the inbound org's id and org type "05".
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject shipper = (DynamicObject) this.getModel().getValue("shipper");
		if (!this.isNull(org)) {

			if (this.isNull(shipper)) {
				long orgId = org.getLong("id");
				shipper = getAccountByOrg(orgId, "05");
				this.getModel().setValue("shipper", shipper);
			}

		}
	}

	/**
	 * 如果入库组织勾选了生产组织，则生产组织字段值跟随变更。
	 */
	private void setProduceOrg() {

		// Copies the inbound org into productionorg only when its fisproduce flag is true;
		// otherwise productionorg keeps whatever it had.
		if (!this.isNull(this.getModel().getValue("org"))) {
			DynamicObject obj = (DynamicObject) this.getModel().getValue("org");

			boolean isProduceOrg = obj.getBoolean("fisproduce");
			if (isProduceOrg) {

				this.getModel().setValue("productionorg", obj);

			}

		}
	}

	/**
	 * 默认库存事务
	 */
	public void setDefaultInvscheme() {

		// Expects the custom parameter "invscheme" to be a String number; any other type fails at
		// the cast. The same number selects both the inventory scheme and the business type.
		FormShowParameter param = this.getView().getFormShowParameter();
		IPageCache pagecache = this.getPageCache();
		Object invschemeObj = param.getCustomParam("invscheme");
		if (invschemeObj != null) {
			// The number goes through the page cache and is read back, so it stays available in
			// the cache for this page.
			pagecache.put("invscheme", (String) param.getCustomParam("invscheme"));
			String invscheme = this.getPageCache().get("invscheme");

			QFilter qFilternum = new QFilter("number", "=", invscheme);
			DynamicObject invschme = BusinessDataServiceHelper.loadSingleFromCache("im_invscheme",
			                "id,name,number,isoutupdate,outownertype", new QFilter[] { qFilternum });
			DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
			                "id,name,number", new QFilter[] { qFilternum });
			this.getModel().setValue("invscheme", invschme);
			this.getModel().setValue("biztype", biztype);

		}

	}

	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

	}

	public void afterLoadData(EventObject e) {

		// Row lock state is not stored with the data, so it is recomputed each time a bill is
		// loaded.
		setCellEnable();
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Backflushed rows are locked only while billstatus is "A"; in other statuses the rows
		// keep the lock state that setCellEnable gives them.
		if ("A".equals(this.getModel().getValue("billstatus"))) {
			// 已发生倒冲的行锁定
			lockBfRow();
		}

	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// setCellEnable runs before setQualityStatusEnable; it never touches qualitystatus, so the
		// quality-status lock is kept.
		setCellEnable();
		setQualityStatusEnable();
	}


	/**
	 * Locks qualitystatus on rows whose srcbillentity is pom_mftorderreport or
	 * sfc_processreportbill. It never re-enables any other row.
	 */
	private void setQualityStatusEnable() {
		IDataModel model = this.getModel();
		DynamicObjectCollection billentry = model.getEntryEntity("billentry");

		IFormView view = this.getView();

		for (int i = 0; i < billentry.size(); i++) {
			if ("pom_mftorderreport".equals(billentry.get(i).getString("srcbillentity"))
			                || "sfc_processreportbill".equals(
			                                billentry.get(i).getString("srcbillentity"))) {
				view.setEnable(Boolean.FALSE, i, "qualitystatus");
			}
		}
	}
     
	/**
	 * Writes the base currency id as settlecurrency; a null map from CurrencyHelper leaves the
	 * field unchanged.
	 */
	private void initCurrency(Long bizOrg) {
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
		if (map == null) {
			return;
		}
		this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
	}

	/**
	 * 根据业务组织与业务关系获取单据的公司或工厂
	 * 
	 * @param orgId
	 * @param orgType
	 * @return
	 */
	private static DynamicObject getAccountByOrg(Long orgId, String orgType) {
		// A null or zero org id gives null. Otherwise the first id from getFromOrgs is used, so
		// for a result [x, y] only x counts. An empty result falls back to the company from
		// OrgHelper. The org is loaded only for an id above 0, so null comes back when neither
		// lookup yields one.
		if (orgId != null && orgId != 0) {
			List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
			long settleOrgId = 0;
			if (idList != null && !idList.isEmpty()) {
				settleOrgId = idList.get(0);
			} else {
				Map<String, Object> companyByOrgAndCorporation = OrgHelper
				                .getCompanyByOrgAndCorporation(orgId, false, true);
				settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0
				                : (Long) companyByOrgAndCorporation.get("id");
				logger.info("orgId------" + orgId + "---getCompanyByOrgAndCorporation:"
				                + companyByOrgAndCorporation);
			}
			logger.info("orgId------" + orgId + "---settleOrgId--------" + settleOrgId);
			DynamicObject account = null;
			if (settleOrgId > 0) {
				account = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
			}

			return account;
		} else {
			return null;
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeArr = e.getChangeSet();
		// "1" means closedCallBack, afterDoOperation or the manubill branch is writing fields
		// itself, so the change events those writes raise are ignored here.
		if ("1".equals(this.getPageCache().get("flag"))) {
			return;
		}
		String key = e.getProperty().getName();
		// Every row is deleted when the production org changes; this comes before the selection
		// check, so it happens even when no row is selected.
		if ("productionorg".equals(key)) {
			this.getModel().deleteEntryData("billentry");
		}
		EntryGrid entryGrid = getView().getControl("billentry");
		// With no selected row, none of the branches below run, even those that use the change's
		// own row index.
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}
		// The first selected row drives the manubill lookup and the workcenter, project and wbs
		// branches; qty, material, qualitystatus and requiretype use the row index carried by the
		// change.
		int rowIndex = entryGrid.getSelectRows()[0];

		int rowCount = this.getModel().getEntryRowCount("billentry");

		// Only the first change in the set is read here; the project and wbs branches use it.
		Object newValue = e.getChangeSet()[0].getNewValue();

		if ("manubill".equals(key)) {
			// Blocks re-entry while the link fields of the row are cleared below.
			this.getPageCache().put("flag", "1");
			ChangeData changedata = changeArr[0];
			int rowIndex2 = changedata.getRowIndex();

			String manubillno = (String) changedata.getNewValue();
			Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);

			// An emptied work-order number clears every order and source link field on the changed
			// row and re-enables productline, which closedCallBack locks for domain "E".
			if (manubillno.isEmpty()) {
				this.getModel().setValue(KEY_MANUBILLID, 0, rowIndex2);
				this.getModel().setValue(KEY_MANUENTRY, null, rowIndex2);
				this.getModel().setValue(KEY_MANUENTRYID, 0, rowIndex2);
				this.getModel().setValue("producttype", "", rowIndex2);
				this.getModel().setValue("mainbillentryseq", 0, rowIndex2);
				this.getModel().setValue("mainbillentity", "", rowIndex2);
				this.getModel().setValue("mainbillid", 0, rowIndex2);
				this.getModel().setValue("mainbillentryid", 0, rowIndex2);
				this.getModel().setValue("mainbillnumber", "", rowIndex2);
				this.getModel().setValue("srcbillentity", "", rowIndex2);
				this.getModel().setValue("srcbillid", 0, rowIndex2);
				this.getModel().setValue("srcbillnumber", "", rowIndex2);
				getView().setEnable(Boolean.valueOf(true), rowIndex2, "productline");
			} else if (manuentryid == 0L) {
				this.getModel().setValue(KEY_MANUBILL, null, rowIndex2);
				this.getView().showErrorNotification(ResManager.loadKDString(
				                "生产工单编号请使用f7选择。",
				                "ManuFactureorderInWarehsBillEdit_18", "scmc-mm-mdc",
				                new Object[0]));
			}
			// Reset before requireTypeCarryValue, so the change events raised by its project and
			// wbs writes reach the branches below.
			this.getPageCache().put("flag", "0");

			requireTypeCarryValue(rowIndex2);
		}

		// Each row whose manuentryid equals that of the selected row has workcenter and
		// workcenterid reset, the selected row included. For example, if rows 0 and 2 share order
		// row 500 and row 0 is selected, both are reset.
		if ("workcenter".equals(key)) {
			for (int i = 0; i < rowCount; i++) {

				Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
				if (manuentryid.equals(this.getModel().getValue(KEY_MANUENTRYID, i))) {

					this.getModel().setValue("workcenter", null, i);
					this.getModel().setValue("workcenterid", 0, i);
				}
			}

		}

		// Each changed row with quality code A, B, C or D gets the bd_invstatus record with that
		// code's own number; a null or any other code leaves invstatus as it is.
		if ("qualitystatus".equals(key)) {
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				if (changedata.getNewValue() != null) {
					switch (changedata.getNewValue().toString()) {
					case "A":
						DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
						                "bd_invstatus", "id",
						                new QFilter[] { new QFilter("number", "=", "110") });
						this.getModel().setValue("invstatus", obj, changedata.getRowIndex());
						break;
					case "B":
						DynamicObject obj2 = BusinessDataServiceHelper.loadSingleFromCache(
						                "bd_invstatus", "id",
						                new QFilter[] { new QFilter("number", "=", "115") });
						this.getModel().setValue("invstatus", obj2, changedata.getRowIndex());
						break;
					case "C":
						DynamicObject obj3 = BusinessDataServiceHelper.loadSingleFromCache(
						                "bd_invstatus", "id",
						                new QFilter[] { new QFilter("number", "=", "111") });
						this.getModel().setValue("invstatus", obj3, changedata.getRowIndex());
						break;
					case "D":
						DynamicObject obj4 = BusinessDataServiceHelper.loadSingleFromCache(
						                "bd_invstatus", "id",
						                new QFilter[] { new QFilter("number", "=", "113") });
						this.getModel().setValue("invstatus", obj4, changedata.getRowIndex());
						break;
					default:
						break;

					}
				}

			}
		}

		// The return below ends the whole event when unit, base unit or material is missing, so
		// baseqty is then not recomputed.
		if ("qty".equals(key)) {
			ChangeData changedata = changeArr[0];
			int rowIndex2 = changedata.getRowIndex();
			DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex2);
			BigDecimal qty = (BigDecimal) changedata.getNewValue();
			DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex2);
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex2);
			if (unit == null || baseunit == null || material == null) {
				return;
			}
			DynamicObject masterid = material.getDynamicObject("masterid");
			StringBuilder errMsg = new StringBuilder();

			// Converts the entered quantity between the row's unit and base unit using the
			// material master's conversion. For example, qty 10 with a conversion that yields 120
			// writes baseqty 120.
			BigDecimal baseqty = UnitConvertHelper.calculateNewQty(qty,
			                (Long) baseunit.getPkValue(), (Long) unit.getPkValue(),
			                (Long) masterid.getPkValue(), errMsg);

			// Rows added by hand (isadd) also take the base quantity as receivalqty, so in the
			// example both fields become 120.
			boolean isadd = (boolean) this.getModel().getValue("isadd", rowIndex2);
			this.getModel().setValue("baseqty", baseqty, rowIndex2);
			if (isadd) {
				this.getModel().setValue("receivalqty", baseqty, rowIndex2);
			}


		}

		// Clearing the material returns at once, so materialmasterid and the carried trace values
		// stay as they were.
		if ("material".equals(key)) {
			ChangeData changedata = changeArr[0];
			int rowIndex2 = changedata.getRowIndex();
			DynamicObject material = (DynamicObject) changedata.getNewValue();
			if (material == null) {
				return;
			}
			DynamicObject masterid = material.getDynamicObject("masterid");
			// Stores the master id, or 0 when the material has no master, so other code can
			// compare materials by master.
			this.getModel().setValue(
			                "materialmasterid",
			                masterid == null ? Long.valueOf(0L) : masterid.getPkValue(),
			                rowIndex2);
			/**
			 * 需求类型联动：按生产工单行带出跟踪号、项目和wbs
			 */
			requireTypeCarryValue(rowIndex2);
		}

		// Nothing happens while the row has no WBS. Otherwise the WBS is cleared when the new
		// project is null or its number differs from the WBS's project.number; for example,
		// project P1 with a WBS of project P2 clears the WBS.
		if ("project".equals(key)) {
			if (this.getModel().getValue("wbs", rowIndex) == null) {
				return;
			}
			DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", rowIndex);
			if (newValue == null
			                || !StringUtils.equals(((DynamicObject) newValue).getString("number"),
			                                wbs.getString("project.number"))) {
				this.getModel().setValue("wbs", null, rowIndex);
			}
		}

		// 如果wbs更换，则反写项目的值
		if ("wbs".equals(key)) {
			// A null or "0" WBS leaves the project untouched. A WBS with a project sets project_id
			// to it, and one without a project clears the project.
			if (newValue == null || "0".equals(newValue.toString())) {
				return;
			} else {
				DynamicObject paWbs = (DynamicObject) newValue;
				if (paWbs.get("project") != null) {
					this.getModel().setValue("project_id",
					                paWbs.getDynamicObject("project").getPkValue(), rowIndex);
				} else {
					this.getModel().setValue("project", null, rowIndex);
				}
			}
		}

		/*
		 * 需求类型联动：按生产工单行带出跟踪号、项目和wbs
		 */
		if ("requiretype".equals(key)) {
			// Changing the requirement type re-derives track number, project and WBS for the
			// changed row.
			ChangeData changedata = changeArr[0];
			int rowIndex2 = changedata.getRowIndex();
			requireTypeCarryValue(rowIndex2);
		}

	}

	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control con = (Control) evt.getSource();
		String key = con.getKey();

		// Both pickers need the inbound org and the production org; a missing one cancels the
		// click with a tip, and the inbound org is checked first.
		if (this.isNull(this.getModel().getValue("org"))) {
			this.getView()
			                .showTipNotification(ResManager.loadKDString("请填写“入库组织”。",
			                                "ManuFactureorderInWarehsBillEdit_0", "scmc-mm-mdc",
			                                new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (this.isNull(this.getModel().getValue("productionorg"))) {
			this.getView()
			                .showTipNotification(ResManager.loadKDString("请填写生产组织。",
			                                "ManuFactureorderInWarehsBillEdit_1", "scmc-mm-mdc",
			                                new Object[0]));
			evt.setCancel(true);
			return;
		}

		if (key.equals("manubill")) {
			// The work-order picker also needs an inventory scheme and a material; each gap
			// cancels the click.
			if (this.isNull(this.getModel().getValue("invscheme"))) {
				this.getView()
				                .showTipNotification(ResManager.loadKDString("请填写库存事务。",
				                                "ManuFactureorderInWarehsBillEdit_14",
				                                "scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
			if (this.isNull(this.getModel().getValue("material"))) {
				this.getView()
				                .showTipNotification(ResManager.loadKDString("请填写物料编码。",
				                                "ManuFactureorderInWarehsBillEdit_15",
				                                "scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// The order entity comes from productiondomain; concatenating with "" turns a null
			// domain into the text "null" before the lookup.
			ListShowParameter showParameter = ShowFormHelper
			                .createShowListForm(GetEntityNameHelper.getOrderEntityName(
			                                this.getModel().getValue("productiondomain") + ""),
			                                false);

			List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();

			DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("productionorg");
			// Restricts orders to the production org with billstatus "C", and their rows to
			// producttype "C", planstatus "C" and a bizstatus outside arr.
			filters.add(new QFilter("org.id", QCP.equals, orgInfo.get("id")));
			filters.add(new QFilter("billstatus", QCP.equals, "C"));

			filters.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
			filters.add(new QFilter("treeentryentity.bizstatus", QCP.not_in, arr));
			filters.add(new QFilter("treeentryentity.planstatus", QCP.equals, "C"));

			// 按任务状态筛选工单行
			Set<String> taskStatusSet = new HashSet<>(16);
			taskStatusSet.add("B");
			taskStatusSet.add("C");
			taskStatusSet.add("D");
			// Only order rows whose taskstatus is B, C or D can be chosen.
			filters.add(new QFilter("treeentryentity.taskstatus", "in", taskStatusSet));

            // The current grid row gives the product line. Only for domain "E" with a product line
            // set are the orders limited to that line.
            int count=this.getModel().getEntryCurrentRowIndex("billentry");
            DynamicObject billEntry=this.getModel().getEntryRowEntity("billentry",count);
            DynamicObject productLine=billEntry.getDynamicObject("productline");
            if("E".equals(this.getModel().getValue("productiondomain"))
            && ObjectUtils.isNotEmpty(productLine)){
                filters.add(new QFilter("treeentryentity.productline",QCP.equals,productLine.getPkValue()));
            }

			// Extensions registered under IM_MDC_ORDER_SELECT_FILTER_EXT get the view, model,
			// event name, current row and the live filter list before the form opens, so filters
			// they add take effect.
			IMdcOrderSelectFilterExt orderSelectFilterExt = new MdcOrderSelectFilterExtImpl();
			PluginProxy<IMdcOrderSelectFilterExt> filterExtProxy = PluginProxy.create(
					orderSelectFilterExt, IMdcOrderSelectFilterExt.class,
					"IM_MDC_ORDER_SELECT_FILTER_EXT", null);
			// Copied into a final variable so the lambda can capture it.
			int finalCount = count;
			filterExtProxy.callAfter(ext -> {
				ext.buildOrderSelectFilter(this.getView(), this.getModel(), "beforeClick", finalCount, filters);
				return null;
			});

			// The action id KEY_MANUBILL routes the picker's result to the manubill branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_MANUBILL);
			showParameter.setCloseCallBack(closeCallBack);

			this.getView().showForm((FormShowParameter) showParameter);
		}

		if (key.equals(KEY_WORKCENTER)) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_workcentre",
			                false);
			DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("productionorg");

			List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
			// Work centers are limited to those created by the production org, with status "C" and
			// enable "1".
			filters.add(new QFilter("createorg.id", QCP.equals, orgInfo.get("id")));
			filters.add(new QFilter("status", QCP.equals, "C"));
			filters.add(new QFilter("enable", QCP.equals, "1"));

			// The action id KEY_WORKCENTER routes the selection to the workcenter branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WORKCENTER);
			showParameter.setCloseCallBack(closeCallBack);

			this.getView().showForm((FormShowParameter) showParameter);
		}

	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Kept at "1" for the whole callback and reset to "0" at the end (also on the early returns).
		this.getPageCache().put("flag", "1");

		// Fills the selected row from the order row picked in the list opened by beforeClick.
		if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
			EntryGrid entryGrid =getView().getControl("billentry");
			int rowIndex=entryGrid.getSelectRows()[0];

			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent
			                .getReturnData();

			// With nothing returned, no field is written, but requireTypeCarryValue and the close
			// hook below still run.
			if (rows != null && !rows.isEmpty()) {
				if(entryGrid.getSelectRows().length == 0) {
					this.getPageCache().put("flag", "0");
					return;
				}

				Object pkValue = rows.get(0).getPrimaryKeyValue();
				// Order fields copied into the row; domain "E" also loads the work center of the
				// order row.
				String selectProperties = "id,billno,treeentryentity,treeentryentity.productline,treeentryentity.material,treeentryentity.producedept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.seq";

				String productiondomain = this.getModel().getValue("productiondomain") + "";
				if ("E".equalsIgnoreCase(productiondomain)) {
					selectProperties = selectProperties + ",treeentryentity.workcenter";

				}

				// A fresh load from the database, which must return the tree entries and their
				// referenced objects for the loop below.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, GetEntityNameHelper.getOrderEntityName(productiondomain), selectProperties);
				if (obj == null) {
					this.getPageCache().put("flag", "0");
					return;
				}

				// Kept so it can be compared with the new order-row id after the write.
				Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
				Object entryPkValue = rows.get(0).getEntryPrimaryKeyValue();

				// 找到所选的工单行并带出其信息
				for (int i = 0; i < obj.getDynamicObjectCollection("treeentryentity").size(); i++) {

					// Only the tree entry whose key matches the picked list row is copied; all
					// others are skipped.
					DynamicObject entry = obj
					                .getDynamicObjectCollection("treeentryentity").get(i);
					if (!entry.getPkValue().equals(entryPkValue)) {
						continue;
					}

					DynamicObject mftmaterial = entry.getDynamicObject("material");
					DynamicObject invmaterial = (DynamicObject) this.getModel().getValue("material",
					                rowIndex);
					// The row's material must be set here, which beforeClick requires before it
					// opens this picker.
					DynamicObject material = invmaterial.getDynamicObject("masterid");

					// materialattr comes from the order row's material, not from the row's own
					// material.
					this.getModel().setValue("materialattr",
					                mftmaterial.getString("materialattr"), rowIndex);
					QFilter qFilternum = new QFilter("masterid", "=",
					                material.getPkValue());
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");

					DynamicObject masterId = invmaterial.getDynamicObject("masterid");
					invmaterial.getDynamicObject("inventoryunit");

					// unit2nd is set only when the master has an auxptyunit, so an existing value
					// stays otherwise.
					if (masterId.getDynamicObject("auxptyunit") != null) {
						this.getModel().setValue("unit2nd", masterId.getDynamicObject("auxptyunit"),
						                rowIndex);
					}

					// A missing department writes 0 and clears the field. A missing warehouse
					// keeps the row's own, while location is always replaced and becomes null when
					// the order row has none.
					if (entry.get("producedept") == null) {
						this.getModel().setValue("producedept", 0L, rowIndex);
					} else {
						Object workshop = entry.getDynamicObject("producedept").getPkValue();
						this.getModel().setValue("producedept", workshop, rowIndex);
					}

					if (entry.get("warehouse") != null) {
						this.getModel().setValue("warehouse",
						                entry.getDynamicObject("warehouse").getPkValue(), rowIndex);
					}

					this.getModel().setValue("location",
					                entry.get("location") == null ? null
					                                : entry.getDynamicObject("location")
					                                                .getPkValue(),
					                rowIndex);
					// The main-bill and source-bill fields both point at the same order, and seq
					// keeps the order row's position.
					this.getModel().setValue("mainbillentryseq", entry.get("seq"), rowIndex);
					this.getModel().setValue("mainbillentity", obj.getDynamicObjectType().getName(),
					                rowIndex);
					this.getModel().setValue("mainbillid", obj.getPkValue(), rowIndex);
					this.getModel().setValue("mainbillnumber", obj.get("billno"), rowIndex);

					this.getModel().setValue("srcbillentity", obj.getDynamicObjectType().getName(),
					                rowIndex);
					this.getModel().setValue("srcbillid", obj.getPkValue(), rowIndex);
					this.getModel().setValue("srcbillnumber", obj.get("billno"), rowIndex);

					// For domain "E" the product line follows the order row and is locked;
					// clearing the work-order number unlocks it again.
					if ("E".equalsIgnoreCase(productiondomain)) {
						this.getModel().setValue("productline", entry.get("productline"), rowIndex);
						this.getView().setEnable(Boolean.valueOf(false), rowIndex,
								"productline");

					}
				}

				// Written after the loop, so the row takes the order number, order id and picked
				// entry key even when no tree entry matched.
				this.getModel().setValue(KEY_MANUBILL, obj.getString("billno"), rowIndex);
				this.getModel().setValue(KEY_MANUBILLID, obj.getPkValue(), rowIndex);
				this.getModel().setValue(KEY_MANUENTRYID, entryPkValue, rowIndex);

				// Lock states are recomputed only when the row was already linked to a different
				// order row; a first link (old id 0) skips it.
				if (manuentryid != 0 && !manuentryid.equals(entryPkValue)) {
					this.setCellEnable();
				}
			}

			// Runs for every close of the work-order picker, including a cancelled one. The hook
			// then gets the whole data entity and a one-element list with the row index.
			requireTypeCarryValue(rowIndex);
			IDataModel component = this.getModel();
			DynamicObject dataEntity = component.getDataEntity(true);
			List<Integer> rowIndexs = new ArrayList<>();
			rowIndexs.add(rowIndex);
			//新增钩子点：选单关闭后
			IMdcOrderSelectCloseCallBackExt mdcOrderSelectCloseCallBackExt = new MdcOrderSelectCloseCallBackExtImpl();
			PluginProxy<IMdcOrderSelectCloseCallBackExt> callBackExtProxy = PluginProxy.create(
					mdcOrderSelectCloseCallBackExt, IMdcOrderSelectCloseCallBackExt.class,
					"IM_MDC_ORDER_SELECT_CLOSE_CALL_BACK_EXT", null);
			callBackExtProxy.callAfter(ext -> {
				ext.afterOrderSelectCloseCallBack(this.getView(), this.getModel(), "closedCallBack",
						dataEntity, rowIndexs);
				return null;
			});
		}

		if (KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent
			                .getReturnData();
			// An empty selection changes nothing.
			if (rows == null || rows.isEmpty()) {
			} else {
				EntryGrid entryGrid = getView().getControl("billentry");
				if (entryGrid.getSelectRows().length == 0) {
					this.getPageCache().put("flag", "0");
					return;
				}
				int rowIndex=entryGrid.getSelectRows()[0];

				Object pkValue = rows.get(0).getPrimaryKeyValue();
				String selectProperties = "id,number,name";

				// A cached load of just id, number and name; the name is the display text written
				// into the row.
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
						"mpdm_workcentre", selectProperties);
				if (obj == null) {
					this.getPageCache().put("flag", "0");
					return;
				}

				// 找到所选的工作中心，依次赋值给表分录的工作中心
				int rowCount = this.getModel().getEntryRowCount("billentry");
				// The chosen work center goes to every row that shares the selected row's
				// order-row id, so rows split from one order row stay consistent.
				for (int i = 0; i < rowCount; i++) {

					Long manuentryid = (Long) this.getModel().getValue(KEY_MANUENTRYID, rowIndex);
					if (manuentryid.equals(this.getModel().getValue(KEY_MANUENTRYID, i))) {

						this.getModel().setValue("workcenter", obj.getString("name"), i);
						this.getModel().setValue("workcenterid", obj.getPkValue(), i);
					}
				}

			}
		}

		this.getPageCache().put("flag", "0");
	}

	/**
	 * 操作后，处理分录行并按操作刷新界面
	 * 
	 * @param e
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Blocks propertyChanged while rows are inserted, deleted or filled below.
		this.getPageCache().put("flag", "1");
		IDataModel model = this.getModel();
		int row = 0;
		int selectRow = 0;
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		String operateKey = e.getOperateKey();
		if ("newentry".equals(operateKey)) {
			// The new row is expected to be the first selected row; it gets the hand-added
			// defaults.
			selectRow = entryGrid.getSelectRows()[0];
			this.setEntryRowData(selectRow);
			setCellEnable();
		} else if ("addproduct".equals(operateKey)) {
			selectRow = entryGrid.getSelectRows()[0];
			// The product row is placed right after the selected row.
			row = model.insertEntryRow("billentry", selectRow + 1);
			setCellEnable();
		} else if ("deleterow".equals(operateKey)) {

			// beforeDoOperation cancels deleterow without a selection, so index 0 exists here.
			selectRow = entryGrid.getSelectRows()[0];
			if ((boolean) model.getValue("iscopy", selectRow)) {
				// 复制行的删除
				model.deleteEntryRow("billentry", selectRow);
			} else if (!isNull(model.getValue("srcbillentryid", selectRow))
			                && !"0".equals(String.valueOf(model.getValue("srcbillentryid", selectRow)))
			                && "C".equals(model.getValue("producttype", selectRow))) {
				// For a linked row of producttype "C", its copies with the same order-row id go
				// first, walking from the bottom. For example, with selectRow 3 and copies at rows
				// 5 and 1, deleting row 1 shifts selectRow to 2, which is the original row.
				Long manuentryid = (Long) model.getValue(KEY_MANUENTRYID, selectRow);
				int rowCount = model.getEntryRowCount("billentry");
				for (int i = rowCount - 1; i >= 0; i--) {
					if (manuentryid.equals(model.getValue(KEY_MANUENTRYID, i))
					                && (boolean) model.getValue("iscopy", i)) {
						model.deleteEntryRow("billentry", i);
						if (i < selectRow) {
							selectRow--;
						}
					}
				}
				model.deleteEntryRow("billentry", selectRow);
			} else {
				// 生产工单行号的删除
				Long manuentryid = (Long) model.getValue(KEY_MANUENTRYID, selectRow);
				// A row with no order link is deleted alone.
				if (0L == manuentryid) {
					model.deleteEntryRow("billentry", selectRow);
				} else {
					int rowCount = model.getEntryRowCount("billentry");

					// Otherwise every row linked to the same order row is deleted, bottom to top,
					// so lower indexes stay valid during the loop.
					for (int i = rowCount - 1; i >= 0; i--) {
						if (manuentryid.equals(model.getValue(KEY_MANUENTRYID, i))) {
							model.deleteEntryRow("billentry", i);
						}
					}
				}

			}
			this.setCellEnable();
		} else if ("copyentryrow".equals(operateKey)) {
			int[] selectRows = entryGrid.getSelectRows();
			int rowCount = model.getEntryRowCount("billentry");
			IFormView view = this.getView();
			// The copies are expected at the end of the grid, one per selected row. For example,
			// with 5 rows and 2 selected, rows 3 and 4 are set up.
			for (int i = rowCount - selectRows.length; i < rowCount; i++) {
				DynamicObject entryRowEntity = (DynamicObject) model.getEntryRowEntity("billentry",
				                i);
				// 设置相关字段可编辑性
				this.setEnableByMaterialMDC(entryRowEntity, i, view);
			}
			this.setCellEnable();
			this.setQualityStatusEnable();
		}

		// Reset before refresh, save and submit handling, so the reloaded values are processed
		// normally.
		this.getPageCache().put("flag", "0");
		if ("audit".equals(e.getOperateKey()) && e.getOperationResult() != null
		                && e.getOperationResult().isSuccess()) {
			FormOperate formOperate = (FormOperate) e.getSource();
			// A successful audit shows the backflush message, if the operation left one, and then
			// reloads the bill.
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				this.getView().showTipNotification(backflushInfo);
			}
			this.getView().invokeOperation("refresh");
		} else if ("unaudit".equals(e.getOperateKey())
		                || "unbackflush".equals(e.getOperateKey())
		                || "updatebfstatus".equals(e.getOperateKey())) {
			this.getView().invokeOperation("refresh");
		} else if ("save".equals(operateKey) || "unsubmit".equals(operateKey)) {
			this.lockBfRow();
		}

		if ("submit".equals(operateKey)) {
			// After submit the requirement types are updated through RequireTypeUtil, and the grid
			// is redrawn to show them.
			RequireTypeUtil.updateRequireType(this.getModel(), this.getView());
			this.getView().updateView("billentry");
		}

	}

	/**
	 * 设置页面行锁定，解锁。
	 */
	private void setCellEnable() {
		IDataModel model = this.getModel();

		int rowCount = model.getEntryRowCount("billentry");

		IFormView view = this.getView();
		Boolean hasSrc = false;
		for (int i = 0; i < rowCount; i++) {

			// Any row with a non-empty srcbillnumber marks the bill as sourced, which locks
			// productionorg at the end.
			if (!"".equals(model.getValue("srcbillnumber", i))) {
				hasSrc = true;
			}
			// For a hand-added row, producedept is locked, and auxpty, lotnumber and the two dates
			// are locked when the material does not use them or no material is set. This method
			// only disables and never re-enables.
			if ((boolean) model.getValue("isadd", i)) {
				DynamicObject materialInv = (DynamicObject) model.getValue("material", i);
				getView().setEnable(false, i, "producedept");
				if (materialInv != null) {

					DynamicObject material = materialInv.getDynamicObject("masterid");
					Boolean isuseauxpty = material.getBoolean("isuseauxpty");
					if (!isuseauxpty) {
						getView().setEnable(false, i, "auxpty");
					}
					Boolean enablelot = materialInv.getBoolean("enablelot");
					if (!enablelot) {
						getView().setEnable(false, i, "lotnumber");
					}
					Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
					if (!enableshelflifemgr) {
						getView().setEnable(false, i, "producedate");
						getView().setEnable(false, i, "expirydate");
					}
				} else {
					getView().setEnable(false, i, "auxpty");
					getView().setEnable(false, i, "lotnumber");
					getView().setEnable(false, i, "producedate");
					getView().setEnable(false, i, "expirydate");

				}

				// 设置库位是否可编辑
				DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", i);
				if (warehouse != null) {
					Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
					if (!isopenlocation) {
						getView().setEnable(false, i, "location");
					}
				} else {
					getView().setEnable(false, i, "location");
				}

			} else {
				// A row that was not added by hand has material, product type, work order, track
				// number and configured code locked.
				this.setControlState(Boolean.valueOf(false), i);
			}
		}
		// 有来源单据时不能修改生产组织
		view.setEnable(Boolean.valueOf(!hasSrc), "productionorg");
	}

	/**
	 * 操作前，校验复制、删行和新增行，倒冲操作时打开倒冲界面
	 *
	 * @param e
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");

		// A bill with any sourced row cannot be copied; the operation is cancelled with a tip.
		if ("copy".equals(operateKey) && !this.allowCopy()) {
			view.showTipNotification(ResManager.loadKDString("关联单据生成的“完工入库单”不允许复制。",
			                "ManuFactureorderInWarehsBillEdit_11", "scmc-mm-mdc",
			                new Object[0]));
			e.setCancel(true);
			return;
		}

		if ("deleterow".equals(operateKey)) {
			// Guards afterDoOperation, which reads the first selected row without a check.
			if (entryGrid.getSelectRows().length == 0) {
				view.showTipNotification(ResManager.loadKDString(
				                "请选中需要删除的分录。",
				                "ManuFactureorderInWarehsBillEdit_16", "scmc-mm-mdc",
				                new Object[0]));
				e.setCancel(true);
				return;
			}
		} else if ("newentry".equals(operateKey)
		                && isNull(model.getValue("productionorg"))) {
			view.showTipNotification(ResManager.loadKDString(
			                "生产组织为空，不能新增行。",
			                "ManuFactureorderInWarehsBillEdit_17", "scmc-mm-mdc",
			                new Object[0]));
			e.setCancel(true);
			return;
		}

		// Opens the backflush form for this bill number and production org; domain "E" uses
		// im_mdc_propbackflushform. The operation itself is not cancelled.
		if ("backflushout".equals(operateKey) || "rebackflushout".equals(operateKey)) {
			List<String> billnos = new ArrayList<String>(1);
			billnos.add(this.getModel().getValue("billno").toString());
			String name = this.getModel().getDataEntity().getDataEntityType().getName();

			String productiondomain = (String) this.getModel().getValue("productiondomain");
			String backFlushFormid = "im_mdc_backflushform";
			if ("E".equals(productiondomain)) {
				backFlushFormid = "im_mdc_propbackflushform";
			}
			BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(
			                billnos, ((DynamicObject) this.getModel().getValue("productionorg"))
			                                .getPkValue(), backFlushFormid);
			// The entity name tells the opened form which bill type it works on.
			showParameter.setCustomParam("billType", name);
			this.getView().showForm(showParameter);
		}

	}

	/**
	 * 解决工单为null时的各种比较
	 *
	 * @param obj
	 */
	private boolean isNull(Object obj) {
		// Blank or whitespace-only strings count as null as well; any other object counts only
		// when it is null.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		}
		return obj == null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fileName = evt.getProperty().getName();

		if ("productionorg".equals(fileName)) {
			// Picking a production org needs an inbound org; without one the picker is cancelled.
			if (this.isNull(this.getModel().getValue("org"))) {
				this.getView()
				                .showTipNotification(ResManager.loadKDString("请录入“入库组织”。",
				                                "ManuFactureorderInWarehsBillEdit_9",
				                                "scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);

				return;
			}
			DynamicObject obj = (DynamicObject) this.getModel().getValue("org");

			// Orgs linked from the inbound org through org type "05" and relation "10" are the
			// parents whose children may be chosen.
			List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", (Long) obj.getPkValue(),
			                "10");
			long bizID = 15;// 业务视图
			ORM orm = ORM.create();
			// Children under those parents in the default business view, view 15, form the
			// candidate list.
			QFilter filter = new QFilter("parent.id", "in", idList);
			QFilter filter2 = null;
			filter2 = new QFilter("view", "=", bizID);

			QFilter filter3 = new QFilter("view.isdefault", "=", "1");
			String selSql = null;
			QFilter[] filters = null;
			selSql = "id,org.id";
			filters = new QFilter[] { filter, filter2, filter3 };
			List<DynamicObject> dcs = orm.query("bos_org_structure", selSql, filters);
			HashSet<Long> set = new HashSet<>();
			// A producing inbound org is offered as well. For example, a producing org 1 with
			// children 2 and 3 gives the filter id in {1, 2, 3}.
			if (obj.getBoolean("fisproduce")) {
				set.add((Long) obj.getPkValue());
			}
			for (int i = 0; i < dcs.size(); i++) {

				set.add((Long) dcs.get(i).get("org.id"));
			}

			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters()
			                .add(new QFilter("id", "in", set));

		}
		if ("material".equals(fileName)) {
			ORM orm = ORM.create();
			// Offers only materials whose manufacturing info is marked joint product, has status
			// "C" and is enabled, matched by master id.
			QFilter filter = new QFilter("isjointproduct", "=", Boolean.TRUE);

			QFilter filter2 = new QFilter("status", "=", "C");

			QFilter filter3 = new QFilter("enable", "=", Boolean.TRUE);
			String selSql = null;
			QFilter[] filters = null;
			selSql = "id,masterid";
			filters = new QFilter[] { filter, filter2, filter3 };
			List<DynamicObject> dcs = orm.query("bd_materialmftinfo", selSql, filters);
			HashSet<Long> set = new HashSet<>();
			for (int i = 0; i < dcs.size(); i++) {

				set.add((Long) dcs.get(i).get("masterid"));
			}

			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters()
			                .add(new QFilter("masterid", "in", set));

		}

		if ("producedept".equals(fileName)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("productionorg");
			// With no production org the lookup runs with id 0. An empty result adds no filter, so
			// every department is offered.
			Long orgId = 0L;
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
			if (!toOrg.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters()
				                .add(new QFilter("id", "in", toOrg));
			}

			// Shows departments below the listed ones as well, and allows only one to be picked.
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE); // 包含所有下级
			listShowParameter.setMultiSelect(false);

		}

		if ("wbs".equals(fileName)) {
			wbsBeforeF7Select(evt);
		}

		if ("shipper".equals(fileName)) {
			shipperBeforeF7Select(evt);
		}
	}

	private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		// The WBS list depends on the project of the current grid row.
		int index = model.getEntryCurrentRowIndex("billentry");
		DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("billentry", index);
		DynamicObject bdProject = entryRow.getDynamicObject("project");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (bdProject != null) {
			String projectNumber = bdProject.getString("number");
			ArrayList<Long> idList = new ArrayList<>();
			// Asks the bd service for the project's WBS list; only entries with a wbsId are kept.
			try {
				// 调用接口查询wbs
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
				                .invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs",
				                                new Object[] { projectNumber, null, null, null,
				                                                null });
				Boolean isSuccess = (Boolean) resultMap.get("success");
				if (isSuccess) {
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap
					                .get("data");
					for (Map<String, Object> stringObjectMap : dataList) {
						if (stringObjectMap.get("wbsId") != null) {
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				} else {
					// A failed call shows the service's errorMsg; an exception is only logged. In
					// both cases idList stays empty.
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				logger.error(ResManager.loadKDString("wbs服务调用失败。",
				                "ManuFactureorderInWarehsBillEdit_20", "scmc-mm-mdc",
				                new Object[0]));
			}
			// setFilter replaces any existing list filter, so only the collected ids remain; with
			// no project, no WBS filter is set.
			QFilter qFilter = new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}

		showParameter.setMultiSelect(false);// 项目wbs单选
	}

	private void shipperBeforeF7Select(BeforeF7SelectEvent e) {
		ArrayList<Object> array = new ArrayList<>();
		DynamicObject invorg = (DynamicObject) this.getModel().getValue("org");
		// Without an inbound org the shipper list is not limited.
		if (invorg == null) {
			return;
		}
		Long orgId = ((Long) invorg.getPkValue());

		// 货主
		List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
		array.addAll(ownerArray);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters()
		                .add(new QFilter("id", "in", array));

	}

	private void setEntryRowData(int row) {
		IDataModel model = this.getModel();
		// Defaults for a hand-added row; isadd true makes setCellEnable and the qty branch treat
		// it as added by hand.
		model.setValue("qualitystatus", "A", row);
		model.setValue("receivalqty", 0, row);
		model.setValue("receivedqty", 0, row);
		model.setValue("isadd", true, row);

	}

	/**
	 * 分录关联了来源单据时不允许复制
	 * 
	 * @return
	 */
	private boolean allowCopy() {
		// Returns false at the first row with a non-empty srcbillnumber, and true only when no row
		// has one.
		int count = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < count; i++) {
			String srcBillNumber = (String) this.getModel().getValue("srcbillnumber", i);
			if (!srcBillNumber.isEmpty()) {
				return Boolean.FALSE.booleanValue();
			}
		}

		return Boolean.TRUE.booleanValue();
	}


	/**
	 * Unlike setCellEnable, it both enables and disables, so a copied row gets the editability its
	 * material allows.
	 */
	private void setEnableByMaterialMDC(DynamicObject entry, int index, IFormView view) {
		DynamicObject stockMaterial = entry.getDynamicObject("material");
		if (stockMaterial == null) {
			return;
		}
		DynamicObject material = null;
		// The row's material must be a material-strategy object with masterid; a plain bd_material
		// or a missing master throws.
		if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {
			material = stockMaterial.getDynamicObject("masterid");
		}
		if (material == null) {
			throw new KDBizException(ResManager.loadKDString(
			                "元数据配置有误：物料策略需引用物料“启用辅助属性 /isuseauxpty”属性。",
			                "ManuFactureorderInWarehsBillEdit_12", "scmc-mm-mdc", new Object[0]));
		}

		boolean isUseAuxpty = material.getBoolean("isuseauxpty");
		view.setEnable(Boolean.valueOf(isUseAuxpty), index, "auxpty");

		DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
		// The second-unit quantity is editable only when the master has an auxiliary unit.
		view.setEnable(Boolean.valueOf(unit2nd != null), index, "qtyunit2nd");

		boolean enableLot = stockMaterial.getBoolean("enablelot");
		view.setEnable(Boolean.valueOf(enableLot), index, "lotnumber");

		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		// A missing warehouse counts as having no location management.
		boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
		view.setEnable(Boolean.valueOf(isopenlocation), index, "location");

		// 按物料保质期管理设置日期可编辑性
		boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, "producedate");
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, "expirydate");

	}

	/**
	 * 设置控件状态
	 * 
	 * @param flag
	 *            需要设置的状态
	 */
	private void setControlState(Boolean flag, int index) {
		// Switches the five order-link fields of one row together.
		getView().setEnable(flag, index,
		                new String[] { "material", "producttype", KEY_MANUBILL, "tracknumber",
		                                "configuredcode" });
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entityName = e.getEntryProp().getName();
		// Only "billentry" rows get the settlement org; one lookup serves all rows added by the
		// event.
		if ("billentry".equals(entityName)) {
			// 新增分录时从单据头生产组织中获取结算组织
			DynamicObject obj = (DynamicObject) this.getModel().getValue("productionorg");
			// With no production org, the new rows keep whatever settlement org they already had.
			if (!isNull(obj)) {
				Long settleOrgId = getSettleOrgIdByMftOrg(obj.getLong("id"));
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					this.getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
				}
			}
		}
	}

	/**
	 * 分录已经倒冲的，不允许删行
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		EntryProp entryProp = e.getEntryProp();
		if (!"billentry".equals(entryProp.getName())) {
			return;
		}
		// Only saved rows, with a non-empty id, can be referenced by an outbound bill, so unsaved
		// rows are never blocked.
		int[] rowIndexs = e.getRowIndexs();
		Set<Long> entryIds = new HashSet<>(16);
		for (int rowIndex : rowIndexs) {
			DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			Long entryId = entry.getLong("id");
			if (MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		if (entryIds.isEmpty()) {
			return;
		}
		Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);
		List<String> errMsgLs = new ArrayList<>(16);
		// Each blocked row adds its 1-based row number and the outbound bill number. For example,
		// blocked rows 0 and 2 give messages for rows 1 and 3, and the deletion of every selected
		// row is cancelled.
		for (int rowIndex : rowIndexs) {
			DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			Long entryId = entry.getLong("id");
			if (!MDCDyObjUtil.isNotEmptyId(entryId)) {
				continue;
			}
			Map<String, Object> data = dataMap.get(entryId);
			if (data != null) {
				// 不允许删除
				String msg = String.format(ResManager.loadKDString(
				                                "第%1$s行分录已经倒冲，倒冲领料单编号“%2$s”不允许删除。",
				                                "ManuFactureorderInWarehsBillEdit_19",
				                                "scmc-mm-mdc", new Object[0]),
				                (rowIndex + 1), data.get("outBillNo"));
				errMsgLs.add(msg);
			}
		}
		if (!errMsgLs.isEmpty()) {
			StringBuilder errSb = new StringBuilder();
			for (String errMsg : errMsgLs) {
				errSb.append(errMsg).append("\n");
			}
			this.getView().showTipNotification(errSb.toString());
			e.setCancel(true);
		}
	}

	/**
	 * 获取出库单信息
	 * 
	 * @param entryIds
	 *            入库单分录id集合
	 * @return
	 */
	private Map<Long, Map<String, Object>> getOutDataMap(Set<Long> entryIds) {
		// Uses one query for all ids, keyed by the referenced inbound row id. When several
		// outbound rows reference one id, the last one read is kept.
		Map<Long, Map<String, Object>> dataMap = new HashMap<>(16);
		String algoKey = "query-im_mdc_mftproorder";
		QFilter filter = new QFilter("billentry.srcbillentryid", QCP.in, entryIds);
		// try-with-resources closes the DataSet even when reading fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
		                "im_mdc_mftproorder", "id,billno,billentry.srcbillentryid",
		                new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> data = new HashMap<>(16);
				Long outBillId = row.getLong("id");
				String billNo = row.getString("billno");
				Long srcbillentryid = row.getLong("billentry.srcbillentryid");
				data.put("outBillId", outBillId);
				data.put("outBillNo", billNo);
				dataMap.put(srcbillentryid, data);
			}
		}
		return dataMap;
	}

	/**
	 * 将已发生倒冲的行锁定
	 */
	private void lockBfRow() {
		// 获取已保存的单据行id
		Set<Long> entryIds = new HashSet<>(16);
		// Only saved rows can be linked, so unsaved ones are skipped and an all-new bill returns
		// at once.
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
		for (DynamicObject entry : entryColl) {
			Long entryId = entry.getLong("id");
			if (MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		if (entryIds.isEmpty()) {
			return;
		}

		// Every field a user could change on a backflushed row; the whole list is locked on each
		// such row.
		List<String> lockFields = new ArrayList<>(16);
		lockFields.add("material");
		lockFields.add("auxpty");
		lockFields.add("producttype");
		lockFields.add("qualitystatus");
		lockFields.add("manubill"); // 生产工单
		lockFields.add("producedept"); // 生产部门
		lockFields.add("shift");
		lockFields.add("qty");
		lockFields.add("lotnumber"); // 批号
		lockFields.add("producedate"); // 生产日期
		lockFields.add("ecostcenter"); // 承担成本中心
		lockFields.add("expirydate"); // 有效期至

		lockFields.add("warehouse");
		lockFields.add("location");
		lockFields.add("outinvtype");
		lockFields.add("outinvstatus");

		lockFields.add("outowner");
		lockFields.add("outkeeper");
		lockFields.add("invtype");
		lockFields.add("invstatus");
		lockFields.add("owner");
		lockFields.add("keeper");

		lockFields.add("configuredcode");
		lockFields.add("tracknumber");
		lockFields.add("project");
		lockFields.add("price");
		lockFields.add("amount");

		lockFields.add("workcenterid");
		lockFields.add(KEY_WORKCENTER);

		lockFields.add("downreturnqty");
		lockFields.add("entrycomment");

		// Rows found in the outbound bills are the backflushed ones.
		Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);
		for (DynamicObject entry : entryColl) {
			Long entryId = entry.getLong("id");
			if (!MDCDyObjUtil.isNotEmptyId(entryId)) {
				continue;
			}
			Map<String, Object> data = dataMap.get(entryId);
			if (data != null) {
				// 锁行
				int seq = entry.getInt("seq");
				// The grid index is seq - 1, so a row with seq 4 locks index 3; seq must be
				// 1-based and follow the grid order.
				getView().setEnable(false, seq - 1, lockFields.toArray(new String[0]));
			}
		}
	}


	/**
	 * 需求类型联动：按生产工单行带出跟踪号、项目和wbs
	 * @param currentSelectIndex
	 */
	private void requireTypeCarryValue(int currentSelectIndex) {
		DynamicObject manuinBillEntry = (DynamicObject) this.getModel().getEntryRowEntity("billentry", currentSelectIndex);
		DynamicObject requireType = manuinBillEntry.getDynamicObject("requiretype");
		// Only production domain "A" carries trace values; for other domains the fields are not
		// cleared either.
		if(!"A".equals(this.getModel().getValue("productiondomain"))) {
			return;
		}
		//先清空跟踪号、项目和wbs，再按工单行重新带值
		this.getModel().setValue("tracknumber", null, currentSelectIndex);
		this.getModel().setValue("project", null, currentSelectIndex);
		this.getModel().setValue("wbs", null, currentSelectIndex);
		long manuentryid = (long) this.getModel().getValue(KEY_MANUENTRYID, currentSelectIndex);
		// Finds the pom_mftorder that contains the row's order-row id; with id 0 none is expected,
		// and the method stops after the clearing.
		DynamicObject order = BusinessDataServiceHelper.loadSingle("pom_mftorder",
				"treeentryentity,tracknumber,bdproject,wbs",
				new QFilter[] { new QFilter("treeentryentity.id", QCP.equals, manuentryid) });
		if (order == null) {
			return;
		}

		DynamicObjectCollection treeEntries = order.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject orderEntry : treeEntries) {
			long entryId = orderEntry.getLong("id");
			// Only the matching tree entry is used, and the trace values are set only when the row
			// has a material.
			if (entryId == manuentryid) {
				//物料不为空时按需求类型带出跟踪信息
				DynamicObject material = manuinBillEntry.getDynamicObject("material");
				if(material != null) {
					RequireTypeUtil.setTraceValue(requireType,orderEntry,manuinBillEntry);
				}

				//更新页面字段值
				if(manuinBillEntry.containsProperty("tracknumber")) {
					getView().updateView("tracknumber", currentSelectIndex);
				}
				if(manuinBillEntry.containsProperty("project")) {
					getView().updateView("project", currentSelectIndex);
				}
				if(manuinBillEntry.containsProperty("wbs")) {
					getView().updateView("wbs", currentSelectIndex);
				}

			}
		}

	}

}
