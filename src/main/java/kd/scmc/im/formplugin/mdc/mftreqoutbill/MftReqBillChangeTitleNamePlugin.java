/*
 * Adjusts an outsourced-process material bill form as it loads and is edited. After binding, it
 * sets the form title from the billFormId custom parameter of the parent list, and it hides the
 * process-route columns unless productiondomain is A or E. New billentry rows get a manftechtype
 * chosen by the application id, and the manftechentryid picker shows only process entries of the
 * row's manufacturing order. Picking a process entry loads that record from the entity named by
 * getEntityName and copies its operation fields into the same row. A successful submit refreshes
 * the view.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftReqBillChangeTitleNamePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 动态设置单据标题名称
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {
			
			ListShowParameter formShowParameter = (ListShowParameter) parentView.getFormShowParameter();
			// Any billFormId other than the three handled values, including a missing one, leaves
			// the title unchanged.
			Object billFormId = formShowParameter.getCustomParams().get("billFormId");
			if ("im_outmdc_mftproorder".equals(billFormId)) {
				getView().setFormTitle(
						new LocaleString(ResManager.loadKDString("工序委外领料单", "MftReqBillChangeTitleNamePlugin_1", "scmc-mm-mdc", new Object[0])));
			} else if ("im_outmdc_mftreturnorder".equals(billFormId)) {
				getView().setFormTitle(
						new LocaleString(ResManager.loadKDString("工序委外退料单", "MftReqBillChangeTitleNamePlugin_2", "scmc-mm-mdc", new Object[0])));
			} else if ("im_outmdc_mftfeedorder".equals(billFormId)) {
				getView().setFormTitle(
						new LocaleString(ResManager.loadKDString("工序委外补料单", "MftReqBillChangeTitleNamePlugin_3", "scmc-mm-mdc", new Object[0])));
			}
		}
		// Runs after the title logic on every bind, so the column state follows the
		// productiondomain value already loaded into the model.
		setEntryEnableByMatrialType();
	}

	// 根据制单域设置字段可编辑性展示
	private void setEntryEnableByMatrialType() {
		Object materialtype = this.getModel().getValue("productiondomain");
		// A and E are the only domains that getEntityName maps to a process-route entity. For them
		// the empty branch keeps the columns as designed.
		if (Objects.equals(materialtype, "A") || Objects.equals(materialtype, "E")) {
		} else {
			// Hiding the columns does not lock rows already in billentry, so each existing row
			// index is also disabled. Rows added later are not touched here.
			this.getView().setVisible(Boolean.FALSE, new String[] { "manftechtype", "manftechentryid" });
			DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
			for (int i = 0; i < billEntrys.size(); ++i) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "manftechtype", "manftechentryid" });
			}
		}
	}

	/**
	 * Only the submit operation is handled; every other operation key falls through the switch.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "submit":
			submitOp(afterDoOperationEventArgs);
			break;
		}
	}

	private void submitOp(AfterDoOperationEventArgs af) {
		boolean success = af.getOperationResult().isSuccess();
		if (success) {
			// Reloads the bill after a successful submit so the view shows the saved state; a
			// failed submit leaves the form as it is.
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control may be absent from the layout, so the listener is added only when it exists.
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("manftechentryid");
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * This listener is attached only to the manftechentryid control in registerListener, so that
	 * is the only key it normally sees.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		switch (fieldKey) {
		case "manftechentryid":
			manftechentryidBeforeF7Select(beforeF7SelectEvent);
			break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entityName = e.getEntryProp().getName();
		switch (entityName) {
		case "billentry":
			// 设置工艺资源类型
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// The application id decides the F7 entity stored in each new row: pom gives
			// im_mdc_manftech_f7, prop gives im_mdc_manftechf7, and any other app stores an empty
			// string.
			String appId = getView().getFormShowParameter().getAppId();
			String manftechtype = "";
			if (StringUtils.equals(appId, "pom")) {
				manftechtype = "im_mdc_manftech_f7";
			} else if (StringUtils.equals(appId, "prop")) {
				manftechtype = "im_mdc_manftechf7";
			}
			// Every row of the batch gets the same value, so adding three rows at once sets all
			// three.
			for (RowDataEntity row : rowDataEntities) {
				this.getModel().setValue("manftechtype", manftechtype, row.getRowIndex());
			}
			break;
		}
	}

	private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int row = e.getRow();
		String orderno = (String) model.getValue("manubill", row);
		String orderentryseq = (String) model.getValue("manuentry", row);
		// An empty name means productiondomain is neither A nor E. In that case the picker is
		// cancelled with a notice before any filter is built.
		String entityName = getEntityName();
		if (entityName.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("抱歉，工序信息编辑暂不支持委外业务。",
					"MdcApplyBillEditTplPlugin_9", "scmc-mm-mdc", new Object[0]));
			e.setCancel(true);
			return;
		}
		if (!StringUtils.isEmpty(orderentryseq) && !StringUtils.isEmpty(orderno)) {
			QFilter qFilter = null;
			Object orderentryid = model.getValue("manuentryid", row);
			// Without a stored manuentryid, the entry is matched by order bill number plus entry
			// sequence; with one, it is matched directly by that id.
			if (Objects.isNull(orderentryid)) {
				qFilter = (new QFilter("entrymftentryseq.headbillno", "=", orderno))
						.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));
			} else {
				qFilter = new QFilter("entrymftentryseq", "=", orderentryid);
			}
			qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().setFilter(qFilter);
		} else {
			// row is zero based, so the notice shows row + 1; the first entry row reads as row 1.
			this.getView().showTipNotification(String
					.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
							"MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]),
					new Object[] { row + 1 }));
			e.setCancel(true);
		}
	}

	/**
	 * Collects the primary keys of all new values first, so the process records load in one cached
	 * query instead of one query per row.
	 */
	private void manftechentryidPropertyChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		Set<Object> ids = new HashSet<Object>(16);
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (!Objects.isNull(newValue)) {
				ids.add(getPkValue(newValue));
			}
		}

		String entityName = getEntityName();
		// When productiondomain is not A or E, the method returns without clearing anything, so
		// previously copied operation fields remain.
		if (entityName.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> queryData = new HashMap<Object, DynamicObject>();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			// If every new value is null, ids stays empty, no query runs and queryData stays an
			// empty map.
			queryData = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
		}

		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			// A null new value, or an id that was not found, gives no record. For example,
			// clearing the field on row 2 resets all eight operation fields on row 2 to null.
			DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
			if (Objects.isNull(dynamicObject)) {
				this.getModel().setValue("processseq", (Object) null, rowIndex);
				this.getModel().setValue("oprno", (Object) null, rowIndex);
				this.getModel().setValue("workprocedureid", (Object) null, rowIndex);
				this.getModel().setValue("operationdesc", (Object) null, rowIndex);
				this.getModel().setValue("oprworkcenter", (Object) null, rowIndex);
				this.getModel().setValue("workstation", (Object) null, rowIndex);
				this.getModel().setValue("machiningtype", (Object) null, rowIndex);
				this.getModel().setValue("supplier", (Object) null, rowIndex);
			} else {
				// processseq is filled from oprparent and workprocedureid from oproperation; the
				// other six fields copy properties of the same name.
				this.getModel().setValue("processseq", dynamicObject.get("oprparent"), rowIndex);
				this.getModel().setValue("oprno", dynamicObject.get("oprno"), rowIndex);
				this.getModel().setValue("workprocedureid", dynamicObject.get("oproperation"), rowIndex);
				this.getModel().setValue("operationdesc", dynamicObject.get("oprdescription"), rowIndex);
				this.getModel().setValue("oprworkcenter", dynamicObject.get("oprworkcenter"), rowIndex);
				this.getModel().setValue("workstation", dynamicObject.get("workstation"), rowIndex);
				this.getModel().setValue("machiningtype", dynamicObject.get("machiningtype"), rowIndex);
				this.getModel().setValue("supplier", dynamicObject.get("supplier"), rowIndex);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "manftechentryid":
			manftechentryidPropertyChange(e);
			break;
		}
	}

	/**
	 * The change set may carry a whole DynamicObject or just its key; both are reduced to the key
	 * so that lookups in ids and queryData match. Any other value, null included, is returned
	 * unchanged.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}

	/**
	 * 获取工艺路线实体编码
	 */
	private String getEntityName() {
		// Returns im_mdc_manftech_f7 for A, im_mdc_manftechf7 for E and an empty string otherwise.
		// Both callers treat the empty string as an unsupported domain.
		Object materialtype = this.getModel().getValue("productiondomain");
		String res = "";
		if (Objects.equals("A", materialtype)) {
			res = "im_mdc_manftech_f7";
		} else if (Objects.equals("E", materialtype)) {
			res = "im_mdc_manftechf7";
		}
		return res;
	}
}
