/*
 * Edit-form logic for an inbound bill whose "billentry" rows link to entries of
 * "pm_om_purorderbill" orders. The form framework calls the event overrides here. propertyChanged
 * routes each changed field to a change helper and then reruns the VAT algorithm. The F7 hooks
 * narrow lookup lists, and the new, copy and import hooks fill in defaults. Before an audit,
 * checkMaterial finds rows whose linked order row is fully received, asks the user, stores their
 * entry ids in the page cache under "compeletPk" and cancels. confirmCallBack then writes the
 * answer and starts the audit again with the option "afterconfirm" set. The only other state kept
 * is the lazily built tax algorithm.
 */
package kd.scmc.im.formplugin.mdc.ominbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.common.mdc.utils.DynamicObjDataUtil;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 委外入库单编辑界面插件
 * 
 */
public class OmInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Invoice business type id. New non-WebApi bills get it in "invoicebiztype", as does
	 * changeSupplier when the supplier yields no mapped type. changeTaxRateID also uses it as one
	 * of the two ids under which a taxpayer type "1" row copies its tax rate into the deductible
	 * rate.
	 */
	private final static Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

	/**
	 * 形式发票业务类型id
	 */
	private final static Long PROFORMA_INVOICE_BIZ = 1571047306646894592L;

	/**
	 * Built on the first call to getAlgorithm and reused for the plugin's lifetime; it is bound to
	 * this view.
	 */
	private TaxAlgorithmForForm algo = null;

	/**
	 * Written to only when the WBS service call in wbsFilter throws.
	 */
	private static Log logger =  LogFactory.getLog(OmInBillEditPlugin.class);

	/**
	 * propertyChanged and afterCopyData reach VAT recalculation only through this accessor, so the
	 * algorithm is created at most once per plugin instance.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if (algo == null) {
			algo = new TaxAlgorithmForForm(this.getView());
		}
		return algo;
	}

	@Override
	public void registerListener(EventObject e) {
		// The parent registers first. The listed keys then route F7 openings to beforeF7Select
		// below. Keys with no case in its switch, such as outowner, keeper, outkeeper,
		// entrysettleorg and project, get only the parent's handling.
		super.registerListener(e);
		FormUtils.addF7Listener(this, new String[] { "providersupplier", "receivesupplier", "invoicesupplier",
				"providerlinkman", "bizoperatorgroup", "bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
				"keeper", "outkeeper", "supplier", "taxrateid", "invoicebiztype","project","wbs"});
		// Subscribes this plugin to item clicks from the entry toolbar "advcontoolbarap".
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		// Rebinding the entry grid can reset per-row field states, so out-warehouse visibility and
		// out-location locking are applied again after each bind.
		setOutWareHouse();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the "audit" operation is inspected. Passing "B" limits the write-off prompt to
		// bills whose billstatus is "B".
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("audit".equals(operateKey)) {
			checkMaterial(args, "B");
		}
	}

	/**
	 * Returns with no effect in three cases: the scheme's transceiver type is null, that type's
	 * bizdirection is "1", or billstatus differs from allowedBillStatus. Otherwise each non-gift
	 * row whose linked order row is fully received adds a message fragment and its entry id. If
	 * any rows matched and the operation option has no "afterconfirm" variable, a Yes/No confirm
	 * with callback id "completeWriteOff" is shown, the ids are cached and the audit is cancelled.
	 */
	private void checkMaterial(BeforeDoOperationEventArgs e, String allowedBillStatus) {
		List<String> allowedMsgList = new ArrayList<String>();
		StringBuilder infoMsg = new StringBuilder();
		IDataModel bill = this.getModel();
		DynamicObject obj = bill.getDataEntity();
		StringBuilder compeletPk = new StringBuilder();
		DynamicObjectCollection entry = bill.getEntryEntity("billentry");
		String billstatus = obj.getString("billstatus");
		//出库方向的收发类型不判断
		DynamicObject transObj =obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
		if(null==transObj) {
		    return;
        }
		QFilter qFilter = new QFilter("id", "=", transObj.getPkValue());
		// Reads bizdirection for the transceiver type straight from the database, using that
		// type's own entity name, instead of reading it from the loaded reference.
		DataSet transObjSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),transObj.getDataEntityType().getName(), "bizdirection", qFilter.toArray(), null);
		while (transObjSet.hasNext()) {
			Row row = transObjSet.next();
		    /**
			 * 业务方向：0-入库，1-出库
			 */
			String bizdirection = row.getString("bizdirection");
			// The data set is closed before the early return as well as after the loop, so the
			// cursor is released on both paths.
			if("1".equals(bizdirection)) {
				transObjSet.close();
				return;
			}
		}
		transObjSet.close();
		// The status test comes after the direction query, so a bill in another status still pays
		// for that query before it returns.
		if (!allowedBillStatus.equals(billstatus)) {
			return;
		}

		// 查找完全入库关联委外订单，进行提示
		if (CollectionUtils.isNotEmpty(entry)) {
			for (DynamicObject omInEntry : entry) {
				boolean ispresent = omInEntry.getBoolean("ispresent");
				// Gift rows never reach the order lookup and are never offered for write-off.
				if (ispresent) {
					continue;
				}

				// The order is queried once per row, even when several rows share the same
				// mainbillid. The result is keyed by order entry id, which judgeOrderClosed then
				// matches against the row's mainbillentryid.
				Map<String, Map<String, Object>> map = getOmOrderData(omInEntry.getLong("mainbillid"));
				if (!MapUtils.isEmpty(map)) {
					if (judgeOrderClosed(omInEntry, map)) {
						// Each matched row adds a fragment made of the bill number and the order
						// row sequence, such as "<billno>第3行分录，". The row's own entry id goes into
						// compeletPk with a trailing comma, giving for example "101,102,".
						allowedMsgList.add(String.format(
								ResManager.loadKDString("%1$s第%2$s行分录，", "OmInBillEditPlugin_11",
										"scmc-mm-mdc", new Object[0]),
								obj.getString("billno"), omInEntry.get("mainbillentryseq")));
						compeletPk.append(omInEntry.getPkValue()).append(",");
					}
				}
			}
		}

		if (CollectionUtils.isNotEmpty(allowedMsgList)) {
			StringBuilder sb = new StringBuilder();
			// Joins the fragments in row order; the result fills the single placeholder of the
			// confirm message.
			allowedMsgList.stream().forEach(x -> sb.append(x));
			infoMsg.append(String.format(ResManager.loadKDString(
					"委外入库单“%1$s”关联的委外订单行已完全入库，是否完全核销？", "OmInBillEditPlugin_12",
					"scmc-mm-mdc", new Object[0]), sb));

			FormOperate source = (FormOperate) e.getSource();
			RefObject<String> afterConfirm = new RefObject();
			// confirmCallBack sets "afterconfirm" when it starts the audit again. Its presence
			// means the user has already answered, so the second audit skips the prompt instead of
			// looping.
			if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
				ConfirmCallBackListener listener = new ConfirmCallBackListener("completeWriteOff", this);
				this.getView().showConfirm(infoMsg.toString(), MessageBoxOptions.YesNo, listener);
				// The ids reach confirmCallBack through the page cache. Each new prompt overwrites
				// the previous value.
				this.getPageCache().put("compeletPk", compeletPk.toString());
				e.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Returns a map from order entry id (as a string) to that row's inbound, returned and
	 * lower-limit base quantities and its row close status. The header closestatus is copied into
	 * every row map. Each row of the query yields one entry, so an order with no entries gives an
	 * empty map, and checkMaterial skips empty maps.
	 */
	private Map<String, Map<String, Object>> getOmOrderData(long pkValue) {
		QFilter qFilter = new QFilter("id", "=", pkValue);
		//查询委外订单分录数量，进行完全入库判断
		DataSet omOrderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pm_om_purorderbill",
				"closestatus,billentry.id,billentry.invbaseqty,billentry.returnbaseqty,billentry.receivebaseqtydown,billentry.rowclosestatus",
				qFilter.toArray(), null);
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>(256);
		while (omOrderDataSet.hasNext()) {
			Row row = omOrderDataSet.next();
			Map<String, Object> map1 = new HashMap<String, Object>(32);
			String closeStatus = row.getString("closestatus");
			String rowclosestatus=row.getString("billentry.rowclosestatus");
			BigDecimal invbaseqty = row.getBigDecimal("billentry.invbaseqty");
			BigDecimal returnbaseqty = row.getBigDecimal("billentry.returnbaseqty");
			BigDecimal receivebaseqtydown = row.getBigDecimal("billentry.receivebaseqtydown");
			map1.put("closeStatus", closeStatus);
			map1.put("billentry.invbaseqty", invbaseqty);
			map1.put("billentry.returnbaseqty", returnbaseqty);
			map1.put("billentry.receivebaseqtydown", receivebaseqtydown);
			map1.put("billentry.rowclosestatus", rowclosestatus);
			// String keys, because judgeOrderClosed looks rows up with mainbillentryid.toString().
			map.put(row.getString("billentry.id"), map1);
		}

		omOrderDataSet.close();
		return map;
	}
	/**
	 * 判断关联的委外订单分录是否已完全入库：
	 * 分录行已关闭，或 已入库数量-已退货数量+本次数量≥收货下限数量
	 */
	private boolean judgeOrderClosed(DynamicObject omInEntry, Map<String, Map<String, Object>> map) {
		//委外入库单关联委外订单分录数据行
		Map<String, Object> omOrderEntryMap = map.get(omInEntry.get("mainbillentryid").toString());
		// The row's mainbillentryid must be a key of the map, and all three quantities must be
		// non-null. Example with a lower limit of 100: inbound 80, returned 10 and this row 25
		// gives 80−10+25=95, below 100, so false. With this row at 30 the sum is 100, which is not
		// below 100, so true. A row close status of "B" returns true before any arithmetic.
		BigDecimal baseQty = omInEntry.getBigDecimal("baseqty");
		if ("B".equals(omOrderEntryMap.get("billentry.rowclosestatus"))) {
			return true;
		}
		//已入库、已退货、收货下限数量
		BigDecimal invbaseqty = (BigDecimal) omOrderEntryMap.get("billentry.invbaseqty");
		BigDecimal returnbaseqty = (BigDecimal) omOrderEntryMap.get("billentry.returnbaseqty");
		BigDecimal receivebaseqtydown = (BigDecimal) omOrderEntryMap.get("billentry.receivebaseqtydown");
		if (invbaseqty.subtract(returnbaseqty).add(baseQty).compareTo(receivebaseqtydown) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * 用户确认是否完全核销后，回写分录并重新审核
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// A Yes answer gives true; No or any other result gives false, and that value is written
		// to every cached row. Audit is started again in every case. The cached id string is left
		// in place afterwards.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("completeWriteOff".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			boolean isComplete = false;
			if (MessageBoxResult.Yes.equals(result)) {
				//完全核销标识为true
				isComplete = true;
			}
			String compeletPk = this.getPageCache().get("compeletPk");
			if (StringUtils.isNotEmpty(compeletPk)) {
				String[] completePkArray = compeletPk.split(",");
				for (int i = 0; i < completePkArray.length; i++) {
					// Each id loads the bill that holds that entry with only the write-off field,
					// sets the flag on the matching entry and saves. N cached ids therefore cost N
					// loads and N updates. The trailing comma in the cached string makes no empty
					// element, because split drops trailing empty strings.
					QFilter qfilter = new QFilter("billentry.id", "=", Long.valueOf(completePkArray[i]));
					DynamicObject obj = BusinessDataServiceHelper.loadSingle("im_mdc_ominbill",
							"billentry.completewriteoff", new QFilter[] { qfilter });
					DynamicObjectCollection entry = obj.getDynamicObjectCollection("billentry");
					for (DynamicObject dyn : entry) {
						// Compares the entry primary key to a Long with equals, so the match holds
						// only when the key is stored as a Long.
						if (dyn.getPkValue().equals(Long.valueOf(completePkArray[i]))) {
							// 设置完全核销标识
							dyn.set("completewriteoff", isComplete);
						}
					}
					SaveServiceHelper.update(obj);
				}
			}
			// Setting "afterconfirm" is what lets checkMaterial skip the prompt on this second
			// audit.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("afterconfirm", "true");
			this.getView().invokeOperation("audit", operateOption); 
		}
	}

	/**
	 * The current entry row index is captured when the F7 opens; providerLinkmanSelect uses it to
	 * read that row's provider supplier. The parent's handling runs before any case below.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		IDataModel bill = getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");

		switch (key) {
		case "supplier":
			supplierSelect(e);
			break;
		case "providersupplier":
		case "invoicesupplier":
		case "receivesupplier":
			supplierInfoSelect(e);
			break;
		case "providerlinkman":
			providerLinkmanSelect(e, rowIndex, showParameter);
			break;
		case "bizoperatorgroup":
			bizOperatorGroupSelect(e, bizOrg, showParameter);
			break;
		case "bizoperator":
			bizOperatorSelect(e, bizOrg, showParameter);
			break;
		case "bizdept":
			bizDeptSelect(e, bizOrg, showParameter);
			break;
		case "owner":
			ownerSelect(e);
			break;
		case "taxrateid":
			taxrateSelect(e, showParameter);
			break;
		case "invoicebiztype":
			InvoiceBizHelper.invoiceBizSelect(this.getView(), showParameter);
			break;
		default:
			break;
		}
		// "wbs" is handled after the switch rather than inside it. Because the switch has no "wbs"
		// case, the result is the same.
		if ("wbs".equals(key)) {
			wbsFilter(e);
		}
		
	}

	/**
	 *	根据项目获取wbs
	 */
	private void wbsFilter(BeforeF7SelectEvent e){
		// Lists only WBS items of the current row's project. It calls the "bd" service
		// BdWbsService.queryBdWbs with the project number and empty or null extra arguments, and
		// collects every non-null "wbsId". With no project the list keeps its other filters. In
		// both cases single selection is forced.
		IDataModel model = getModel();
		int index = model.getEntryCurrentRowIndex("billentry");
		DynamicObject entryRow = model.getEntryRowEntity("billentry",index);
		DynamicObject bdProject = entryRow.getDynamicObject("project");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (bdProject != null) {
			String projectNumber = bdProject.getString("number");
			ArrayList<Long> idList = new ArrayList<>();
			try {
				// The result map is read through the keys "success", "data" (a list of maps) and,
				// on failure, "errorMsg".
				Map<String,Object> resultMap = (Map<String,Object>)DispatchServiceHelper.invokeBizService("bd", "bd",
						"BdWbsService", "queryBdWbs", new Object[]{projectNumber,"",null,null,null}); 
				Boolean isSuccess = (Boolean) resultMap.get("success");
				if(isSuccess ){
					ArrayList<Map<String,Object>> dataList = (ArrayList<Map<String,Object>>)resultMap.get("data");
					for (Map<String, Object> stringObjectMap : dataList) {
						if(stringObjectMap.get("wbsId") != null){
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				}else{
					getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				logger.error("WBS service call failed");
			}
			QFilter qFilter = new QFilter("id",
					"in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		showParameter.setMultiSelect(false);
	}

	/**
	 * The header supplier lookup gets no filter beyond the VMI restriction.
	 */
	private void supplierSelect(BeforeF7SelectEvent e) {
		addVMISelect(e);
	}

	/**
	 * 	VMI业务供应商条件过滤
	 * @param e
	 */
	private void addVMISelect(BeforeF7SelectEvent e) {
		// Only when biztype is one of the two VMI business types is the list narrowed to suppliers
		// with enablevmi = "1"; other business types leave it unchanged. ownerSelect reuses this
		// for supplier-type owners.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if( bizType !=null ) {
			Object bizTypeId = bizType.getPkValue();
			//业务类型biztype是否是业务单据vmi业务
			if( bizTypeId.equals(BizTypeConsts.BIZTYPE_PURIN_VMI) 
					||bizTypeId.equals(BizTypeConsts.BIZTYPE_PURINRETURN_VMI)){
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(e, q);
			}
		}
	}

	/**
	 * Provider, invoice and receiving supplier lookups need a header supplier first. Without one a
	 * tip is shown and the lookup is cancelled; with one no extra filter is added.
	 */
	private void supplierInfoSelect(BeforeF7SelectEvent e) {
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		if (supplier == null) {
			getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_SUPPLIER(), new Object[0]));
			e.setCancel(true);
		}
	}

	/**
	 * Reads the provider supplier on the captured row. When it is empty the lookup is refused;
	 * otherwise the list holds only that supplier's contacts whose invalid flag is false.
	 */
	private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
		DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier", rowIndex);
		if (providerSupplier == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(
					new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER(), new Object[0]));
			e.setCancel(true);
		} else {
			showParameter.getListFilterParameter().setQFilters(Collections
					.singletonList(new QFilter("supplierid", "=", providerSupplier.getPkValue())
							.and("invalid", "=", Boolean.valueOf(false))));
		}
	}

	/**
	 * Needs a business org. With no operator selected, the filter id = 0 shows no groups. With an
	 * operator, the full record is loaded to get its operatorid. Every bd_operator record with
	 * that same operatorid is then gathered, and the list is limited to their operatorgrpid
	 * values. If none are found, no filter is set.
	 */
	private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// 业务部门及业务组，需要取业务会计主体，业务会计主体为空即不让维护
		if (bizOrg == null) {
			String displayName = this.getBizOrgDisplayName();
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString("请选择%1$s。", "OmInBillEditPlugin_13",
							"scmc-mm-mdc", new Object[0]), displayName));
			e.setCancel(true);
			return;
		}


		//处理当有选中业务员时，只可选择业务员所属的业务组
		DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
		if(bizoperator==null){
			//没有业务员时，列表不显示任何业务组
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		}
		else{
		// The field's value is reloaded from the cache as a full "bd_operator" record, because
		// operatorid is read from it next.
		bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
        QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
        Map<Object, DynamicObject> map=BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] { qFilter01});
	        if(map.size() != 0) {
	        	 ArrayList<DynamicObject> list =new ArrayList<DynamicObject>(map.values());
				 ArrayList<Long> groupList= new ArrayList<>();
				 for(int i=0;i<list.size();i++) {
					 groupList.add(list.get(i).getLong("operatorgrpid"));
				 }
				 showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
        	}
			 }
		}


	/**
	 * Needs a business org. Groups are found by combining three filters: the bizoperatorgroup
	 * field's own core filter, the shared-data filter for the business org, and enabled status.
	 * The operator list then shows valid operators in those groups; when no group qualifies, it is
	 * filtered on operatorgrpid in null.
	 */
	private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		// 业务部门及业务组，需要取业务会计主体，业务会计主体为空即不让维护
		if (bizOrg == null) {
			String displayName = this.getBizOrgDisplayName();
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择",  "OmInBillEditPlugin_2",
							"scmc-mm-mdc", new Object[0]), displayName));
			e.setCancel(true);
			return;
		}
		BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
		BasedataProp property = (BasedataProp) control.getProperty();
		FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		// The org primary key is turned into a long through its string form, so any numeric key
		// type works.
		long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper
				.loadFromCache("bd_operatorgroup", "id", new QFilter[] {filterGridFilter, operatorGroupIdFilter, enableFilter });
		if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
			Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
			QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
			QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter,qFilter1));
		} else {
			if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
				showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
			}
		}
	}

	/**
	 * Has no body, so the bizdept lookup gets nothing beyond the parent's handling.
	 */
	private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
	}

	/**
	 * Reads the owner type of the current row. An empty type returns at once. A "bd_supplier" type
	 * adds the VMI supplier filter, while "bos_org" and "bd_customer" add nothing here.
	 */
	private void ownerSelect(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		String type = (String) this.getModel().getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		} else {
			QFilter f = null;
			switch (type) {
			case "bd_supplier":
				addVMISelect(e);
				break;
			case "bos_org":
				break;
			case "bd_customer":
				break;
			}
			showParameter.getListFilterParameter().setFilter(f);
		}
	}

	
	/**
	 * Refuses the lookup when biztime is empty. Otherwise it lists rates in force on biztime:
	 * activedate ≤ biztime and (expdate ≥ biztime or expdate empty). Example: biztime the 15th,
	 * active from the 1st and expiring at month end, is shown; the same rate expiring on the 10th
	 * is hidden; a rate with no expdate is shown.
	 */
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");
		if (bizTime == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}
		// 当前业务日期在适用期间生效且未失效
		QFilter f = new QFilter("activedate", "<=", bizTime);
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		fExpdate.or(new QFilter("expdate", "is null", null));
		f.and(fExpdate);

		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * When the thread-local flag from DataChangeHelper is explicitly false, everything here is
	 * skipped, including the parent's handling. Code that clears the flag can therefore set values
	 * without these cascades; a null flag counts as enabled.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !(boolean) triggerChangeEventLocal) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// A billno change gets only the parent's handling.
		if (propName.equals("billno")) {
			return;
		}

		// One iteration per changed row. The property-specific branch runs first, and then the VAT
		// algorithm recalculates from the whole event on every iteration, so a change set of n
		// rows calls calByChange n times.
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();

			if ("currency".equals(propName)) {
				// 本位币
				changeExchangeRate();
			} else if ("settlecurrency".equals(propName)) {
				// 结算币
				changeSettleCurrency();
			} else if ("exratetable".equals(propName)) {
				// 汇率表
				changeExchangeRate();
			} else if ("exratedate".equals(propName)) {
				// 汇率日期
				changeExchangeRate();
			} else if ("supplier".equals(propName)) {
				// 供应商
				changeSupplier(newValue);
			} else if ("providersupplier".equals(propName)) {
				// 供货供应商
				changeProviderSupplier((DynamicObject) newValue, rowIndex);
			} else if ("istax".equals(propName)) {
				// 含税 
				changeIsTax(newValue);
			} else if ("ispresent".equals(propName)) {
				// 是否赠品
				changeIsPresent(newValue, rowIndex);
			} else if ("priceandtax".equals(propName)) {
				// 含税单价
				changePriceAndTax(rowIndex, newValue, oldValue);
			} else if ("actualprice".equals(propName)) {
				// 实际单价
				changeActualPrice(rowIndex, newValue, oldValue);
			}else if ("actualtaxprice".equals(propName)) {
				//实际含税单价
				changeActualTaxPrice(oldValue,newValue,rowIndex);
			}else if ("discounttype".equals(propName) || "discountrate".equals(propName)) {
				// 折扣率 折扣方式
				changeDiscountType(propName, oldValue, newValue, rowIndex);
			} else if ("discountamount".equals(propName)) {
				// 单位折扣
				changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
			} else if ("taxamount".equals(propName)) {
				// A tax amount is first range-checked, which may restore the old value. After the
				// VAT recalculation below, changeTaxMountOrTax may copy the local amounts.
				changeTaxMount(propName, oldValue, newValue, rowIndex);
			} else if ("taxrateid".equals(propName)) {
				// 税率
				changeTaxRateID((DynamicObject) newValue, rowIndex);
			} else if ("exchangerate".equals(propName)) {
				// 汇率
				changeExChangeRate(propName, oldValue, newValue);
			} else if ("bizoperator".equals(propName)) {
				// 业务员
				changeBizOperator((DynamicObject) newValue);
			} else if ("bizoperatorgroup".equals(propName)) {
				// 业务组
				changeBizOperatorGroup((DynamicObject) newValue);
			} else if ("bizorg".equals(propName)) {
				// 业务组织
				changeBizOrg(newValue);
				// A business org change first resets the department and clears operator and group,
				// then sets every row's settlement org to the company of the new org.
				change4BizOrg((DynamicObject) newValue);
			} else if ("entryreqorg".equals(propName)) {
				// 需求组织
				changeEntryReqOrg((DynamicObject) newValue, rowIndex);
			} else if ("entrysettleorg".equals(propName)) {
				// 结算组织
				changeEntrySettleOrg((DynamicObject) newValue, rowIndex);
			} else if ("biztime".equals(propName)) {
				// 业务日期
				changeBizTime(this.getModel());
			} else if ("invscheme".equals(propName)) {
				// 事务类型(出入库方案)
				changeInvScheme((DynamicObject) newValue);
			} else if ("warehouse".equals(propName)) {
				// 仓库
				changeWarehouse((DynamicObject) newValue, rowIndex);
			}else if ("location".equals(propName)) {
				// 库位
				changeLocation((DynamicObject) newValue,rowIndex);
			}  else if ("outwarehouse".equals(propName)) {
				// 调出仓库
				changeOutWarehouse((DynamicObject) newValue, rowIndex);
			} else if ("invoicebiztype".equals(propName)) {
				// 发票业务类型
				InvoiceBizHelper.invoiceBizChange(this.getModel(), (DynamicObject) newValue);
			} else if ("owner".equals(propName)) {
				//货主
				changeOwner((DynamicObject) newValue, rowIndex);
			} else if ("invtype".equals(propName)) {
				// 库存状态
				changeInvType(rowIndex);
			} else if ("taxpayertype".equals(propName)) {
				// 纳税人类型
				InvoiceBizHelper.taxPayerChange(this.getModel(), rowIndex);
			} 

			//VAT计算部分
			this.getAlgorithm().calByChange(e);
			
			// Runs after the VAT recalculation, so the local tax and amount copied by
			// changeTaxMountOrTax already reflect this change.
			if ("taxamount".equals(propName)||"taxrate".equals(propName)) {
				// 税额,税率
				changeTaxMountOrTax(rowIndex);
			}
			
			// An empty project ("0" counts as empty), or a project whose number differs from the
			// current WBS's project number, clears the row's WBS.
			if ("project".equals(propName)){
				DynamicObject wbs = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(),"wbs",rowIndex);
				if (newValue == null || "0".equals(newValue.toString()) || (wbs != null && !StringUtils.equals(((DynamicObject)newValue).getString("number"), wbs.getString("project.number")))){
					this.getModel().setValue("wbs",null,rowIndex);
				}
			}

			// Picking a WBS writes its project into the row. When the WBS has a project, the
			// project change that follows finds matching numbers in the branch above, so the WBS
			// just chosen is kept.
			if ("wbs".equals(propName) && newValue != null && !"0".equals(newValue.toString())){
				DynamicObject wbs = (DynamicObject)newValue;
				DynamicObject project = wbs.getDynamicObject("project");
				this.getModel().setValue("project", project == null ? null : project.getPkValue(), rowIndex);
			}

		}

	}
	/**
	 * Acts only when the scheme has isoutupdate. When the row has a location but no out-location,
	 * and the warehouse and out-warehouse ids are equal, the location is copied. Example: both ids
	 * 5 copies it; 5 and 6 does not. Both ids are unboxed, so each must be set.
	 */
	private void changeLocation(DynamicObject newValue, int rowIndex) {
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if(invscheme==null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		if (isoutupdate) {
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation",rowIndex);
			DynamicObject location = (DynamicObject) this.getModel().getValue("location", rowIndex);
			if(outlocation==null && location!=null) {
				Long warehouseId = (Long) this.getModel().getValue("warehouse_id", rowIndex);
				Long outwarehouseId = (Long) this.getModel().getValue("outwarehouse_id", rowIndex);
				if(Long.compare(warehouseId,outwarehouseId) == 0) {
					this.getModel().setValue("outlocation", location, rowIndex);
				}
			}
		}
		
	}

	/**
	 * With an out-warehouse, the out-location is editable only if that warehouse has location
	 * management. An empty out-location takes the row's location when the warehouse ids match.
	 * With no out-warehouse, the out-location is cleared and locked. The warehouse id is unboxed,
	 * so it must be set.
	 */
	private void changeOutWarehouse(DynamicObject outWareHouse, int rowIndex) {
		if (outWareHouse != null) {			
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation", rowIndex);
			boolean isopenlocation = outWareHouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowIndex, "outlocation");
			if(outlocation==null) {
				Long wareHouseId =  (Long) this.getModel().getValue("warehouse_id", rowIndex);
				Long outWareHouseId =  outWareHouse.getLong("id");
				//仓库和调出仓库一致时，默认带出，否则不带出
				if(Long.compare(wareHouseId, outWareHouseId)==0) {
					this.getModel().setValue("outlocation", this.getModel().getValue("location", rowIndex), rowIndex);
				}
			}
			
			// This runs after the copy above, so a warehouse without location management ends with
			// its out-location cleared even if it was just copied.
			if(!isopenlocation) {
			this.getModel().setValue("outlocation", null,rowIndex);
			this.getView().setEnable(false, rowIndex, "outlocation");
			}
		} else {
			this.getModel().setValue("outlocation", null,rowIndex);
			this.getView().setEnable(false,rowIndex,"outlocation");
		}
		
	}

	/**
	 * 仓库改变时，按方案带出调出仓库
	 * 
	 * @param warehouse
	 * @param rowIndex
	 */
	private void changeWarehouse(DynamicObject warehouse, int rowIndex) {
		// An existing out-warehouse is never overwritten. When it is empty and the scheme has
		// isoutupdate, the new warehouse is copied in, and that change then passes through
		// changeOutWarehouse. With no scheme nothing happens.
		DynamicObject outwarehouse = (DynamicObject) this.getModel().getValue("outwarehouse", rowIndex);
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if(invscheme==null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		// 调出库没有数据，如果方案更新调出库，则携带入库仓，否则不携带
		if (outwarehouse == null && isoutupdate) {
			this.getModel().setValue("outwarehouse", warehouse, rowIndex);
		}	

	}

	/**
	 * 级联更新出入库方案的其他值
	 * 
	 * @param invscheme
	 */
	private void changeInvScheme(DynamicObject invscheme) {
		// Shows or hides the out-warehouse and out-location columns by isoutupdate, and locks the
		// out-location on every row when they are shown. Owner taxpayer types are then recomputed
		// for all rows, even when the scheme was cleared.
		if (invscheme != null) {
			boolean isoutupdate = invscheme.getBoolean("isoutupdate");
			this.getView().setVisible(isoutupdate, new String[] { "outwarehouse", "outlocation" });
			if (isoutupdate) {
				int count = this.getModel().getEntryRowCount("billentry");
				for (int i = 0; i < count; i++) {
					this.getView().setEnable(false, i, "outlocation");
				}
			}
		}

		//方案变化，更新货主纳税人类型
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
			this.changeOwner(owner, i);
		}
	}

	/**
	 * 根据业务日期判断税率是否可用
	 * 
	 * @param model
	 */
	private void changeBizTime(IDataModel model) {
		// Clears a row's tax rate when biztime is empty, earlier than the rate's activedate, or
		// later than a non-null expdate. Example: biztime the 10th and activedate the 15th clears
		// it. The value is written through the parent's setValue helper with false as its last
		// argument, then changeTaxRateID is called directly to reset taxrate and deductible rate.
		// A null activedate with a set biztime fails in before.
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date) model.getValue("biztime");
		if (rowCount > 0) {
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
			for (int i = 0; i < rowCount; i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
				if (taxrate != null) {
					Date activedate = taxrate.getDate("activedate");
					Date expdate = taxrate.getDate("expdate");
					boolean needClear = (bizTime == null) || (bizTime.before(activedate)
							|| (expdate != null && bizTime.after(expdate)));
					if (needClear) {
						setValue("taxrateid", null, i, false);
						changeTaxRateID(null, i);
					}
				}
			}
		}
	}

	/**
	 * Clearing the supplier clears payment condition, settlement type and the three row supplier
	 * fields, then returns with the invoice business type unchanged. Otherwise the supplier's
	 * designated suppliers fill each row, falling back to the supplier itself. Owner, out-owner,
	 * keeper and out-keeper take the supplier where their type is "bd_supplier". The invoice
	 * business type is then set from the supplier's invoice category.
	 */
	private void changeSupplier(Object newValue) {
		DynamicObject supplier = (DynamicObject) newValue;
		Object supplierId =null;
		DynamicObject invoiceSupplier = null;
		DynamicObject receivingSupplier = null;
		DynamicObject deliverSupplier = null;
		DynamicObject settlementCy = null;
		DynamicObject settlementType = null;
		DynamicObject payCond = null;
		IDataModel bill = this.getModel();
		int size = bill.getEntryEntity("billentry").size();
		if (supplier == null) {
			// 清空支付条件、结算类型
			bill.setValue("paycondition", null);
			bill.setValue("settletype", null);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				bill.setValue("invoicesupplier", null, rowIndex);
				bill.setValue("receivesupplier", null, rowIndex);
				bill.setValue("providersupplier", null, rowIndex);
			}
			return;
		} 
		invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
		receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
		deliverSupplier = supplier.getDynamicObject("deliversupplierid");
		settlementCy = supplier.getDynamicObject("settlementcyid");
		settlementType = supplier.getDynamicObject("settlementtypeid");
		payCond = supplier.getDynamicObject("paycond");
		supplierId = supplier.getPkValue();

		bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
		bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
		// The settlement currency comes from the supplier, or else equals the base currency.
		// Either way the change runs changeSettleCurrency, which recomputes the exchange rate.
		if (settlementCy != null) {
			bill.setValue("settlecurrency", settlementCy.getPkValue());
		} else {
			DynamicObject currency = (DynamicObject) bill.getValue("currency");
			bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
		}
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			bill.setValue("invoicesupplier", (invoiceSupplier == null ? supplier.getPkValue() : invoiceSupplier.getPkValue()), rowIndex);
			bill.setValue("receivesupplier", (receivingSupplier == null ? supplier.getPkValue() : receivingSupplier.getPkValue()), rowIndex);
			bill.setValue("providersupplier", (deliverSupplier == null ? supplier.getPkValue() : deliverSupplier.getPkValue()), rowIndex);
			String type = (String) bill.getValue("ownertype", rowIndex);
			if ("bd_supplier".equals(type)) {
				bill.setValue("owner", supplierId, rowIndex);
			}
			String outOwnerType = (String) bill.getValue("outownertype", rowIndex);
			if ("bd_supplier".equals(outOwnerType)) {
				bill.setValue("outowner", supplierId, rowIndex);
			}
			String keeperType = (String) bill.getValue("keepertype", rowIndex);
			if ("bd_supplier".equals(keeperType)) {
				bill.setValue("keeper", supplierId, rowIndex);
			}
			String outKeeperType = (String) bill.getValue("outkeepertype", rowIndex);
			if ("bd_supplier".equals(outKeeperType)) {
				bill.setValue("outkeeper", supplierId, rowIndex);
			}
		}
		//根据增值税发票类别填充发票业务类型
		DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
		String appId = this.getView().getFormShowParameter().getAppId();
		if (invoiceType != null && appId != null) {
			Long invoiceTypeId = invoiceType.getLong("id");
			// The "mpscmm"/"msbd" service maps the invoice category and the app id to an invoice
			// business type. A null answer, a missing category or a missing app id all fall back
			// to DEFAULT_INVOICE_BIZ.
			DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
					"CommonHelperService", "getInvoiceBizType", new Object[] { invoiceTypeId, appId });
			if (invoiceBizType != null) {
				bill.setValue("invoicebiztype", invoiceBizType);
			} else {
				bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
			}

		} else {
			bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
		}
		
		
	}

	/**
	 * Fills the row's provider address and contact from the chosen provider supplier; clearing the
	 * supplier clears both. The contact is a default, valid one if any exists, or else the first
	 * valid one, or null. Example: [A default but invalid, B valid, C default and valid] picks C;
	 * if C were not default, B.
	 */
	private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
		IDataModel bill = this.getModel();
		Object providerAddress = null;
		DynamicObjectCollection linkmans = null;
		if (providerSupplier != null) {
			providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(providerSupplier);
			linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
		}

		Long supplierLinkmanId = null;
		if (linkmans != null) {
			for (DynamicObject linkman : linkmans) {
				boolean isDefault = linkman.getBoolean("isdefault_linkman");
				boolean isInvalid = linkman.getBoolean("invalid");
				if (isDefault && !isInvalid) {
					// There is no break, so when several contacts are both default and valid, the
					// last one in the collection wins.
					supplierLinkmanId = Long.valueOf(String.valueOf(linkman.getPkValue()));
				}
			}
		}

		if (supplierLinkmanId == null) {
			if (linkmans != null && linkmans.size() > 0) {
				for (DynamicObject linkman : linkmans) {
					boolean isInvalid = linkman.getBoolean("invalid");
					if (!isInvalid) {
						// The fallback casts the primary key straight to Long, while the default
						// path above converts through its string form.
						supplierLinkmanId = (Long) linkman.getPkValue();
						break;
					}
				}
			}
		}

		bill.setValue("provideraddress", providerAddress, rowIndex);
		bill.setValue("providerlinkman", supplierLinkmanId, rowIndex);
	}

	/**
	 * Only "billentry" rows are handled. The header supplier's designated invoice, receiving and
	 * provider suppliers are read once for all added rows. istax is unboxed, so it must be set.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if ("billentry".equals(entryName)) {
			DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
			DynamicObject invoiceSupplier = null;
			DynamicObject receivingSupplier = null;
			DynamicObject deliverSupplier = null;
			if(supplier != null){
				invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
				receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
				deliverSupplier = supplier.getDynamicObject("deliversupplierid");
			}
			
			boolean isTax = (boolean) getModel().getValue("istax");

			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();

				// Price fields are enabled or locked before the defaults are written. Unlike
				// changeSupplier, the defaults here use only the designated suppliers, so a
				// supplier without one leaves that row field empty.
				initPriceField(isTax, rowIndex);
				// 组织需要默认值
				initNewEntry(rowIndex,invoiceSupplier,receivingSupplier,deliverSupplier);
			}
		}
	}

	/**
	 * Clearing the rate sets taxrate to 0, and on purchase-in type bills also sets deductiblerate
	 * to 0. Otherwise taxrate is copied from the rate record. On purchase-in type bills the
	 * deductible rate equals that tax rate only when taxpayertype is "1" and the invoice business
	 * type is one of the two constants. Example: rate 13, type "1", default type gives 13; type
	 * "2" gives 0.
	 */
	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		DynamicObject bill = getBill();
		//当前单据为采购入库来源类型
		boolean purInBillType = InvoiceBizHelper.isPurInBillType(bill);
		if (taxRateID==null ) {
			getModel().setValue("taxrate", 0, rowIndex);
			if(purInBillType) {
				getModel().setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
			}
			return;
		}
		IDataModel model = getModel();
		model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
		if (purInBillType) {
			DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
			if (invoiceBiz != null) {
				Long invoiceBizId = invoiceBiz.getLong("id");
				Object taxPayerType = model.getValue("taxpayertype", rowIndex);
				if ("1".equals(taxPayerType)
						&& (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
					model.setValue("deductiblerate", taxRateID.get("taxrate"), rowIndex);
				} else {
					model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
				}
			} else {
				model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
			}
		}
		
		
	}

	private void changeExChangeRate(String propName, Object oldValue, Object newValue) {
	}

	/**
	 * Runs for changes to either discounttype or discountrate, and an empty rate is treated as 0.
	 * In rate mode the value is rounded HALF_UP to 4 places (12.34567 becomes 12.3457) and must be
	 * at most 100. In unit-discount mode it is rounded to the settlement currency's price
	 * precision and must not exceed the tax-inclusive price on tax-inclusive bills, or the price
	 * on others. Any other type clears and locks both discount fields.
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IFormView view = getView();
		IDataModel model = getModel();

		int discountRateScale = 4;
		String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if(discountRate==null) {
			discountRate=BigDecimal.ZERO;
		}

		if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣率
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			model.setValue("discountrate", discountRate, rowIndex);
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				// The old value is restored to fieldName, the field that triggered the call. A
				// discount type change that leaves the rate above 100 therefore restores the
				// previous type, not the rate.
				model.setValue(fieldName, oldValue, rowIndex);
				getView().showErrorNotification(
						ResManager.loadKDString("折扣方式为“折扣率”时，单位折扣（率）应小于等于100%。", "OmInBillEditPlugin_3",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
			view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
			view.setEnable(Boolean.TRUE, rowIndex, "discountamount");
		} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {// 单位折扣
			DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
			if (settleCurrency != null) {
				// The scale stays 4 when there is no settlement currency. Example: a precision of
				// 2 turns 3.456 into 3.46.
				discountRateScale = getPrecision("settlecurrency", "priceprecision");
			}
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			boolean isTax = (boolean) model.getValue("istax");
			BigDecimal amount = discountRate;
			if (isTax) {
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
				if (amount.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					getView().showErrorNotification(ResManager.loadKDString(
							"折扣方式为“单位折扣”时，单位折扣（率）应小于等于含税单价。", "OmInBillEditPlugin_4",
							"scmc-mm-mdc", new Object[0]));
					return;
				}
			} else {
				BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
				if (amount.compareTo(price) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为“单位折扣”时，单位折扣（率）应小于等于单价。", "OmInBillEditPlugin_5",
									"scmc-mm-mdc", new Object[0]));
					return;
				}
			}
			model.setValue("discountrate", discountRate, rowIndex);
			view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
			view.setEnable(Boolean.TRUE, rowIndex, "discountamount");
		} else {
			model.setValue("discountrate", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
			model.setValue("discountamount", null, rowIndex);
			view.setEnable(Boolean.FALSE, rowIndex, "discountamount");
		}
	}

	/**
	 * Non-Boolean values, including null, are ignored. Otherwise the price-field state of every
	 * row is set again for the new tax mode.
	 */
	private void changeIsTax(Object newValue) {
		if (newValue instanceof Boolean) {
			Boolean isTax = (Boolean) newValue;
			int entryRowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initPriceField(isTax, i);
			}
		}
	}

	/**
	 * Gift rows lock the tax rate, the discount type and every price field. A NULL discount type
	 * locks the discount rate and amount. Non-gift rows on non-tax-inclusive bills open price,
	 * actual price and amount; non-gift rows on tax-inclusive bills open the tax-inclusive price,
	 * actual tax price, total and tax amount. Example: a tax-inclusive bill with a normal row
	 * leaves only that second group editable.
	 */
	private void initPriceField(boolean isTax, int rowIndex) {
		IFormView view = getView();
		IDataModel model = getModel();

		boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);
		view.setEnable(!isPresent, rowIndex, "taxrateid");
		view.setEnable(!isPresent, rowIndex, "discounttype");
		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
		view.setEnable(!isDiscount, rowIndex, "discountrate");
		view.setEnable(!isDiscount, rowIndex, "discountamount");
		boolean isEnable = !isPresent && !isTax;
		view.setEnable(isEnable, rowIndex, "price");
		view.setEnable(isEnable, rowIndex, "actualprice");
		view.setEnable(isEnable, rowIndex, "amount");
		isEnable = !isPresent && isTax;
		view.setEnable(isEnable, rowIndex, "priceandtax");
		view.setEnable(isEnable, rowIndex, "actualtaxprice");
		view.setEnable(isEnable, rowIndex, "amountandtax");
		view.setEnable(isEnable, rowIndex, "taxamount");
	}

	/**
	 * Field states are refreshed for both values. Only ticking the gift flag writes data: prices,
	 * actual prices and tax rate become zero, the rate reference is cleared and the discount type
	 * becomes NULL with rate 0. Unticking restores nothing.
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = getModel();
		boolean isPresent = (boolean) newValue;

		boolean isTax = (boolean) model.getValue("istax");
		initPriceField(isTax, rowIndex);
		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("priceandtax", Constants.ZERO, rowIndex);
			model.setValue("actualprice", Constants.ZERO, rowIndex);
			model.setValue("actualtaxprice", Constants.ZERO, rowIndex);
			model.setValue("taxrate", Constants.ZERO, rowIndex);
			model.setValue("taxrateid", null, rowIndex);
			model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
			model.setValue("discountrate", Constants.ZERO, rowIndex);

		}
	}

	/**
	 * The bizorg field's display label, inserted into the "please select" errors of the operator
	 * and group lookups.
	 */
	private String getBizOrgDisplayName() {
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * An empty org changes nothing. A new org resets the business department and clears operator
	 * and group, since the old pair may not belong to it.
	 */
	private void changeBizOrg(Object newValue) {
		DynamicObject bizOrg = (DynamicObject) newValue;
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
			// 业务会计主体发生改变，业务组和业务员清空，避免找不到对应的业务组
			getModel().setValue("bizoperator", null);
			getModel().setValue("bizoperatorgroup", null);
		} else {
			return;
		}
	}

	/**
	 * Uses the first admin org related to the business org. If none, the business org itself is
	 * used when it appears among the admin-view orgs reached from it; otherwise the department is
	 * cleared.
	 */
	private void changeBizDept(Long orgId) {
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			getModel().setValue("bizdept", deptIds.get(0));
			return;
		} else {
			// 此处重新确认能否取到部门
			deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
			if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
				getModel().setValue("bizdept", orgId);
			} else {
				getModel().setValue("bizdept", null);
			}
		}
	}

	/**
	 * Clearing the group clears the operator; choosing a group leaves the current operator in
	 * place.
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		if (bizGrp == null) {
			getModel().setValue("bizoperator", null);
		}
	}

	/**
	 * 自动获取业务组、业务部门
	 * 
	 * @param bizOperator
	 */
	private void changeBizOperator(DynamicObject bizOperator) {
		// Loads the full operator record and writes its group in the model's init mode, then
		// refreshes the field on the client with updateView. The department is written the same
		// way.
		if (bizOperator != null) {
			// 根据业务员获取业务组
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			// 现取业务员在业务会计主体下的部门
			DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
			if (bizOrg == null) {
				return;
			}
			// With admin orgs under the business org, the first department of the operator's user
			// that is among them is chosen. Example: user departments [D1, D2] and admin orgs {D2,
			// D3} give D2; no match leaves bizdept unchanged. With no admin orgs, the user's first
			// department is taken as is.
			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) bizOrg.getPkValue(), true);

			if (deptids != null && deptids.size() > 0) {
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					for (Long deptId : userdeptIds) {
						if (deptids.contains(deptId)) {
							getModel().beginInit();
							getModel().setValue("bizdept", deptId);
							getModel().endInit();
							this.getView().updateView("bizdept");
							break;
						}
					}
				}
			} else {
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					getModel().beginInit();
					getModel().setValue("bizdept", userdeptIds.get(0));
					getModel().endInit();
					this.getView().updateView("bizdept");
				}
			}
		} else {
			// Clearing the operator clears both group and department in init mode and refreshes
			// both fields.
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", null);
			getModel().setValue("bizdept", null);
			getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			this.getView().updateView("bizdept");
		}
	}

	/**
	 * A row with a non-empty source bill number locks the header payment mode; the loop checks
	 * every row. The out-warehouse display is then set for the loaded data.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		//存在来源单据时，支付方式不可编辑
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
		boolean falg=false;
		for(int i=0;i<entrys.size();i++) {
			String srcbillno=entrys.get(i).getString("srcbillnumber");
			if(!kd.bos.orm.util.StringUtils.isEmpty(srcbillno)) {
				falg=true;
			}
		}
		if(falg) {
			this.getView().setEnable(false, "paymode");
		}
		setOutWareHouse();
	}

	/**
	 * The order matters. Currency and rate table come from org, and the rate date from biztime.
	 * Each row's settlement org comes from the business org's company. changeBizOrg then sets the
	 * department and clears operator and group. The out-warehouse display is set and the
	 * settlement type cleared. Taxpayer types are filled last, and the invoice business type is
	 * defaulted except for WebApi creation.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		// 设置汇率日期
		Date bizDate = (Date) getModel().getValue("biztime");
		getModel().setValue("exratedate", bizDate);

		if (bizOrg != null) {
			Map<String, Object> companyByOrgAndCorporation = OrgHelper
					.getCompanyByOrgAndCorporation((Long) bizOrg.getPkValue(), false, true);
			// A missing company id gives 0, which is then written as each row's settlement org.
			long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0
					: (Long) companyByOrgAndCorporation.get("id");
			int entryRowCount = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}

		DynamicObject bizOrgDynamicObject = (DynamicObject) getModel().getValue("bizorg");
		changeBizOrg(bizOrgDynamicObject);
		setOutWareHouse();
		// 结算方式
		initSettleType();
		// 货主纳税人类型
		initTaxPayerType();
		
		// Bills created through WebApi keep the invoice business type they were given.
		boolean fromWebApi =((BillModel)getModel()).isFromWebApi();
		//非WebApi新增时，设置默认发票业务类型
		if(!fromWebApi) {
			getModel().setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
		}
	}

	/**
	 * With no scheme both out columns are hidden; otherwise visibility follows isoutupdate. When
	 * they are shown, the out-location is locked on rows whose out-warehouse is empty or lacks
	 * location management. Nothing is enabled here; changeOutWarehouse does that.
	 */
	private void setOutWareHouse() {
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invscheme != null) {
			boolean isoutupdate = invscheme.getBoolean("isoutupdate");
			this.getView().setVisible(isoutupdate, new String[] { "outwarehouse", "outlocation" });
			if (isoutupdate) {
				int count = this.getModel().getEntryRowCount("billentry");
				for (int i = 0; i < count; i++) {
					DynamicObject outwarehouse = (DynamicObject) this.getModel().getValue("outwarehouse", i);
					if (outwarehouse == null || !outwarehouse.getBoolean("isopenlocation")) {
						this.getView().setEnable(false, i, "outlocation");
					}
				}
			}
		}else {
			this.getView().setVisible(false, new String[] { "outwarehouse", "outlocation" });
		}
	}

	/**
	 * 清空结算方式
	 */
	private void initSettleType() {
		getModel().setValue("settletype", null);
	}

	/**
	 * A copied bill gets currency and rate table again from its org, and its rate date reset to
	 * the copied biztime. The exchange rate is recomputed, then VAT is recalculated as if the
	 * exchange rate had changed. An empty invoice business type is filled through InvoiceBizHelper
	 * for the app id, and owner taxpayer types are reloaded.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);

		IDataModel model = getModel();

		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}
		// 设置汇率日期
		Date bizDate = (Date) getModel().getValue("biztime");
		model.setValue("exratedate", bizDate);
		// 修正汇率值
		changeExchangeRate();
		// 复制后VAT重算一次
		getAlgorithm().calByChange("exchangerate");
		
		//发票业务类型为空时处理
		String appId = this.getView().getFormShowParameter().getAppId();
		DynamicObject bill = model.getDataEntity();
		InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
		//货主纳税人类型
		initTaxPayerType();
	}

	private void initSettleOrgDefaultValue(Object settleOrgId, int rowIndex) {
		getModel().setValue("entrysettleorg", settleOrgId, rowIndex);
	}

	/**
	 * Does nothing unless currency, settlement currency and rate table are all set. Equal
	 * currencies give a rate of 1 that cannot be edited. Otherwise the rate is looked up for the
	 * rate date. A missing rate leaves the field empty with a tip. The field stays editable in
	 * both cases.
	 */
	private void changeExchangeRate() {
		IDataModel model = getModel();
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		Date exrateDate = (Date) model.getValue("exratedate");
		DynamicObject exratetable = (DynamicObject) getModel().getValue("exratetable");
		Long exrateTableId = exratetable == null ? null : exratetable.getLong("id");

		if (currency != null && settleCurrency != null && exrateTableId != null) {
			if (currency.getPkValue().equals(settleCurrency.getPkValue())) {
				model.setValue("exchangerate", new BigDecimal(1));
				getView().setEnable(Boolean.FALSE, "exchangerate");
			} else {
				// The settlement currency is passed as the source and the base currency as the
				// target of the lookup.
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId,
						settleCurrency.getLong("id"), currency.getLong("id"), exrateDate);
				if (exchangeRate == null) {
					model.setValue("exchangerate", null);
					ErrorCodeHelper.showErrorCode(
							ResManager.loadKDString("请在当前汇率表中配置“本位币”和“结算币”的汇率。", "OmInBillEditPlugin_6",
									"scmc-mm-mdc", new Object[0]),
							"n", "tip", null, null, 3, null, null, null, this);
				} else {
					model.setValue("exchangerate", exchangeRate);
				}
				getView().setEnable(Boolean.TRUE, "exchangerate");
			}
		}
	}

	private void changeSettleCurrency() {
		changeExchangeRate();
	}

	/**
	 * Clearing the business org clears every row's settlement org. Otherwise the company id, or 0
	 * when there is none, is written to every row.
	 */
	private void change4BizOrg(DynamicObject bizOrg) {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");

		if (bizOrg == null) {
			for (int i = 0; i < entryRowCount; i++) {
				getModel().setValue("entrysettleorg", null, i);
			}
		} else {
			Map<String, Object> companyByOrgAndCorporation = OrgHelper
					.getCompanyByOrgAndCorporation((Long) bizOrg.getPkValue(), false, true);
			long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0
					: (Long) companyByOrgAndCorporation.get("id");
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}
	}

	/**
	 * Only rows whose owner type is "bos_org" react. Their owner is reset to the default that the
	 * parent's scheme service gives for that row.
	 */
	private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
		IDataModel model = getModel();
		String type = (String) model.getValue("ownertype", rowIndex);
		if ("bos_org".equals(type)) {
			Object defalutOwner = getInvSchemeService().getDefalutOwner(type, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
	}

	private void changeEntrySettleOrg(DynamicObject newValue, int rowIndex) {
	}

	/**
	 * Builds the tax-inclusive line total. Tax-inclusive bills use qty × tax-inclusive price;
	 * others use qty × price × (1 + taxrate/100), e.g. 10 × 5 × 1.13 = 56.5. Dividing by 100
	 * always gives an exact decimal, so the divide without a scale has a result. A discount
	 * outside 0..total restores the old value. qty, price and taxrate must be set.
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		IDataModel model = getModel();

		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal priceAndPrice = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		if (isTax) {
			amoutAndTax = qty.multiply(priceAndPrice);
		} else {
			amoutAndTax = qty.multiply(price).multiply(BigDecimal.ONE
					.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)));
		}

		// The total is computed before this null check, so the values it uses must be set even
		// when the discount is cleared.
		if (discountAmount == null) {
			return;
		}
		if (discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("discountamount", oldValue, rowIndex);
			getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
			return;
		}
	}

	/**
	 * Checked only on tax-inclusive bills: the tax amount must lie between 0 and the tax-inclusive
	 * total. Example: total 113 and tax 120 restores the old tax amount with a tip;
	 * non-tax-inclusive bills are not checked.
	 */
	private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = getModel();

		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
		boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0
				|| taxAmount.compareTo(BigDecimal.ZERO) < 0);
		if (taxAmountCheck) {
			model.setValue("taxamount", oldValue, rowIndex);
			getView().showTipNotification(
					ResManager.loadKDString("税额应需满足条件：0≤税额≤价税合计。", "OmInBillEditPlugin_7",
							"scmc-mm-mdc", new Object[0]));
			return;
		}
	}

	/**
	 * Fills the base currency and rate table from the keys "baseCurrencyID" and
	 * "exchangeRateTableID" of the org's lookup. A null org or a null lookup result clears both
	 * fields.
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		IDataModel model = getModel();
		if (orgId == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}

		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		String fieldName;
		if (map == null) {
			fieldName = "currency";
			model.setValue(fieldName, null);
			fieldName = "exratetable";
			model.setValue(fieldName, null);
			return;
		}
		fieldName = "currency";
		Object baseCurrencyid = map.get("baseCurrencyID");
		model.setValue(fieldName, baseCurrencyid);
		fieldName = "exratetable";
		Object exRateTableId = map.get("exchangeRateTableID");
		model.setValue(fieldName, exRateTableId);
	}

	/**
	 * Per new row: settlement org, designated suppliers, cleared return and price-join quantities,
	 * then the owner's taxpayer type.
	 */
	private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier, DynamicObject deliverSupplier) {
		// settleOrg
		setSettleOrg(rowIndex);

		setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier, rowIndex);
		setDefaultQty(rowIndex);

		setDefaultTaxPayerType(rowIndex);
	}

	/**
	 * Sets the row's settlement org to the company of the business org, through the parent's
	 * getCompanyByOrg. A null company leaves the row unchanged.
	 */
	private void setSettleOrg(int rowIndex) {
		DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
		if (bizOrg != null) {
			Object settleOrgId =getCompanyByOrg((Long) bizOrg.getPkValue());
			if (settleOrgId != null) {
				getModel().setValue("bizorg", bizOrg, rowIndex);
				initSettleOrgDefaultValue(settleOrgId, rowIndex);
			}
		}
	}

	/**
	 * Each new row starts with its return and price-join quantities and remainders empty.
	 */
	private void setDefaultQty(int rowIndex) {
		IDataModel bill = getModel();
		bill.setValue("returnbaseqty", null, rowIndex);
		bill.setValue("returnqty", null, rowIndex);
		bill.setValue("remainreturnqty", null, rowIndex);
		bill.setValue("remainreturnbaseqty", null, rowIndex);
		bill.setValue("joinpriceqty", null, rowIndex);
		bill.setValue("remainjoinpriceqty", null, rowIndex);
	}

	/**
	 * Empty designated suppliers give empty row fields; there is no fallback to the header
	 * supplier here.
	 */
	private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier, DynamicObject deliverSupplier,
			int rowIndex) {
		getModel().setValue("providersupplier", deliverSupplier == null ? null : deliverSupplier.getPkValue(), rowIndex);
		getModel().setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(), rowIndex);
		getModel().setValue("receivesupplier", receivingSupplier == null ? null : receivingSupplier.getPkValue(),
				rowIndex);
	}

	/**
	 * 单位折扣时，含税单价不能小于单位折扣
	 */
	protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
		// Only in unit-discount mode with a discount set: a tax-inclusive price below the unit
		// discount is restored to its old value with a tip. Example: discount 2.00 and new price
		// 1.50 is restored. The method is protected, so subclasses may replace the check.
		IDataModel model = getModel();
		String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
			if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
				model.setValue("priceandtax", oldValue, rowIndex);
				getView().showTipNotification(
						ResManager.loadKDString("折扣方式为“单位折扣”时，单位折扣应大于等于含税单价。", "OmInBillEditPlugin_8",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
		}
	}

	/**
	 * 实际单价不能大于单价
	 */
	protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
		// An actual price above the price restores the old value; e.g. price 10 and actual 11 is
		// restored. An accepted value with an empty discount type switches the row to unit
		// discount. When either price is empty the value is accepted.
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
			getView().showTipNotification(
					ResManager.loadKDString("实际单价应小于等于单价。", "OmInBillEditPlugin_9",
							"scmc-mm-mdc", new Object[0]));
			return;
		}
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * 实际含税单价不能大于含税单价
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		// Same rule for the tax-inclusive pair: an actual tax price above the tax-inclusive price
		// is restored, and an accepted value defaults the discount type.
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
			model.setValue("actualtaxprice", oldValue, rowIndex);
			getView().showTipNotification(
					ResManager.loadKDString("实际含税单价应小于等于含税单价。", "OmInBillEditPlugin_10",
							"scmc-mm-mdc", new Object[0]));
			return;
		}
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * 折扣方式为空时，默认为单位折扣
	 */
	private void setDefaultDiscountType(int i) {
		// Writes the unit-discount type in the model's init mode, refreshes that one cell through
		// BillViewHelper, and opens both discount fields.
		IDataModel model = getModel();
		IFormView view = getView();
		String discountType = (String) model.getValue("discounttype", i);
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();
			BillViewHelper.updateViewField(this.getView(), i, "discounttype", new String[0]);
			view.setEnable(Boolean.TRUE, i, "discountrate");
			view.setEnable(Boolean.TRUE, i, "discountamount");
		}
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		// Runs per row after the parent. Price fields follow the header tax flag, then the stored
		// gift flag is replayed through changeIsPresent. A NULL discount type locks both discount
		// fields.
		super.setBillEntryEnable(entry);
		DynamicObject bill = getBill();
		IFormView view = getView();
		int index = entry.getRowIndex();
		// VAT设置含税字段是否可编辑
		boolean isTax = bill.getBoolean("istax");
		this.initPriceField(isTax, index);
		
		DynamicObject dynamicObject = entry.getDataEntity();
		Boolean isPresent = dynamicObject.getBoolean("ispresent");
		// Replaying the gift flag means gift rows have their prices and tax zeroed again each time
		// row enablement is refreshed.
		this.changeIsPresent(isPresent, index);

		// 根据折扣方式设置折扣字段
		String discountType = (String) this.getModel().getValue("discounttype", index);
		// 折扣方式为空时，折扣率和折扣金额不可编辑
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(Boolean.FALSE, index, "discountrate");
			view.setEnable(Boolean.FALSE, index, "discountamount");
		}
		//keeper，outkeeper设置是否可以编辑
		String keeperType = entry.getDataEntity().getString("keepertype");
		if(keeperType != null) {
			// Keeper fields are editable only for supplier or customer keeper types, compared
			// case-insensitively. The setEnable call here takes no row index.
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType) || "bd_customer".equalsIgnoreCase(keeperType);
			view.setEnable(isAccountOrg, "keeper");
		}
		String outKeeperType = entry.getDataEntity().getString("outkeepertype");
		if(outKeeperType != null) {
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType) || "bd_customer".equalsIgnoreCase(outKeeperType);
			view.setEnable(isAccountOrg, "outkeeper");
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill =this.getModel();
		BillModel billModel = (BillModel) bill;
        boolean isFromWebApi =billModel.isFromWebApi();
        
        if (!isFromWebApi) {
        	return;
        }

		DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
		if (bizOrg == null) {
			return;
		}

		Map<String, Object> sourceData = e.getSourceData();
		Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
		if (bizDept == null || StringUtils.isBlank((String) bizDept.get("number"))) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
		}

		// The source must hold "billentry" as a JSON array. Its index i is used as the model row
		// index, so source order must match row order.
		JSONArray entry = (JSONArray) sourceData.get("billentry");
		for (int i = 0; i < entry.size(); i++) {
			Object obj = entry.get(i);
			
			Map<String, Object> map = (Map<String, Object>) obj;		
			Object reqOrg = map.get("entryreqorg");
			if (reqOrg == null) {
				this.getModel().setValue("entryreqorg", null, i);
			}
			Object settleOrg = map.get("entrysettleorg");
			if (settleOrg == null) {
				this.getModel().setValue("entrysettleorg", null, i);
			}
			Object owner = map.get("owner");
			if (owner == null) {
				this.getModel().setValue("owner", null, i);
			}
			Object keeper = map.get("keeper");
			if (keeper == null) {
				this.getModel().setValue("keeper", null, i);
			}
			Object outOwner = map.get("outowner");
			if (outOwner == null) {
				this.getModel().setValue("outowner", null, i);
			}

			Object outKeeper = map.get("outkeeper");
			if (outKeeper == null) {
				this.getModel().setValue("outkeeper", null, i);
			}
			Object invType = map.get("invtype");
			if (invType == null) {
				this.getModel().setValue("invtype", null, i);
			}
			Object outInvType = map.get("outinvtype");
			if (outInvType == null) {
				this.getModel().setValue("outinvtype", null, i);
			}
		}
		//货主纳税人类型
		initTaxPayerType();
	}

	/**
	 * 判断是否是期初单据
	 *
	 * @param isInitBill
	 *            配置的对象
	 * @return 是否期初单据
	 */
	@SuppressWarnings("unused")
	private boolean isInitBill(Object isInitBill) {
		// Null gives false and a Boolean is returned as is. Any other value is true only if its
		// trimmed text is "true" or "1"; e.g. " 1 " is true and "yes" is false.
		if (isInitBill == null) {
			return false;
		} else if (isInitBill instanceof Boolean) {
			return (boolean) isInitBill;
		} else {
			if ("true".equals(isInitBill.toString().trim()) || "1".equals(isInitBill.toString().trim())) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void setHeadEnable() {
		// The exchange rate is editable unless both currencies are set and equal, the same case in
		// which changeExchangeRate fixes it at 1.
		super.setHeadEnable();
		IFormView view = this.getView();
		DynamicObject bill = getBill();
		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");

		boolean isEnable = currency == null || settleCurrency == null
				|| !currency.getPkValue().equals(settleCurrency.getPkValue());
		view.setEnable(isEnable, "exchangerate");

	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		// Bills drawn from a source lock the listed header fields. Otherwise only the supplier is
		// re-enabled, and the rest keep whatever the parent set.
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		if (isDraw) {
			view.setEnable(Boolean.FALSE, new String[] { "billtype", "settlecurrency", "bizorg",
					"supplier", "exchangerate", "exratetable", "transactepath" });
		} else {
			view.setEnable(Boolean.TRUE, new String[] { "supplier" });
		}
	}

	/**
	 * 下推生成时，分录字段的可编辑设置
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		// Rows of drawn bills lock gift flag, model, unit, owner, settlement org, tax rate and
		// discount fields. When the model's "srcbillentity" value is "im_purinbill", lot number
		// and both dates are locked too.
		super.setBillEntryEnable4IsDraw(row, isDraw);
		if (isDraw) {
			IFormView view = this.getView();
			int index = row.getRowIndex();

			view.setEnable(Boolean.FALSE, index, new String[] { "ispresent", "model", "unit", "ownertype", "owner",
					"entrysettleorg", "taxrate", "discounttype", "discountrate" });

			IDataModel dataModel = view.getModel();
			Object srcbillentity = dataModel.getValue("srcbillentity");
			if("im_purinbill".equals(srcbillentity)){
				view.setEnable(Boolean.FALSE, index, new String[] { "lotnumber", "producedate", "expirydate" });				
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Row split, new row and unaudit set the out-warehouse display again; submit updates the
		// require type. After audit, any "backflushInfo" text left in the operation option is
		// shown as a tip, and the form is refreshed.
		String operateKey = e.getOperateKey();
		if ("entryrowsplitop".equals(operateKey) 
				|| "newentry".equals(operateKey) 
				|| "unaudit".equals(operateKey)) {
			setOutWareHouse();
		}
		if ("submit".equals(operateKey)) {
			RequireTypeUtil.updateRequireType(getModel(), getView());
		}
		if ("audit".equals(e.getOperateKey())) {
			FormOperate formOperate = (FormOperate) e.getSource();
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				this.getView().showTipNotification(backflushInfo);
			}
			this.getView().invokeOperation("refresh");
		}
	}


	/**
	 * 货主改变，更改纳税人类型
	 * @param owner 货主
	 * @param rowIndex 当前行
	 */
	private void changeOwner(DynamicObject owner, int rowIndex) {
		// Only "bos_org" owners have a taxpayer type. It is read from the cached org record; any
		// other owner type, or no owner, clears the field.
		Object ownerType = this.getModel().getValue("ownertype", rowIndex);
		if ("bos_org".equals(ownerType)) {
			if (owner != null) {
				Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
						"taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
				this.setTaxPayerType(rowIndex, owner, cacheOwners);
			} else {
				this.getModel().setValue("taxpayertype", null, rowIndex);
			}
		} else {
			this.getModel().setValue("taxpayertype", null, rowIndex);
		}
	}

	/**
	 * 设置纳税人类型
	 *
	 * @param rowIndex
	 *            行号
	 * @param owner
	 *            货主
	 * @param cacheOwners
	 *            货主缓存数据
	 */
	private void setTaxPayerType(int rowIndex, DynamicObject owner, Map<Object, DynamicObject> cacheOwners) {
		// An owner missing from the cache leaves the row's current taxpayer type as it was.
		if (owner != null) {
			DynamicObject cacheOwner = cacheOwners.get(owner.getPkValue());
			if (cacheOwner != null) {
				getModel().setValue("taxpayertype", cacheOwner.get("taxpayertype"), rowIndex);
			}
		}
	}

	/**
	 * 库存状态改变，更改纳税人类型
	 * @param rowIndex 当前行
	 */
	private void changeInvType(int rowIndex) {
		// A stock status change recomputes the row's owner taxpayer type.
		DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", rowIndex);
		this.changeOwner(owner, rowIndex);
	}

	/**
	 * 初始化货主的纳税人类型
	 */
	private void initTaxPayerType() {
		// Two passes. The first collects the distinct "bos_org" owner ids. Where only owner_id is
		// set, it also attaches a bare org object holding that id so getPkValue works. One cache
		// load then fetches all taxpayer types, and the second pass writes them to org-owned rows.
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		//取出所有的货主
		Set<Object> ownerIds = new HashSet<Object>(16);
		for (DynamicObject entry : entrys) {
			String ownerType = entry.getString("ownertype");
			if ("bos_org".equals(ownerType)) {
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner == null) {
					Object ownerId = entry.get("owner_id");
					if (ownerId != null) {
						owner = BusinessDataServiceHelper.newDynamicObject(ownerType);
						owner.set("id", ownerId);
						entry.set("owner", owner);
					}
				}
				if(owner != null) {
					ownerIds.add(owner.getPkValue());
				}
			}
		}
		//缓存货主数据 主要是获取货主的纳税人类型
		Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org", "taxpayertype", new QFilter("id", "in", ownerIds).toArray());
		int rowCount = entrys.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Object ownerType = this.getModel().getValue("ownertype", i);
			if ("bos_org".equals(ownerType)) {
				DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
				setTaxPayerType(i, owner, cacheOwners);
			}
		}
	}

	/**
	 * 默认设置纳税人类型
	 * @param rowIndex
	 */
	private void setDefaultTaxPayerType(int rowIndex) {
		// New rows whose default owner is an org take its taxpayer type from a single-record cache
		// load.
		Object ownerType = this.getModel().getValue("ownertype", rowIndex);
		if ("bos_org".equals(ownerType)) {
			DynamicObject owner = (DynamicObject) getModel().getValue("owner", rowIndex);
			if (owner != null) {
				Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
						"taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
				this.setTaxPayerType(rowIndex, owner, cacheOwners);
			}
		}
	}

	/**
	 * When the deductible rate equals the tax rate, the row's local tax becomes the deductible
	 * amount and the local amount goes to intercostamt. The comparison uses compareTo, so 13 and
	 * 13.00 count as equal, while 13 and 0 leave both fields untouched.
	 */
	private void changeTaxMountOrTax(int rowIndex) {
		IDataModel model = getModel();
		BigDecimal deductibleRate = (BigDecimal) model.getValue("deductiblerate", rowIndex);
		BigDecimal taxRate =  (BigDecimal) model.getValue("taxrate", rowIndex);
		if (deductibleRate != null && taxRate != null && (deductibleRate.compareTo(taxRate) == 0)) {
			model.setValue("curdeductibleamt", model.getValue("curtaxamount",rowIndex), rowIndex);
			model.setValue("intercostamt", model.getValue("curamount",rowIndex), rowIndex);
			this.getView().updateView("curdeductibleamt", rowIndex);
			this.getView().updateView("intercostamt", rowIndex);
		}
	}
}
