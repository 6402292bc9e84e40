/*
 * Drives the edit form of an inventory bill whose rows live in the "billentry" entry: it narrows
 * F7 lookups per field, cascades defaults when header or row fields change, and checks price,
 * discount and tax inputs. A change to a field goes through propertyChanged, which calls one field
 * handler and then the lazily built tax algorithm. The algorithm is skipped while the
 * "calByChange" custom parameter holds false; changeExchangeRate is the only place that writes it.
 * Rows whose ids are referenced as source entries by "im_mdc_omoutbill" bills are locked for
 * editing and cannot be deleted. After a "chargeagainst" operation, it recalculates the in-process
 * and used quantities on the linked "om_mftorder" stock entries and saves them.
 */
package kd.scmc.im.formplugin.mdc.omcmplinbill;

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
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;
import kd.scmc.im.common.mdc.helper.RequireTypeUtil;
import kd.scmc.im.common.mdc.utils.DynamicObjDataUtil;
import kd.scmc.im.common.mdc.utils.EntityNameUtils;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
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
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the bill edit page; it also listens for F7 lookups and row clicks on top of the
 * handlers it inherits from ImBillEditPlugin.
 */
public class OmCmplInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Created on first use by getAlgorithm and then reused, so every recalculation in one form
	 * session goes through the same instance.
	 */
	private TaxAlgorithmForForm algo = null;

	private static Log logger = LogFactory.getLog(OmCmplInBillEditPlugin.class);

	/**
	 * Builds the tax algorithm on the first call, bound to the current view, and returns that same
	 * object on every later call; subclasses can override it to supply another algorithm.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if (algo == null) {
			algo = new TaxAlgorithmForForm(getView());
		}
		return algo;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the fields listed here send their lookups to beforeF7Select; a field that is left
		// out gets no filtering from this class. "wbs" is in the list and is handled after the
		// switch.
		FormUtils.addF7Listener(this, new String[] { "providersupplier", "receivesupplier", "invoicesupplier",
				"providerlinkman", "bizoperatorgroup", "bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
				"keeper", "outkeeper", "supplier", "taxrateid", "project", "wbs", "manftechentryid",
				"entryaccountorg"});
		// Registers click handling for the "advcontoolbarap" toolbar so that its items reach the
		// inherited item-click logic.
		addItemClickListeners(new String[] { "advcontoolbarap"});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The parent's filters are applied first, and the handlers below then add to them or
		// replace them.
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel bill = this.getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		// The row index is the grid's current "billentry" row, not the event's own row; the
		// linkman handler relies on this.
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
		case "manftechentryid":
			manftechentryidBeforeF7Select(e);
			break;
		case "entryaccountorg":
			accountOrgBeforeF7Select(e);
			break;
		default:
			break;
		}
		// WBS is checked outside the switch, so its filter is applied whatever the switch did for
		// the same key.
		if ("wbs".equals(key)) {
			wbsFilter(e);
		}

	}

	/**
	 * Narrows the accounting-org lookup to the single company resolved from the row's request org.
	 * For example, if the request org resolves to company 1001, the filter becomes id in [1001];
	 * when no company id comes back, the list holds 0 instead. A row with no request org gets no
	 * filter.
	 */
	private void accountOrgBeforeF7Select(BeforeF7SelectEvent e) {
		int row = e.getRow();
		DynamicObject reqOrgDyn = (DynamicObject) this.getModel().getValue("entryreqorg", row);
		if (reqOrgDyn == null) {
			return;
		}
		Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation((Long) reqOrgDyn.getPkValue(), false, true);
		long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0L
				: (long) companyByOrgAndCorporation.get("id");
		List<Long> bizRelationOrgIds = new ArrayList<>(8);
		bizRelationOrgIds.add(settleOrgId);
		e.getCustomQFilters().add(new QFilter("id", "in", bizRelationOrgIds));

	}

	/**
	 * Operation-entry lookups need both the order number and the order entry sequence; without
	 * them the lookup is cancelled and the user is told the 1-based row number. A stored order
	 * entry id is used as the exact key; otherwise the number and sequence pair is matched.
	 * Operations flagged invalid are always left out.
	 */
	private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int row = e.getRow();
		String orderno = (String) model.getValue("manubill", row);
		String orderentryseq = (String) model.getValue("manuentry", row);
		if (StringUtils.isEmpty(orderentryseq) || kd.bos.dataentity.utils.StringUtils.isEmpty(orderno)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]),
					row + 1));
			e.setCancel(true);
			return;
		}
		QFilter qFilter = null;
		Object orderentryid = model.getValue("manuentryid", row);
		if (Objects.isNull(orderentryid)) {
			qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
			qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));

		} else {
			qFilter = new QFilter("entrymftentryseq", "=", orderentryid);

		}
		qFilter.and(new QFilter("oprinvalid", "=", false));
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * Asks the "BdWbsService.queryBdWbs" business service for the WBS ids of the row's project
	 * number and limits the lookup to those ids. A failed reply shows its error message, and an
	 * exception is only logged; in both cases the id list stays empty and the filter is still
	 * applied. With no project, no id filter is set, but single selection is still forced.
	 */
	private void wbsFilter(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("billentry");
		DynamicObject entryRow = model.getEntryRowEntity("billentry", index);
		DynamicObject bdProject = entryRow.getDynamicObject("project");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (bdProject != null) {
			String projectNumber = bdProject.getString("number");
			// 调用WBS服务获取当前项目下的WBS
			ArrayList<Long> idList = new ArrayList<>();
			try {
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
						.invokeBizService(
								"bd", "bd", "BdWbsService", "queryBdWbs", new Object[] { projectNumber, "", null,
										null, null });
				Boolean isSuccess = (Boolean) resultMap.get("success");
				if (isSuccess) {
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
					// Entries without a "wbsId" are skipped, and each id is parsed from its string
					// form into a Long.
					for (Map<String, Object> stringObjectMap : dataList) {
						if (stringObjectMap.get("wbsId") != null) {
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				} else {
					getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				logger.error("WBS service call failed");
			}
			QFilter qFilter = new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		showParameter.setMultiSelect(false);
	}

	/**
	 * "backflushout" opens the backflush form before the operation runs. For "chargeagainst", the
	 * operation option is tagged with the form id only when the page was opened as
	 * "im_mdc_omcmplinbil_opm", so later processing can tell that entry point apart.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("backflushout".equals(operateKey)) {
			beforeDoBackFlushOut();
		}
		if ("chargeagainst".equals(operateKey)) {
			String formId = getView().getFormShowParameter().getFormId();
			OperateOption option = operate.getOption();
			if ("im_mdc_omcmplinbil_opm".equals(formId)) {
				option.setVariableValue("fromid", "im_mdc_omcmplinbil_opm");
			}
		}
	}

	/**
	 * Passes the current bill number and the first row's request org to the backflush form. When
	 * the first row has no request org, no form is opened.
	 */
	private void beforeDoBackFlushOut() {
		List<String> billNos = new ArrayList<>(16);
		billNos.add(this.getModel().getValue("billno").toString());
		Object entryReqOrg = this.getModel().getValue("entryreqorg", 0);
		if (entryReqOrg instanceof DynamicObject) {
			DynamicObject entryReqOrgDyObj = (DynamicObject) entryReqOrg;
			Object orgPkValue = entryReqOrgDyObj.getPkValue();
			BillShowParameter showParameter = createAddNewBillShowParam(billNos, orgPkValue);
			getView().showForm(showParameter);
		}
	}

	/**
	 * Builds an edit-mode page in a new main tab for "im_mdc_ombackflushform". The bill numbers,
	 * production org and the bill type "im_mdc_omcmplinbill" are passed as custom parameters for
	 * that form to read.
	 */
	private BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("im_mdc_ombackflushform");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("bfBillnosList", billnos);
		showParameter.setCustomParam("productionOrg", pkID);
		showParameter.setCustomParam("billType", "im_mdc_omcmplinbill");
		return showParameter;
	}

	/**
	 *
	 * 描述: 供应商过滤
	 *
	 * @param e
	 * @see
	 */
	private void supplierSelect(BeforeF7SelectEvent e) {
		addVMISelect(e);
	}

	/**
	 *
	 * 描述: Vmi供应商
	 *
	 * <p>
	 * 业务类型为VMI采购入库或VMI采购退货时，只能选择启用VMI的供应商
	 *
	 * @param e
	 * @see
	 */
	private void addVMISelect(BeforeF7SelectEvent e) {
		// The VMI restriction applies only when the header business type is one of the two VMI
		// constants; any other type, or no type at all, leaves the supplier lookup unfiltered.
		DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
		if (bizType != null) {
			Object bizTypeId = bizType.getPkValue();
			if (bizTypeId.equals(BizTypeConsts.BIZTYPE_PURIN_VMI)
					|| bizTypeId.equals(BizTypeConsts.BIZTYPE_PURINRETURN_VMI)) {
				QFilter q = new QFilter("enablevmi", "=", "1");
				F7Utils.addF7Filter(e, q);
			}
		}
	}

	/**
	 * The provider, invoice and receiving supplier lookups all need a header supplier to exist
	 * first; otherwise the lookup is cancelled with a coded error message.
	 */
	private void supplierInfoSelect(BeforeF7SelectEvent e) {
		DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
		if (supplier == null) {
			getView().showTipNotification(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getSELECT_SUPPLIER()));
			e.setCancel(true);
		}
	}

	/**
	 * The linkman list is limited to the linkmen of the current row's provider supplier that are
	 * not invalid. With no provider supplier, the lookup is cancelled.
	 */
	private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
		DynamicObject providerSupplier = (DynamicObject) getModel().getValue("providersupplier", rowIndex);
		if (providerSupplier == null) {
			getView().showTipNotification(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
			e.setCancel(true);
		} else {
			showParameter.getListFilterParameter()
					.setQFilters(
							Collections
									.singletonList(new QFilter("supplierid", "=", providerSupplier.getPkValue())
											.and("invalid", "=", false)));
		}
	}

	/**
	 * A business org is required. With no operator chosen, the group list is restricted to id 0.
	 * With an operator, every bd_operator record that shares that operator's user id is loaded and
	 * its group ids are offered. For example, a user who appears in groups 11 and 12 gets id in
	 * [11, 12]. When nothing is found, no filter is set.
	 */
	private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("请选择“%1$s”。", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc", new Object[0]),
					displayName));
			e.setCancel(true);
			return;
		}
		DynamicObject bizoperator = (DynamicObject) getModel().getValue("bizoperator");
		if (bizoperator == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else {
			// 通过获取业务人员所对应的账号id，并通过qFilter01对操作员进行筛选过滤
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(),
					"bd_operator");
			// The operator is reloaded from cache because the value on the model may not carry the
			// "operatorid" reference that is used below.
			QFilter qFilter01 = new QFilter("operatorid", "=",
					bizoperator.getDynamicObject("operatorid").getPkValue());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper
					.loadFromCache("bd_operator", new QFilter[] { qFilter01 });
			if (map.size() != 0) {
				ArrayList<DynamicObject> list = new ArrayList<>(map.values());
				ArrayList<Long> groupList = new ArrayList<Long>();
				for (int i = 0; i < list.size(); i++) {
					groupList.add(list.get(i).getLong("operatorgrpid"));
				}
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
			}

		}
	}

	/**
	 * Operators are offered only from groups that pass three filters together: the group field's
	 * own core filter, the base-data sharing filter of the current business org, and the enabled
	 * status. Operators marked invalid are also excluded. If no group passes, the filter
	 * "operatorgrpid in null" is applied.
	 */
	private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
		if (bizOrg == null) {
			String displayName = getBizOrgDisplayName();
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("请选择“%1$s”。", "OmCmplInBillEditPlugin_10", "scmc-mm-mdc", new Object[0]),
					displayName));
			e.setCancel(true);
			return;
		}

		BasedataEdit control = (BasedataEdit) getControl("bizoperatorgroup");
		BasedataProp property = (BasedataProp) control.getProperty();
		FilterBuilder buildCoreFilter = property.buildCoreFilter(getModel());
		QFilter filterGridFilter = buildCoreFilter.getQFilter();
		// The primary key is parsed through its string form, so an Integer or a Long key both give
		// a long id.
		long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
				bizOrgId);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper
				.loadFromCache("bd_operatorgroup", "id",
						new QFilter[] { filterGridFilter, operatorGroupIdFilter, enableFilter });
		if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
			Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
			QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
			QFilter qFilter1 = new QFilter("invalid", "=",
					InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
		} else {
			// 无可用业务组时不显示任何业务员
			showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
		}
	}

	private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {

	}

	/**
	 *
	 * 描述: 货主过滤，货主类型为供应商时按Vmi供应商过滤
	 *
	 * @param e
	 * @see
	 */
	private void ownerSelect(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		String type = (String) this.getModel().getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		switch (type) {
		case "bd_supplier":
			addVMISelect(e);
			break;
		case "bos_org":
			break;
		case "bd_customer":
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * 描述:按业务日期过滤有效税率
	 *
	 * @param e
	 * @see
	 */
	protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");
		if (bizTime == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}

		// 生效日期小于等于单据日期
		QFilter f = new QFilter("activedate", "<=", bizTime);

		// 失效日期大于等于单据日期，或者为空
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		fExpdate.or(new QFilter("expdate", "is null", null));
		f.and(fExpdate);

		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Callers can mute this whole handler, including the parent's handling, by setting
	 * DataChangeHelper's thread-local flag to false. A null flag or true lets the change go ahead.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {
			return;
		}
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// 编码字段不用处理
		if (propName.equals("billno")) {
			return;
		}

		ChangeData[] valueSet = e.getChangeSet();
		Map<String, DynamicObject> number_objMap = new HashMap<>(2);
		// The two inventory statuses numbered "110" and "113" are loaded from cache on every
		// change except a billno change, so the quality-status branch has them ready.
		number_objMap.put("110",
				BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
						new QFilter[] { new QFilter("number", "=", "110") }));
		number_objMap.put("113",
				BusinessDataServiceHelper.loadSingleFromCache("bd_invstatus", "id",
						new QFilter[] { new QFilter("number", "=", "113") }));
		// Each change-set entry is handled on its own with its own row index, so a batch fill
		// across several rows runs the same handler once per row.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();

			// 质量状态发生变化，影响库存状态
			if ("qualitystatus".equals(propName)) {
				ChangeData changedata = valueSet[i];
				if (changedata.getNewValue() != null) {
					switch (changedata.getNewValue().toString()) {
					// "A" has no break, so it shares the "110" status assignment with "B".
					case "A":
						// 合格：库存状态自动默认为110
					case "B":
						// 让步合格：库存状态自动默认为110
						this.getModel().setValue("invstatus", number_objMap.get("110"),
								changedata.getRowIndex());
						break;
					case "D":
						// 报废：库存状态自动默认为113
						this.getModel().setValue("invstatus", number_objMap.get("113"),
								changedata.getRowIndex());
						break;
					default:
						break;
					}

				}

			}

			// 币别 结算币别汇率表汇率日期
			if ("currency".equals(propName)) {
				changeExchangeRate();
			} else if ("settlecurrency".equals(propName)) {
				changeSettleCurrency();
			} else if ("exratetable".equals(propName)) {
				changeExchangeRate();
			} else if ("exratedate".equals(propName)) {
				changeExchangeRate(); // 改变汇率
			} else if ("supplier".equals(propName)) {
				changeSupplier(newValue); // 供应商改变
			} else if ("providersupplier".equals(propName)) {
				changeProviderSupplier((DynamicObject) newValue, rowIndex);
			} else if ("istax".equals(propName)) {
				// 是否含税
				changeIsTax(newValue);
			} else if ("ispresent".equals(propName)) {
				changeIsPresent(newValue, rowIndex);
			} else if ("priceandtax".equals(propName)) {
				changePriceAndTax(rowIndex, newValue, oldValue);
			} else if ("actualprice".equals(propName)) {
				changeActualPrice(rowIndex, newValue, oldValue);
			} else if ("actualtaxprice".equals(propName)) {
				changeActualTaxPrice(oldValue, newValue, rowIndex);
			} else if ("discounttype".equals(propName)
					|| "discountrate".equals(propName)) {
				changeDiscountType(propName, oldValue, newValue, rowIndex);
			} else if ("discountamount".equals(propName)) {
				changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
			} else if ("taxamount".equals(propName)) {
				changeTaxMount(propName, oldValue, newValue, rowIndex);
			} else if ("taxrateid".equals(propName)) {
				// 税率
				changeTaxRateID((DynamicObject) newValue, rowIndex);
			} else if ("exchangerate".equals(propName)) {
				changeExChangeRate(propName, oldValue, newValue);
			} else if ("bizoperator".equals(propName)) {
				changeBizOperator((DynamicObject) newValue);
			} else if ("bizoperatorgroup".equals(propName)) {
				changeBizOperatorGroup((DynamicObject) newValue);
			} else if ("bizorg".equals(propName)) {
				changeBizOrg(newValue);
				// 改变结算组织
				change4BizOrg((DynamicObject) newValue);
			} else if ("entryreqorg".equals(propName)) {
				changeEntryReqOrg((DynamicObject) newValue, rowIndex);
			} else if ("biztime".equals(propName)) {
				changeBizTime(getModel());
			} else if ("qty".equals(propName) || "unit".equals(propName)) {
				IDataModel model = getModel();
				// 数量或单位改变时更新相关数量
				SetValueForBotpWBHelper.purInSetValueByQtyChange(model, rowIndex);
			}
			// 发料方案
			else if ("invscheme".equals(propName)) {
				changeInvScheme((DynamicObject) newValue);
			} else if ("warehouse".equals(propName)) {
				changeWarehouse((DynamicObject) newValue, rowIndex);
			} else if ("location".equals(propName)) {
				changeLocation((DynamicObject) newValue, rowIndex);
			} else if ("outwarehouse".equals(propName)) {
				changeOutWarehouse((DynamicObject) newValue, rowIndex);
			} else if ("manftechentryid".equals(propName)) {
				manftechentryidPropertyChange(e);
			}
			// The flag defaults to true and is read fresh for each change entry. After
			// changeExchangeRate fails to find a rate it stores false, and tax recalculation stays
			// off until a later successful rate lookup stores true again.
			boolean calByChange = true;
			Object calByChangeObj = getView().getFormShowParameter().getCustomParam("calByChange");
			if (calByChangeObj != null) {
				calByChange = (boolean) calByChangeObj;
			}
			if (calByChange) {
				getAlgorithm().calByChange(e);
			}

			// The WBS is cleared when the project is removed (null or "0"), or when the chosen WBS
			// belongs to a project with a different number. For example, picking project P2 while
			// the WBS belongs to P1 clears the WBS.
			if ("project".equals(propName)) {
				// 如果修改项目，则将WBS置空
				DynamicObject wbs = (DynamicObject) DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),
						"wbs", rowIndex);
				if (newValue == null || "0".equals(newValue.toString())
						|| wbs != null
								&& !StringUtils.equals(((DynamicObject) newValue).getString("number"),
										wbs.getString("project.number"))) {
					this.getModel().setValue("wbs", null, rowIndex);
				}
			}
			// Choosing a WBS writes its project back to the row. That write fires the "project"
			// branch again, which finds matching numbers and so keeps the WBS.
			if ("wbs".equals(propName) && newValue != null && !"0".equals(newValue.toString())) {
				DynamicObject wbs = (DynamicObject) newValue;
				// 根据选择的wbs自动带出项目信息
				DynamicObject project = wbs.getDynamicObject("project");
				this.getModel().setValue("project", project == null ? null : project.getPkValue(), rowIndex);
			}
		}
	}

	/**
	 * 描述：货位字段改变
	 *
	 * @param newValue
	 * @param rowIndex
	 * @see
	 */
	private void changeLocation(DynamicObject newValue, int rowIndex) {
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invscheme == null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		if (isoutupdate) {
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation", rowIndex);
			DynamicObject location = (DynamicObject) this.getModel().getValue("location", rowIndex);
			if (outlocation == null && location != null) {
				//调入仓库跟调出仓库一致时，同步设置调出货位
				Long warehouseId = (Long) this.getModel().getValue("warehouse_id", rowIndex);
				Long outwarehouseId = (Long) this.getModel().getValue("outwarehouse_id", rowIndex);
				if ((Long.compare(warehouseId, outwarehouseId) == 0)) {
					this.getModel().setValue("outlocation",location,rowIndex);
				}
			}
		}
	}

	/**
	 * The new operation ids of all changed rows are collected into one set and loaded from
	 * "sfc_manftech_f7" in a single cache call. Each row then gets its five operation fields from
	 * the matching record, or all five are cleared when the value was cleared or no record was
	 * found.
	 */
	private void manftechentryidPropertyChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		Set<Object> ids = new HashSet<>(16);
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (!Objects.isNull(newValue)) {
				ids.add(getPkValue(newValue));
			}
		}
		Map<Object, DynamicObject> queryData = new HashMap<>();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			queryData = BusinessDataServiceHelper.loadFromCache("sfc_manftech_f7", qFilter.toArray());
		}

		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
			if (Objects.isNull(dynamicObject)) {
				this.getModel().setValue("processseq", null, rowIndex);
				this.getModel().setValue("oprentryseq", null, rowIndex);
				this.getModel().setValue("oproperation", null, rowIndex);
				this.getModel().setValue("oprdescription", null, rowIndex);
				this.getModel().setValue("oproperationname", null, rowIndex);
			} else {
				DynamicObject oproperation = dynamicObject.getDynamicObject("oproperation");

				this.getModel().setValue("processseq", dynamicObject.get("oprparent"), rowIndex);
				this.getModel().setValue("oprentryseq", dynamicObject.get("oprno"), rowIndex);
				this.getModel().setValue("oproperation", oproperation == null ? null : oproperation.getString("number"), rowIndex);
				this.getModel().setValue("oprdescription", dynamicObject.get("oprdescription"), rowIndex);
				this.getModel().setValue("oproperationname", oproperation == null ? null : oproperation.getString("name"), rowIndex);

			}
		}
	}

	/**
	 * Reduces a DynamicObject to its primary key and returns any other value unchanged, so ids
	 * from objects and raw ids key the lookup map the same way.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}

	/**
	 * 描述：调出仓库字段改变
	 *
	 * @param outWareHouse
	 * @param rowIndex
	 * @see
	 */
	private void changeOutWarehouse(DynamicObject outWareHouse, int rowIndex) {
		if (outWareHouse != null) {
			DynamicObject outlocation = (DynamicObject) this.getModel().getValue("outlocation");
			//货位启用状态
			boolean isopenlocation = outWareHouse.getBoolean("isopenlocation");
			getView().setEnable(isopenlocation, rowIndex, new String[] { "outlocation" });
			if (outlocation == null) {
				//调入仓库跟调出仓库一致时，同步设置调出货位
				Long wareHouseId = (Long) this.getModel().getValue("warehouse_id", rowIndex);
				Long outWareHouseId = outWareHouse.getLong("id");
				if ((Long.compare(wareHouseId, outWareHouseId) == 0)) {
					this.getModel().setValue("outlocation", this.getModel().getValue("location", rowIndex),rowIndex);
				}
			}
			if (!isopenlocation) {
				this.getModel().setValue("outlocation", null, rowIndex);
				getView().setEnable(false, rowIndex, new String[] { "outlocation" });
			}
		} else {
			this.getModel().setValue("outlocation", null, rowIndex);
			getView().setEnable(false, rowIndex, new String[] { "outlocation" });
		}
	}

	/**
	 * Copies the inbound warehouse to the outbound warehouse only when the scheme updates the
	 * outbound side and the outbound warehouse is still empty. That write fires the "outwarehouse"
	 * branch, which then handles the location.
	 */
	private void changeWarehouse(DynamicObject warehouse, int rowIndex) {
		DynamicObject outwarehouse = (DynamicObject) this.getModel().getValue("outwarehouse", rowIndex);
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invscheme == null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		if (outwarehouse == null && isoutupdate) {
			this.getModel().setValue("outwarehouse", warehouse, rowIndex);
		}
	}

	/**
	 * 描述：发料方案改变
	 *
	 * @param invscheme
	 * @see
	 */
	private void changeInvScheme(DynamicObject invscheme) {
		if (invscheme == null) {
			return;
		}
		boolean isoutupdate = invscheme.getBoolean("isoutupdate");
		getView().setVisible(isoutupdate, new String[] { "outwarehouse", "outlocation" });
		if (isoutupdate) {
			int count = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < count; i++) {
				getView().setEnable(false, i, new String[] { "outlocation" });
			}
		}
	}

	/**
	 * Clears the tax rate on every row whose rate is not valid on the new business date, and on
	 * every rated row when the date is cleared. For example, a rate valid from D1 to D2 is cleared
	 * when the date moves past D2, while a rate with no expiry is cleared only by a date before
	 * D1.
	 */
	private void changeBizTime(IDataModel model) {
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date) model.getValue("biztime");
		if (rowCount > 0) {
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
			for (int i = 0; i < dynamicObjects.size(); i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
				if (taxrate != null) {
					Date activedate = taxrate.getDate("activedate"); // 生效日期
					Date expdate = taxrate.getDate("expdate"); // 失效日期

					// 单据日期早于生效日期或者晚于失效日期，都清空税率
					boolean needClear = bizTime == null
							|| bizTime.before(activedate)
							|| (expdate != null && bizTime.after(expdate));

					if (needClear) {
						// The id is written through the parent's setValue helper, and
						// changeTaxRateID is then called directly so the numeric rate is reset to
						// 0.
						setValue("taxrateid", null, i, false);
						changeTaxRateID(null, i);
					}
				}
			}
		}
	}

	/**
	 * Cascades the header supplier. Clearing it empties the payment condition, the settlement type
	 * and the three row supplier fields. The settlement currency is left as it was.
	 */
	private void changeSupplier(Object newValue) {
		// 供应商
		DynamicObject supplier = (DynamicObject) newValue;
		Object supplierId = null;
		// 开票供应商
		DynamicObject invoiceSupplier = null;
		// 收货供应商
		DynamicObject receivingSupplier = null;
		// 送货供应商
		DynamicObject deliverSupplier = null;
		// 结算币别
		DynamicObject settlementCy = null;
		// 结算方式
		DynamicObject settlementType = null;
		// 付款条件
		DynamicObject payCond = null;

		IDataModel bill = getModel();

		int size = bill.getEntryEntity("billentry").size();
		if (supplier == null) {
			bill.setValue("paycondition", null);
			bill.setValue("settletype", null);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				bill.setValue("invoicesupplier", null, rowIndex);
				bill.setValue("receivesupplier", null, rowIndex);
				bill.setValue("providersupplier", null, rowIndex);
			}
			return;
		} else {
			invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
			receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
			deliverSupplier = supplier.getDynamicObject("deliversupplierid");
			settlementCy = supplier.getDynamicObject("settlementcyid");
			settlementType = supplier.getDynamicObject("settlementtypeid");
			payCond = supplier.getDynamicObject("paycond");
			supplierId = supplier.getPkValue();
		}

		// A supplier without a payment condition or settlement type clears these header fields
		// rather than keeping the old values.
		bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
		bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());

		// When the supplier has no settlement currency, the bill's own currency is used instead.
		// Either write fires the "settlecurrency" branch and refreshes the exchange rate.
		if (settlementCy != null) {
			bill.setValue("settlecurrency", settlementCy.getPkValue());
		} else {
			DynamicObject currency = (DynamicObject) bill.getValue("currency");
			bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
		}

		// For each row, every one of the three supplier roles falls back to the header supplier
		// when the supplier has no specific partner for it. Owner, outbound owner, keeper and
		// outbound keeper are set to the supplier only on rows where that role's type is
		// "bd_supplier".
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			bill.setValue("invoicesupplier",
					invoiceSupplier == null ? supplier.getPkValue() : invoiceSupplier.getPkValue(),
					rowIndex);
			bill.setValue("receivesupplier",
					receivingSupplier == null ? supplier.getPkValue() : receivingSupplier.getPkValue(),
					rowIndex);
			bill.setValue("providersupplier",
					deliverSupplier == null ? supplier.getPkValue() : deliverSupplier.getPkValue(),
					rowIndex);

			// 供应商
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
	}

	/**
	 * Fills the row's provider address and linkman from the chosen provider supplier. A cleared
	 * supplier sets both to null.
	 */
	private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {
		IDataModel bill = getModel();
		Object providerAddress = null;
		DynamicObjectCollection linkmans = null;
		if (providerSupplier != null) {
			providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(providerSupplier);
			linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
		}
		Long supplierLinkmanId = null;
		if (linkmans != null) {
			// The loop does not stop at the first hit, so when several valid linkmen are marked
			// default, the last one wins.
			for (DynamicObject linkman : linkmans) {
				boolean isDefault = linkman.getBoolean("isdefault_linkman");
				boolean isInvalid = linkman.getBoolean("invalid");
				// 优先取默认的联系人
				if (isDefault && !isInvalid) {
					supplierLinkmanId = Long.valueOf(String.valueOf(linkman.getPkValue()));
				}
			}
		}

		// Falls back to the first linkman that is not invalid. When every linkman is invalid, the
		// linkman stays null.
		if (supplierLinkmanId == null && linkmans != null && linkmans.size() > 0) {
			// 没有默认联系人时，选第一个有效的
			for (DynamicObject linkman : linkmans) {
				boolean isInvalid = linkman.getBoolean("invalid");
				if (!isInvalid) {
					supplierLinkmanId = (Long) linkman.getPkValue();
					break;
				}
			}
		}
		bill.setValue("provideraddress", providerAddress, rowIndex);
		bill.setValue("providerlinkman", supplierLinkmanId, rowIndex);
	}

	/**
	 * For new "billentry" rows, the header supplier's invoice, receiving and delivering partners
	 * are read once and used for every added row. After all rows are set up, outbound warehouse
	 * visibility is reapplied to the whole grid.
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
			if (supplier != null) {
				invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
				receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
				deliverSupplier = supplier.getDynamicObject("deliversupplierid");
			}

			// The cast unboxes "istax" directly, so this code expects the header tax flag to
			// always have a value.
			boolean isTax = (boolean) getModel().getValue("istax");

			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				initPriceField(isTax, rowIndex);

				// 新增行：设置默认值（未结算数量、未退数量）
				initNewEntry(rowIndex, invoiceSupplier, receivingSupplier, deliverSupplier);
			}
			setOutWareHouse();
		}
	}

	/**
	 * Copies the numeric rate from the chosen tax rate record into the row. A cleared rate stores
	 * 0.
	 */
	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		if (taxRateID == null) {
			getModel().setValue("taxrate", 0, rowIndex);
			return;
		}
		IDataModel model = getModel();
		model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
	}

	private void changeExChangeRate(String propName, Object oldValue, Object newValue) {
	}

	/**
	 * 折扣方式改变
	 * 描述：
	 *
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 * @see
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IFormView view = getView();
		IDataModel model = this.getModel();
		int discountRateScale = 4;
		String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if (discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discountRate = discountRate.setScale(4, BigDecimal.ROUND_HALF_UP);
			// 折扣方式为折扣率
			model.setValue("discountrate", discountRate, rowIndex);

			// 金额折扣，折扣率不能大于100%
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				model.setValue(fieldName, oldValue, rowIndex);
				getView().showErrorNotification(ResManager.loadKDString("折扣方式为“折扣率”时，单位折扣（率）应小于等于100%。",
						"OmCmplInBillEditPlugin_1", "scmc-mm-mdc", new Object[0]));
				return;
			}
			// 可编辑
			view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
			view.setEnable(Boolean.TRUE, rowIndex, "discountamount");
		} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
			if (settleCurrency != null) {
				// 设置金额折扣的精度
				discountRateScale = this.getPrecision("settlecurrency",
						"priceprecision");
			}
			// For example, with a price precision of 2, a tax-inclusive bill, a tax-inclusive
			// price of 50 and a discount of 60, the discount is rejected; 45.678 would be stored
			// as 45.68.
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			boolean isTax = (boolean) model.getValue("istax");
			BigDecimal amount = discountRate;
			if (isTax) {
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
				// 金额折扣，折扣价不能大于含税单价
				if (amount.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					getView().showErrorNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣（率）应小于等于含税单价。",
							"OmCmplInBillEditPlugin_2", "scmc-mm-mdc", new Object[0]));
					return;
				}
			} else {
				BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
				// 金额折扣，折扣价不能大于单价
				if (amount.compareTo(price) > 0) {
					model.setValue(fieldName, oldValue, rowIndex);
					getView().showErrorNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣（率）应小于等于单价。",
							"OmCmplInBillEditPlugin_3", "scmc-mm-mdc", new Object[0]));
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
	 * 是否含税改变
	 *
	 * @param newValue
	 */
	private void changeIsTax(Object newValue) {
		if (newValue instanceof Boolean) {
			boolean isTax = (boolean) newValue;
			IDataModel model = this.getModel();
			int discountRateScale = 4;

			DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
			if (settleCurrency != null) {
				discountRateScale = this.getPrecision("settlecurrency",
						"priceprecision");
			}
			int entryRowCount = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initPriceField(isTax, i);
				verifyDiscountRate(isTax, model, discountRateScale, i);
			}
		}
	}

	/**
	 * Only unit-amount discounts are checked. When the rounded discount is larger than the price
	 * that the new tax mode uses, "istax" is written back to its previous value and the user is
	 * told why.
	 */
	private void verifyDiscountRate(boolean isTax, IDataModel model, int discountRateScale, int i) {
		String discountType = (String) model.getValue("discounttype", i);
		if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
			if (discountRate == null) {
				discountRate = BigDecimal.ZERO;
			}
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal amount = discountRate;
			if (isTax) {
				BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", i);
				// 改税价前，先判断折价是否大于含税价 【折扣方式为“单位折扣额”】
				if (amount.compareTo(priceAndTax) > 0) {
					model.setValue("istax", Boolean.FALSE, i);
					getView().showErrorNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣（率）应小于等于含税单价。",
							"OmCmplInBillEditPlugin_2", "scmc-mm-mdc", new Object[0]));
				}
			} else {
				BigDecimal price = (BigDecimal) model.getValue("price", i);
				// 改税价前，先判断折价是否大于单价 【折扣方式为“单位折扣额”】
				if (amount.compareTo(price) > 0) {
					model.setValue("istax", Boolean.TRUE, i);
					getView().showErrorNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣（率）应小于等于单价。",
							"OmCmplInBillEditPlugin_3", "scmc-mm-mdc", new Object[0]));
				}
			}
		}
	}

	/**
	 * 描述：初始化单价字段
	 *
	 * @param isTax
	 * @param rowIndex
	 * @see
	 */
	private void initPriceField(boolean isTax, int rowIndex) {
		IFormView view = getView();
		IDataModel model = this.getModel();

		boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);
		// 是否赠品
		view.setEnable(!isPresent, rowIndex, "taxrateid");
		view.setEnable(!isPresent, rowIndex, "discounttype");

		boolean isDiscount = DiscountTypeEnum.NULL.getValue()
				.equals(model.getValue("discounttype", rowIndex));

		// 折扣方式不为“无折扣”时折扣率可编辑
		view.setEnable(!isDiscount, rowIndex, "discountrate");

		// 折扣方式不为“无折扣”时金额折扣可编辑
		view.setEnable(!isDiscount, rowIndex, "discountamount");

		boolean isEnable = !isPresent && !isTax;
		view.setEnable(isEnable, rowIndex, "price");
		view.setEnable(isEnable, rowIndex, "actualprice");
		view.setEnable(isEnable, rowIndex, "amount");

		isEnable = !isPresent && isTax;
		view.setEnable(isEnable, rowIndex, "priceandtax");
		view.setEnable(isEnable, rowIndex, "actualtaxprice");
		view.setEnable(isEnable, rowIndex, "amountandtax");
		// 赠品不能手输税额
		view.setEnable(isEnable, rowIndex, "taxamount");

	}

	/**
	 * 描述：是否赠品
	 *
	 * @param newValue
	 * @see
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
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
	 * Returns the localized label of the business org field, used in the "please select" messages.
	 */
	private String getBizOrgDisplayName() {
		BasedataEdit bizOrgEdit = (BasedataEdit) getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}

	/**
	 * A new business org resets the department and clears the operator and group. Clearing the org
	 * leaves all three untouched.
	 */
	private void changeBizOrg(Object newValue) {
		DynamicObject bizOrg = (DynamicObject) newValue;
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
			getModel().setValue("bizoperator", null); // 业务人员
			getModel().setValue("bizoperatorgroup", null);
		}
	}

	/**
	 * Picks the business department in two steps. First, the first admin org linked to the
	 * business org is used. Otherwise, the business org itself is used when it appears among the
	 * administrative orgs reached from it. When neither applies, the department is cleared.
	 */
	private void changeBizDept(Long orgId) {
		// 获取业务组织关联的部门
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			getModel().setValue("bizdept", deptIds.get(0));
			return;
		}
		// 查询父级或是子部门含有部门类型的管理组织
		deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
		if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
			getModel().setValue("bizdept", orgId);
		} else {
			getModel().setValue("bizdept", null);
		}
	}

	/**
	 * Follow-up work after each operation. Audit shows any backflush message passed back through
	 * the operation option and then refreshes the page. Save and unsubmit relock the backflushed
	 * rows. Row split, new entry and unaudit reapply outbound warehouse visibility. Unaudit,
	 * unbackflush and backflush-status updates refresh the page.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		if ("audit".equals(e.getOperateKey())) {
			FormOperate formOperate = (FormOperate) e.getSource();
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				getView().showTipNotification(backflushInfo);
			}
			getView().invokeOperation("refresh");
		}

		String operateKey = e.getOperateKey();
		// 保存、撤销提交后锁定已倒冲的分录
		if ("save".equals(operateKey) || "unsubmit".equals(operateKey)) {
			this.lockBfRow();
		}

		// 行拆分、新增分录、反审核后重新设置调出仓库
		if ("entryrowsplitop".equals(operateKey) ||
				"newentry".equals(operateKey) || "unaudit".equals(operateKey)) {
			setOutWareHouse();
		}

		// 反审核，取消倒冲，更新倒冲状态后刷新界面
		if ("unaudit".equals(operateKey) || "unbackflush".equals(operateKey)
				|| "updatebfstatus".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}


		// After a charge-against, every row's order entry id is collected and the used and
		// in-process quantities of those order entries are recalculated.
		if ("chargeagainst".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
			List<Long> manuentryids = new ArrayList<>();
			for (DynamicObject dynamicObject : billentry) {
				long manuentryid = dynamicObject.getLong("manuentryid");
				manuentryids.add(manuentryid);
			}

			if (CollectionUtils.isNotEmpty(manuentryids)) {
				aculUseQtyByOrderEntryId(manuentryids);
			}
		}

		// The require type is updated whether or not submit succeeded; the page is refreshed only
		// on success.
		if ("submit".equals(operateKey)) {
			RequireTypeUtil.updateRequireType(getModel(), getView());
			if (e.getOperationResult().isSuccess()) {
				// 提交成功后刷新界面
				getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * Runs the recalculation against the "om_mftorder" order entity.
	 */
	private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
		batchCulUseQtyByOrderEntryId(orderEntryIdList, "om_mftorder");
	}

	/**
	 * Loads the stock documents of the given order entries. For each stock entry: issued = actual
	 * issue + feeding − rejected, and in-process = issued − used. For example, 100 + 10 − 5 = 105
	 * issued with 60 used gives 45 in process. Only entries whose values changed are rewritten and
	 * rounded, and each changed document is saved once, in a single batch update.
	 */
	private void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {

		QFilter qf = new QFilter("orderentryid", "in", orderEntryIdList);
		DynamicObject[] stockDymList = BusinessDataServiceHelper.load(
				EntityNameUtils.getEntityName(0, 1, orderName),
				"transactiontypeid,orderentryid,baseqty,stockentry,stockentry.demandqty,stockentry.wipqty,stockentry.useqty,stockentry.iscannegative,stockentry.qtytype,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.processseq,stockentry.oprno,stockentry.materialunitid",
				new QFilter[] { qf });
		if (stockDymList == null) {
			return;
		}

		List<DynamicObject> updateStockDymList = new ArrayList<>(orderEntryIdList.size());
		Set<Long> updateStockIDSet = new HashSet<>(orderEntryIdList.size());

		for (int i = 0; i < stockDymList.length; i++) {
			DynamicObject stockDy = stockDymList[i];
			DynamicObjectCollection stockEntryDym = stockDy.getDynamicObjectCollection("stockentry");
			if (stockEntryDym == null || stockEntryDym.isEmpty()) {
				continue;
			}
			for (int j = 0; j < stockEntryDym.size(); j++) {
				DynamicObject stockEntry = stockEntryDym.get(j);
				BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
				BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
				BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
				BigDecimal oldwipqty = stockEntry.getBigDecimal("wipqty");
				BigDecimal olduseqty = stockEntry.getBigDecimal("useqty");
				// 已领用量
				BigDecimal outsQty = actissueQty.add(feedingQty).subtract(rejectedQty);
				// A missing stored quantity counts as 0 when compared, so a row that has never
				// been calculated is always rewritten unless both new values are also 0.
				if (oldwipqty == null) {
					oldwipqty = BigDecimal.ZERO;
				}
				if (olduseqty == null) {
					olduseqty = BigDecimal.ZERO;
				}
				DynamicObject transactionType = stockDymList[i].getDynamicObject("transactiontypeid");
				// 已用量
				BigDecimal useQty = culUseQty(stockEntry,
						stockDymList[i].getDynamicObject("orderentryid").getPkValue(), transactionType,
						orderName);
				// 在产量
				BigDecimal newWipQty = outsQty.subtract(useQty);

				if (oldwipqty.compareTo(newWipQty) != 0 || olduseqty.compareTo(useQty) != 0) {
					stockEntry.set("wipqty", newWipQty);
					stockEntry.set("useqty", useQty);
					this.caleQtyPrecision(stockEntry, "materialunitid", "wipqty",
							"useqty");
					// The id set keeps a document from being added twice when several of its stock
					// entries change.
					if (!updateStockIDSet.contains(stockDy.getLong("id"))) {
						updateStockDymList.add(stockDy);
						updateStockIDSet.add(stockDy.getLong("id"));
					}
				}
			}
		}

		if (!updateStockDymList.isEmpty()) {
			SaveServiceHelper.update(updateStockDymList.toArray(new DynamicObject[updateStockDymList.size()]));
		}

	}

	/**
	 * Rounds each listed quantity to the unit's precision, using the rounding mode named by the
	 * unit's precision-account value. A quantity that is null, or a row with no resolvable unit,
	 * is left unchanged.
	 */
	private void caleQtyPrecision(DynamicObject stockEntry, String unitKey, String... qtyFieldKeys) {
		for (String qtyKey : qtyFieldKeys) {
			BigDecimal srcQty = stockEntry.getBigDecimal(qtyKey);
			if (srcQty != null) {
				Object unitObj = stockEntry.getDynamicObject(unitKey);
				DynamicObject unit = null;
				if (unitObj instanceof DynamicObject) {
					unit = ( DynamicObject ) unitObj;
				} else if (unitObj instanceof Long) {
					Long unitL = ( Long ) unitObj;
					QFilter qfilters = new QFilter("id", "=", unitL);
					unit = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits",
							"id,precision,precisionaccount", qfilters.toArray());
				}

				if (unit != null) {
					BigDecimal precisQty = srcQty.setScale(unit.getInt("precision"),
							PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
					stockEntry.set(qtyKey, precisQty);
				}
			}
		}

	}

	/**
	 * Entries that allow negatives always count 0. Otherwise the transaction type's deduction
	 * method picks the formula: "A" uses inbound quantities, "B" uses reported quantities, and any
	 * other value gives 0.
	 */
	public BigDecimal culUseQty(DynamicObject stockEntry, Object pkValue, DynamicObject transactiontype,
			String orderName) {
		if (stockEntry.getBoolean("iscannegative")) {
			// 负数不用参与计算
			return BigDecimal.ZERO;
		}
		String deduction = transactiontype.getString("deduction");
		if ("A".equals(deduction)) {
			return aculUseQtyA(stockEntry, pkValue, orderName);
		} else if ("B".equals(deduction)) {
			return aculUseQtyB(stockEntry, pkValue, transactiontype, orderName);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Used quantity from inbound totals: stock = qualified + pending + scrapped inbound quantity.
	 * Proportional types "A" and "C" give stock × demand ÷ base quantity at 8 decimals; for
	 * example, (40 + 5 + 5) × 200 ÷ 100 = 100.00000000. The fixed type "B" gives the full demand
	 * once stock reaches the base quantity, and otherwise 0. A zero base quantity is treated as 1
	 * to avoid dividing by zero.
	 */
	public BigDecimal aculUseQtyA(DynamicObject stockEntry, Object pkValue, String orderName) {
		Map<String, Object> orderMap = getOrderQtyMap(pkValue, orderName);
		if (orderMap.isEmpty()) {
			return BigDecimal.ZERO;
		}
		BigDecimal orderBaseQty = BigDecimal.ONE;
		BigDecimal stockqty = BigDecimal.ZERO;
		// 合格数量
		BigDecimal quainwaqty = ( BigDecimal ) orderMap.get("quainwaqty");
		// 待检数量
		BigDecimal unquainwaqty = ( BigDecimal ) orderMap.get("unquainwaqty");
		// 报废数量
		BigDecimal scrinwaqty = ( BigDecimal ) orderMap.get("scrinwaqty");
		stockqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
		// 工单基本单位数量
		orderBaseQty = ( BigDecimal ) orderMap.get("baseqty");
		String qtytype = stockEntry.getString("qtytype");
		BigDecimal useQty = BigDecimal.ZERO;
		if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			orderBaseQty = BigDecimal.ONE;
		}
		// 按比例用量
		if ("A".equals(qtytype) || "C".equals(qtytype)) {
			BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
			useQty = stockqty.multiply(demandBaseQty).divide(orderBaseQty, 8, BigDecimal.ROUND_HALF_UP);
		}
		// 定量用量
		if ("B".equals(qtytype)) {
			if (stockqty.compareTo(orderBaseQty) >= 0) {
				useQty = stockEntry.getBigDecimal("demandqty");
			} else {
				useQty = BigDecimal.ZERO;
			}
		}
		return useQty;
	}

	/**
	 * Reads the order entry's base quantity, quantity, reported quantity and the three inbound
	 * quantities into a map. When the query returns several rows, the last one wins. No match
	 * gives an empty map, which the callers treat as 0 used.
	 */
	private Map<String, Object> getOrderQtyMap(Object pkValue, String orderName) {
		String orderKeys = String.valueOf(pkValue) + orderName;
		Map<String, Object> dataMap = new HashMap<>(16);
		QFilter qfilter = new QFilter("treeentryentity.id", "=", pkValue);
		// 查询工单分录的基本单位数量、数量、汇报数量及合格、待检、报废入库数量

		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockCulUtils-getOrderQtyMap",
				orderName,
				"treeentryentity.baseqty baseqty ,treeentryentity.qty qty,treeentryentity.reportqty reportqty,treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty ,treeentryentity.scrinwaqty scrinwaqty ",
				new QFilter[] { qfilter }, "")) {
			while (ds.hasNext()) {
				Row dsRow = ds.next();
				// A value whose text is "0E-10" is stored as BigDecimal.ZERO; any other value is
				// stored exactly as read.
				dataMap.put("baseqty",
						"0E-10".equals(dsRow.getString("baseqty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("baseqty"));
				dataMap.put("quainwaqty",
						"0E-10".equals(dsRow.getString("quainwaqty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("quainwaqty"));
				dataMap.put("unquainwaqty",
						"0E-10".equals(dsRow.getString("unquainwaqty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("unquainwaqty"));
				dataMap.put("scrinwaqty",
						"0E-10".equals(dsRow.getString("scrinwaqty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("scrinwaqty"));
				dataMap.put("qty",
						"0E-10".equals(dsRow.getString("qty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("qty"));
				dataMap.put("reportqty",
						"0E-10".equals(dsRow.getString("reportqty")) ? BigDecimal.ZERO
								: dsRow.getBigDecimal("reportqty"));

			}
		}

		return dataMap;
	}

	/**
	 * Used quantity from reported output. Transaction types that track operations go to the
	 * per-operation formula. Otherwise the order quantity (not the base quantity) is the divisor.
	 * For example, reported 30, quantity 60 and demand 120 give 60.00000000 for proportional
	 * types. The fixed type gives the full demand once reported ≥ quantity, and otherwise 0.
	 */
	public BigDecimal aculUseQtyB(DynamicObject stockEntry, Object pkValue, DynamicObject transactiontype,
								  String orderName) {
		BigDecimal useQty = BigDecimal.ZERO;
		if (transactiontype.getBoolean("isprocedure")) {
			// 按工序报工数量计算
			useQty = aculUseQtyC(stockEntry, pkValue, orderName);
		} else {
			Map<String, Object> orderMap = getOrderQtyMap(pkValue, orderName);
			if (orderMap.isEmpty()) {
				return BigDecimal.ZERO;
			}
			BigDecimal orderBaseQty = BigDecimal.ONE;
			BigDecimal reportQty = BigDecimal.ZERO;
			orderBaseQty = ( BigDecimal ) orderMap.get("qty");
			reportQty = ( BigDecimal ) orderMap.get("reportqty");
			if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				orderBaseQty = BigDecimal.ONE;
			}
			// 分录需求量
			BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
			String qtytype = stockEntry.getString("qtytype");
			// 按比例用量
			if ("A".equals(qtytype) || "C".equals(qtytype)) {
				useQty = reportQty.multiply(demandBaseQty).divide(orderBaseQty, 8, BigDecimal.ROUND_HALF_UP);
			}
			// 定量用量
			if ("B".equals(qtytype)) {
				if (reportQty.compareTo(orderBaseQty) >= 0) {
					useQty = demandBaseQty;
				} else {
					useQty = BigDecimal.ZERO;
				}
			}

		}
		return useQty;
	}

	/**
	 * Per-operation used quantity. Finds the routing lines whose parent sequence and operation
	 * number match the stock entry and applies the same proportional or fixed rule to the line's
	 * total reported base quantity. When several lines match, the last one wins. When there is no
	 * routing or no matching line, the result is 0.
	 */
	public BigDecimal aculUseQtyC(DynamicObject stockEntry, Object pkValue, String orderName) {
		BigDecimal useQty = BigDecimal.ZERO;
		// stockEntry，需求数量，工序号，工序行号
		BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
		DynamicObject manftechDym = getManufTechDy(pkValue, orderName);
		if (manftechDym == null) {
			return useQty;
		}
		String processseq = stockEntry.getString("processseq");
		String oprno = stockEntry.getString("oprno");
		DynamicObjectCollection workPlanEntrys = manftechDym.getDynamicObjectCollection("oprentryentity");
		for (DynamicObject workPlanEntry : workPlanEntrys) {
			if (processseq.equals(workPlanEntry.getString("oprparent"))
					&& oprno.equals(workPlanEntry.getString("oprno"))) {
				// 基本单位数量
				BigDecimal orderBaseQty = getOrderBaseQty(pkValue, orderName);
				// 工序累计基本单位报工数量
				BigDecimal oprtotalReportQty = workPlanEntry.getBigDecimal("oprtotalreportbaseqty");
				String qtytype = stockEntry.getString("qtytype");
				// 按比例用量
				if ("A".equals(qtytype) || "C".equals(qtytype)) {
					useQty = oprtotalReportQty.multiply(demandBaseQty).divide(orderBaseQty, 8,
							BigDecimal.ROUND_HALF_UP);
				}
				// 定量用量
				if ("B".equals(qtytype)) {
					if (oprtotalReportQty.compareTo(orderBaseQty) >= 0) {
						useQty = demandBaseQty;
					} else {
						useQty = BigDecimal.ZERO;
					}
				}
			}
		}
		return useQty;
	}

	/**
	 * Returns the order entry's base quantity, or 1 when the entry is not found or its base
	 * quantity is zero, so it is safe to use as a divisor.
	 */
	public BigDecimal getOrderBaseQty(Object pkValue, String orderName) {
		Map<String, Object> orderMap = getOrderQtyMap(pkValue, orderName);
		if (orderMap.isEmpty()) {
			return BigDecimal.ONE;
		}
		BigDecimal orderBaseQty = BigDecimal.ONE;
		orderBaseQty = ( BigDecimal ) orderMap.get("baseqty");
		if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			orderBaseQty = BigDecimal.ONE;
		}
		return orderBaseQty;
	}

	/**
	 * 获取生产工艺路线
	 *
	 * @param pkValue
	 * @param orderName
	 * @return
	 */
	private DynamicObject getManufTechDy(Object pkValue, String orderName) {
		String orderKeys = String.valueOf(pkValue) + orderName;
		Map<String, DynamicObject> techMap = new HashMap<>();
		DynamicObject manftechDym = techMap.get(orderKeys);
		QFilter filter = new QFilter("mftentryseq", "=", pkValue);
		manftechDym = BusinessDataServiceHelper.loadSingle(
				EntityNameUtils.getEntityName(0, 2, orderName),
				"baseqty,oprentryentity.oprtotalreportqty,oprentryentity.oprtotalreportbaseqty,oprentryentity.oprparent,oprentryentity.oprno", // 工序标准报工数量oprtotalreportqty,基本单位报工数量oprtotalreportbaseqty
				new QFilter[] { filter });
		techMap.put(orderKeys, manftechDym);
		return manftechDym;
	}

	/**
	 * Clearing the group also clears the operator; choosing a group keeps the current operator.
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		if (bizGrp == null) {
			getModel().setValue("bizoperator", null);
		}

	}

	/**
	 * Choosing an operator sets its group and department. The writes are made between beginInit
	 * and endInit, and updateView then pushes each value to its control. Clearing the operator
	 * empties both.
	 */
	private void changeBizOperator(DynamicObject bizOperator) {
		if (bizOperator != null) {

			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(),
					"bd_operator");
			// 设置业务员所属业务组
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
			getModel().endInit();
			getView().updateView("bizoperatorgroup");

			DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
			if (bizOrg == null) {
				return;
			}
			// 查询父级或是子部门含有部门类型的管理组织
			List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) bizOrg.getPkValue(), true);
			if (deptids != null && deptids.size() > 0) {
				// 设置业务员所属部门，取第一个属于业务组织下的部门
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					for (Long deptId : userdeptIds) {
						if (deptids.contains(deptId)) {
							getModel().beginInit();
							getModel().setValue("bizdept", deptId);
							getModel().endInit();
							getView().updateView("bizdept");
							break;
						}
					}
				}
			} else {
				// 设置业务员所属部门，如果存在多个则取所在部门列表中第一个
				List<Long> userdeptIds = UserServiceHelper
						.getUserDepartment((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
				if (userdeptIds != null && userdeptIds.size() > 0) {
					getModel().beginInit();
					getModel().setValue("bizdept", userdeptIds.get(0));
					getModel().endInit();
					getView().updateView("bizdept");
				}
			}

		} else {
			getModel().beginInit();
			getModel().setValue("bizoperatorgroup", null);
			getModel().setValue("bizdept", null);
			getModel().endInit();
			getView().updateView("bizoperatorgroup");
			getView().updateView("bizdept");
		}
	}

	/**
	 * Fills a new bill. It derives currency and exchange-rate table from the org, copies the
	 * business date into the rate date, and sets every row's settlement and accounting orgs. It
	 * then sets outbound warehouse visibility, clears the settlement type and applies the
	 * business-org cascade, which also resets department and operator.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
		// 根据组织初始化币别和汇率表
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}

		Date bizDate = (Date) this.getModel().getValue("biztime");
		getModel().setValue("exratedate", bizDate);

		if (bizOrg != null) {
			Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation((Long) bizOrg.getPkValue(), false, true);
			// A business org that resolves to no company sets every row's settlement org to 0.
			long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0L
					: (long) companyByOrgAndCorporation.get("id");
			int entryRowCount = getModel().getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
				setAccountOrg(i);
			}
		}

		setOutWareHouse();
		initSettleType();
		DynamicObject bizOrgDynamicObject = (DynamicObject) getModel().getValue("bizorg");
		changeBizOrg(bizOrgDynamicObject);
	}

	/**
	 * 描述：设置调出仓库、调出货位的可见性和可编辑性
	 *
	 * @see
	 */
	private void setOutWareHouse() {
		DynamicObject invscheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invscheme != null) {
			boolean isoutupdate = invscheme.getBoolean("isoutupdate");
			getView().setVisible(isoutupdate, new String[] { "outwarehouse", "outlocation" });
			if (isoutupdate) {
				int count = getModel().getEntryRowCount("billentry");
				for (int i = 0; i < count; i++) {
					DynamicObject outwarehouse = (DynamicObject) this.getModel().getValue("outwarehouse", i);
					//货位启用状态
					if (outwarehouse == null || !outwarehouse.getBoolean("isopenlocation")) {
						getView().setEnable(false, i, new String[] { "outlocation" });
					}
				}
			}
		} else {
			getView().setVisible(false, new String[] { "outwarehouse", "outlocation" });
		}
	}

	/**
	 * 绑定数据事件
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);

		IDataModel dataModel = getView().getModel();
		Object srcBillEntity = dataModel.getValue("srcbillentity", 0);
		if ("mal_returnreq".equals(srcBillEntity)) {
			getView().setEnable(Boolean.FALSE, new String[]{"addrow"});
		}
		setOutWareHouse();
	}

	/**
	 * 描述:清空结算方式
	 *
	 * @see
	 */
	private void initSettleType() {
		getModel().setValue("settletype", null);
	}

	/**
	 * 复制单据
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		// 根据组织初始化币别和汇率表
		if (org != null) {
			initCurrencyAndExrateTable((Long) org.getPkValue());
		}

		Date bizDate = (Date) this.getModel().getValue("biztime");
		// 更新汇率日期
		model.setValue("exratedate", bizDate);
		// 更新汇率
		changeExchangeRate();

		// 复制后字段处理
		SetValueForBotpWBHelper.purInAfterCopyData(model);
        getAlgorithm().calByChange("exchangerate");

	}

	/**
	 * 分录结算组织默认值
	 *
	 * @param settleOrgId
	 * @param rowIndex
	 */
	private void initSettleOrgDefaultValue(Object settleOrgId, int rowIndex) {
		getModel().setValue("entrysettleorg", settleOrgId, rowIndex);

	}

	/**
	 * 描述：根据币别和结算币别自动带出汇率
	 *
	 * @see
	 */
	private void changeExchangeRate() {
		IDataModel model = this.getModel();

		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		Date exrateDate = (Date) model.getValue("exratedate");
		DynamicObject exratetable = (DynamicObject) getModel().getValue("exratetable");
		Long exrateTableId = (exratetable == null) ? null : exratetable.getLong("id");
		boolean calByChange = true;
		if (currency != null && settleCurrency != null && exrateTableId != null) {
			if (currency.getPkValue().equals(settleCurrency.getPkValue())) {
				model.setValue("exchangerate", new BigDecimal(1));
				// 不可编辑
				getView().setEnable(Boolean.FALSE, new String[] { "exchangerate" });
			} else {
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId,
						settleCurrency.getLong("id"), currency.getLong("id"),
						exrateDate);
				if (exchangeRate == null) {
					calByChange = false;
					setValue("exratetable", null, false);
					setValue("exratedate", null, false);
					setValue("exchangerate", null, false);
					String msg = String.format(ResManager.loadKDString(
							"汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，“单价”和“金额信息”未更新。", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc", new Object[0]),
							currency.get("name"),
							settleCurrency.get("name"));
					ErrorCodeHelper.showErrorCode(msg,"n", "tip", null, null, 3, null, null, null, this);
				} else {
					model.setValue("exchangerate", exchangeRate);
				}
				getView().setEnable(Boolean.TRUE, new String[] { "exchangerate" });
			}
		} else {
			calByChange = false;
			setValue("exratetable", null, false);
			setValue("exratedate", null, false);
			setValue("exchangerate", null, false);
			String msg;
			if (currency != null && settleCurrency != null) {
				msg = String.format(ResManager.loadKDString(
						"汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，“单价”和“金额信息”未更新。", "OmCmplInBillEditPlugin_11", "scmc-mm-mdc", new Object[0]),
						currency.get("name"),
						settleCurrency.get("name"));
				ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null, this);
			} else {
				msg = ResManager.loadKDString("请在当前汇率表中配置“本位币”和“结算币”的汇率。",
						"OmCmplInBillEditPlugin_5", "scmc-mm-mdc", new Object[0]);
				ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null, this);
			}
		}

		// 自定义参数calByChange
		getView().getFormShowParameter().setCustomParam("calByChange", calByChange);
	}

	/**
	 * A settlement currency change only needs a fresh exchange rate.
	 */
	private void changeSettleCurrency() {
		changeExchangeRate();
	}

	/**
	 * Every row's settlement org follows the business org's company, and is cleared when the
	 * business org is cleared.
	 */
	private void change4BizOrg(DynamicObject bizOrg) {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		if (bizOrg == null) {
			for (int i = 0; i < entryRowCount; i++) {
				getModel().setValue("entrysettleorg", null, i);
			}
		} else {
			Object settleOrgId = getCompanyByOrg((Long) bizOrg.getPkValue());
			for (int i = 0; i < entryRowCount; i++) {
				initSettleOrgDefaultValue(settleOrgId, i);
			}
		}
	}

	/**
	 * 分录要货组织改变，重新带出货主
	 *
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("ownertype", rowIndex);
		// 货主类型为组织时
		if ("bos_org".equals(type)) {
			Object defalutOwner = getInvSchemeService().getDefalutOwner(type, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
		setAccountOrg(rowIndex);
	}

	/**
	 * 根据分录要货组织设置核算组织
	 *
	 * @param rowIndex
	 */
	private void setAccountOrg(int rowIndex) {
		DynamicObject reqDyn = (DynamicObject) this.getModel().getValue("entryreqorg", rowIndex);
		Long settleOrgId = getAccountOrgByReqOrg(reqDyn);
		getModel().setValue("entryaccountorg", settleOrgId, rowIndex);
	}

	/**
	 * 根据要货组织获取核算组织
	 */
	private Long getAccountOrgByReqOrg(DynamicObject reqOrg) {
		if (reqOrg == null) {
			return 0L;
		}
		Long reqOrgId = reqOrg.getLong("id");
		Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation(reqOrgId, false, true);
		long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0L
				: (long) companyByOrgAndCorporation.get("id");
		return settleOrgId;
	}

	/**
	 * 描述：金额折扣改变
	 *
	 * @param fieldName
	 * @param oldValue
	 * @param discountAmount
	 * @param rowIndex
	 * @see
	 */
	private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		if(isTax){
			amoutAndTax = (BigDecimal)model.getValue("amountandtax", rowIndex);
		}else{
			amoutAndTax = (BigDecimal)model.getValue("amount", rowIndex);
		}

		if (discountAmount == null) {
			return;
		}
		if( discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0){
			model.setValue("discountamount", oldValue, rowIndex);
			getView().showTipNotification(CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
			return;
		}
	}

	/**
	 * 描述：税额改变
	 *
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 * @see
	 */
	private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
		boolean taxAmountCheck =  isTax && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
		if (taxAmountCheck) {
			model.setValue("taxamount", oldValue, rowIndex);
			getView().showTipNotification(ResManager.loadKDString("税额应需满足条件：0≤税额≤价税合计。", "OmCmplInBillEditPlugin_6", "scmc-mm-mdc", new Object[0]));
			return;
		}

	}

	/**
	 * 描述：初始化币别和汇率表
	 *
	 * @param orgId
	 * @see
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		IDataModel model = this.getModel();
		if (orgId == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if (map == null) {
			model.setValue("currency", null);
			model.setValue("exratetable", null);
			return;
		}
		model.setValue("currency", map.get("baseCurrencyID"));
		Object exRateTableId = map.get("exchangeRateTableID");
		model.setValue("exratetable", exRateTableId);
	}

	/**
	 * Set-up for one new row, in order: settlement org, the three supplier roles, cleared return
	 * and price-join quantities, then accounting org.
	 */
	private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
			DynamicObject deliverSupplier) {
		setSettleOrg(rowIndex);
		setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier, rowIndex);
		// 未退等数量
		this.setDefaultQty(rowIndex);
		setAccountOrg(rowIndex);
	}

	/**
	 * Only a business org that resolves to a positive company id writes the row's "bizorg" and
	 * settlement org; otherwise the row keeps its defaults.
	 */
	private void setSettleOrg(int rowIndex) {
		// 业务组织
		DynamicObject bizOrg = (DynamicObject) getModel().getValue("bizorg");
		if (bizOrg != null) {
			Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation((Long) bizOrg.getPkValue(), false, true);
			long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0L : (long) companyByOrgAndCorporation.get("id");
			if (settleOrgId > 0) {
				getModel().setValue("bizorg", bizOrg, rowIndex);
				// 业务组织关联的结算组织
				initSettleOrgDefaultValue(settleOrgId, rowIndex);
			}
		}
	}

	/**
	 * Clears return and price-join quantities so a new row starts without carried-over values.
	 */
	private void setDefaultQty(int rowIndex) {
		IDataModel bill = this.getModel();
		bill.setValue("returnbaseqty", null, rowIndex);
		bill.setValue("returnqty", null, rowIndex);
		bill.setValue("remainreturnqty", null, rowIndex);
		bill.setValue("remainreturnbaseqty", null, rowIndex);
		bill.setValue("joinpriceqty", null, rowIndex);
		bill.setValue("remainjoinpriceqty", null, rowIndex);
	}

	/**
	 * Unlike the supplier change handler, a missing partner here leaves the row field null instead
	 * of falling back to the main supplier.
	 */
	private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
			DynamicObject deliverSupplier, int rowIndex) {
		this.getModel().setValue("providersupplier",
				deliverSupplier == null ? null : deliverSupplier.getPkValue(),
				rowIndex);

		this.getModel().setValue("invoicesupplier",
				invoiceSupplier == null ? null : invoiceSupplier.getPkValue(),
				rowIndex);
		this.getModel().setValue("receivesupplier",
				receivingSupplier == null ? null : receivingSupplier.getPkValue(), rowIndex);
	}

	/**
	 * Under a unit-amount discount, the tax-inclusive price may not drop below the discount. For
	 * example, with a discount of 10, a price of 8 is reverted.
	 */
	protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = getModel();
		String discountType = (String) model.getValue("discounttype", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
		if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
			// 【折扣方式为“单位折扣额”时，单位折扣额应小于等于含税单价】
			if (priceAndTax != null && discountRate != null
					&& priceAndTax.compareTo(discountRate) < 0) {
				model.setValue("priceandtax", oldValue, rowIndex);
				getView().showTipNotification(ResManager.loadKDString(
						"折扣方式为“单位折扣额”时，单位折扣额应小于等于含税单价。", "OmCmplInBillEditPlugin_7", "scmc-mm-mdc", new Object[0]));
				return;
			}
		}

	}

	/**
	 * The actual price may not exceed the list price. When it is valid, a row without a discount
	 * type is switched to unit-amount discount.
	 */
	protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null
				&& price.compareTo(actualPrice) < 0) {
			model.setValue("actualprice", oldValue, rowIndex);
			getView().showTipNotification(
					ResManager.loadKDString("实际单价应小于等于单价。", "OmCmplInBillEditPlugin_8", "scmc-mm-mdc", new Object[0]));
			return;
		}
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * The tax-inclusive counterpart of the actual-price check. It reverts through the parent's
	 * setValue helper and otherwise sets the default discount type.
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if (price != null && actualPrice != null
				&& price.compareTo(actualPrice) < 0) {
			setValue("actualtaxprice", oldValue, rowIndex, false);
			getView().showTipNotification(ResManager.loadKDString("实际含税单价应小于等于含税单价。",
					"OmCmplInBillEditPlugin_9", "scmc-mm-mdc", new Object[0]));
			return;
		}
		
		setDefaultDiscountType(rowIndex);
	}

	/**
	 * The type is written between beginInit and endInit and then pushed to the grid cell with
	 * BillViewHelper, after which both discount fields are opened.
	 */
	private void setDefaultDiscountType(int i) {
		IDataModel model = getModel();
		IFormView view = getView();
		String discountType = (String) model.getValue("discounttype", i);
		// 折扣方式为空或“无折扣”时，默认为“单位折扣额”
		if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
			model.endInit();
			BillViewHelper.updateViewField(this.getView(), i, "discounttype");
			// 可编辑
			view.setEnable(Boolean.TRUE, i, "discountrate");
			view.setEnable(Boolean.TRUE, i, "discountamount");
		}
	}

	/**
	 * Applies only to imports through the web API on bills that have a business org. When the
	 * source carries no department number, the department is derived from the org.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel) bill;
		boolean isFromWebApi = billModel.isFromWebApi();
		if (!isFromWebApi) {
			return;
		}

		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		if (bizOrg == null) {
			return;
		}

		Map<String, Object> sourceData = e.getSourceData();
		// 如果部门字段为空，则取业务组织关联的部门
		Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
		if (bizDept == null || StringUtils.isBlank((String) bizDept.get("number"))) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			changeBizDept(bizOrgId);
		}

		// 分录要货组织、货主等字段为空，则置空
		Object entryObj = sourceData.get("billentry");
		// Source rows are matched to bill rows by position. Each listed field that is absent in a
		// source row is cleared, instead of keeping a default filled in during import.
		if (entryObj instanceof JSONArray) {
			JSONArray entry = (JSONArray) sourceData.get("billentry");
			for (int i = 0; i < entry.size(); i++) {
				Map<String, Object> map = (Map<String, Object>) entry.get(i);
				Object reqOrg = map.get("entryreqorg");
				if (reqOrg == null) {
					bill.setValue("entryreqorg", null, i);
				}
				Object settleOrg = map.get("entrysettleorg");
				if (settleOrg == null) {
					bill.setValue("entrysettleorg", null, i);
				}

				Object owner = map.get("owner");
				if (owner == null) {
					bill.setValue("owner", null, i);
				}
				Object keeper = map.get("keeper");
				if (keeper == null) {
					bill.setValue("keeper", null, i);
				}
				Object outOwner = map.get("outowner");
				if (outOwner == null) {
					getModel().setValue("outowner", null, i);
				}
				Object outKeeper = map.get("outkeeper");
				if (outKeeper == null) {
					bill.setValue("outkeeper", null, i);
				}
				Object invType = map.get("invtype");
				if (invType == null) {
					bill.setValue("invtype", null, i);
				}
				Object outInvType = map.get("outinvtype");
				if (outInvType == null) {
					bill.setValue("outinvtype", null, i);
				}
			}
		} else {
			SetValueForBotpWBHelper.purInSetValueByWabApi(bill);
		}

	}

	/**
	 * The exchange rate can be edited unless both currencies are set and equal, which matches the
	 * locked rate of 1 set in changeExchangeRate.
	 */
	@Override
	protected void setHeadEnable() {
		super.setHeadEnable();

		IFormView view = getView();
		DynamicObject bill = getBill();

		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		boolean isEnable = currency == null || settleCurrency == null
				|| !currency.getPkValue().equals(settleCurrency.getPkValue());

		view.setEnable(Boolean.valueOf(isEnable), new String[] { "exchangerate" });
	}

	/**
	 * 描述：根据倒冲状态设置头字段是否可编辑
	 *
	 * @param isDraw 是否倒冲
	 * @see
	 */
	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = getView();
		if (isDraw) {
			// 倒冲时，锁定表头字段
			view.setEnable(Boolean.FALSE, new String[] { "billtype", "settlecurrency", "bizorg", "supplier", "exchangerate",
					"exratetable", "transactepath" });
		} else {
			// 非倒冲时，可修改供应商
			view.setEnable(Boolean.TRUE, new String[] { "supplier" });
		}
	}

	/**
	 * 描述：初始化行单价字段
	 *
	 * @param entry
	 * @see
	 */
	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		super.setBillEntryEnable(entry);

		DynamicObject bill = getBill();
		IFormView view = getView();
		int index = entry.getRowIndex();
		boolean isTax = bill.getBoolean("istax");

		// 初始化行单价字段
		this.initPriceField(isTax, index);

		// 当折扣方式为‘无折扣’时，折扣率、折扣额不可编辑
		String discountType = (String) this.getModel().getValue("discounttype", index);
		if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(Boolean.FALSE, index, "discountrate");
			view.setEnable(Boolean.FALSE, index, "discountamount");
		}

		// 保管者类型是供应商或者客户时，保管者可编辑
		String keeperType = entry.getDataEntity().getString("keepertype");
		if (keeperType != null) {
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType)
					|| "bd_customer".equalsIgnoreCase(keeperType);
			view.setEnable(Boolean.valueOf(isAccountOrg), new String[] { "keeper" });
		}

		String outKeeperType = entry.getDataEntity().getString("outkeepertype");
		if (outKeeperType != null) {
			boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType)
					|| "bd_customer".equalsIgnoreCase(outKeeperType);
			view.setEnable(Boolean.valueOf(isAccountOrg), new String[] { "outkeeper" });
		}
	}

	/**
	 * 描述：根据倒冲状态设置分录字段是否可编辑
	 *
	 * @param row   当前行
	 * @param isDraw
	 * @see
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);

		if (isDraw) {
			IFormView view = getView();
			int index = row.getRowIndex();

			// 倒冲时锁定是否赠品、规格型号、单位、货主类型、货主、结算组织、税率、折扣方式、折扣率
			view.setEnable(Boolean.FALSE, index, new String[] { "ispresent", "model", "unit", "ownertype", "owner",
					"entrysettleorg", "taxrate", "discounttype", "discountrate" });

			// 来源单据为采购入库单时，批号、生产日期、到期日不可编辑
			IDataModel dataModel = view.getModel();
			Object srcbillentity = dataModel.getValue("srcbillentity");
			if ("im_purinbill".equals(srcbillentity)) {
				view.setEnable(Boolean.FALSE, index, new String[] { "lotnumber",
						"producedate", "expirydate" });
			}
		}
	}

	/**
	 * Only saved rows are checked. If any selected row is a source entry of an "im_mdc_omoutbill"
	 * bill, the whole deletion is cancelled, and one message per blocked row (with its 1-based row
	 * number and the outbound bill number) is shown together.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] rowIndexs = e.getRowIndexs();
		// 已被倒冲领料单引用的分录不允许删除
		Set<Long> entryIds = new HashSet<>(16);
		for (int rowIndex : rowIndexs) {
			DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			Long entryId = entry.getLong("id");
			if (MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		if (!entryIds.isEmpty()) {
			Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);
			List<String> errMsgLs = new ArrayList<>(16);
			for (int rowIndex : rowIndexs) {
				DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
				Long entryId = entry.getLong("id");
				if (MDCDyObjUtil.isNotEmptyId(entryId)) {
					Map<String, Object> data = dataMap.get(entryId);
					if (data != null) {
						String msg = String.format(ResManager.loadKDString("第%1$s行分录已经倒冲，倒冲领料单编号“%2$s”不允许删除。",
								"OmCmplInBillEditPlugin_12", "scmc-mm-mdc", new Object[0]),
								rowIndex + 1, data.get("outBillNo"));
						errMsgLs.add(msg);
					}
				}
			}
			if (!errMsgLs.isEmpty()) {
				StringBuilder errSb = new StringBuilder();
				for (String errMsg : errMsgLs) {
					errSb.append(errMsg).append("\n");
				}
				getView().showTipNotification(errSb.toString());
				e.setCancel(true);
			}
		}

	}

	/**
	 * Maps each source entry id to the outbound bill that references it. When several bills
	 * reference one entry, the last row read wins.
	 */
	private Map<Long, Map<String, Object>> getOutDataMap(Set<Long> entryIds) {
		Map<Long, Map<String, Object>> dataMap = new HashMap<>(16);
		String algoKey = "query-im_mdc_omoutbill";
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", entryIds);
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omoutbill", "id,billno,billentry.srcbillentryid", new QFilter[] { filter },
				"");
		try (DataSet tmp = dataSet) {
			while (tmp.hasNext()) {
				Row row = tmp.next();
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
	 * Rows are locked on load only when the bill status is "A".
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if ("A".equals(getModel().getValue("billstatus"))) {
			// 单据状态为A时，锁定已倒冲的分录
			this.lockBfRow();
		}
		this.setOutWareHouse();
	}

	/**
	 * 锁定已生成倒冲领料单的分录
	 */
	private void lockBfRow() {
		Set<Long> entryIds = new HashSet<>(16);
		DynamicObjectCollection entryColl = this.getModel()
				.getEntryEntity("billentry");
		for (DynamicObject entry : entryColl) {
			Long entryId = entry.getLong("id");
			if (MDCDyObjUtil.isNotEmptyId(entryId)) {
				entryIds.add(entryId);
			}
		}
		if (!entryIds.isEmpty()) {
			List<String> lockFields = new ArrayList<>(16);
			lockFields.add("material");
			lockFields.add("qualitystatus");
			lockFields.add("unit");
			lockFields.add("qty");
			lockFields.add("ecostcenter");
			lockFields.add("producedate");
			lockFields.add("expirydate");
			lockFields.add("receivedate");
			lockFields.add("warehouse");
			lockFields.add("location");
			lockFields.add("outwarehouse");
			lockFields.add("outlocation");
			lockFields.add("invtype");
			lockFields.add("invstatus");
			lockFields.add("owner");
			lockFields.add("keeper");
			lockFields.add("entrysettleorg");
			lockFields.add("producedept");
			lockFields.add("outinvtype");
			lockFields.add("outinvstatus");
			lockFields.add("outowner");
			lockFields.add("outkeeper");
			lockFields.add("project");
			lockFields.add("ispresent");
			lockFields.add("taxrateid");
			lockFields.add("taxrate");
			lockFields.add("price");
			lockFields.add("priceandtax");
			lockFields.add("discounttype");
			lockFields.add("discountrate");
			lockFields.add("actualprice");
			lockFields.add("actualtaxprice");
			lockFields.add("discountamount");
			lockFields.add("amount");
			lockFields.add("taxamount");
			lockFields.add("amountandtax");
			lockFields.add("providersupplier");
			lockFields.add("invoicesupplier");
			lockFields.add("receivesupplier");
			lockFields.add("provideraddress");
			lockFields.add("providerlinkman");
			lockFields.add("entrycomment");
			Map<Long, Map<String, Object>> dataMap = getOutDataMap(entryIds);
			for (DynamicObject entry : entryColl) {
				Long entryId = entry.getLong("id");
				if (MDCDyObjUtil.isNotEmptyId(entryId)) {
					Map<String, Object> data = dataMap.get(entryId);
					if (data != null) {
						int seq = entry.getInt("seq");
						getView().setEnable(Boolean.FALSE, seq - 1, lockFields.toArray(new String[0]));
					}
				}
			}
		}
	}
}
