/*
 * Edits the component lines of outsourced-process issue, return and feed bills. Clicking the
 * materialreplace text field first checks the row's manubill, then opens a list of stock entries
 * filtered by mainbillid. The close callback writes the chosen entry's material, entry id,
 * sequence and stock bill number back into the current row. propertyChanged keeps these fields
 * consistent: clearing materialreplace clears the linked stock fields, and changing manubill
 * clears materialreplace. It also copies owner and keeper types from invscheme when outinvtype
 * changes, stamps the entity name into billentity for new bills, and resolves operator ids on
 * import from operator and group number pairs.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

/**
 * 工序委外领料|退料|补料组件明细编辑插件
 */
public class MftReqOutBillComponentsEdit extends AbstractBillPlugIn implements ClickListener {
	
	// 执行替代料
	public static final String ENTITY_MATERIALREPLACE = "materialreplace";
	/**
	 * These billentry field keys hold the chosen replacement material and its source stock entry;
	 * they are cleared together when materialreplace is blank.
	 */
	public static final String ENTITY_MATERIALREP = "materialrep";
	public static final String ENTITY_STOCKENTRYID = "stockentryid";
	public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
	public static final String ENTITY_ENTITY = "billentry";
	/**
	 * KEY_STOCK_BILL and ENTITYID_MATERIALREPLACE_F7 are used for the feed order bill type. Every
	 * other bill type uses KEY_OUTSTOCK_BILL and ENTITYID_OUTMATERIALREPLACE_F7.
	 */
	public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
	public static final String KEY_STOCK_BILL = "pom_mftstock";
	public static final String ENTITY_MANUBILL = "manubill";
	public static final String ENTITY_STOCKBILLNO = "stockbillno";
	public static final String ENTITYID_MATERIALREPLACE_F7="im_mdc_mftstockf7";
	public static final String ENTITYID_OUTMATERIALREPLACE_F7="im_mdc_outmftstockf7";


	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册执行替代控件监听
		TextEdit materialReplaceEdit = this.getView().getControl(ENTITY_MATERIALREPLACE);
		// The control is cast and used without a null check, so the form layout must contain
		// materialreplace.
		materialReplaceEdit.addClickListener(this);
	}


	/**
	 * 设置单据实体名
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置本次业务对象
		String billEntityName = getModel().getDataEntity().getDataEntityType().getName();
		// Stores the entity type name of the current bill, so the record shows which of the bill
		// types using this plugin it belongs to.
		getModel().setValue("billentity", billEntityName);
	}

	
	/**
	 * 处理导入时操作人是否相同问题
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// 导入数据的所有操作人、操作组编码
		Set<String> operatornumbers = new HashSet<>(sourceDataList.size());
		Set<String> operatorgroups = new HashSet<>(sourceDataList.size());
		// 获取操作人-操作组 是否存在
		Map<String, Long> operatorAndGroup2Id = new HashMap<>(sourceDataList.size());
		for(Map<String, Object> sourceData : sourceDataList) {
			// 操作人
			Map<String, Object> operatorMap = (Map<String, Object>)sourceData.get("operator");
			if(operatorMap != null && operatorMap.get("operatornumber") != null) {
				operatornumbers.add(operatorMap.get("operatornumber").toString());
			}
			// 操作组
			Map<String, Object> operatorgroupMap = (Map<String, Object>)sourceData.get("operatorgroup");
			if(operatorgroupMap != null && operatorgroupMap.get("number") != null) {
				operatorgroups.add(operatorgroupMap.get("number").toString());
			}
		}
		
		List<QFilter> qfilters = new ArrayList<>(2);
		// Both filters go into a single query, so it reads only bd_operator rows whose operator
		// number and group number are both among the imported values.
		qfilters.add(new QFilter("operatornumber", "in", operatornumbers));
		qfilters.add(new QFilter("opergrpnumber", "in", operatorgroups));
		// try-with-resources closes the DataSet after the loop, including when reading fails.
		try (DataSet dataset = QueryServiceHelper.queryDataSet("initImportData", 
				"bd_operator", "id,operatornumber,opergrpnumber", qfilters.toArray(new QFilter[0]), null);) {
			for(Row row : dataset) {
				String operatornumber = row.getString("operatornumber");
				String opergrpnumber = row.getString("opergrpnumber");
				if(StringUtils.isNotEmpty(operatornumber) && StringUtils.isNotEmpty(opergrpnumber)) {
					// The key joins the two numbers with a hyphen, so operator 001 in group G1
					// becomes "001-G1". A later row with the same pair replaces the earlier id.
					operatorAndGroup2Id.put(operatornumber + "-" + opergrpnumber, row.getLong("id"));
				}
			}
		}
		
		// 如果获取操作人-操作组有存在，才计算归属
		if(!operatorAndGroup2Id.isEmpty()) {
			for(Map<String, Object> sourceData : sourceDataList) {
				// 获取当前导入数据的操作人、操作组
				Map<String, Object> operatorMap = (Map<String, Object>)sourceData.get("operator");
				Map<String, Object> operatorgroupMap = (Map<String, Object>)sourceData.get("operatorgroup");
				
				if(operatorMap != null && operatorMap.get("operatornumber") != null 
						&& operatorgroupMap != null && operatorgroupMap.get("number") != null) {
					String key = operatorMap.get("operatornumber").toString() + "-" + operatorgroupMap.get("number").toString();
					// Only a row whose exact pair was found gets an id written into its operator
					// map; other rows keep what they carried.
					if(operatorAndGroup2Id.get(key) != null) {
						operatorMap.put("id", operatorAndGroup2Id.get(key));
					}
				}
			}
		}
	}

	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		Control con = (Control) source;
		String key = con.getKey();
		if (key.equals(ENTITY_MATERIALREPLACE)) {
			// The row comes from the current entry index, the same index closedCallBack later
			// writes to.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
			String manubill = (String) getModel().getValue(ENTITY_MANUBILL, entryCurrentRowIndex);
			String name = getModel().getDataEntityType().getName();
			if (StringUtils.isBlank(manubill)) {
				String orderNoName=queryName(ENTITY_MANUBILL,name);
				// Only %2$s appears in the template, so the notice names the manubill field by its
				// display name from queryName.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择“%2$s”。", "MftReqOutBillComponentsEdit_0", "scmc-mm-mdc", new Object[0]), Integer.valueOf(entryCurrentRowIndex+1), orderNoName));
				evt.setCancel(true);
				return;
			}
			// mainbillid is read from the bill header and used as the entryid filter of the stock
			// list.
			Long mainbillid = (Long) getModel().getValue("mainbillid");
			String stockName=ENTITYID_OUTMATERIALREPLACE_F7;
			if(StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
				stockName=ENTITYID_MATERIALREPLACE_F7;
			}
			QFilter qfList = new QFilter("entryid", "=", mainbillid);
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
			// The action id equals ENTITY_MATERIALREPLACE, so closedCallBack can tell this list's
			// return apart from other callbacks.
			CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qfList.toArray()));
			getView().showForm(showParameter);
		}
	}

	/**
	 * 属性变化
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 根据属性变化动态处理表单值
		EntryGrid entryGrid = this.getView().getControl(ENTITY_ENTITY);
		// Changes are ignored when no grid row is selected, and only the first entry of the change
		// set supplies the row index.
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String key = e.getProperty().getName();
		if (ENTITY_MATERIALREPLACE.equals(key)) {
			String materialreplace = (String) getModel().getValue(ENTITY_MATERIALREPLACE, rowIndex);
			// A blank replacement material means the link to a stock entry is gone, so the four
			// linked fields are cleared on the same row.
			if (StringUtils.isBlank(materialreplace)) {
				// 程序触发
				this.getModel().setValue(ENTITY_MATERIALREP, null, rowIndex);
				this.getModel().setValue(ENTITY_STOCKENTRYID, null, rowIndex);
				this.getModel().setValue(ENTITY_STOCKENTRYSEQ, null, rowIndex);
				this.getModel().setValue(ENTITY_STOCKBILLNO, null, rowIndex);
			}
			
			
		}
		
		if(ENTITY_MANUBILL.equals(key)) {
			String orderno=(String)getModel().getValue(ENTITY_MANUBILL,rowIndex);
			// 程序触发
			getModel().setValue(ENTITY_MATERIALREPLACE, null, rowIndex);
		}
		if("outinvtype".equals(key)) {// 当物料出库类型修改后，相应的出库库存所有者类型/出库保管者类型也会随之修改。
			Object outinvType = this.getModel().getValue("outinvtype",rowIndex);
			Long outinvTypeId = getDyObjId(outinvType);
			// Without an inventory scheme, the owner and keeper types are left unchanged.
			DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
			if(invScheme != null) {
				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				for(DynamicObject dyn : outInvTypeEntry) {
					Object outinvtype = dyn.get("outinvtype");
					Long dyObjId = getDyObjId(outinvtype);
					String outOwnerType = dyn.getString("outownertype1");
					String outKeeperType = dyn.getString("outkeepertype1");
					// Scheme rows whose outinvtype yields no id are skipped.
					if (dyObjId == null) continue;
					// A scheme row is copied only when both types are non-empty. If several scheme
					// rows match, the last one wins.
					if(dyObjId.equals(outinvTypeId) && !("").equals(outOwnerType) && !("").equals(outKeeperType)) {
						this.getModel().setValue("outownertype",outOwnerType,rowIndex);
						this.getModel().setValue("outkeepertype",outKeeperType,rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 根据操作key处理回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 触发开窗回调处理
		if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// Writes go to whichever entry row is current when the list closes.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
			// 设置字段值
			if (rows != null && !rows.isEmpty()) {
				Object pkValue = rows.get(0).getPrimaryKeyValue();
				String name = getModel().getDataEntityType().getName();// 获取时表名
				String stockName=ENTITYID_OUTMATERIALREPLACE_F7;
				String stock = KEY_OUTSTOCK_BILL;
				if(StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
					stockName=ENTITYID_MATERIALREPLACE_F7;
					stock = KEY_STOCK_BILL;
				}
				// The record is loaded from the same F7 entity the list showed; if it no longer
				// exists, nothing is written.
				DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingle(pkValue, stockName);
				if (mftstockf7 == null) return;
				DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");
				 DynamicObject masterid = null;
                 if(materialid != null) {
					 masterid = materialid.getDynamicObject("masterid");	 
					 if(null != masterid) {
						 String number = masterid.getString("number");
						 // materialreplace receives the number of the material master, while
						 // materialrep receives the material object itself, which may be null.
						 getModel().setValue(ENTITY_MATERIALREPLACE, number, entryCurrentRowIndex);
					 }
				 }
                 getModel().setValue(ENTITY_MATERIALREP, materialid, entryCurrentRowIndex);
				getModel().setValue(ENTITY_STOCKENTRYID, pkValue, entryCurrentRowIndex);
				getModel().setValue(ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), entryCurrentRowIndex);
				Long mainbillid = (Long) getModel().getValue("mainbillid");
				// The stock bill number comes from loading mainbillid in the stock bill entity for
				// this bill type; if no such bill exists, stockbillno is not set.
				DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(mainbillid, stock,"billno");
				if(null != stockBill) {
					getModel().setValue(ENTITY_STOCKBILLNO, stockBill.get("billno"), entryCurrentRowIndex);
				}
			}
		}
	}


	/**
	 * Returns the display name of a field of the given entity, falls back to the field key when
	 * the display name is empty, and returns null when the entity has no such field.
	 */
	public static String queryName(String field,String entityNum) {
		Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
		IDataEntityProperty iDataEntityProperty= allFieldMap.get(field);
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
	 * Reduces a DynamicObject to its id and passes a Long through. Any other value, null included,
	 * gives null, so outinvtype values of other kinds never match in propertyChanged.
	 */
	public static Long getDyObjId(Object dyObj){
		if (dyObj==null)
			return null;
		if (dyObj instanceof  DynamicObject)
			return ((DynamicObject) dyObj).getLong("id");
		if (dyObj instanceof Long)
			return (Long) dyObj;
		return null;
	}
}
