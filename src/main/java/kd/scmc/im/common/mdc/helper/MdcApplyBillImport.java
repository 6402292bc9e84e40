/*
 * Checks and completes a material apply bill after its rows are imported from a file, running on
 * the event's data model. doAfterImportData is the only public entry point. It checks the header
 * first, then loads the legal warehouse and location pairs and validates each row's locations
 * against them, then fills header defaults and replays row changes through ImApplyBillPropChanged.
 * Every failure goes through addCancelMessage, which marks the import event cancelled and appends
 * a message. A failed header or location check stops the chain, while defaultValue reports its
 * errors without returning a status.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.formplugin.ImApplyBillPropChanged;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * One instance serves one import event. warehouseLocationMap and the two entity keys are filled
 * during doAfterImportData, so its private steps depend on running in that order.
 */
public class MdcApplyBillImport {

	/**
	 * Import event that receives the cancel flag and all error messages written by
	 * addCancelMessage.
	 */
	private ImportDataEventArgs e;
	private IDataModel model;

	private IFormView view;
	private AbstractFormPlugin plugin;

	/**
	 * Order entity name that defaultValue derives from the material type with index 0, and stock
	 * entity name with index 1. Both stay null until defaultValue reaches that point.
	 */
	private String mftOrderEntityKey;
	private String mftStockEntityKey;
	/**
	 * Maps a warehouse id to its location ids, as loaded by initData. A warehouse missing from the
	 * map makes every non-empty location on it illegal in isLegalLocationInWarehouse.
	 */
	Map<Long, Set<Long>> warehouseLocationMap = new HashMap<>(16);

	public MdcApplyBillImport(ImportDataEventArgs e, IDataModel model, IFormView view, AbstractFormPlugin plugin) {
		this.e = e;
		this.model = model;
		this.view = view;
		this.plugin = plugin;
	}

	/**
	 * The order matters: initData must fill warehouseLocationMap before bizDataCheck reads it, and
	 * the entity keys are set inside defaultValue before its row loop uses them.
	 */
	public void doAfterImportData() {

		boolean isOk = checkData();
		if (!isOk) {
			return;
		}

		initData();

		boolean bizIsOk = bizDataCheck();

		if (!bizIsOk) {
			return;
		}

		defaultValue();

		relationValue();
	}

	/**
	 * Only the application org is required here; without it, the org-based lookups in defaultValue
	 * and applyUserInit cannot run.
	 */
	private boolean checkData() {
		DynamicObject dataEntity = model.getDataEntity();
		Object orgObj = dataEntity.get("org");
		if (MdcApplyBillImportHelper.isEmpty(orgObj)) {
			String err = ResManager.loadKDString("请填写申请组织。", "MdcApplyBillImport_0", "scmc-mm-mdc",
					new Object[0]);
			addCancelMessage(err);
			return false;
		}
		return true;
	}

	/**
	 * Supply and out-warehouse ids go into one set, and supply and out-location ids into another,
	 * so a single query serves both column pairs.
	 */
	private void initData() {
		DynamicObject dataEntity = model.getDataEntity();
		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");

		Set<Long> bd_warehouseIds = new HashSet<>(16);
		Set<Long> locationIds = new HashSet<>(16);
		for (DynamicObject entry : billentryColl) {
			Object warehouseObj = entry.get("warehouse");
			Long warehouseId = MdcApplyBillImportHelper.getDyObjId(warehouseObj);
			if (!MdcApplyBillImportHelper.isEmpty(warehouseId)) {
				bd_warehouseIds.add(warehouseId);
			}
			Object outwarehouseidObj = entry.get("outwarehouseid");
			Long outwarehouseId = MdcApplyBillImportHelper.getDyObjId(outwarehouseidObj);
			if (!MdcApplyBillImportHelper.isEmpty(outwarehouseId)) {
				bd_warehouseIds.add(outwarehouseId);
			}
			Object locationObj = entry.get("location");
			Long locationId = MdcApplyBillImportHelper.getDyObjId(locationObj);
			if (!MdcApplyBillImportHelper.isEmpty(locationId)) {
				locationIds.add(locationId);
			}
			Long outlocationId = MdcApplyBillImportHelper.getDyObjId(entry.get("outlocation"));
			if (!MdcApplyBillImportHelper.isEmpty(outlocationId)) {
				locationIds.add(outlocationId);
			}
		}

		// Only pairs whose warehouse and location (or out-warehouse and out-location) both occur in
		// the imported rows are loaded. The map is therefore just big enough to validate these rows.
		QFilter qfilter = new QFilter("id", "in", bd_warehouseIds);
		qfilter.and(new QFilter("entryentity.location.id", "in", locationIds));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "initData", "bd_warehouse",
				"id,entryentity,entryentity.location", qfilter.toArray(), null)) {
			// A row whose location is null reads as 0 and is skipped, so a warehouse with no
			// locations never gets a map entry.
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long wareHouseId = next.getLong("id");
				Long locationId = next.get("entryentity.location") == null ? 0L
						: next.getLong("entryentity.location").longValue();
				if (locationId.longValue() != 0L) {
					Set<Long> ids = warehouseLocationMap.computeIfAbsent(wareHouseId, k -> new HashSet<>(16));
					ids.add(locationId);
				}
			}
		}
	}

	/**
	 * Header errors return at once. Row errors only clear isOkBizCheck and the loop goes on, so
	 * three bad rows add three messages before the import stops.
	 */
	private boolean bizDataCheck() {
		boolean isOkBizCheck = true;

		DynamicObject dataEntity = model.getDataEntity();

		Object billtypeObj = dataEntity.get("billtype");
		if (MdcApplyBillImportHelper.isEmpty(billtypeObj)) {
			addCancelMessage(ResManager.loadKDString("单据类型不能为空。", "MdcApplyBillImport_3", "scmc-mm-mdc",
					new Object[0]));
			return false;
		}
		Object reqtypeObj = dataEntity.get("reqtype");
		if (MdcApplyBillImportHelper.isEmpty(reqtypeObj)) {
			addCancelMessage(ResManager.loadKDString("请填写“领料类型”。", "MdcApplyBillImport_4", "scmc-mm-mdc",
					new Object[0]));
			return false;
		}
		// Reached only after billtype passed the empty check above.
		DynamicObject billtype = dataEntity.getDynamicObject("billtype");
		String billtypeNumber = billtype.getString("number");
		// Bill type numbers other than the four checked pass with any non-empty reqtype.
		if ("im_mdc_mftreqapplybill_BT_S".equals(billtypeNumber)
				|| "im_mdc_omreqapplybill_BT_S".equals(billtypeNumber)) {
			// List.contains compares with equals, so reqtype must be exactly the string "A" or
			// "B".
			if (!Arrays.asList("A", "B").contains(reqtypeObj)) {
				addCancelMessage(ResManager.loadKDString("单据类型为领料申请，领料类型只能为“定额领料”或“超额领料”。",
						"MdcApplyBillImport_5", "scmc-mm-mdc", new Object[0]));
				return false;
			}
		} else if ("im_mdc_mftbackapplybill_BT_S".equals(billtypeNumber)) {
			if (!Arrays.asList("C", "D").contains(reqtypeObj)) {
				addCancelMessage(ResManager.loadKDString("单据类型为退料申请，领料类型只能为“定额退料”或“超额退料”。",
						"MdcApplyBillImport_6", "scmc-mm-mdc", new Object[0]));
				return false;
			}
		} else if ("im_mdc_mftfeedapplybill_BT_S".equals(billtypeNumber)) {
			if (!"E".equals(reqtypeObj)) {
				addCancelMessage(ResManager.loadKDString("单据类型为补料申请，领料类型只能为“补料”。",
						"MdcApplyBillImport_7", "scmc-mm-mdc", new Object[0]));
				return false;
			}
		}

		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");

		for (DynamicObject entry : billentryColl) {
			Object warehouseObj = entry.get("warehouse");
			Object locationObj = entry.get("location");
			Long warehouseId = MdcApplyBillImportHelper.getDyObjId(warehouseObj);
			Long locationId = MdcApplyBillImportHelper.getDyObjId(locationObj);
			// The message carries no row number, so repeated failures show the same text once per
			// row.
			boolean isLegalLocationInWarehouse = isLegalLocationInWarehouse(warehouseId, locationId);
			if (!isLegalLocationInWarehouse) {
				addCancelMessage(ResManager.loadKDString("供货仓位值不在供货仓库对应“可选仓位”的范围之内,请修改。",
						"MdcApplyBillImport_8", "scmc-mm-mdc", new Object[0]));
				isOkBizCheck = false;
			}

			Object outwarehouseidObj = entry.get("outwarehouseid");
			Long outwarehouseId = MdcApplyBillImportHelper.getDyObjId(outwarehouseidObj);

			Object outlocationObj = entry.get("outlocation");
			Long outlocationId = MdcApplyBillImportHelper.getDyObjId(outlocationObj);
			boolean isLegalLocationInOutwarehouse = isLegalLocationInWarehouse(outwarehouseId, outlocationId);
			if (!isLegalLocationInOutwarehouse) {
				addCancelMessage(ResManager.loadKDString("调出仓位值不在调出仓库对应“可选仓位”的范围之内，请修改。",
						"MdcApplyBillImport_9", "scmc-mm-mdc", new Object[0]));
				isOkBizCheck = false;
			}
		}

		return isOkBizCheck;
	}

	/**
	 * Fills header defaults, then walks each row to resolve its work order, replay its material
	 * and quantity changes and recompute base quantities. A wrong order number or order line
	 * returns at once and leaves the remaining rows unprocessed.
	 */
	private void defaultValue() {
		DynamicObject dataEntity = model.getDataEntity();
		Object orgObj = dataEntity.get("org");
		Long orgId = MdcApplyBillImportHelper.getDyObjId(orgObj);

		Object invorgObj = dataEntity.get("invorg");
		// The application org becomes the inventory org only when its fisinventory flag is set.
		// Otherwise the empty value leads to the cancel below.
		if (MdcApplyBillImportHelper.isEmpty(invorgObj)) {
			DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			if (bosOrg.getBoolean("fisinventory")) {
				dataEntity.set("invorg", bosOrg);
				invorgObj = bosOrg;
			}
		}
		if (MdcApplyBillImportHelper.isEmpty(invorgObj)) {
			String err = ResManager.loadKDString("获取不到“默认库存组织”，请导入库存组织或修改申请组织的库存职能。",
					"MdcApplyBillImport_1", "scmc-mm-mdc", new Object[0]);
			addCancelMessage(err);
			return;
		}

		Object materialtypeObj = dataEntity.get("materialtype");
		String materialtypeStr = "";

		// An app id other than "pom" or "om" leaves materialtypeStr as "" and the model value
		// unset. The entity keys are then derived from "".
		if (MdcApplyBillImportHelper.isEmpty(materialtypeObj)) {
			String appId = view.getFormShowParameter().getAppId();
			if (StringUtils.equals("pom", appId)) {
				model.setValue("materialtype", "A");
				materialtypeStr = "A";
			} else if (StringUtils.equals("om", appId)) {
				model.setValue("materialtype", "C");
				materialtypeStr = "C";
			}
		} else {
			materialtypeStr = materialtypeObj.toString();
		}

		mftOrderEntityKey = MdcApplyBillUtils.getEntityName(materialtypeStr, 0);
		mftStockEntityKey = MdcApplyBillUtils.getEntityName(materialtypeStr, 1);

		applyUserInit();
		initCurrency();

		Object billtypeObj = dataEntity.get("billtype");
		String billTypeNum = "";
		if (billtypeObj instanceof DynamicObject) {
			billTypeNum = ((DynamicObject) billtypeObj).getString("number");
		}

		Object biztype = dataEntity.get("biztype");
		Long biztypeId = MdcApplyBillImportHelper.getDyObjId(biztype);
		// Business type is derived from the bill type only when the import gave none. The default
		// line type then depends on whichever business type results.
		if (biztypeId == null && billtypeObj instanceof DynamicObject) {
			DynamicObject bizTypeDyObj = BizTypeHelper.getBizTypeByBillType("im_mdc_mftomreqapplybill",
					(DynamicObject) billtypeObj);
			if (bizTypeDyObj != null) {
				dataEntity.set("biztype", bizTypeDyObj);
				biztypeId = bizTypeDyObj.getLong("id");
			}
		}

		Long defaultLineTypeId = null;
		if (biztypeId != null) {
			defaultLineTypeId = LineTypeHelper.getDefaultLineType(biztypeId);
		}

		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : billentryColl) {
			// seq is 1-based and the model row index is 0-based, so seq 3 writes to row 2.
			int changeIndex = entry.getInt("seq") - 1;
			Object materialObj = entry.get("material");
			Object orderno = entry.get("orderno");
			Object orderentryseqObj = entry.get("orderentryseq");
			entry.get("qtyunit2nd");
			Object linetypeObj = entry.get("linetype");
			Object qtyObj = entry.get("qty");

			DynamicProperty backfeedreasonProperty = entry.getDynamicObjectType().getProperty("backfeedreason");
			boolean isContainsBackfeedreason = backfeedreasonProperty != null;
			Object backfeedreasonObj = null;
			if (isContainsBackfeedreason) {
				backfeedreasonObj = entry.get("backfeedreason");
			}

			if (MdcApplyBillImportHelper.isEmpty(linetypeObj)) {
				entry.set("linetype", defaultLineTypeId);
			}
			// A missing order line number defaults to 1 on both the entry and the local value. A
			// non-numeric value makes parseInt throw NumberFormatException.
			int orderentryseq = 1;
			if (MdcApplyBillImportHelper.isEmpty(orderentryseqObj)) {
				entry.set("orderentryseq", "1");
			} else {
				orderentryseq = Integer.parseInt(orderentryseqObj.toString());
			}
			// The order must match the bill number, the model-based order filter, plan status "C"
			// and allow off-list requisitions. The first match is loaded.
			if (!StringUtils.isBlank(orderno)) {
				QFilter filter = new QFilter("billno", "=", orderno);
				filter.and(MdcApplyBillUtils.getOrderQFilter(model));
				filter.and(new QFilter("treeentryentity.planstatus", "=", "C"));
				filter.and(new QFilter("transactiontype.isoffreqallowed", "=", true));

				String sels = "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material";
				DynamicObject order = BusinessDataServiceHelper.loadSingle(mftOrderEntityKey, sels,
						new QFilter[] { filter });
				if (order == null) {
					addCancelMessage(ResManager.loadKDString(
							"请填写正确的工单号，工单可选条件为“允许组件清单外领退料=是 生产组织=申请组织 状态=审核 产品类型=主产品 业务状态=正常 计划状态=下达 任务状态=未开工/开工/部分完工 项目号=项目号(可选)”。",
							"MdcApplyBillImport_10", "scmc-mm-mdc", new Object[0]));
					// The return ends processing for all rows that follow, not only this one.
					return;
				}

				DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
				// orderentryseq is a 1-based position in treeentryentity. With 3 order lines, a
				// value of 4 is rejected.
				if (orderentryseq > entrys.size()) {
					addCancelMessage(
							ResManager.loadKDString("请填写正确的工单行号。", "MdcApplyBillImport_2", "scmc-mm-mdc",
									new Object[0]));
					return;
				}

				String stockSels = "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject";
				// The stock record is found by the primary key of the chosen order line and passed
				// to setStockInfo for this row.
				QFilter[] stockQf = { new QFilter("orderentryid", "=",
						((DynamicObject) entrys.get(orderentryseq - 1)).getPkValue()) };
				DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(mftStockEntityKey, stockSels, stockQf);
				MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.model);
				setReworkFlag(model.getValue("material", changeIndex), entrys, changeIndex);
			} else {
				MdcApplyBillUtils.setStockInfo(null, changeIndex, this.model);
			}

			// A new change handler is created per row. Its propertyChanged calls below feed it the
			// imported values as changes from null.
			ImApplyBillPropChanged imApplyBillPropChanged = new ImApplyBillPropChanged(view, plugin);
			if (materialObj != null) {
				// Replays the imported material as a change on this row, so the handler's
				// material-dependent logic runs as it would for a manual edit.
				ChangeData[] changeSet = { new ChangeData(changeIndex, dataEntity, null, materialObj) };
				DynamicProperty materialProperty = entry.getDynamicObjectType().getProperty("material");
				PropertyChangedArgs propertyChangedArgs = new PropertyChangedArgs(materialProperty, changeSet);
				imApplyBillPropChanged.propertyChanged(propertyChangedArgs);
				// Reads supplymode after the replayed material change.
				setSupplyDefalut(changeIndex);

				// Uses the order line id as it stands after setStockInfo and the replayed change,
				// so a row without an order number can still set the rework flag.
				Object orderentryid = model.getValue("orderentryid", changeIndex);
				if (ObjectUtils.isNotEmpty(orderentryid)) {
					QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
					DynamicObject order = BusinessDataServiceHelper.loadSingle(mftOrderEntityKey,
							"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
							new QFilter[] { filter });
					if (null != order) {
						DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
						setReworkFlag(materialObj, entrys, changeIndex);
					}
				}
				model.setValue("mversion", null, changeIndex);
			}

			if (qtyObj != null) {
				// qty is written through the model first, then its change is replayed so
				// quantity-dependent logic sees the imported value.
				model.setValue("qty", qtyObj, changeIndex);
				ChangeData[] changeSet = { new ChangeData(changeIndex, dataEntity, null, qtyObj) };
				DynamicProperty materialProperty = entry.getDynamicObjectType().getProperty("qty");
				PropertyChangedArgs propertyChangedArgs = new PropertyChangedArgs(materialProperty, changeSet);
				imApplyBillPropChanged.propertyChanged(propertyChangedArgs);
			}

			setBizQtyAndUnit(changeIndex);

			// Return reasons are checked only for the return bill type and only when the row type
			// has a backfeedreason field.
			if (isContainsBackfeedreason && "im_mdc_mftbackapplybill_BT_S".equals(billTypeNum)) {
				if (backfeedreasonObj == null) {
					String errStr = String
							.format(ResManager
							// 单据类型为“生产退料申请”,第%1$s行分录的“退料原因”必填。
							.loadKDString("单据类型为“生产退料申请”,第%1$s行分录的“退料原因”必填。", "MdcApplyBillImport_11",
									"scmc-mm-mdc", new Object[0]), changeIndex + 1);
					addCancelMessage(errStr);
				} else {
					DynamicObject backfeedreasonDyObj = (DynamicObject) backfeedreasonObj;
					backfeedreasonDyObj = BusinessDataServiceHelper
							.loadSingleFromCache(backfeedreasonDyObj.getPkValue(), "mpdm_feedreason");
					// The reason is reloaded from mpdm_feedreason to read its group attribute,
					// which must equal "A".
					String groupattribute = backfeedreasonDyObj.getString("group.groupattribute");
					if (!"A".equals(groupattribute)) {
						String errStr = String
								.format(ResManager.loadKDString(
										// 单据类型为生产退料申请,第%1$s行分录退料原因的分组属性必须为“退料”。
										"单据类型为生产退料申请,第%1$s行分录退料原因的分组属性必须为“退料”。",
										"MdcApplyBillImport_12", "scmc-mm-mdc", new Object[0]),
										changeIndex + 1);
						addCancelMessage(errStr);
					}
				}
			}
		}
	}

	private void relationValue() {
	}

	/**
	 * Each call sets cancel again and appends the message at position 0, 0, so messages accumulate
	 * over one import.
	 */
	private void addCancelMessage(String errmsg) {
		e.setCancel(true);
		e.addCancelMessage(0, 0, errmsg);
	}

	/**
	 * 设置结算组织、申请人（当前登录用户）及申请部门：申请部门取登录人所属部门中与申请组织相关的部门，非兼职部门优先，没有则置空。
	 */
	private void applyUserInit() {
		// With no org, accountorg, applyuser and applydept are all left untouched.
		Object applyOrgObj = model.getValue("org");
		if (applyOrgObj == null) {
			return;
		}
		Long applyOrgId = MdcApplyBillImportHelper.getDyObjId(applyOrgObj);

		// 设置结算组织值
		Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrgId, Boolean.FALSE, Boolean.TRUE);
		Object settleOrgId = null;
		if (map != null) {
			settleOrgId = map.get("id");
		}
		model.setValue("accountorg", settleOrgId);

		long userId = UserServiceHelper.getCurrentUserId();
		QFilter qFilter = new QFilter("id", "=", userId);
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { qFilter });

		List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrgId);
		model.setValue("applyuser", user);
		if (CollectionUtils.isNotEmpty(union)) {
			// The first id is the preferred department built by getUserDeptAndOrgDeptUnion. An
			// empty list clears applydept.
			model.setValue("applydept", union.get(0));
		} else {
			model.setValue("applydept", null);
		}
	}

	/**
	 * 取用户所属部门中属于申请组织关联部门的部分（无关联部门时取全部），非兼职部门排在前面。
	 */
	private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, Long applyOrgId) {
		// Keeps the user's departments that are in the org's admin relation, or all of them when
		// the relation is empty. Part-time ones are appended and others inserted at the front. For
		// D1 part-time, then D2 and D3 not part-time, the list becomes D3, D2, D1.
		List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(applyOrgId),
				true);
		DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
		List<Long> deptId = new ArrayList<>();
		for (DynamicObject dept : deptList) {
			Boolean isPartJob = dept.getBoolean("ispartjob");
			DynamicObject dpt = dept.getDynamicObject("dpt");
			if (dpt == null) {
				continue;
			}
			Long id = dpt.getLong("id");
			if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
				// Rows without a dpt are skipped above, so only departments with an id reach this
				// ordering.
				if (isPartJob)
					deptId.add(id);
				else
					deptId.add(0, id);
			}
		}
		return deptId;
	}

	/**
	 * The settlement currency is the base currency id for the org, or null when there is no org or
	 * no currency map.
	 */
	private void initCurrency() {
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			model.setValue("settlecurrency", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
		if (map == null) {
			model.setValue("settlecurrency", null);
			return;
		}
		model.setValue("settlecurrency", map.get("baseCurrencyID"));
	}

	/**
	 * Runs only when supplymode equals "bos_org" and an inventory org exists. The first owner of
	 * that org wins. With no owners, the inventory org is used only if its fisaccounting flag is
	 * set, and otherwise supplierid keeps its value.
	 */
	private void setSupplyDefalut(int changeIndex) {
		String supplymode = (String) model.getValue("supplymode", changeIndex);
		DynamicObject invorg = (DynamicObject) model.getValue("invorg");
		if ("bos_org".equals(supplymode) && invorg != null) {
			Long orgId = (Long) invorg.getPkValue();
			List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
			if (!ownerArray.isEmpty()) {
				model.setValue("supplierid", ownerArray.get(0), changeIndex);
			} else {
				if ((Boolean) invorg.get("fisaccounting")) {
					model.setValue("supplierid", invorg, changeIndex);
				}
			}
		}
	}

	/**
	 * Compares master material ids against order lines whose producttype is "C". A match sets the
	 * header field rework to true, and nothing here ever sets it back to false.
	 */
	private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
		if (ObjectUtils.isEmpty(obj))
			return;
		DynamicObject material = (DynamicObject) obj;
		long reqMaterId = material.getDynamicObject("masterid").getLong("id");
		for (DynamicObject order : entrys) {
			if (StringUtils.equals("C", order.getString("producttype"))) {
				if (reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
					model.setValue("rework", true);
				}
			}
		}
	}

	private void setBizQtyAndUnit(int changeIndex) {// 设置主数量、主未领数量。
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", changeIndex);
		if (materialInvInfo == null) {// 物料为空时不处理。
			return;
		}
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");

		// Both the audit quantity and the quantity are converted from the row unit to the base
		// unit through the material's master record.
		BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", changeIndex);
		BigDecimal qty = (BigDecimal) model.getValue("qty", changeIndex);

		DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", changeIndex);

		BigDecimal auditbaseQty = BillUnitAndQtytHelper
				.getDesQtyConv(material, ((DynamicObject) model.getValue("unit", changeIndex)), auditqty, baseUnit);
		BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
				((DynamicObject) model.getValue("unit", changeIndex)), qty, baseUnit);

		BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
		BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "auditbaseqty");
		model.beginInit();
		model.setValue("auditbaseqty", auditbaseQty, changeIndex);
		model.setValue("baseqty", baseQty, changeIndex);
		// The unpicked amount is the audit quantity minus the quantity already issued. An audit
		// qty of 10 with 4 issued gives 6, and the base version uses the same subtraction on base
		// quantities.
		model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", changeIndex)),
				changeIndex);// 赋值未领料数量
		// 赋值主未领数量
		model.setValue("unpickbaseqty",
				auditbaseQty.subtract((BigDecimal) model.getValue("useoutbaseqty", changeIndex)), changeIndex);
		model.endInit();
	}

	/**
	 * An empty location is always legal. A location with no warehouse is illegal. Otherwise the
	 * location must be in the map set for that warehouse: with warehouse 100 holding {7, 8},
	 * location 9 fails.
	 */
	private boolean isLegalLocationInWarehouse(Long warehouseId, Long locationId) {
		if (MdcApplyBillImportHelper.isEmpty(locationId)) {
			return true;
		}

		if (MdcApplyBillImportHelper.isEmpty(warehouseId)) {
			if (MdcApplyBillImportHelper.isEmpty(locationId)) {
				return true;
			} else {
				return false;
			}
		}
		Set<Long> locationList = warehouseLocationMap.get(warehouseId);

		if (locationList != null && locationList.contains(locationId))
			return true;

		return false;
	}
}
