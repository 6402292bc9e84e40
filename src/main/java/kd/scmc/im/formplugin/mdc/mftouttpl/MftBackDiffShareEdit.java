/*
 * Drives the edit form of a backflush difference-sharing bill. A query fills two entries:
 * "billentry" gets on-hand stock rows returned by an extension plugin, and "billentry1" gets
 * production order rows found through audited completed-stock-in bills. Users then edit counted
 * quantities, and each row's difference quantity feeds the later share. beforeDoOperation checks
 * status and selections for share, unshare, generate, ungenerate, query and save.
 * afterDoOperation, beforeDoOperation and closedCallBack open a modal progress form through start,
 * report its counts when it closes, and chain the second half of the share-and-push and
 * unshare-and-push flows. Page cache keys carry state between these events.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.helper.InvDiffShareQueryDataHelper;
import kd.scmc.im.common.mdc.helper.ProductDeptQueryHelper;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackDiffShareQueryExt;
import kd.scmc.im.opplugin.mdc.utils.BackDiffShareAuxMatchUtil;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产领退补差倒冲分录编辑
 */
public class MftBackDiffShareEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
		BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {
	/**
	 * Receives the plugin column errors from checkFiledUnExit and the skipped cross-period orders
	 * from getmftBillEntry.
	 */
	private static final Log logger = LogFactory.getLog(MftBackDiffShareEdit.class);

	/**
	 * Header fields that shape the query. When one of them changes, propertyChanged stores its key
	 * under "operateBaseInfo". Save and submit are then refused with that field's display name
	 * until a successful bfquery resets the key to "0".
	 */
	private static Set<String> fieldKeySet = new HashSet<>(16);
	static {
		fieldKeySet.add("producedept");
		fieldKeySet.add("indatestart");
		fieldKeySet.add("indateend");
		fieldKeySet.add("invorg");
		fieldKeySet.add("smaterialinv");
		fieldKeySet.add("ematerialinv");
		fieldKeySet.add("mulshift");
		fieldKeySet.add("mulwarehouse");
		fieldKeySet.add("mullocation");
		fieldKeySet.add("isinvtime");
		fieldKeySet.add("invtime");
	}

	/**
	 * Columns read from the production order and its treeentryentity rows. getmftBillEntry copies
	 * most of them into billentry1 and passes the whole row, including closebookdate and
	 * closetime, to the cross-period check.
	 */
	private static String getMftOrderSelects() {
		return "billno,id,org,transactiontype,treeentryentity.id,treeentryentity.bdproject,treeentryentity.wbs,treeentryentity.seq,"
				+ "treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.producttype,"
				+ "treeentryentity.material,treeentryentity.unit,treeentryentity.producedept,"
				+ "treeentryentity.qty,treeentryentity.baseunit,treeentryentity.baseqty,"
				+ "treeentryentity.tracknumber,treeentryentity.configuredcode,treeentryentity.inwardept,"
				+ "treeentryentity.closebookdate,treeentryentity.closetime,treeentryentity.bizstatus";
	}

	/**
	 * Wires the form's controls to this plugin: hyperlink clicks on billentry1, row clicks on
	 * billentry, and one shared beforeF7Select handler for every basedata picker. initialize
	 * separately adds the data-bind listener for billentry, and the last line here adds it for
	 * billentry1.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 分录超链接
		EntryGrid entryGrid = this.getView().getControl("billentry1");
		// The orderno hyperlink on billentry1 is handled in hyperLinkClick, which opens the
		// production order by its bill number.
		entryGrid.addHyperClickListener(this);

		// 行点击
		EntryGrid billentry = this.getView().getControl("billentry");
		billentry.addRowClickListener(this);

		// 获取超链接字段数据
		this.addClickListeners(new String[] { "orderno" });

		// 日期库存组织F7过滤
		BasedataEdit invorg = this.getView().getControl("invorg");
		// Each picker is registered only when the layout actually contains that control, so a
		// layout without the field still opens without a null dereference.
		if (invorg != null) {
			invorg.addBeforeF7SelectListener(this);
		}

		// 部门F7过滤
		BasedataEdit producedept = this.getView().getControl("producedept");
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}

		// 日期物料F7
		BasedataEdit smaterialinv = this.getView().getControl("smaterialinv");
		if (smaterialinv != null) {
			smaterialinv.addBeforeF7SelectListener(this);
		}

		// 日期物料F7
		BasedataEdit ematerialinv = this.getView().getControl("ematerialinv");
		if (ematerialinv != null) {
			ematerialinv.addBeforeF7SelectListener(this);
		}

		// 分录物料F7
		BasedataEdit material = this.getView().getControl("material");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}

		// 分录仓库F7
		BasedataEdit warehouse = this.getView().getControl("warehouse");
		if (warehouse != null) {
			warehouse.addBeforeF7SelectListener(this);
		}

		// 包含仓库
		BasedataEdit mulwarehouse = this.getView().getControl("mulwarehouse");
		if (mulwarehouse != null) {
			mulwarehouse.addBeforeF7SelectListener(this);
		}

		// 包含仓位
		BasedataEdit mullocation = this.getView().getControl("mullocation");
		if (mullocation != null) {
			mullocation.addBeforeF7SelectListener(this);
		}

		// 分录仓位F7过滤
		BasedataEdit location2 = this.getView().getControl("location2");
		if (location2 != null) {
			location2.addBeforeF7SelectListener(this);
		}

		// 注册表格数据绑定事件
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
	}

	/**
	 * Rows added to the stock entry without a material master id count as manual rows. isadd keeps
	 * them when getRepeatEntryId clears query-built rows before a re-query, and setContolData
	 * leaves their dimension fields editable.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// 新增行，可编辑
		if ("billentry".equals(entityName)) {
			// Only the first row in the event's row array is inspected and flagged.
			RowDataEntity t = e.getRowDataEntities()[0];
			// Rows built by getInvBillEntry2 already carry materielmasterid, so they are not
			// treated as manual.
			if (this.isNull(model.getValue("materielmasterid", t.getRowIndex()))) {
				model.setValue("isadd", true, t.getRowIndex());
			}
		}
	}

	/**
	 * Adds the data-bind listener to the stock entry grid. registerListener adds the same listener
	 * to the production order grid.
	 */
	@Override
	public void initialize() {
		super.initialize();

		EntryGrid entryGrid = this.getView().getControl("billentry");
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * Sets up a new bill. Both in-dates default to the start of today, and invorg is preset from
	 * the organizations reachable from the production org.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Date dayStartTime = DateUtils.getDayStartTime(new Date());
		this.getModel().setValue("indatestart", dayStartTime);
		this.getModel().setValue("indateend", dayStartTime);
		// 根据生产组织设置默认库存组织

		DynamicObject orgDym = (DynamicObject) this.getModel().getValue("org");
		// With no production org there is no org list to choose from, so only the two date fields
		// are redrawn.
		if (orgDym == null) {
			this.getView().updateView("indatestart");
			this.getView().updateView("indateend");
			return;
		}
		Long orgid = (Long) orgDym.getPkValue();
		List<Long> inwareOrgFilter = getInwareOrgFilter(orgid);
		// When the list is [A, B] and the production org is B, invorg becomes B. When the
		// production org is C, invorg becomes A. An empty list leaves invorg unset.
		if (!inwareOrgFilter.isEmpty()) {
			if (inwareOrgFilter.contains(orgid)) {
				this.getModel().setValue("invorg", orgid);
			} else {
				this.getModel().setValue("invorg", inwareOrgFilter.get(0));
			}
		}
		this.getView().updateView("indatestart");
		this.getView().updateView("indateend");
		this.getView().updateView("invorg");
	}

	/**
	 * Reacts once an operation has finished, branching on the operate key. Several branches open
	 * the progress form through start, and its close is handled in closedCallBack.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		IDataModel model = this.getModel();
		String operateKey = op.getOperateKey();
		// 库存信息新增行、删除行
		if (!StringUtils.equals("newentryinv", op.getOperateKey())
				&& StringUtils.equals("deleteentryinv", op.getOperateKey())) {
		}

		// Share-and-push runs as a chain. After the save-type operation succeeds, the bfshare
		// progress form opens, and "opKey" in the page cache tells closedCallBack to invoke
		// generate when that form closes.
		if (StringUtils.equals("shareandpush", op.getOperateKey())) {
			OperationResult operationResult2 = e.getOperationResult();
			if (operationResult2.isSuccess()) {
				this.getView().getPageCache().put("opKey", "shareandpush");
				this.start("bfshare");
			}
		}
		// This mirrors the branch above. Ungenerate runs first, and closedCallBack then invokes
		// unbfshare because "opKey" holds "unshareandpush".
		if (StringUtils.equals("unshareandpush", op.getOperateKey())) {
			OperationResult operationResult2 = e.getOperationResult();
			if (operationResult2.isSuccess()) {
				this.getView().getPageCache().put("opKey", "unshareandpush");
				this.start("ungenerate");
			}
		}

		// For plain bfshare and ungenerate the progress form opens here, after the operation, and
		// this branch does not check the operation result. For generate and unbfshare,
		// beforeDoOperation opens the form instead.
		if (StringUtils.equals("bfshare", operateKey) || "ungenerate".equals(op.getOperateKey())) {
			this.start(operateKey);
		}

		// 库存倒冲查询
		if (StringUtils.equals("bfquery", op.getOperateKey())) {
			// The query needs a production org, because insertBillEntry filters production orders
			// by it.
			Object value = this.getModel().getValue("org");
			if (value == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入生产组织。", "MftBackDiffShareEdit_0",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
			// 判断是否操作基本信息
			OperationResult operationResult = e.getOperationResult();
			// The stock and order entries are rebuilt only if the bfquery operation itself
			// succeeded.
			if (!operationResult.isSuccess()) {
				return;
			}
			/* 得到原先的数据 */
			Map<String, BigDecimal> repeatEntryId = this.getRepeatEntryId(model);
			model.deleteEntryData("billentry1");
			insertBillEntry(repeatEntryId);
			getView().getPageCache().put("operateBaseInfo", "0");
		}
		// 倒冲分摊
		if (StringUtils.equals("bfshare", op.getOperateKey())) {
		}

		// Opens the sharing log list for this bill. The cached data of the im_mdc_backdiffshare_f7
		// entity is dropped first. The log query only decides whether there is anything to show;
		// the list itself is filtered by diffshareid.
		if ("viewresult".equals(op.getOperateKey())) {
			MainEntityType type = EntityMetadataCache.getDataEntityType("im_mdc_backdiffshare_f7");
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
			cacheManager.removeByDt();
			Long pkValue = (Long) getModel().getDataEntity().getPkValue();
			QFilter f = new QFilter("diffshareid", "=", pkValue);
			DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backdiffshare_log", "id,billno",
					new QFilter[] { f });
			Set<Object> idList = new HashSet<>(bills.size());
			for (int i = 0; i < bills.size(); i++) {
				idList.add(bills.get(i).get("id"));
			}
			if (idList.size() == 0) {
				// 没有分摊详情信息
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有分摊详情信息。", "MftBackDiffShareEdit_1",
								"scmc-mm-mdc", new Object[0]));
			} else {
				List<QFilter> billFilter = new ArrayList<>();
				billFilter.add(f);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backdiffshare_log",
						billFilter);
				this.getView().showForm(showParameter);
			}
		}

		// 联查表单
		if ("viewproorder".equals(op.getOperateKey())) {
			// Tracing to downstream bills needs the bill to be assigned already. Without isassagin
			// a tip is shown and nothing is queried.
			Boolean isassagin = (Boolean) model.getValue("isassagin");
			if (!isassagin) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先下推分配再联查。", "MftBackDiffShareEdit_42",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
			// queryOne returns a single sharing detail for this bill, and the downstream bills are
			// then searched by billentry.srcbillid equal to that detail's id.
			Object pkid = model.getValue("id");
			QFilter qfilter = new QFilter("diffshareid", "=", NumberUtils.toLong(pkid.toString()));
			DynamicObject detailOne = QueryServiceHelper.queryOne("im_mdc_diffsharedetail", "id",
					new QFilter[] { qfilter });
			if (detailOne == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("分摊明细未分配。", "MftBackDiffShareEdit_43",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
			QFilter qfilter2 = new QFilter("billentry.srcbillid", "=", detailOne.getLong("id"));
			Set<Long> proOrderSet = new HashSet<>();
			Set<Long> returnOrderSet = new HashSet<>();
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-im_mdc_mftproorder",
					"im_mdc_mftproorder", "id,billno,billtype.number billtypenumber", new QFilter[] { qfilter2 }, null)) {
				// Each downstream bill is sorted by substring tests on its bill type number. A
				// number containing "im_mdc_propmftreturnorder" goes to returnOrderSet, and one
				// containing "im_mdc_mftproorder" goes to proOrderSet. Bills matching neither
				// pattern are ignored.
				for (Row row : dataSet) {
					Long proid = row.getLong("id");
					String billTypeNumber = row.getString("billtypenumber");
					if (billTypeNumber.indexOf("im_mdc_mftproorder") >= 0
							|| billTypeNumber.indexOf("im_mdc_propmftproorder") >= 0) {
						proOrderSet.add(proid);
					} else if (billTypeNumber.indexOf("im_mdc_mftreturnorder") >= 0
							|| billTypeNumber.indexOf("im_mdc_propmftreturnorder") >= 0) {
						returnOrderSet.add(proid);
					}
				}
			}
			if (returnOrderSet.isEmpty() && proOrderSet.isEmpty()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftBackDiffShareEdit_3",
								"scmc-mm-mdc", new Object[0]));
				return;
			}
			// Both sets are stored under the non-prop keys whatever the production domain is. The
			// domain is passed to the view page separately as entityname.
			Map<String, Set<Long>> findTargetBills = new HashMap<>();
			findTargetBills.put("im_mdc_mftproorder", proOrderSet);
			findTargetBills.put("im_mdc_mftreturnorder", returnOrderSet);

			// When productiondomain is "E", the prop variant of the bill entity name is passed to
			// the view page.
			Object productiondomain = model.getValue("productiondomain");
			String entityname = "im_mdc_backdifshare";
			if (productiondomain != null && "E".equals(productiondomain.toString())) {
				entityname = "im_mdc_propbackdifshare";
			}
			// 打开下游领退料单联查页面
			Map<String, Object> para = new HashMap<>();
			para.put("formId", "im_mdc_proorderview");
			FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
			fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsParameter.setCustomParam("paramList", findTargetBills);
			fsParameter.setCustomParam("entityname", entityname);
			this.getView().showForm(fsParameter);
		}

		// The four select and unselect operations below act only while billstatus is "A". In any
		// other status the operation completes but the entries stay unchanged.
		String billstatus = (String) this.getModel().getValue("billstatus");

		// 全选
		if ("allselect".equals(op.getOperateKey()) && billstatus.equals("A")) {
			// Flags are written straight onto the row objects between beginInit and endInit, and
			// updateView then redraws the grid so the new checkbox states appear.
			model.beginInit();
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry1");
			for (DynamicObject ecol : entryEntity) {
				ecol.set("difshare1", "1");
			}
			model.endInit();
			this.getView().updateView("billentry1");
		}

		// 全消
		if ("unallselect".equals(op.getOperateKey()) && billstatus.equals("A")) {
			model.beginInit();
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry1");
			for (DynamicObject ecol : entryEntity) {
				ecol.set("difshare1", "0");
			}
			model.endInit();
			this.getView().updateView("billentry1");
		}

		// 库存全选
		if ("allselectinv".equals(op.getOperateKey()) && billstatus.equals("A")) {
			model.beginInit();
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
			for (DynamicObject ecol : entryEntity) {
				ecol.set("difshare", "1");
			}
			model.endInit();
			this.getView().updateView("billentry");
		}

		// 库存全消
		if ("unallselectinv".equals(op.getOperateKey()) && billstatus.equals("A")) {
			model.beginInit();
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
			for (DynamicObject ecol : entryEntity) {
				ecol.set("difshare", "0");
			}
			model.endInit();
			this.getView().updateView("billentry");
		}
	}

	/**
	 * 
	 * 按照物料+辅助属性分摊，获取组件标准用量
	 * 
	 * @param diffStock
	 * @param splitkey
	 * @param model
	 * @param stockMap
	 * @return
	 */
	private Map<String, BigDecimal> getDiffStockTotal(List<Map<String, Object>> diffStock, String[] splitkey,
			DynamicObject model, Map<Long, List<Map<String, Object>>> stockMap) {
		// Totals, for one stock row, the component quantities that share its material. The
		// material master id comes from splitkey[1]. A component counts when its supplierid equals
		// the row owner's primary key as a string, or both are absent, and, if auxiliary-property
		// matching is switched on, its aux property matches too. Matched components are appended
		// to diffStock. For key "3@@1001" with two matching components of madebasenum 4 and 6,
		// madebasenum totals 10. Both totals stay zero when nothing matches.
		Map<String, BigDecimal> numTotals = new HashMap<>();
		numTotals.put("madebasenum", BigDecimal.ZERO);
		numTotals.put("pickbasenum", BigDecimal.ZERO);
		// Keys come from beforeDoOperation as seq + "@@" + master id, so a well-formed key has
		// exactly two parts. Any other shape returns the zero totals.
		if (splitkey.length == 2) {
			Long materialId = NumberUtils.toLong(splitkey[1]);
			DynamicObject owner = model.getDynamicObject("owner");
			if (stockMap.containsKey(materialId)) {
				List<Map<String, Object>> mStock = stockMap.get(materialId);
				if (!stockMap.isEmpty() && mStock.size() > 0) {
					// 检查用户是否开启了辅助属性设置
					boolean openAuxSet = BackDiffShareAuxMatchUtil.checkUserAuxSet();
					for (Map<String, Object> stockentry : mStock) {
						// 匹配货主
						Object supplieridentry = stockentry.get("supplierid");
						// Owner matching compares the owner's primary key string with the
						// supplierid string that getrowMap stored from the component row.
						if ((owner == null && supplieridentry == null)
								|| (owner != null && owner.getPkValue().toString().equals(supplieridentry))) {

							// 匹配辅助属性
							if (!openAuxSet || (openAuxSet && BackDiffShareAuxMatchUtil.matchAuxStockGreaterOrder(
									model.getDynamicObject("auxpty"), (String) stockentry.get("childauxpropertyid")))) {
								// 辅助属性相同挑选出生产领料单组件行使用明细
								BigDecimal madebasenum = (BigDecimal) stockentry.get("madebasenum");
								BigDecimal pickbasenum = (BigDecimal) stockentry.get("pickbasenum");
								// 累加
								numTotals.put("madebasenum", numTotals.get("madebasenum").add(madebasenum));
								numTotals.put("pickbasenum", numTotals.get("pickbasenum").add(pickbasenum));
								diffStock.add(stockentry);
							}
						}
					}
				}
			}
		}

		return numTotals;
	}

	/**
	 * 
	 * 调用插件查询库存数据
	 * 
	 * @param model
	 * @param invQfilter
	 * @param newExtPlugin
	 * @return
	 */
	private DataSet querydata(IDataModel model, List<QFilter> invQfilter,
			PluginProxy<IMftBackDiffShareQueryExt> newExtPlugin) {
		// 即时库存
		DataSet invbills = null;
		// On-hand stock comes only from the extension plugin. With no plugin, or an empty result
		// list, this returns null, and insertBillEntry treats null as "no stock found".
		if (newExtPlugin != null) {
			List<DataSet> callReplaceIfPresent = newExtPlugin
					.callReplaceIfPresent(ext -> ext.queryImReport(invQfilter, model));
			if (callReplaceIfPresent == null || callReplaceIfPresent.isEmpty()) {
				return null;
			}
			// When several extensions reply, only the first DataSet is used.
			invbills = callReplaceIfPresent.get(0);
		}
		return invbills;
	}

	/**
	 * Rebuilds both entries from the header conditions. flagindex1 records that no stock was found
	 * and flagindex2 that no usable production order was found. The closing message is chosen from
	 * the two flags.
	 */
	private void insertBillEntry(Map<String, BigDecimal> repeatEntryId) {
		IDataModel model = this.getModel();
		Boolean flagindex1 = Boolean.FALSE;
		Boolean flagindex2 = Boolean.FALSE;
		DynamicObject invorg = (DynamicObject) model.getValue("invorg");
		if (invorg == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5",
							"scmc-mm-mdc", new Object[0]));
			return;
		}

		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("生产组织不能为空。", "MftBackDiffShareEdit_6",
							"scmc-mm-mdc", new Object[0]));
			return;
		}

		// 组装即时库存查询条件
		List<QFilter> invQfilter = this.buildInvAccPartFilter(1);

		PluginProxy<IMftBackDiffShareQueryExt> newExtPlugin = InvDiffShareQueryDataHelper.genExtPluginxy();

		// 即时库存
		DataSet invbills = null;

		invbills = querydata(getModel(), invQfilter, newExtPlugin);

		DynamicObject billParameter = ParameterReader.getBillParameter("im_mdc_backdifshare");
		// The bill parameter maxentry caps the rows that getInvBillEntry2 and getmftBillEntry add
		// to each entry.
		int maxentry = billParameter.getInt("maxentry");

		if (invbills == null || invbills.isEmpty()) {
			flagindex1 = true;
		} else {
			// The plugin's DataSet must carry every column that getInvBillEntry2 reads. Otherwise
			// a tip is shown and the method returns before the order part runs, leaving billentry1
			// empty because afterDoOperation has already cleared it.
			if (!checkFiledUnExit(invbills.getRowMeta().getFieldNames())) {
				// 接口返回字段错误
				this.getView().showTipNotification("PluginProxy----error");
				return;
			}
			this.getInvBillEntry2(invbills, repeatEntryId, maxentry);
		}

		Date indatestart = (Date) model.getValue("indatestart");
		Date indateend = (Date) model.getValue("indateend");
		// The production order part runs only when both in-dates are filled. Otherwise the only
		// message is the request to enter the dates.
		if (indatestart != null && indateend != null) {

			// Type 2 builds the completed-stock-in filter: biztime within the whole start and end
			// days, billstatus "C", and the chosen shifts if any.
			List<QFilter> mftQfilter = this.buildInvAccPartFilter(2);
			Object productiondomain = model.getDataEntity().get("productiondomain");
			DynamicObject producedept = (DynamicObject) model.getValue("producedept");

			List<QFilter> mOrderQf = new ArrayList<>(10);
			mOrderQf.add(new QFilter("org", "=", org.getPkValue()));
			if (producedept != null) {
				mOrderQf.add(new QFilter("treeentryentity.producedept", "=", producedept.getPkValue()));
			}

			if (productiondomain != null) {
				mftQfilter.add(new QFilter("productiondomain", "=", productiondomain.toString()));
			}

			List<List<DynamicObject>> gridList = new ArrayList<>(10);
			// 查询完工入库单
			DynamicObjectCollection mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill",
					this.getMftInBillSelects(), mftQfilter.toArray(new QFilter[mftQfilter.size()]));
			if (mftmanuinbills != null && mftmanuinbills.size() > 0) {
				String orderEntryIdName = "billentry.mainbillentryid";
				Set<Object> orderEntryId = new HashSet<>(mftmanuinbills.size());
				Map<Long, BigDecimal> entryidMap = new HashMap<>();
				// Base quantities are summed per order entry id. Two in-bill lines for order entry
				// 55 with baseqty 3 and 2 give entryidMap {55=5}.
				for (int i = 0; i < mftmanuinbills.size(); i++) {
					Long entryId = mftmanuinbills.get(i).getLong(orderEntryIdName);
					orderEntryId.add(entryId);
					BigDecimal baseq = mftmanuinbills.get(i).getBigDecimal("billentry.baseqty");
					if (entryidMap.containsKey(entryId)) {
						mftmanuinbills.get(i).getLong(orderEntryIdName);
						BigDecimal old = entryidMap.get(entryId);
						entryidMap.put(entryId, old.add(baseq));
					} else {
						entryidMap.put(entryId, baseq);
					}
				}
				// 生产工单
				String orderEntity = "pom_mftorder";
				String stockEntity = "pom_mftstock";
				// When productiondomain is "E", both the order entity and the component entity
				// switch to their prop variants.
				if (productiondomain != null && "E".equals(productiondomain.toString())) {
					orderEntity = "prop_mftorder";
					stockEntity = "prop_mftstock";
				}
				// Components are restricted to order entries that appear on the in-bills and to
				// the header's material range, applied to the component's materielmasterid.
				QFilter stockqf = new QFilter("orderentryid", "in", orderEntryId);
				stockqf.and(this.getDynamicObjectFromToFilter(model, "stockentry.materielmasterid", "smaterialinv",
						"ematerialinv"));

				// 过滤不存在组件的生产工单
				DynamicObjectCollection querystock = QueryServiceHelper.query(stockEntity, "id,orderentryid",
						stockqf.toArray());
				Set<Object> orderEntryIdSet = new HashSet<>(mftmanuinbills.size());
				// Only order entries that still have at least one matching component go into the
				// order filter.
				if (!querystock.isEmpty() && querystock.size() > 0) {
					for (DynamicObject stock : querystock) {
						Long orderentryid = stock.getLong("orderentryid");
						orderEntryIdSet.add(orderentryid);
					}
					mOrderQf.add(new QFilter("treeentryentity.id", "in", orderEntryIdSet));
					String bizstatus = (String) this.getModel().getValue("pombizstatus");
					String[] bizstatusArr;
					// An empty pombizstatus means statuses A and B. Otherwise the first and last
					// characters of the stored value are dropped and the rest is split on commas,
					// so ",A,C," becomes ["A", "C"].
					if (StringUtils.isEmpty(bizstatus)) {
						bizstatusArr = new String[] { "A", "B" };
					} else {
						bizstatusArr = bizstatus.substring(1, bizstatus.length() - 1).split(",");
					}
					mOrderQf.add(new QFilter("treeentryentity.bizstatus", "in", bizstatusArr));
					// Only order entries whose producttype is "C" are loaded.
					mOrderQf.add(new QFilter("treeentryentity.producttype", "=", "C"));

					DynamicObjectCollection query = QueryServiceHelper.query(orderEntity, getMftOrderSelects(),
							mOrderQf.toArray(new QFilter[mOrderQf.size()]));
					if (!query.isEmpty() && query.size() > 0) {
						// 生产工单信息、入库单信息、组件信息
						this.getmftBillEntry(gridList, query, entryidMap, maxentry);
					} else {
						flagindex2 = true;
					}
				} else {
					flagindex2 = true;
				}
			} else {
				flagindex2 = true;
			}
			// 提示信息
			if (flagindex1 && flagindex2) {
				this.getView().showTipNotification(ResManager.loadKDString("没有查找到数据。", "MftBackDiffShareEdit_38",
						"scmc-mm-mdc", new Object[0]));
			} else if (flagindex2) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未找到相应生产工单数据。", "MftBackDiffShareEdit_28",
								"scmc-mm-mdc", new Object[0]));
			} else if (flagindex1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未找到相应的即时库存数据。", "MftBackDiffShareEdit_26",
								"scmc-mm-mdc", new Object[0]));
			}
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请填写入库日期。", "MftBackDiffShareEdit_27",
							"scmc-mm-mdc", new Object[0]));
		}
	}

	/**
	 * 
	 * 判断字段是否存在
	 * 
	 * @param fieldNames
	 * @return
	 */
	private Boolean checkFiledUnExit(String[] fieldNames) {
		// Returns false at the first column in getInvDataField that the plugin DataSet lacks, and
		// logs that column's name. Returns true when every required column is present.
		Boolean isExit = Boolean.TRUE;
		List<String> invDataField = getInvDataField();
		Set<String> fieldSet = new HashSet<>(Arrays.asList(fieldNames));
		for (String field : invDataField) {
			if (!fieldSet.contains(field)) {
				logger.error("PluginProxy接口返回不包含字段：" + field);
				isExit = Boolean.FALSE;
				break;
			}
		}
		return isExit;
	}

	/**
	 * 
	 * 返回即时库存查询需要的字段名称
	 * 
	 * @return
	 */
	private List<String> getInvDataField() {
		// The unit and quantity columns depend on the INV0009 supply chain parameter. When it is
		// enabled the pair is baseunit and baseqty_bal, otherwise unit and qty_bal.
		// getInvBillEntry2 reads the same pair.
		boolean onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
		List<String> data = new ArrayList<>(16);
		data.add("material");
		data.add("auxpty");
		data.add("warehouse");
		data.add("location");
		data.add("lotnumber");
		data.add("project");
		data.add("invtype");
		data.add("invstatus");
		data.add("ownertype");
		data.add("owner");
		data.add("keepertype");
		data.add("keeper");
		data.add("producedate");
		data.add("expirydate");
		if (onlyBaseUnit) {
			data.add("baseunit");
			data.add("baseqty_bal");
		} else {
			data.add("unit");
			data.add("qty_bal");
		}
		return data;
	}

	/**
	 * 构建库存和生产查询过滤器
	 * 
	 * @return
	 */
	public List<QFilter> buildInvAccPartFilter(int type) {
		// Returns header-derived filters. Type 1 builds the stock query filter and type 2 the
		// completed-stock-in filter. Any other type, or type 1 without an inventory org, returns
		// an empty list.
		List<QFilter> qFilters = new ArrayList<>();
		IDataModel model = this.getModel();
		// 库存组织
		DynamicObject invorg = (DynamicObject) model.getValue("invorg");
		// 仓库
		DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) model.getValue("mulwarehouse");
		// 仓位
		DynamicObjectCollection mullocation = (DynamicObjectCollection) model.getValue("mullocation");
		// 班次
		DynamicObjectCollection mulshift = (DynamicObjectCollection) model.getValue("mulshift");

		// 入库日期
		Date indatestart = (Date) model.getValue("indatestart");
		Date indateend = (Date) model.getValue("indateend");

		if (type == 1) {
			// insertBillEntry already stops when invorg is empty, so this branch only matters for
			// other callers.
			if (invorg == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5",
								"scmc-mm-mdc", new Object[0]));
				return qFilters;
			}
			// 组装即时库存查询条件
			// 库存组织∈库存组织(主)
			qFilters.add(new QFilter("org", "=", invorg.getPkValue()));
			// Warehouses, locations and shifts come from multi-select fields. Their rows wrap the
			// picked record in "fbasedataid", and their ids are collected into IN filters.
			if (!mulwarehouse.isEmpty()) {
				// 包含仓库∈仓库(主)
				Set<Object> idSet = new HashSet<>();
				for (DynamicObject warehouse : mulwarehouse) {
					DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
					idSet.add(mob.getLong("id"));
				}
				qFilters.add(new QFilter("warehouse.id", "in", idSet));
			}

			if (!mullocation.isEmpty()) {
				// 包含仓位
				Set<Object> locationSet = new HashSet<>();
				for (DynamicObject location : mullocation) {
					DynamicObject mob = location.getDynamicObject("fbasedataid");
					locationSet.add(mob.getLong("id"));
				}
				qFilters.add(new QFilter("location.id", "in", locationSet));
			}
			// 物料
			qFilters.add(this.getDynamicObjectFromToFilter(model, "material", "SMATERIALINV", "EMATERIALINV"));
		} else if (type == 2) {
			// The range is widened to whole days, from the start of the start date to the end of
			// the end date, so bills posted at any time on the end date are included.
			qFilters.add(new QFilter("biztime", ">=", DateUtils.getDayStartTime(indatestart)));
			qFilters.add(new QFilter("biztime", "<=", DateUtils.getDayEndTime(indateend)));
			qFilters.add(new QFilter("billstatus", "=", "C"));
			if (!mulshift.isEmpty()) {
				// 班次
				Set<Object> shiftidSet = new HashSet<>();
				for (DynamicObject shift : mulshift) {
					DynamicObject mob = shift.getDynamicObject("fbasedataid");
					shiftidSet.add(mob.get("id"));
				}
				qFilters.add(new QFilter("billentry.shift.id", "in", shiftidSet));
			}
		}

		return qFilters;
	}

	/**
	 * 获取原有已有库存信息分录标识
	 *
	 * @param model
	 * @return
	 */
	private Map<String, BigDecimal> getRepeatEntryId(IDataModel model) {
		// Runs before a re-query. It deletes every stock row that was not added by hand and
		// returns the counted quantity of each edited one, keyed by its stock dimensions. The key
		// joins material, aux property, warehouse, location, lot, project, stock type, stock
		// status, owner type, owner, keeper type and keeper with "-". The two dates follow when
		// present. getInvBillEntry2 builds a key of the same layout and reuses the mapped quantity
		// when it finds one.
		int entryRowCount = model.getEntryRowCount("billentry");
		Map<String, BigDecimal> repeatEntry = new HashMap<>(16);
		SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (entryRowCount > 0) {
			// 删除原有的非新增行，并记录已修改行的库存数量
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
			List<Integer> rowI = new ArrayList<>(entryEntity.size());
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dentry = entryEntity.get(i);
				// 非人工新增的行
				if (!dentry.getBoolean("isadd")) {
					if (dentry.getBoolean("ischange")) {
						StringBuilder sb = new StringBuilder();
						// An absent basedata dimension contributes 0 to the key. Lot number, owner
						// type and keeper type are appended as they are.
						Object material = (dentry.get("materielmasterid") == null ? 0
								: dentry.getDynamicObject("materielmasterid").getPkValue());
						Object auxpty = (dentry.get("auxpty") == null ? 0 : dentry.getDynamicObject("auxpty").getPkValue());

						Object lotnumber = dentry.get("lotnumber");
						Object warehouse = (dentry.get("warehouse") == null ? 0
								: dentry.getDynamicObject("warehouse").getPkValue());
						Object location2 = (dentry.get("location2") == null ? 0
								: dentry.getDynamicObject("location2").getPkValue());

						Object project = (dentry.get("project") == null ? 0
								: dentry.getDynamicObject("project").getPkValue());
						Object invtype = (dentry.get("invtype") == null ? 0
								: dentry.getDynamicObject("invtype").getPkValue());
						Object invstatus = (dentry.get("invstatus") == null ? 0
								: dentry.getDynamicObject("invstatus").getPkValue());
						Object ownertype = dentry.get("ownertype");
						Object owner = (dentry.get("owner") == null ? 0
								: dentry.getDynamicObject("owner").getPkValue());
						Object keepertype = dentry.get("keepertype");
						Object keeper = (dentry.get("keeper") == null ? 0
								: dentry.getDynamicObject("keeper").getPkValue());
						BigDecimal inventorynum = (BigDecimal) dentry.get("inventorynum");
						Date producedate = dentry.getDate("producedate");
						Date expirydate = dentry.getDate("expirydate");
						sb.append(material).append("-");
						sb.append(auxpty).append("-");
						sb.append(warehouse).append("-");
						sb.append(location2).append("-");
						sb.append(lotnumber).append("-");
						sb.append(project).append("-");
						sb.append(invtype).append("-");
						sb.append(invstatus).append("-");
						sb.append(ownertype).append("-");
						sb.append(owner).append("-");
						sb.append(keepertype).append("-");
						sb.append(keeper).append("-");
						if (producedate != null) {
							sb.append(sdfhms.format(producedate)).append("-");
						}
						if (expirydate != null) {
							sb.append(sdfhms.format(expirydate)).append("-");
						}
						repeatEntry.put(sb.toString(), inventorynum);
					}
					// Every non-manual row is queued for deletion, edited or not. Rows with isadd
					// set survive the re-query.
					rowI.add(i);
				}
			}
			if (!rowI.isEmpty()) {
				// The indexes are removed in a single deleteEntryRows call after the loop, so the
				// loop indexes stay valid while the rows are still being read.
				int[] array = rowI.stream().mapToInt(Integer::valueOf).toArray();

				model.deleteEntryRows("billentry", array);
			}
		}
		return repeatEntry;
	}

	/**
	 * 生成From To Filter
	 *
	 * @param model
	 * @param queryFiled
	 * @param fromKey
	 * @param toKey
	 * @return
	 */
	private QFilter getDynamicObjectFromToFilter(IDataModel model, String queryFiled, String fromKey, String toKey) {
		// Turns a from/to material selection into an IN filter on queryFiled. If more than one
		// "from" material is picked, their ids are used directly and the "to" field is ignored.
		// Otherwise a number range is built: number >= the single from number, and/or number <=
		// the to number. The matching bd_material ids are then loaded. With neither field set, the
		// method returns null.
		QFilter bfilter = null;
		String querynumber = "number";
		DynamicObjectCollection froms = (DynamicObjectCollection) model.getValue(fromKey);
		if (froms != null && froms.size() != 0) {
			if (froms.size() > 1) {
				Set<Object> idSet = new HashSet<>();
				for (DynamicObject from : froms) {
					DynamicObject mob = from.getDynamicObject("fbasedataid");
					Object pkValue = mob.getPkValue();
					idSet.add(pkValue);
				}

				QFilter qFilter = new QFilter(queryFiled, "in", idSet);
				return qFilter;
			}
			DynamicObject from = froms.get(0);
			DynamicObject mob = from.getDynamicObject("fbasedataid");
			// With from number M100 and to number M200, every material whose number sorts between
			// them, both ends included, ends up in the returned id list.
			bfilter = new QFilter(querynumber, ">=", mob.get(querynumber));
		}
		DynamicObject to = (DynamicObject) model.getValue(toKey);
		if (to != null) {
			QFilter toFilter = new QFilter(querynumber, "<=", to.get(querynumber));
			bfilter = bfilter != null ? bfilter.and(toFilter) : toFilter;
		}
		if (bfilter == null) {
			return null;
		}
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
				bfilter.toArray());
		List<Object> mlist = new ArrayList<>(materials.keySet());
		QFilter qFilter = new QFilter(queryFiled, "in", mlist);
		return qFilter;
	}

	/**
	 * Builds a filter that holds when any of baseqty, qty or qty2nd is non-zero.
	 */
	private QFilter addInvAccNotZeroFilter() {
		// 基本单位数量
		QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
		// 单位数量
		qtyFilter.or(new QFilter("qty", "<>", 0));
		// 辅助单位数量
		qtyFilter.or(new QFilter("qty2nd", "<>", 0));

		return qtyFilter;
	}

	/**
	 * Validates operations before they run and cancels them with a tip when a precondition fails.
	 * For share it also checks that each selected stock row can be matched to a component of a
	 * selected production order.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		Map<String, BigDecimal> shareMap = new HashMap<>(16);
		IDataModel model = this.getModel();
		// Sharing requires billstatus "C" and isshare still false.
		if (StringUtils.equals("bfshare", operateKey) || StringUtils.equals("shareandpush", operateKey)) {

			Boolean value = (Boolean) this.getModel().getValue("isshare");

			String billstatus = (String) this.getModel().getValue("billstatus");
			if (!"C".equalsIgnoreCase(billstatus) || value) {
				// 当前单据状态为已审核且未分摊的，才允许分摊
				this.getView().showTipNotification(ResManager.loadKDString("已审核未分摊才允许分摊。", "MftBackDiffShareEdit_9",
						"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
			EntryGrid entryGrid = this.getView().getControl("billentry");
			// Stock rows are read from the grid's current data, so the screen state is what gets
			// checked.
			DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
			StringBuilder sb = new StringBuilder();
			int shareLow = 0;
			// Ticked rows with a zero difference are listed in sb and counted in shareLow. The
			// other ticked rows are keyed seq + "@@" + material master id and mapped to their
			// difference.
			for (int i = 0; i < dataEntitys.length; i++) {
				DynamicObject griddata = dataEntitys[i];
				boolean difshare = griddata.getBoolean("difshare");
				if (difshare) {
					int seq = griddata.getInt("seq");
					/* 分摊数量为0，不允许分摊 */
					BigDecimal difnumval = griddata.getBigDecimal("difnum");
					if (BigDecimal.ZERO.compareTo(difnumval) == 0) {
						sb.append(String.format(ResManager.loadKDString("库存信息页签第%s分录差异数量为0。",
								"MftBackDiffShareEdit_60", "scmc-mm-mdc", new Object[0]), seq));
						shareLow++;
						continue;
					}
					DynamicObject materielmasterid = griddata.getDynamicObject("materielmasterid");
					BigDecimal difnum = griddata.getBigDecimal("difnum");
					String key = seq + "@@" + materielmasterid.getPkValue();
					shareMap.put(key, difnum);
				}
			}

			// The share is cancelled here only when shareLow equals the total row count. With 3
			// rows and one ticked zero-difference row, shareLow is 1, the check passes, and sb is
			// not shown.
			if (shareLow == dataEntitys.length) {
				this.getView().showTipNotification(sb.toString());
				e.setCancel(true);
				return;
			}

			Long pkid = (Long) this.getModel().getDataEntity().getPkValue();
			QFilter qf = new QFilter("id", "=", pkid);

			// The production order rows are read from the stored bill by its primary key, not from
			// the grid, so the difshare1 ticks come from the saved state.
			DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_backdifshare",
					"billentry1.orderentryid,billentry1.inbasenum,billentry1.difshare1", new QFilter[] { qf });
			// 工单分录id
			Set<Long> orderentryIdSet = new HashSet<>(query.size());
			Map<Long, BigDecimal> mftOrderBaseNum = new HashMap<>(query.size());
			for (DynamicObject rowdata : query) {
				Boolean mftDiffshare = rowdata.getBoolean("billentry1.difshare1");
				if (mftDiffshare) {
					Long pkValue = rowdata.getLong("billentry1.orderentryid");
					BigDecimal inbasenum = rowdata.getBigDecimal("billentry1.inbasenum");
					orderentryIdSet.add(pkValue);
					mftOrderBaseNum.put(pkValue, inbasenum);
				}
			}

			// At least one production order row must be ticked, otherwise there is nothing to
			// share to.
			if (orderentryIdSet.isEmpty()) {
				// 未选中工单信息分录
				this.getView()
						.showTipNotification(ResManager.loadKDString("未选中工单信息分录。", "MftBackDiffShareEdit_12",
								"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
			// 检查分摊信息分录选择
			if (shareMap.isEmpty() || shareMap.size() < 1) {
				// 未选中库存信息分录。
				this.getView()
						.showTipNotification(ResManager.loadKDString("未选中库存信息分录。", "MftBackDiffShareEdit_13",
								"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}

			DynamicObject invorg = (DynamicObject) model.getValue("invorg");

			QFilter filter = new QFilter("orderentryid", "in", orderentryIdSet);
			// stockentry.iscannegative
			filter.and(new QFilter("stockentry.iscannegative", "=", Boolean.FALSE));
			Map<String, String> baseUnitData = this.getMeasureunitData();
			// 无标准用量
			List<Integer> ss = new ArrayList<>(shareMap.size());

			Object productiondomain = model.getValue("productiondomain");

			ManTechRemainQtyHelper manTechQtyHelper = new ManTechRemainQtyHelper();
			manTechQtyHelper.cacheRemainBaseQtyByOrderMap(orderentryIdSet);
			// Components of the ticked orders are loaded once, grouped by material master id, and
			// shared by every stock row checked below.
			Map<Long, List<Map<String, Object>>> stockMap = getStockMap(filter, mftOrderBaseNum, invorg, baseUnitData,
					productiondomain);

			StringBuilder sb2 = new StringBuilder();

			// With share-by-received switched on, negative differences are matched on received
			// quantity (pickbasenum). Every other case is matched on the derived usage
			// (madebasenum).
			boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
			// 检查各选中物料的组件标准用量是否为0
			for (Map.Entry<String, BigDecimal> mape : shareMap.entrySet()) {
				String key = mape.getKey();
				BigDecimal difnumval = mape.getValue();
				if (BigDecimal.ZERO.compareTo(difnumval) == 0) {
					continue;
				}
				String[] splitkey = key.split("@@");
				// 物料单据标准用量
				List<Map<String, Object>> diffStock = new ArrayList<>(10);
				int invIndex = NumberUtils.toInt(splitkey[0]);
				// 根据物料+辅助属性获取标准用量
				Map<String, BigDecimal> numTotals = this.getDiffStockTotal(diffStock, splitkey,
						dataEntitys[invIndex - 1], stockMap);

				// 按已领分摊，领料差异数量为负；按生产分摊
				if (shareByReceived && difnumval.compareTo(BigDecimal.ZERO) < 0) {
					if (BigDecimal.ZERO.compareTo(numTotals.get("pickbasenum")) == 0) {
						ss.add(invIndex);
					}
				} else {
					// 标准用量为0，选中的物料在工单组件分录中不存在
					if (BigDecimal.ZERO.compareTo(numTotals.get("madebasenum")) == 0) {
						ss.add(invIndex);
					}
				}
			}

			// 是否按精确匹配
			Boolean ismatchexect = (Boolean) this.getModel().getValue("ismatchexect");
			// 精确匹配时全部行无标准用量，或非精确匹配时存在无标准用量的行，都提示
			if (!ss.isEmpty() && (ismatchexect && ss.size() == shareMap.size() || !ismatchexect)) {
				// Unmatched row numbers are sorted and joined with "、", so [5, 2] becomes "2、5" in
				// the message.
				List<Integer> collect = ss.stream().sorted(Comparator.comparing(Integer::intValue))
						.collect(Collectors.toList());
				StringBuilder sb3 = new StringBuilder();
				for (int i = 0; i < collect.size(); i++) {
					if (i == collect.size() - 1) {
						sb3.append(collect.get(i));
					} else {
						sb3.append(collect.get(i)).append("、");
					}
				}
				String errorMsg = String.format(
						ResManager.loadKDString("库存信息页签第%s行未找到生产工单组件清单子项物料相匹配，领料差异分摊失败。",
								"MftBackDiffShareEdit_62", "scmc-mm-mdc", new Object[0]),
						sb3.toString());
				// When productiondomain is "E", the message uses its own wording.
				if (productiondomain != null && "E".equals(productiondomain.toString())) {
					errorMsg = String.format(
							ResManager.loadKDString("库存信息页签第%1$s行未找到相匹配的用料清单子项物料，领料差异分摊失败。",
									"MftBackDiffShareEdit_72", "scmc-mm-mdc", new Object[0]),
							sb3.toString());
				}

				sb2.append(errorMsg);

				this.getView().showErrorNotification(sb2.toString());
				e.setCancel(true);
				return;
			}
			// The page id is passed to the operation as the opProgressCache option.
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
		} else if (StringUtils.equals("unbfshare", operateKey)) {
			// Cancelling a share requires isshare true and isassagin false. The progress form is
			// opened here, before the operation runs, rather than in afterDoOperation.
			Boolean value = (Boolean) this.getModel().getValue("isassagin");
			Boolean isshare = (Boolean) this.getModel().getValue("isshare");
			if (!isshare || value) {
				// 已分摊且未分配的才允许取消分摊
				this.getView()
						.showTipNotification(ResManager.loadKDString("已分摊未分配才允许取消分摊。", "MftBackDiffShareEdit_39",
								"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
			this.start(operateKey);
		}

		// Generate has the same precondition as cancelling a share (shared and not yet assigned),
		// and it also opens its progress form at this point.
		if ("generate".equals(op.getOperateKey())) {
			Boolean value = (Boolean) this.getModel().getValue("isassagin");
			Boolean isshare = (Boolean) this.getModel().getValue("isshare");
			if (!isshare || value) {
				// 已分摊且未分配的才允许分配
				this.getView()
						.showTipNotification(ResManager.loadKDString("已分摊未分配的才允许分配。", "MftBackDiffShareEdit_45",
								"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
			this.start(operateKey);
		}

		// Ungenerate and unshare-and-push both need the bill to be assigned. Their progress form
		// opens in afterDoOperation.
		if ("ungenerate".equals(op.getOperateKey()) || "unshareandpush".equals(op.getOperateKey())) {
			Boolean value = (Boolean) this.getModel().getValue("isassagin");
			if (!value) {
				// 当前单据已分配的才允许取消分配。
				this.getView()
						.showTipNotification(ResManager.loadKDString("已分配的才允许取消分配。", "MftBackDiffShareEdit_46",
								"scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
		}

		if ("bfquery".equals(op.getOperateKey())) {
			// When stock is to be queried as of a stock date, invtime must be filled.
			Boolean isinvtime = (Boolean) model.getValue("isinvtime");
			Date invtime = (Date) model.getValue("invtime");
			if (isinvtime && invtime == null) {
				// 按库存日期查询时，库存日期必录
				this.getView()
						.showTipNotification(ResManager.loadKDString("“按库存日期查询库存”等于是时，库存日期字段为必录。",
								"MftBackDiffShareEdit_97", "scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
		}

		if ("save".equals(op.getOperateKey()) || "submit".equals(op.getOperateKey())) {
			// "operateBaseInfo" holds the key of the last changed query field, or "0" after a
			// query. The operation is cancelled only if that key resolves to a property of the
			// bill. Either way the method returns here.
			String operateBaseInfo = getView().getPageCache().get("operateBaseInfo");
			// 按钮检查
			if (!"0".equals(operateBaseInfo) && operateBaseInfo != null) {
				IDataEntityProperty operatebaseInfoProp = this.getModel().getDataEntityType().getProperties()
						.get(operateBaseInfo);
				if (null != operatebaseInfoProp) {
					this.getView()
							.showTipNotification(String.format(
									ResManager.loadKDString("基本信息中“%s”值已经被修改，请先查询再操作。",
											"MftBackDiffShareEdit_64", "scmc-mm-mdc", new Object[0]),
									operatebaseInfoProp.getDisplayName().getLocaleValue()));
					e.setCancel(true);
				}
				return;
			}
		}
	}

	/**
	 * Handles the answer to the invorg confirmation, the only confirmation this plugin opens. Its
	 * callBackId is "invorg". Yes clears the query conditions, resets both dates to today and
	 * empties both entries. Any other answer puts the previous invorg back from the
	 * "oldData_invorg" page cache value, between beginInit and endInit, and redraws the field.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if (event.getResult() == MessageBoxResult.Yes) {
			// 清空查询条件
			this.getModel().setValue("smaterialinv", null);
			this.getModel().setValue("ematerialinv", null);
			this.getModel().setValue("mulwarehouse", null);
			this.getModel().setValue("mullocation", null);
			this.getModel().setValue("mulshift", null);
			Date dayStartTime = DateUtils.getDayStartTime(new Date());
			this.getModel().setValue("indatestart", dayStartTime);
			this.getModel().setValue("indateend", dayStartTime);
			// 删除对应的分录信息
			this.getModel().deleteEntryData("billentry1");
			this.getModel().deleteEntryData("billentry");
		} else {
			// 返回旧值
			this.getModel().beginInit();
			String oldId = this.getView().getPageCache().get("oldData_" + callBackId);
			// A missing cached id restores an empty inventory org.
			this.getModel().setValue(callBackId, oldId == null ? null : Long.valueOf(oldId));
			this.getView().updateView(callBackId);
			this.getModel().endInit();
		}
	}

	/**
	 * Matches the enable state of the end-material field to the saved start-material selection,
	 * using the same rule as propertyChanged. With more than one start material the end field is
	 * disabled.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 起始物料
		Object smaterialinv = this.getModel().getValue("smaterialinv");
		if (smaterialinv != null) {
			DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection) smaterialinv;
			if (materialNumberFrom.size() > 1) {
				// 起始物料数量大于1，禁用结束物料
				this.getView().setEnable(false, new String[] { "ematerialinv" });
			} else {
				this.getView().setEnable(true, new String[] { "ematerialinv" });
			}
		}
	}

	/**
	 * 设置库存信息分录字段的可编辑状态
	 */
	private void setContolData() {
		// Locks the dimension fields of rows built from the query through setControlState. For
		// manual rows it disables aux property, lot, production date, expiry date and location
		// according to the row's material and warehouse settings. A manual row with no material
		// gets aux property and lot disabled.
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		if (entryRowCount > 0) {
			DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dentry = entryEntity.get(i);
				if (!dentry.getBoolean("isadd")) {
					this.setControlState(false, i);
				} else {
					DynamicObject materialInv = dentry.getDynamicObject("material");
					if (materialInv != null) {
						DynamicObject material = materialInv.getDynamicObject("masterid");
						Boolean isuseauxpty = material.getBoolean("isuseauxpty");
						if (!isuseauxpty) {
							this.getView().setEnable(false, i, new String[] { "auxpty" });
						}

						Boolean enablelot = materialInv.getBoolean("enablelot");
						if (!enablelot) {
							this.getView().setEnable(false, i, new String[] { "lotnumber" });
						}

						Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
						if (!enableshelflifemgr) {
							this.getView().setEnable(false, i, new String[] { "producedate" });
							this.getView().setEnable(false, i, new String[] { "expirydate" });
						}
					} else {
						this.getView().setEnable(false, i, new String[] { "auxpty" });
						this.getView().setEnable(false, i, new String[] { "lotnumber" });
					}
					DynamicObject warehouse = dentry.getDynamicObject("warehouse");
					if (warehouse != null) {
						Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
						if (!isopenlocation) {
							this.getView().setEnable(false, i, new String[] { "location2" });
						}
					} else {
						this.getView().setEnable(false, i, new String[] { "location2" });
					}
				}
			}
		}
	}

	/**
	 * Handles header and stock-row edits. Counted quantity and difference are kept consistent:
	 * difference = book quantity − counted quantity.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 防止弹出保存操作提示框
		this.getView().getModel().setDataChanged(false);
		String key = e.getProperty().getName();

		// Only the first change in the change set is handled.
		ChangeData cd = e.getChangeSet()[0];
		int rowIndex = cd.getRowIndex();
		Object oldValue = cd.getOldValue();
		IDataModel model = this.getModel();

		// The page cache flag is set while the inventorynum and difnum branches write back related
		// fields. It makes the nested propertyChanged calls return here instead of recalculating
		// again.
		if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}

		DynamicObject invorg = (DynamicObject) model.getValue("invorg");
		// Editing a query field marks the current entries as out of date for the save and submit
		// check.
		if (fieldKeySet.contains(key)) {
			getView().getPageCache().put("operateBaseInfo", key);
		}
		// 选择库存组织时，给出提示语
		if ("invorg".equals(key)) {
			String emsg = ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "MftBackDiffShareEdit_40",
					"scmc-mm-mdc", new Object[0]);
			// The old org's primary key is kept as a string, or null when there was none, so that
			// confirmCallBack can restore it on No.
			this.getView().getPageCache().put("oldData_" + key, oldValue instanceof DynamicObject
					? String.valueOf(((DynamicObject) oldValue).getPkValue()) : null);
			ConfirmCallBackListener listener = new ConfirmCallBackListener("invorg", this);
			this.getView().showConfirm(emsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
		}

		// 起始物料变化后联动结束物料
		if ("smaterialinv".equals(key)) {
			// 查找物料编码，设为结束物料编码
			DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection) model.getValue("smaterialinv");
			// Exactly one start material is copied into the end-material field. Zero or several
			// start materials clear it, and several also disable it.
			model.setValue("ematerialinv",
					materialNumberFrom.size() == 1 ? materialNumberFrom.get(0).get("fbasedataid")
							: null);
			if (materialNumberFrom.size() > 1) {
				this.getView().setEnable(false, new String[] { "ematerialinv" });
			} else {
				this.getView().setEnable(true, new String[] { "ematerialinv" });
			}
		}

		// 仓库变化后清空仓位
		if ("mulwarehouse".equals(key)) {
			// Picked locations are cleared whenever the warehouse selection changes, so a location
			// can never point at a warehouse that has been removed.
			this.getModel().setValue("mullocation", null);
		}
		// A new counted quantity recomputes the difference. With book 10 and counted 8, difnum and
		// waitsharenum become 2 and difshare is ticked. With counted 10 they become 0 and difshare
		// is cleared. A negative count is reverted unless isnegative is set.
		if ("inventorynum".equals(key)) {
			getPageCache().put("isIgnoreChangeListener", "true");
			Boolean isnegative = (Boolean) this.getModel().getValue("isnegative");
			// 库存数量
			BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
			BigDecimal oldNum = (BigDecimal) e.getChangeSet()[0].getOldValue();
			if (newValue.compareTo(BigDecimal.ZERO) < 0 && !isnegative) {
				// 不允许输入负数库存
				this.getModel().setValue("inventorynum", oldNum, rowIndex);
				// The guard flag is reset before the early return, so later edits are handled
				// again.
				getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			BigDecimal invaccnum = (BigDecimal) this.getModel().getValue("invaccnum", rowIndex);
			// 差异数量
			BigDecimal difnum = invaccnum.subtract(newValue);
			this.getModel().setValue("difnum", difnum, rowIndex);
			this.getModel().setValue("waitsharenum", difnum, rowIndex);
			// ischange makes getRepeatEntryId carry this counted quantity over the next query.
			this.getModel().setValue("ischange", true, rowIndex);
			if (difnum.compareTo(BigDecimal.ZERO) == 0) {
				this.getModel().setValue("difshare", Boolean.FALSE, rowIndex);
			} else {
				this.getModel().setValue("difshare", Boolean.TRUE, rowIndex);
			}
			getPageCache().put("isIgnoreChangeListener", "false");
		}
		// A typed difference recomputes the counted quantity as book − difference. With book 10
		// and difference 12 the count would be −2, so the edit is reverted unless isnegative is
		// set.
		if ("difnum".equals(key)) {
			getPageCache().put("isIgnoreChangeListener", "true");
			// 差异数量
			BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
			BigDecimal oldNum = (BigDecimal) e.getChangeSet()[0].getOldValue();
			// 账存数量
			BigDecimal invaccnum = (BigDecimal) this.getModel().getValue("invaccnum", rowIndex);
			// 设置库存数量
			BigDecimal inventorynum = invaccnum.subtract(newValue);
			Boolean isnegative = (Boolean) this.getModel().getValue("isnegative");
			if (inventorynum.compareTo(BigDecimal.ZERO) < 0 && !isnegative) {
				// 不允许输入负数库存
				this.getModel().setValue("difnum", oldNum, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			this.getModel().setValue("inventorynum", inventorynum, rowIndex);
			this.getModel().setValue("waitsharenum", newValue, rowIndex);
			this.getModel().setValue("ischange", true, rowIndex);
			if (newValue.compareTo(BigDecimal.ZERO) == 0) {
				this.getModel().setValue("difshare", Boolean.FALSE, rowIndex);
			} else {
				this.getModel().setValue("difshare", Boolean.TRUE, rowIndex);
			}
			getPageCache().put("isIgnoreChangeListener", "false");
		}
	}

	/**
	 * 获取工单入库单信息
	 *
	 * @return
	 */
	private String getMftInBillSelects() {
		// Columns of the completed-stock-in bill. billentry.mainbillentryid and billentry.baseqty
		// build entryidMap in insertBillEntry.
		return "id,billno,billentry.id,billentry.mainbillnumber,billentry.mainbillid,billentry.mainbillentity,"
				+ "billentry.mainbillentryseq,billentry.mainbillentryid,billentry.baseqty,billentry.materialmasterid,"
				+ "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
	}

	/**
	 * 获取即时库存信息
	 *
	 * @return
	 */
	private String getInvrealbalanceSelects() {
		// Column list for reading on-hand stock balances, including org, dimensions, units and
		// quantities.
		return "id,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus,invtype,material,auxpty,lotnum,"
				+ "project,producedate,expirydate,baseunit,unit,baseqty,qty";
	}

	/**
	 * 加工库存信息分录
	 *
	 * @param invbills
	 * @param repeatEntryId
	 */
	private void getInvBillEntry(DynamicObjectCollection invbills, Map<String, BigDecimal> repeatEntryId) {
		// Fills billentry from a DynamicObjectCollection of stock rows with a fixed column list.
		// Quantity is read from qty and the lot from lotnum. Rows are added only for materials
		// that have an enabled, audited inventory info record under invorg's base data control.
		// The difference rules and key layout are the same as in getInvBillEntry2, but there is no
		// maxentry cap.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 物料id set
		Set<Long> materialIdSet = new HashSet<>();
		// 物料单位
		Map<Long, Long> materialUnitMap = new HashMap<>();
		for (DynamicObject invgrid : invbills) {
			Long material = (Long) invgrid.get("material");
			if (material != null && !"0".equals(material.toString())) {
				materialIdSet.add(material);
				materialUnitMap.put(material, invgrid.getLong("unit"));
			}
		}
		IDataModel datamodel = this.getModel();
		DynamicObject invorg = (DynamicObject) datamodel.getValue("invorg");

		List<QFilter> filters = new ArrayList<>();
		Map<Long, String> masterIdMap = new HashMap<>();
		filters.add(new QFilter("masterid", "in", materialIdSet));
		// 库存基础资料控制策略
		QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				(Long) invorg.getPkValue());
		filters.add(materialInfoQfilter);
		// 是否有效
		filters.add(new QFilter("enable", "=", "1"));
		// 数据状态：已审核
		filters.add(new QFilter("status", "=", "C"));
		// 查询实体数据包：id,masterid.id,inventoryunit
		DynamicObjectCollection query = QueryServiceHelper.query("bd_materialinventoryinfo",
				"id,masterid.id,inventoryunit", filters.toArray(new QFilter[filters.size()]));

		for (DynamicObject bdinv : query) {
			Long mid = (Long) bdinv.get("masterid.id");
			Long unitId = materialUnitMap.get(mid) == null ? Long.valueOf(0L) : materialUnitMap.get(mid);
			// The value is "<inventory info id>@@<unit id>", with 0 when the stock rows gave no
			// unit. Only the id part is later written to the material field.
			masterIdMap.put(mid, bdinv.get("id") + "@@" + unitId);
		}
		model.beginInit();
		// 加工库存信息分录
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("material", new Object[0]);
		vs.addField("materielmasterid", new Object[0]);
		vs.addField("mversion", new Object[0]);
		vs.addField("auxpty", new Object[0]);
		vs.addField("lotnumber", new Object[0]);
		vs.addField("project", new Object[0]);
		vs.addField("warehouse", new Object[0]);
		vs.addField("location2", new Object[0]);
		vs.addField("invtype", new Object[0]);
		vs.addField("invstatus", new Object[0]);
		vs.addField("ownertype", new Object[0]);
		vs.addField("owner", new Object[0]);
		vs.addField("producedate", new Object[0]);
		vs.addField("expirydate", new Object[0]);
		vs.addField("keepertype", new Object[0]);
		vs.addField("keeper", new Object[0]);
		vs.addField("unit", new Object[0]);
		vs.addField("invaccnum", new Object[0]);
		vs.addField("inventorynum", new Object[0]);
		vs.addField("difnum", new Object[0]);
		vs.addField("waitsharenum", new Object[0]);
		vs.addField("assignnum", new Object[0]);
		vs.addField("sharestatus", new Object[0]);
		vs.addField("assignstauts", new Object[0]);
		vs.addField("difshare", new Object[0]);
		vs.addField("isadd", new Object[0]);
		vs.addField("ischange", new Object[0]);

		for (DynamicObject grid : invbills) {
			Long material = (Long) grid.get("material");
			// 跳过空物料和不在基础资料控制策略内的物料
			if (material == null || "0".equals(material.toString()) || !masterIdMap.containsKey(material)) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(grid.get("material")).append("-");
			sb.append(grid.get("auxpty")).append("-");
			sb.append(grid.get("warehouse")).append("-");
			sb.append(grid.get("location")).append("-");
			sb.append(grid.get("lotnum")).append("-");
			sb.append(grid.get("project")).append("-");
			sb.append(grid.get("invtype")).append("-");
			sb.append(grid.get("invstatus")).append("-");
			sb.append(grid.get("ownertype")).append("-");

			sb.append(grid.get("owner")).append("-");
			sb.append(grid.get("keepertype")).append("-");
			sb.append(grid.get("keeper")).append("-");
			if (grid.getDate("producedate") != null) {
				sb.append(sdfhms.format(grid.getDate("producedate"))).append("-");
			}
			if (grid.getDate("expirydate") != null) {
				sb.append(sdfhms.format(grid.getDate("expirydate"))).append("-");
			}
			BigDecimal qty = (BigDecimal) grid.get("qty");
			// 如果库存小于0，库存默认显示为0
			BigDecimal inventorynum = qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
			// 已修改过的行沿用原库存数量
			Boolean ischange = Boolean.FALSE;
			if (repeatEntryId.containsKey(sb.toString())) {
				inventorynum = repeatEntryId.get(sb.toString());
				ischange = Boolean.TRUE;
			}
			Boolean difshareFlag = Boolean.FALSE;
			BigDecimal difnum = qty.subtract(inventorynum);
			if (difnum.compareTo(BigDecimal.ZERO) != 0) {
				difshareFlag = Boolean.TRUE;
			}
			String mkey = masterIdMap.get(material);
			String[] split = mkey.split("@@");

			vs.addRow(new Object[] { split[0], material, null, grid.get("auxpty"), grid.get("lotnum"), grid.get("project"),
					grid.get("warehouse"), grid.get("location"), grid.get("invtype"), grid.get("invstatus"),
					grid.get("ownertype"), grid.get("owner"), grid.get("producedate"), grid.get("expirydate"),
					grid.get("keepertype"), grid.get("keeper"), grid.get("unit"), grid.get("qty"), inventorynum, difnum,
					difnum, 0, "A", "A", difshareFlag, Boolean.FALSE, ischange });
		}
		model.batchCreateNewEntryRow("billentry", vs);
		model.endInit();
		this.getView().updateView("billentry");
	}

	/**
	 * 
	 * 加工库存信息分录
	 * 
	 * @param invbills
	 * @param repeatEntryId
	 * @param maxentry
	 */
	private void getInvBillEntry2(DataSet invbills, Map<String, BigDecimal> repeatEntryId, int maxentry) {
		// Fills billentry from the plugin's DataSet. Only materials with an enabled, audited
		// inventory info record under invorg's base data control are kept. Counted quantity
		// defaults to the balance, clamped at zero, unless getRepeatEntryId's map holds an edited
		// value for the same dimension key. The difference is balance − counted quantity.
		logger.info("getInvBillEntry2--repeatEntryId----" + repeatEntryId);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 物料id set
		Set<Long> materialIdSet = new HashSet<>();
		// 物料单位
		Map<Long, Long> materialUnitMap = new HashMap<>();
		// The DataSet is read twice: a copy collects material ids here, and the original is
		// consumed by the fill loop below.
		for (Row row : invbills.copy()) {
			Long material = row.getLong("material");
			// 跳过空物料
			if (material == null || "0".equals(material.toString())) {
				continue;
			}
			materialIdSet.add(material);
			materialUnitMap.put(material, row.getLong("unit"));
		}
		IDataModel datamodel = this.getModel();
		DynamicObject invorg = (DynamicObject) datamodel.getValue("invorg");

		List<QFilter> filters = new ArrayList<>();
		Map<Long, String> masterIdMap = new HashMap<>();
		filters.add(new QFilter("masterid", "in", materialIdSet));
		// 库存基础资料控制策略
		QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				(Long) invorg.getPkValue());
		filters.add(materialInfoQfilter);
		// 是否有效
		filters.add(new QFilter("enable", "=", "1"));
		// 数据状态：已审核
		filters.add(new QFilter("status", "=", "C"));
		// 查询实体数据包：id,masterid.id,inventoryunit
		DynamicObjectCollection query = QueryServiceHelper.query("bd_materialinventoryinfo",
				"id,masterid.id,inventoryunit", filters.toArray(new QFilter[filters.size()]));

		for (DynamicObject bdinv : query) {
			Long mid = (Long) bdinv.get("masterid.id");
			Long unitId = materialUnitMap.get(mid) == null ? Long.valueOf(0L) : materialUnitMap.get(mid);
			masterIdMap.put(mid, bdinv.get("id") + "@@" + unitId);
		}
		model.beginInit();
		// 加工库存信息分录
		LinkedHashMap<String, Integer> invBillEntryFields = this.getInvBillEntryFieldsByMetadata();
		TableValueSetter vs = new TableValueSetter(invBillEntryFields.keySet().toArray(new String[] {}));

		RowMeta rowMeta = invbills.getRowMeta();
		Map<String, Integer> existFields = new HashMap<>(4);

		// 计算两个集合中共同的字段
		for (String fieldName : rowMeta.getFieldNames()) {
			if (invBillEntryFields.containsKey(fieldName)) {
				existFields.put(fieldName, invBillEntryFields.get(fieldName));
			}
		}

		boolean onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
		int index = 0;
		for (Row grid : invbills) {
			Long material = grid.getLong("material");
			// 跳过空物料
			if (material == null || "0".equals(material.toString())) {
				continue;
			}
			if (masterIdMap.containsKey(material)) {
				StringBuilder sb = new StringBuilder();
				sb.append(grid.get("material")).append("-");
				sb.append(grid.get("auxpty")).append("-");
				sb.append(grid.get("warehouse")).append("-");
				sb.append(grid.get("location")).append("-");
				sb.append(grid.get("lotnumber")).append("-");

				sb.append(grid.get("project")).append("-");
				sb.append(grid.get("invtype")).append("-");
				sb.append(grid.get("invstatus")).append("-");
				sb.append(grid.get("ownertype")).append("-");

				sb.append(grid.get("owner")).append("-");
				sb.append(grid.get("keepertype")).append("-");
				sb.append(grid.get("keeper")).append("-");
				if (grid.getDate("producedate") != null) {
					sb.append(sdfhms.format(grid.getDate("producedate"))).append("-");
				}
				if (grid.getDate("expirydate") != null) {
					sb.append(sdfhms.format(grid.getDate("expirydate"))).append("-");
				}
				BigDecimal qty;
				if (onlyBaseUnit) {
					qty = grid.getBigDecimal("baseqty_bal");
				} else {
					qty = grid.getBigDecimal("qty_bal");
				}

				// 如果库存小于0，库存默认显示为0
				BigDecimal inventorynum = qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
				// 已修改过的行沿用原库存数量
				Boolean ischange = Boolean.FALSE;
				String repStr = sb.toString();
				logger.info("getInvBillEntry2--sb.toString()----" + repStr);
				if (repeatEntryId.containsKey(repStr)) {
					inventorynum = repeatEntryId.get(sb.toString());
					ischange = Boolean.TRUE;
				}

				Boolean difshareFlag = Boolean.FALSE;
				BigDecimal difnum = qty.subtract(inventorynum);
				if (difnum.compareTo(BigDecimal.ZERO) != 0) {
					difshareFlag = Boolean.TRUE;
				}
				String mkey = masterIdMap.get(material);
				String[] split = mkey.split("@@");

				// 初始化数组，用于存储字段值
				Object[] values = new Object[invBillEntryFields.size()];
				// 填充值数组
				for (Map.Entry<String, Integer> stringIntegerEntry : existFields.entrySet()) {
					values[stringIntegerEntry.getValue()] = grid.get(stringIntegerEntry.getKey());
				}
				// The entry's material field receives the inventory info id taken from
				// masterIdMap, while materielmasterid keeps the master id.
				values[invBillEntryFields.get("material")] = split[0];
				values[invBillEntryFields.get("materielmasterid")] = material;
				values[invBillEntryFields.get("mversion")] = null;
				if (onlyBaseUnit) {
					values[invBillEntryFields.get("unit")] = grid.get("baseunit");
					values[invBillEntryFields.get("invaccnum")] = grid.get("baseqty_bal");
				} else {
					values[invBillEntryFields.get("unit")] = grid.get("unit");
					values[invBillEntryFields.get("invaccnum")] = grid.get("qty_bal");
				}
				values[invBillEntryFields.get("inventorynum")] = inventorynum;
				values[invBillEntryFields.get("difnum")] = difnum;
				values[invBillEntryFields.get("waitsharenum")] = difnum;
				values[invBillEntryFields.get("assignnum")] = 0;
				values[invBillEntryFields.get("sharestatus")] = "A";
				values[invBillEntryFields.get("assignstauts")] = "A";

				values[invBillEntryFields.get("difshare")] = difshareFlag;
				values[invBillEntryFields.get("isadd")] = Boolean.FALSE;
				values[invBillEntryFields.get("ischange")] = ischange;
				// The plugin's "location" column is written to the entry field location2.
				values[invBillEntryFields.get("location2")] = grid.get("location");
				vs.addRow(values);

			}
			// 判断插入的行数是否大于单据参数定义的最大行数，是则停止运行
			if (masterIdMap.containsKey(material) && ++index >= maxentry) {
				// 查询出的库存信息分录行数超过单据参数设置的最大行数%1$d，请缩小查询范围。
				String msg = String.format(ResManager.loadKDString(
						"查询出的库存信息分录行数超过单据参数设置的最大行数%1$d，请缩小查询范围。", "MftBackDiffShareEdit_74",
						"scmc-mm-mdc", new Object[0]), maxentry);
				this.getView().showTipNotification(msg);
				break;
			}
		}
		// The DataSet is closed after the loop, before the rows are created in the entry.
		if (invbills != null && !invbills.isEmpty()) {
			invbills.close();
		}
		model.batchCreateNewEntryRow("billentry", vs);
		model.endInit();
		this.getView().updateView("billentry");
	}

	/**
	 * 通过实体获取分录字段并设置顺序
	 *
	 * @return
	 */
	private LinkedHashMap<String, Integer> getInvBillEntryFieldsByMetadata() {
		// Maps each billentry field name to its position in metadata iteration order. The
		// LinkedHashMap keeps that order, so the indexes match the column order given to
		// TableValueSetter in getInvBillEntry2.
		EntityType invbillentry = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("billentry");
		// 获取属性
		Map<String, IDataEntityProperty> fields = invbillentry.getFields();
		LinkedHashMap<String, Integer> entryFields = new LinkedHashMap<>(4);
		int index = 0;
		for (String field : fields.keySet()) {
			entryFields.put(field, index);
			index++;
		}
		return entryFields;
	}

	/**
	 * 加工生产工单信息分录，只加入入库数量大于0且未跨期的工单
	 *
	 * @param gridList
	 * @param query
	 * @param entryidMap
	 * @param maxentry
	 */
	private void getmftBillEntry(List<List<DynamicObject>> gridList, DynamicObjectCollection query,
			Map<Long, BigDecimal> entryidMap, int maxentry) {
		// Fills billentry1 with one row per production order entry. An entry is skipped when its
		// summed stock-in base quantity is not above zero, or when the cross-period check rejects
		// it. Each row starts ticked through difshare1. orderentryid and orderentryidnew both
		// receive the tree entry id.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		// 加工生产工单信息分录
		TableValueSetter vs = new TableValueSetter(new String[0]);
		// 订单号,交易类型,订单entryid,新生产工单分录id（生产领补退单关联生产工单使用）,
		// 新生产工单seq,planstatus,taskstatus,bizstatus,项目,跟踪号,配置号,订单物料,订单单位,订单数量,
		// 订单基本单位,订单基本数量,入库基本数量,是否分摊,wbs
		vs.addField("orderno", new Object[0]);
		vs.addField("transactiontype", new Object[0]);
		vs.addField("orderentryid", new Object[0]);
		vs.addField("orderentryidnew", new Object[0]);
		vs.addField("orderseqnew", new Object[0]);
		vs.addField("planstatus", new Object[0]);
		vs.addField("taskstatus", new Object[0]);
		vs.addField("bizstatus", new Object[0]);
		vs.addField("bdproject", new Object[0]);
		vs.addField("tracknumber", new Object[0]);
		vs.addField("configuredcode", new Object[0]);
		vs.addField("ordermaterial", new Object[0]);
		vs.addField("orderunit", new Object[0]);
		vs.addField("ordernum", new Object[0]);
		vs.addField("orderbaseunit", new Object[0]);
		vs.addField("basenum", new Object[0]);
		vs.addField("inbasenum", new Object[0]);
		vs.addField("difshare1", new Object[0]);
		vs.addField("orderwbs", new Object[0]);
		Set<Long> invOrgs = new HashSet<>(16);
		for (DynamicObject colorder : query) {
			Object inwardept = colorder.get("treeentryentity.inwardept");
			if (inwardept != null)
				invOrgs.add((Long) inwardept);
		}
		// The close dates of the orders' inwardept organizations are fetched in one service call,
		// keyed by organization id, and the cross-period check reads them for every order.
		Map<Long, Date> acctOrgCloseDateMap = (Map<Long, Date>) DispatchServiceHelper.invokeBizService("fi", "cal",
				"CalCloseService", "getAcctOrgCloseDate", new Object[] { invOrgs });
		// 已加入的分录行数
		int index = 0;
		for (DynamicObject morder : query) {
			Long orderEntryid = morder.getLong("treeentryentity.id");
			BigDecimal inqty = entryidMap.get(orderEntryid) == null ? BigDecimal.ZERO : entryidMap.get(orderEntryid);
			// 满足入库数量大于0，再生成单据
			if (BigDecimal.ZERO.compareTo(inqty) >= 0)
				continue;
			Boolean checkCloseOrderBookDate = BackDiffShareUtil.checkCloseOrderBookDate(morder, acctOrgCloseDateMap);
			if (!checkCloseOrderBookDate) {
				// 查询时过滤掉跨期工单
				logger.info("checkCloseOrderBookDate--跨期--" + morder.get("billno"));
				continue;
			}
			vs.addRow(new Object[] { morder.get("billno"), morder.get("transactiontype"),
					morder.get("treeentryentity.id"), morder.get("treeentryentity.id"),
					morder.get("treeentryentity.seq"), morder.get("treeentryentity.planstatus"),
					morder.get("treeentryentity.taskstatus"), morder.get("treeentryentity.bizstatus"),
					morder.get("treeentryentity.bdproject"), morder.get("treeentryentity.tracknumber"),
					morder.get("treeentryentity.configuredcode"), morder.get("treeentryentity.material"),
					morder.get("treeentryentity.unit"), morder.get("treeentryentity.qty"),
					morder.get("treeentryentity.baseunit"), morder.get("treeentryentity.baseqty"), inqty, Boolean.TRUE,
					morder.get("treeentryentity.wbs") });

			// 判断插入的行数是否大于单据参数定义的最大行数，是则停止运行
			if (++index >= maxentry) {
				// 查询出的工单信息分录行数超过单据参数设置的最大行数%1$d，请缩小查询范围。
				String msg = String.format(ResManager.loadKDString(
						"查询出的工单信息分录行数超过单据参数设置的最大行数%1$d，请缩小查询范围。", "MftBackDiffShareEdit_73",
						"scmc-mm-mdc", new Object[0]), maxentry);
				this.getView().showTipNotification(msg);
				break;
			}
		}
		model.batchCreateNewEntryRow("billentry1", vs);
		this.getView().updateView("billentry1");
		model.endInit();
	}

	/**
	 * Narrows or blocks the basedata pickers. Most pickers need invorg, or for invorg itself the
	 * production org, and cancel with a tip when it is missing. The multi-warehouse and
	 * multi-location checks are separate ifs, while the remaining keys form one else-if chain.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 控件KEY
		Control con = (Control) evt.getSource();

		String source = con.getKey();
		if ("mulwarehouse".equals(source)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
			if (org == null) {
				// 请录入库存组织。
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// 库存组织下的所有仓库
			Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) org.getPkValue());

			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "in", warehouseids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
		if ("mullocation".equals(source)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
			if (org == null) {
				// 请录入库存组织。
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}

			DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
			Set<Long> idSet = new HashSet<>();
			if (mulwarehouse != null && mulwarehouse.size() != 0) {
				for (DynamicObject warehouse : mulwarehouse) {
					DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
					idSet.add(mob.getLong("id"));
				}
			}

			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Locations are narrowed only when warehouses are chosen. They are then limited to the
			// locations of the chosen warehouses that have locations enabled. When none qualify,
			// the filter is id in 0.
			if (!idSet.isEmpty()) {
				// 所选仓库下的仓位
				Set<Long> wareHouseId = getWareHouseId(idSet, "bd_warehouse");
				if (wareHouseId.isEmpty()) {
					QFilter qfilter = new QFilter("id", "in", 0L);
					listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
				} else {
					QFilter qfilter = new QFilter("id", "in", wareHouseId);
					listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
				}
			}
		}
		// 部门
		if ("producedept".equals(source)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Without a production org, 0 is passed to the department lookup. An empty id set
			// leaves the department list unfiltered, and the picker is set to include all
			// subordinates and allow single selection.
			Long orgId = 0L;
			if (org != null)
				orgId = (Long) org.getPkValue();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
			// 部门
			if (!idSet.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
			}
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			listShowParameter.setMultiSelect(false);
		}
		// 分录物料
		else if ("material".equals(source)) {
			DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
			if (invorg == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_19",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

		// 分录仓库
		else if ("warehouse".equals(source)) {
			// The row warehouse picker requires a material on the same row before it checks
			// invorg.
			int row = evt.getRow();
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
			if (material == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入物料。", "MftBackDiffShareEdit_30",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
			DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
			if (org == null) {
				// 请录入库存组织。
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// 库存组织下的所有仓库
			Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) org.getPkValue());
			List<Long> ids = new ArrayList<>();
			for (Long warehouseid : warehouseids) {
				if (warehouseid != null) {
					ids.add(warehouseid);
				}
			}
			// Null warehouse ids are dropped. If none remain, the filter is id = 0 instead of no
			// filter, so the list is not left open to every warehouse.
			if (!ids.isEmpty()) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				QFilter qfilter = new QFilter("id", "in", ids);
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			} else {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				QFilter qfilter = new QFilter("id", "=", 0L);
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			}

		}
		// 库存组织
		else if ("invorg".equals(source)) {
			// 用户选择的生产组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入生产组织。", "MftBackDiffShareEdit_41",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}

			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			// The inventory org picker is limited to the organizations reachable from the
			// production org. An empty list adds no filter.
			List<Long> inwareOrgFilter = getInwareOrgFilter((Long) org.getPkValue());
			if (!inwareOrgFilter.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
			}
		}
		// 起始物料
		else if ("smaterialinv".equals(source)) {
			DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
			if (invorg == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		// 结束物料
		else if ("ematerialinv".equals(source)) {
			DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
			if (invorg == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29",
								"scmc-mm-mdc", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

	}

	/**
	 * Opens the production order named in the clicked orderno cell. It looks the order up by bill
	 * number in the pom or prop entity, chosen by productiondomain, and opens the first primary
	 * key found.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String key = event.getFieldName();
		if ("orderno".equals(key)) {
			Object productiondomain = this.getModel().getValue("productiondomain");

			// 生产工单
			String entity = "pom_mftorder";
			if (productiondomain != null && "E".equals(productiondomain.toString())) {
				entity = "prop_mftorder";
			}
			String billno = (String) this.getModel().getValue(key, event.getRowIndex());
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entity,
					new QFilter[] { new QFilter("billno", "=", billno) }, null, -1);
			if (pkIds != null && pkIds.size() > 0) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entity, pkIds.get(0));
				this.getView().showForm(showParameter);
			}
		}
	}

	/**
	 * Opens the progress form modally and passes the operate key as a custom parameter. The close
	 * callback id "progressbarap" is what closedCallBack checks for.
	 */
	private void start(String operateKey) {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "im_mdc_backdiffsharepro");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("operateKey", operateKey);
		this.getView().showForm(showParameter);
	}

	/**
	 * After the progress form closes, builds the result message from values in this page's cache:
	 * "backflushnum" for the total, "backflushlog" for successes and "operateKey". It then
	 * refreshes and chains any pending share-and-push step.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();
		if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
			String total = this.getView().getPageCache().get("backflushnum");
			int number = NumberUtils.toInt(total);
			String success = this.getView().getPageCache().get("backflushlog");
			String operateKey = this.getView().getPageCache().get("operateKey");
			// Without a cached operate key, the method returns before showing a message,
			// refreshing or chaining.
			if (operateKey == null) {
				return;
			}

			String strMsg = null;
			switch (operateKey) {
			case "bfshare":
				strMsg = String.format(
						ResManager.loadKDString("分摊成功%s条。", "MftBackDiffShareEdit_65", "scmc-mm-mdc", new Object[0]),
						number);
				this.getView().showSuccessNotification(strMsg, 8000);
				break;
			case "unbfshare":
				strMsg = String.format(
						ResManager.loadKDString("取消分摊成功%s条。", "MftBackDiffShareEdit_66", "scmc-mm-mdc", new Object[0]),
						number);
				this.getView().showSuccessNotification(strMsg, 8000);
				break;
			// Failures are total − successes. A total of 10 with 8 successes reads "8 succeeded, 2
			// failed" and is shown as an error. A missing success count is read as 0.
			case "generate":
				// 分摊明细分配“生产退料单/生产领料单”的成功、失败条数
				int suc1 = success == null ? 0 : NumberUtils.toInt(success); // 成功
				strMsg = String.format(ResManager.loadKDString(
						"分摊明细分配“生产退料单/生产领料单”成功%1$s条，失败%2$s条,具体请查看分摊明细。", "MftBackDiffShareEdit_69",
						"scmc-mm-mdc", new Object[0]), suc1, number - suc1);
				if (number - suc1 > 0) {
					this.getView().showErrorNotification(strMsg);
				} else {
					this.getView().showSuccessNotification(strMsg, 8000);
				}
				break;
			// For ungenerate, the success count is read from the "ungenerate" distributed cache
			// under "backflushlog" + page id, not from the page cache. The total still comes from
			// the page cache.
			case "ungenerate":
				// 删除“生产退料单/生产领料单”的成功、失败张数
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
						.getDistributeSessionlessCache("ungenerate");
				String sucess2 = (String) cache.get("backflushlog" + this.getView().getPageId());
				int suc2 = sucess2 == null ? 0 : NumberUtils.toInt(sucess2); // 成功
				strMsg = String.format(ResManager.loadKDString("删除“生产退料单/生产领料单”成功%1$s张，失败%2$s张，具体请查看分摊明细。",
						"MftBackDiffShareEdit_70", "scmc-mm-mdc", new Object[0]), suc2, number - suc2);
				if (number - suc2 > 0) {
					this.getView().showErrorNotification(strMsg);
				} else {
					this.getView().showSuccessNotification(strMsg, 8000);
				}
				break;
			default:
				break;
			}
			this.getView().invokeOperation("refresh");
			// 分摊并下推、取消下推并取消分摊的后续操作
			String opKey = this.getView().getPageCache().get("opKey");
			// opKey is cleared before the follow-up operation is invoked, so closing that
			// follow-up's own progress form does not chain again. The invoked generate or
			// unbfshare passes through beforeDoOperation, which opens its own progress form.
			if (opKey != null && opKey.length() > 0) {
				if ("shareandpush".equals(opKey)) {
					this.getView().getPageCache().put("opKey", null);
					this.getView().invokeOperation("generate");
					this.getView().invokeOperation("refresh");
				} else if ("unshareandpush".equals(opKey)) {
					this.getView().getPageCache().put("opKey", null);
					this.getView().invokeOperation("unbfshare");
					this.getView().invokeOperation("refresh");
				}
			}
		}
	}

	/**
	 * 分录行锁定状态
	 *
	 * @param flag
	 * @param index
	 */
	private void setControlState(boolean flag, int index) {
		// 物料、版本、辅助属性、批号、仓库、仓位、项目、库存类型、库存状态、货主类型
		// 货主、生产日期、到期日期、保管者类型、保管者、单位、账存数量
		this.getView().setEnable(flag, index,
				new String[] { "material", "mversion", "auxpty", "lotnumber", "warehouse", "location2", "project",
						"invtype", "invstatus", "ownertype", "owner", "producedate", "expirydate", "keepertype",
						"keeper", "unit", "invaccnum" });
	}

	/**
	 *
	 * 生产工单组件信息，按组件物料主档id分组，只保留供应组织为当前库存组织的组件
	 *
	 * @param filter
	 * @param mftOrderBaseNum
	 * @param invorg
	 * @param baseUnitData
	 * @param productiondomain
	 * @return
	 */
	private Map<Long, List<Map<String, Object>>> getStockMap(QFilter filter, Map<Long, BigDecimal> mftOrderBaseNum,
			DynamicObject invorg, Map<String, String> baseUnitData, Object productiondomain) {

		// Groups components by material master id, keeping only components whose supply org equals
		// invorg. Components with a zero standard quantity are dropped unless share-by-received is
		// on. Each kept component becomes a map built by getrowMap, so material 1001 appearing on
		// two orders yields {1001=[map, map]}.
		Map<Long, List<Map<String, Object>>> stockMap = new HashMap<>();
		boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
		// 生产工单组件信息
		String stockentity = "pom_mftstock";
		if (productiondomain != null && "E".equals(productiondomain)) {
			stockentity = "prop_mftstock";
		}

		try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", stockentity, selectStockProperties(),
				new QFilter[] { filter }, " orderno,orderentryid")) {
			for (Row row : stockData) {
				Map<String, Object> rowMap = new HashMap<>(16);
				List<Map<String, Object>> rowList = new ArrayList<>(16);
				// 不按已领分摊时，跳过标准用量为0的组件
				BigDecimal standqty = row.getBigDecimal("stockentry.standqty");
				if (!shareByReceived && BigDecimal.ZERO.compareTo(standqty) == 0) {
					continue;
				}
				// 供应组织与库存组织相同时，保存组件相关信息
				Long masteridKey = row.getLong("stockentry.materielmasterid");
				Long supplyorgid = row.getLong("stockentry.supplyorgid");
				if (!supplyorgid.toString().equals(invorg.getPkValue().toString())) {
					continue;
				}
				if (stockMap.containsKey(masteridKey)) {
					rowList = stockMap.get(masteridKey);
					rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
					rowList.add(rowMap);
				} else {
					rowList = new ArrayList<>();
					rowMap = this.getrowMap(row, mftOrderBaseNum, baseUnitData);
					rowList.add(rowMap);
					stockMap.put(masteridKey, rowList);
				}
			}
		}

		return stockMap;
	}

	/**
	 *
	 * 获取生产工单组件信息
	 *
	 * @return
	 */
	private String selectStockProperties() {
		// Columns of the component rows. getrowMap reads the quantity, unit, supplier, aux
		// property and process columns listed here.
		StringBuilder selector = new StringBuilder();
		selector.append("id,orderno,orderentryid,baseqty,stockentry.qtytype,stockentry.wipqty,");
		selector.append("stockentry.id,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,");
		selector.append("stockentry.materialid,stockentry.materielmasterid,");
		selector.append("stockentry.supplierid,stockentry.supplyorgid,stockentry.childauxpropertyid,");
		selector.append("stockentry.materialunitid,stockentry.standqty,stockentry.isbackflush,");
		selector.append("stockentry.fixscrap,stockentry.demandqty");
		selector.append(",stockentry.oprno,stockentry.processseq,stockentry.workprocedureid,stockentry.oprworkcenter");

		return selector.toString();
	}

	/**
	 *
	 * 获取当前行信息
	 *
	 * @param row
	 * @param mftOrderBaseNum
	 * @param baseUnitData
	 * @return
	 */
	private Map<String, Object> getrowMap(Row row, Map<Long, BigDecimal> mftOrderBaseNum,
			Map<String, String> baseUnitData) {

		// Derives two quantities for a component row. pickbasenum = actual issue − returned + fed,
		// so 10 − 2 + 1 = 9. madebasenum defaults to demandqty. For qtytype "C" or "A" it becomes
		// stock-in base qty × (demandqty − fixscrap) ÷ remaining base qty, rounded to the unit's
		// precision. With 50 × (120 − 20) ÷ 100 the result is 50.
		Map<String, Object> rowMap = new HashMap<>();
		// 实发数
		BigDecimal actissueqty = row.getBigDecimal("stockentry.actissueqty");
		// 补料数量
		BigDecimal feedingqty = row.getBigDecimal("stockentry.feedingqty");
		// 退料数量
		BigDecimal rejectedqty = row.getBigDecimal("stockentry.rejectedqty");
		// 需求数量
		BigDecimal demandqty = row.getBigDecimal("stockentry.demandqty");
		// 基本数量
		BigDecimal baseqty = row.getBigDecimal("baseqty");
		// 固定损耗
		BigDecimal fixscrap = row.get("stockentry.fixscrap") == null ? BigDecimal.ZERO
				: row.getBigDecimal("stockentry.fixscrap");
		// 工单分录id
		Long orderentryid = row.getLong("orderentryid");
		// 用量类型
		String qtytype = row.getString("stockentry.qtytype");
		// 领料基本数量
		BigDecimal pickbasenum = actissueqty.subtract(rejectedqty).add(feedingqty);
		// 物料单位
		String materialunitid = row.getString("stockentry.materialunitid");
		// The unit's entry from getMeasureunitData is "<precision>@@<precision type>". The type
		// part is handed to MftReqOutBillUtil.getPrecisionaccount to get the rounding mode for
		// divide.
		String measure = baseUnitData.get(materialunitid);
		String[] split = measure.split("@@");
		int precision = Integer.parseInt(split[0]);
		int roundingMode = MftReqOutBillUtil.getPrecisionaccount(split[1]);
		BigDecimal madebasenum = demandqty;
		if ("C".equals(qtytype) || "A".equals(qtytype)) {
			BigDecimal mftBaseNum = mftOrderBaseNum.get(orderentryid);
			BigDecimal remainBaseQty = baseqty;
			String processseq = row.getString("stockentry.processseq");
			String oprno = row.getString("stockentry.oprno");
			// When the component carries both a process sequence and an operation number, a
			// non-zero remaining quantity stored under "orderentryid,processseq,oprno" replaces
			// the order's base quantity as the divisor.
			if (StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno)) {
				Map<String, BigDecimal> manTechRemainQty = new ManTechRemainQtyHelper()
						.queryRemainBaseQtyByOrderMap(Collections.singleton(orderentryid));
				BigDecimal manFetchBaseQty = manTechRemainQty.get(orderentryid + "," + processseq + "," + oprno);
				if (manFetchBaseQty != null && manFetchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
					remainBaseQty = manFetchBaseQty;
				}
			}
			madebasenum = mftBaseNum.multiply(demandqty.subtract(fixscrap)).divide(remainBaseQty, precision,
					roundingMode);
		}

		rowMap.put("madebasenum", madebasenum);
		rowMap.put("pickbasenum", pickbasenum);
		rowMap.put("qtytype", qtytype);
		rowMap.put("materialunitid", materialunitid);
		rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
		rowMap.put("supplierid", row.getString("stockentry.supplierid"));
		rowMap.put("supplyorgid", row.getString("stockentry.supplyorgid"));
		rowMap.put("childauxpropertyid", row.getString("stockentry.childauxpropertyid"));
		rowMap.put("materialid", row.getLong("stockentry.materialid"));
		rowMap.put("materielmasterid", row.getLong("stockentry.materielmasterid"));
		rowMap.put("orderentryid", row.getLong("orderentryid"));
		rowMap.put("orderno", row.getString("orderno"));

		return rowMap;
	}

	/**
	 *
	 * 查询计量单位精度信息
	 *
	 * @return
	 */
	private Map<String, String> getMeasureunitData() {
		// Loads every measure unit with a direct SQL query on the base route, keyed by id with the
		// value "<precision>@@<precision type>". The DataSet is closed in finally even if reading
		// fails.
		Map<String, String> map = new HashMap<>();
		// 查询字段
		String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit ";
		DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);
		try {
			for (Row row : queryMainData) {
				// id和 精度 和舍入规则
				String fid = row.getString("fid");
				String precision = row.getString("fprecision");
				String precisiontype = row.getString("fprecisiontype");
				map.put(fid, precision + "@@" + precisiontype);
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}

		return map;
	}

	/**
	 * 判定对象是否为NULL
	 *
	 * @param obj
	 * @return
	 */
	private boolean isNull(Object obj) {
		// Returns true for null and for a string that is empty after trimming. Any other object
		// counts as non-null.
		if (obj instanceof String)
			return (obj == null) ? true : (obj.toString().trim().length() == 0) ? true : false;
		else
			return (obj == null) ? true : false;
	}

	/**
	 * 
	 * 获取所有可用的库存组织
	 * 
	 * @param mftOrg
	 * @return
	 */
	private List<Long> getInwareOrgFilter(Long mftOrg) {
		// 根据生产组织，查询所有可用的组织
		List<Long> filterList = new ArrayList<>();
		// 是核算组织取可用核算组织
		if (this.checkOrgIsAccount(mftOrg)) {
			// For an accounting organization, the reachable organizations are looked up starting
			// from the production org itself. Otherwise the lookup starts from the first
			// organization returned by getFromOrgs. If there is none, it starts from the company
			// returned by getCompanyByOrg, or 0 when that is empty. The result can be empty.
			List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
			if (!allToOrg.isEmpty()) {
				filterList.addAll(allToOrg);
			}
		} else {
			// 不是核算组织取组织间库存组织
			List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			if (fromOrgs.isEmpty()) {
				Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg((Long) mftOrg, Boolean.FALSE, Boolean.TRUE);
				Object fromOrg = (map == null || map.isEmpty()) ? Long.valueOf(0L) : map.get("id");
				Long longFromOrg = (Long) fromOrg;
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			} else {
				Long fromOrg = (Long) fromOrgs.get(0);
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			}
		}
		return filterList;

	}

	/**
	 * 检查是否核算组织
	 *
	 * @param orgid
	 * @return
	 */
	private boolean checkOrgIsAccount(Long orgid) {
		// Reads the fisaccounting flag from the cached bos_org record of the given organization.
		DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache((Long) orgid, "bos_org");
		return dyOrg.getBoolean("fisaccounting");
	}

	/**
	 * 获取启用仓位的仓库下的仓位
	 * 
	 * @param ids:仓库
	 * @param entityName
	 * @return
	 */
	private Set<Long> getWareHouseId(Set<Long> ids, String entityName) {
		// Returns location ids, not warehouse ids: the entryentity.location values of those given
		// warehouses that have locations enabled.
		String algoKey = "queryWareHouseId";
		QFilter qFilter = new QFilter("id", "in", ids);
		qFilter.and(new QFilter("isopenlocation", "=", Boolean.TRUE));
		Set<Long> houseSet = new HashSet<>(10);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,entryentity.location",
				new QFilter[] { qFilter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long loaction = row.getLong("entryentity.location");
				// Only positive location ids are collected, so 0 never reaches the picker filter
				// from here.
				if (loaction > 0) {
					houseSet.add(loaction);
				}
			}
		}
		return houseSet;
	}

}
