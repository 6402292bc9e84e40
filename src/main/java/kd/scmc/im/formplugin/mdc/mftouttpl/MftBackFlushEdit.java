/*
 * Runs a backflush platform form. The user sets header filters, the bfquery operation fills the
 * billentry grid with component lines still to be backflushed, and generate or unbackflush run
 * behind a floating progress form. A query takes one of two paths, chosen by a system setting: a
 * reader-based path that gets a TableValueSetter from BfReaderContext, or an older path. The older
 * path queries each source bill type, works out each line's quantity due, merges existing
 * backflush records and bulk-inserts the rows. Both paths then attach inventory material info, run
 * the extension mapper, and apply default selection and editability. The same plugin serves the
 * production, asset and outsourced forms, told apart by entity name, and keeps shared state in
 * distributed caches: a per-user query flag, per-line instance markers, and per-run log ids.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.mdc.backflush.StockSnCheckHelper;
import kd.scmc.im.common.mdc.enums.BackFlushStatus;
import kd.scmc.im.common.mdc.helper.ProductDeptQueryHelper;
import kd.scmc.im.common.mdc.utils.AppParameterUtils;
import kd.scmc.im.common.mdc.utils.BackFlushCatchUtils;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.ImBillPropChanged;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfReaderContext;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.IBfReader;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IBackFlushFormProvideQueryMapper;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * Registered as the grid's hyperlink and bind listener, as click listener for the two bill-number
 * header fields and as F7 listener for producedept, tracknumber and wbs. Grid rows are handled
 * through fixed positions in List<Object> rows, built up step by step by getBillEntry,
 * batchGetEntry and getStockBFInfo and read back in batchInsertEntry. Index 0 is the source bill
 * row, 1 the component entry, 2 the component list, 3 the quantity due, 4 the source type, and 5
 * to 11 the values getStockBFInfo appends.
 */
public class MftBackFlushEdit extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {
    private static final Log logger = LogFactory.getLog(MftBackFlushEdit.class);
    /**
     * Setting key read from the production order entity's system settings in doQuery; only when it
     * is true does the older insertBillEntry path run instead of newQueryByConfig.
     */
    private final String DISABLE_BF_NEW_QUERY = "disablebfnewquery";

    // 查询标识缓存
    private DistributeSessionlessCache backflushquery = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflushedit");
    /**
     * One hour, in seconds, used as the lifetime of the per-user flag in backflushquery. bfquery
     * writes 1 under query plus the user id, and a generate that passes its checks writes 0, so a
     * second generate is refused until the user queries again.
     */
    private static final int CACHE_TIMELONG = 60 * 60;

    // 缓存
    private static DistributeSessionlessCache sCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflush");
    /**
     * Shared cache read when the progress form closes: the log id of a finished run is stored
     * under the page's backflushUuid plus backflushlog, and closedCallBack removes it together
     * with the matching backflushfinishnum key. The static sCache above is a separate cache, read
     * in batchInsertEntry and passed to the reader context.
     */
    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");

    /**
     * Column order of the TableValueSetter in batchInsertEntry; both addRow arrays there list
     * their values in exactly this order, and the outsourced form appends invscheme as the last
     * column. Adding, removing or reordering a key without changing both arrays shifts every later
     * value into the wrong field.
     */
    private static final String[] keyStrs = {"orderno", "orderentryid", "transactiontypeid", "isbackflush", "productid",
            "sourcebillno", "billseq", "biztime", "backflushtime", "unitid", "productqty", "materialid", "stockentryid",
            "stockid", "sourcebillid", "sourcebillentryid", "sourcebillentry", "materielmasterid", "materialunitid",
            "supplyorgid","warehouseid", "location", "qtytype", "supplymode", "supplierid", "canbfqty", "bfclose",
            "childauxpropertyid", "unissueqty", "actissueqty", "cansendqty", "actissuebfqty", "unbfqty", "nowbfqty",
            "bfratio", "bfflag", "entryconfiguredcode", "unit2nd", "qtyunit2nd", "entrytracknumber", "project",
            "batchno", "orgsc", "entrywbs", "entryrequiretype", "overissuecontrl", "closer", "closetime"};
    /**
     * Toolbar keys that setButtonEnable switches off while generate or unbackflush runs and
     * switches on again once the progress form closes or no log comes back.
     */
    private static final String[] buttons = {"query", "generate", "baritemap2", "baritemap3", "bar_close"};

    /**
     * Hooks hyperlinks and data binding on billentry, click handlers on sourcebillnomain and
     * orderbillno that open list pickers, and F7 filtering on producedept, tracknumber and wbs.
     * Each of the three F7 hooks is skipped when the view has no such control, so a form variant
     * without the field still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addHyperClickListener(this);
        this.addClickListeners("sourcebillnomain");
        this.addClickListeners("orderbillno");
        // 添加生产部门F7过滤
        BasedataEdit producedept = (BasedataEdit) this.getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }

        // 添加跟踪号F7过滤
        BasedataEdit tracknumber = (BasedataEdit) this.getView().getControl("tracknumber");
        if (tracknumber != null) {
            tracknumber.addBeforeF7SelectListener(this);
        }
        // 添加动态绑定行的监听
        entryGrid.addDataBindListener(this);
        BasedataEdit wbs = (BasedataEdit) this.getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs for each batch of rows the grid binds, so rows on pages shown after the first still get
     * editability and default selection. afterQueryFinishCommon relies on this when the grid holds
     * more rows than one page. The work runs in init mode, like the plugin's other bulk model
     * writes.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        this.getModel().beginInit();
        List<RowDataEntity> rows = e.getRows();
        // 控制本次倒冲数量是否可修改
	    setNowBFRows(rows);
        // 默认勾选明细
        selectDefaultRows(rows);
        this.getModel().endInit();
    }

	/**
	 * Maps each given outsourced completion in-bill id to FALSE when its inventory scheme's
	 * business direction is 1 and to TRUE otherwise. viewproorder sends TRUE rows to outsourced
	 * issue bills and FALSE rows to outsourced return bills. An id the query does not return is
	 * absent from the map, and its rows are then ignored by viewproorder.
	 */
	private Map<Long, Boolean> getInBIllID_bizdirectionMap(Set<Long> inBIllIDs) {
		Map<Long, Boolean> inBIllID_bizdirection = new HashMap<>(16);
		String algoKey = "query-ominbill";
		String selects = "id,invscheme.bizdirection";
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", inBIllIDs)};
		// The try-with-resources closes the DataSet once all rows are read.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qFilters, null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long id = next.getLong("id");
				String bizdirection = next.getString("invscheme.bizdirection");
				if ("1".equals(bizdirection)) {
					inBIllID_bizdirection.put(id, Boolean.FALSE);
				} else {
					inBIllID_bizdirection.put(id, Boolean.TRUE);
				}
			}
		}
		return inBIllID_bizdirection;
	}

    /**
     * Selects, among the rows being bound, those whose order entry has bizstatus A and whose
     * quantity due exceeds the quantity already backflushed. For example canbfqty 10 with
     * actissuebfqty 4 is selected, while 10 with 10 is not. Rows without an order entry are
     * skipped. selectDefault applies the same rule to every grid row after a query.
     */
    private void selectDefaultRows(List<RowDataEntity> rows) {
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (RowDataEntity row : rows) {
            int i = row.getRowIndex();
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (!select.isEmpty()) {
            int[] selectRows = new int[select.size()];
            for (int i = 0; i < select.size(); i++) {
                selectRows[i] = select.get(i);
            }
            // The selected indices are copied into an int array for the grid, and the first of
            // them becomes the focused row.
            control.selectRows(selectRows, selectRows[0]);
        }
    }

    // 根据倒冲状态控制本次倒冲字段是否可修改
    private void setNowBFRows(List<RowDataEntity> rows) {
        // Each bound row gets the same editability rule that setNowBF applies to the whole grid.
        for (RowDataEntity row : rows) {
            int i = row.getRowIndex();
            this.setNowBFnable(i);
        }
    }


    /**
     * Registers this plugin as the grid's data-bind listener when the form initializes, in
     * addition to the registration done in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The grid control is looked up by its key billentry, the same key used throughout for
        // entry data.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Reacts to finished operations by key. bfquery refills the grid, unbackflush opens the log it
     * produced, and viewproorder opens the issue or return bills generated for the selected rows.
     * allselect and cancelselect change the grid selection, and bfclose and bfunclose run bfquery
     * again so the changed status shows in the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        IDataModel model = this.getModel();
        String entityType_name = this.getModel().getDataEntityType().getName();
        if (StringUtils.equals("bfquery", op.getOperateKey())) {
            Object value = this.getModel().getValue("org");
            // Without a production org no query filter can be built, since getBFQFilter and
            // getOmInFilterCommon both read the org's primary key.
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请录入生产组织。", "MftBackFlushEdit_8", "scmc-mm-mdc"));
                return;
            }
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                long start = System.currentTimeMillis();
                // Existing rows are deleted first, so each query replaces the grid contents
                // instead of appending to them.
                model.deleteEntryData("billentry");
                logger.info("生产倒冲平台清空单据体,，总耗时：" + (System.currentTimeMillis() - start));
                long start1 = System.currentTimeMillis();
                this.doQuery();
                logger.info("生产倒冲平台填充单据体,总耗时：" + (System.currentTimeMillis() - start1));
                // 标记当前用户已查询
                long currentUserId = UserServiceHelper.getCurrentUserId();
                backflushquery.put("query" + currentUserId, "1", CACHE_TIMELONG);
            }
        }
        if ("unbackflush".equals(op.getOperateKey())) {
            // The operation hands back the new log id through its option variable backflushlog;
            // the default 0 means no log, and then nothing opens.
            String  bfLogId= op.getOption().getVariableValue("backflushlog", "0");
            if ("0".equals(bfLogId)) {
                return;
            }
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
            qfilterList.add(qfilter);
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
            showParameter.setCustomParam("showdata", "1");
            this.getView().showForm(showParameter);
        }
        if ("viewproorder".equals(op.getOperateKey())) {
            // Selected rows are split into groups. On the outsourced form, rows whose row-level
            // sourcebill is A are collected by bill id so their direction can be looked up; every
            // other row goes to one set matched against the issue bill entity.
            EntryGrid entryGrid = this.getView().getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            Set<Long> sourceBillEntryidSet = new HashSet<>(16);
            Set<Long> stockEntryIdSet = new HashSet<>(16);
            Set<Long> sourcebillIds = new HashSet<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
                // The same test is repeated in the second pass below, so the two passes pick
                // exactly the same rows.
                if ("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)) {
                    Long sourcebillId = (Long) model.getValue("sourcebillid", selectRows[i]);
                    sourcebillIds.add(sourcebillId);
				} else {
                    sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
                    stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
                }
            }
			Set<Long> wwrk_sourceBillEntryidSet = new HashSet<>(16);
			Set<Long> wwrk_stockEntryIdSet = new HashSet<>(16);
			Set<Long> wwtk_sourceBillEntryidSet = new HashSet<>(16);
			Set<Long> wwtk_stockEntryIdSet = new HashSet<>(16);
			// A second pass over the selection runs only when outsourced in-bills were found,
			// because it needs the direction map, which costs one query covering all of them.
			if (!sourcebillIds.isEmpty()) {
				Map<Long, Boolean> inBIllID_bizdirectionMap = getInBIllID_bizdirectionMap(sourcebillIds);
				for (int i = 0; i < selectRows.length; i++) {
					String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
					if ("im_mdc_ombackflushform".equals(entityType_name) && "A".equals(sourcebill)) {
						Long sourcebillId = (Long) model.getValue("sourcebillid", selectRows[i]);
						Boolean isrk = inBIllID_bizdirectionMap.get(sourcebillId);
						if (isrk != null) {
							// TRUE, meaning a direction other than 1, sends the row to the issue
							// set; FALSE sends it to the return set.
							if (isrk) {
								wwrk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
								wwrk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
							} else {
								wwtk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
								wwtk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
							}
						}
					}
				}
			}

			// Stays true only when none of the three lookups finds a bill; then the no-bills tip
			// is shown instead of a form.
			boolean isAllEmpty = true;
            if (!sourceBillEntryidSet.isEmpty()) {
                // A generated bill is matched through its entries' srcbillentryid and
                // mainbillentryid, which hold the row's source bill entry id and its component
                // list entry id.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
                filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
                String entityKey = "im_mdc_mftproorder";
                // The entity follows the header sourcebill: G uses production return orders,
                // otherwise production issue orders are used, and the outsourced form always uses
                // its issue bill entity.
                if ("G".equals(model.getValue("sourcebill"))) {
                    entityKey = "im_mdc_mftreturnorder";
                }
                if ("im_mdc_ombackflushform".equals(entityType_name)) {
                    entityKey = "im_mdc_omoutbill";
                }
                DynamicObjectCollection bills = QueryServiceHelper.query(entityKey,
						"id,billno", new QFilter[]{filter});
                Set<Object> idList = new HashSet<>(bills.size());
                for (int i = 0; i < bills.size(); i++) {
                    idList.add(bills.get(i).get("id"));
                }
                // A single matching bill opens as a bill form; several open as a list filtered to
                // their ids.
                if (idList.size() != 0) {
                    if (idList.size() == 1) {
						isAllEmpty = false;
						// On the asset form the bill is found in the production order entity and
						// then opened with the same id as its asset counterpart, the asset return
						// entity when sourcebill is G.
						if ("im_mdc_propbackflushform".equals(entityType_name)) {
							entityKey = "im_mdc_propproorder";
							if ("G".equals(model.getValue("sourcebill"))) {
								entityKey = "im_mdc_propmftreturnorder";
							}
						}
                        BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey,
								bills.get(0).get("id"));
                        this.getView().showForm(showParameter);
                    } else {
						isAllEmpty = false;
						if ("im_mdc_propbackflushform".equals(entityType_name)) {
							entityKey = "im_mdc_propproorder";
							if ("G".equals(model.getValue("sourcebill"))) {
								entityKey = "im_mdc_propmftreturnorder";
							}
                        }
                        ArrayList<QFilter> qfilterList = new ArrayList<>();
                        QFilter qfilter = new QFilter("id", "in", idList);
                        qfilterList.add(qfilter);
                        ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
                        this.getView().showForm(showParameter);
                    }
                }
            }
			// Outsourced in-bills with a direction other than 1 are matched against outsourced
			// issue bills.
			if (!wwrk_sourceBillEntryidSet.isEmpty()) {
				QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwrk_sourceBillEntryidSet);
				filter.and(new QFilter("billentry.mainbillentryid", "in", wwrk_stockEntryIdSet));
				String entityKey = "im_mdc_mftproorder";
				if ("im_mdc_ombackflushform".equals(entityType_name)) {
					entityKey = "im_mdc_omoutbill";
				}
				DynamicObjectCollection bills = QueryServiceHelper.query(entityKey,
						"id,billno", new QFilter[]{filter});
				Set<Object> idList = new HashSet<>(bills.size());
				for (int i = 0; i < bills.size(); i++) {
					idList.add(bills.get(i).get("id"));
				}
				if (idList.size() != 0) {
					if (idList.size() == 1) {
						isAllEmpty = false;
						BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey,
								bills.get(0).get("id"));
						this.getView().showForm(showParameter);
					} else {
						isAllEmpty = false;
						ArrayList<QFilter> qfilterList = new ArrayList<>();
						QFilter qfilter = new QFilter("id", "in", idList);
						qfilterList.add(qfilter);
						ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
						this.getView().showForm(showParameter);
					}
				}
			}
			// Outsourced in-bills with direction 1 are matched against outsourced return bills.
			if (!wwtk_sourceBillEntryidSet.isEmpty()) {
				QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwtk_sourceBillEntryidSet);
				filter.and(new QFilter("billentry.mainbillentryid", "in", wwtk_stockEntryIdSet));
				String entityKey = "im_mdc_mftproorder";
				if ("im_mdc_ombackflushform".equals(entityType_name)) {
					entityKey = "im_mdc_omreturnbill";
				}
				DynamicObjectCollection bills = QueryServiceHelper.query(entityKey,
						"id,billno", new QFilter[]{filter});
				Set<Object> idList = new HashSet<>(bills.size());
				for (int i = 0; i < bills.size(); i++) {
					idList.add(bills.get(i).get("id"));
				}
				if (idList.size() != 0) {
					if (idList.size() == 1) {
						isAllEmpty = false;
						BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entityKey,
								bills.get(0).get("id"));
						this.getView().showForm(showParameter);
					} else {
						isAllEmpty = false;
						ArrayList<QFilter> qfilterList = new ArrayList<>();
						QFilter qfilter = new QFilter("id", "in", idList);
						qfilterList.add(qfilter);
						ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(entityKey, qfilterList);
						this.getView().showForm(showParameter);
					}
				}
			}
			// Shown only when all three lookups came back empty; any opened form suppresses it.
			if (isAllEmpty) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"没有倒冲领/退料单。", "MftBackFlushEdit_9", "scmc-mm-mdc"));
			}
		}
		// Selects every row index from 0 to the row count minus 1 and focuses row 0; an empty grid
		// is left alone.
		if ("allselect".equals(op.getOperateKey())) {
			EntryGrid control = this.getView().getControl("billentry");
			int num = this.getModel().getEntryRowCount("billentry");
			if (num > 0) {
				int[] rows = new int[num];
				for (int i = 0; i < num; i++) {
					rows[i] = i;
				}
				control.selectRows(rows, 0);
			}
		}
		if ("cancelselect".equals(op.getOperateKey())) {
			EntryGrid control = this.getView().getControl("billentry");
			int num = this.getModel().getEntryRowCount("billentry");
			if (num > 0) {
				// Clears the grid's selection state when the grid has rows.
				control.clearEntryState();
			}
		}
		// Closing and reopening change the rows' backflush status on the server, so the grid is
		// queried again to show it.
		if ("bfclose".equals(op.getOperateKey()) || "bfunclose".equals(op.getOperateKey())) {
			this.getView().invokeOperation("bfquery");
		}
	}

    /**
     * 执行组件倒冲清单明细查询，查询出的明细显示在组件倒冲平台当前界面单据体
     */
    private void doQuery() {
        // 配置项中禁用组件倒冲平台新查询逻辑的标识
        Boolean disableBfNewQuery = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", DISABLE_BF_NEW_QUERY);
        // The reader-based query runs unless the setting is true; only then does the
        // per-source-type insertBillEntry path run.
        if (! disableBfNewQuery) {
            // 新查询逻辑
            this.newQueryByConfig();
        } else {
            // 原查询逻辑
            this.insertBillEntry();
        }
    }

    /**
     * Reader-based query. It builds a context from the model, picks the reader for this form's
     * entity, and gives it one filter keyed by the entity that BfSrcBillEntityMapper returns for
     * the header sourcebill. The returned rows are created in one batch, then material info,
     * auxiliary quantities and the extension mapper are applied in one init block before the grid
     * is redrawn once.
     */
    private void newQueryByConfig() {
        IDataModel model = this.getModel();
        String bfEntity = this.getModel().getDataEntityType().getName();
        // 1、构造bf读取器上下文
        BfReaderContext context = BfReaderContext.createContext(model);
        // 2、获取对应的倒冲单读取器
        IBfReader bfDataReader = BfReaderContext.createReader(bfEntity);
        // 3、根据实体+领料类型获取对应的查询条件
        Map<String, QFilter> entityFilterMap = new HashMap<>(16);
        String sourceBill = (String) model.getValue("sourcebill");
        String selEntity = BfSrcBillEntityMapper.getEntityByBfEntitySrcBill(bfEntity, sourceBill);
        // The filter is built by getBFQFilter for the header source type, the same builder the
        // older path uses.
        entityFilterMap.put(selEntity, getBFQFilter(sourceBill));
        // 委外倒冲单使用委外的来源单据查询条件
        if (context.isOmBf()) {
            entityFilterMap.put(selEntity, getOmInFilterCommon());
        }
        context.setEntityFilterMap(entityFilterMap);
		// The reader gets the same static sCache that batchInsertEntry uses to leave out lines
		// held by a live cluster instance.
		context.setsCache(sCache);
        TableValueSetter vs = bfDataReader.readTableSetter(context);
        AbstractFormDataModel  vsModel = (AbstractFormDataModel) this.getModel();
		// Row creation and all post-processing run in init mode; the grid is redrawn once after
		// endInit.
		model.beginInit();
		vsModel.batchCreateNewEntryRow("billentry", vs);
		endQueryFinishCommon();

        // 按本次倒冲数量带出辅助数量
		setQtyUnit2nd();
        // The extension point runs after the built-in values are set, so an extension sees them
        // and may change them before init mode ends.
        dealQueryExtCommon((AbstractFormDataModel) model);
		model.endInit();
		this.getView().updateView("billentry");

		// Selection, editability and the no-data tip are applied after the view refresh.
		afterQueryFinishCommon();
	}

	/**
	 * 查询完成收尾动作(公共)
	 */
	private void endQueryFinishCommon() {
		// Fills each row's material field in three steps: group material master ids by supply org,
		// resolve them to inventory-info ids one org at a time, then load the objects in one batch
		// and assign them.
		Map<Long, Set<Long>> invOrgMatIdsMap = getInvOrgMatIdsMap();
		Map<String, Long> invOrgMatIdMatInvIdMap = getInvOrgMatIdMatInvIdMap(invOrgMatIdsMap);
		setMatInvId(invOrgMatIdMatInvIdMap);
	}

	/**
	 * 查询完毕后按明细物料和本次倒冲数量带出辅助数量
	 */
	private void setQtyUnit2nd() {
		// Only rows with a material and a nonzero nowbfqty get qtyunit2nd; for example a row with
		// nowbfqty 0 keeps the value the reader set.
		DynamicObjectCollection entryDycs = this.getModel().getEntryEntity("billentry");
		for (DynamicObject entryDyc : entryDycs) {
			DynamicObject matDyc = entryDyc.getDynamicObject("materielmasterid");
			// 本次倒冲数量
			BigDecimal nowBfQty = entryDyc.getBigDecimal("nowbfqty");
			if (matDyc != null && nowBfQty.compareTo(BigDecimal.ZERO) != 0) {
				Object auxQty = getAuxQty(matDyc, nowBfQty);
				// The value is written on the entry object itself rather than through setValue, so
				// no property change event is raised for it.
				entryDyc.set("qtyunit2nd", auxQty);
			}
		}
	}

	/**
	 * Sets material on each row whose supply org and material master ids are both nonzero, using
	 * the keys built by getInvOrgMatIdMatInvIdMap. The referenced objects are loaded in one batch
	 * through the material property's complex type.
	 */
	private void setMatInvId(Map<String, Long> invOrgMatIdMatInvIdMap) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		BasedataProp matInvProp = (BasedataProp) this.getModel().getDataEntityType().findProperty("material");
		// The complex type describes the material reference, so loadReferenceDataBatch returns
		// full objects keyed by id.
		DynamicObjectType dt = (DynamicObjectType) matInvProp.getComplexType(dataEntity);
		Map<Object, DynamicObject> idDycMap = this.getModel()
				.loadReferenceDataBatch(dt, invOrgMatIdMatInvIdMap.values().toArray());
		DynamicObjectCollection entryDycs = this.getModel().getEntryEntity("billentry");
		for (DynamicObject entryDyc : entryDycs) {
			long invOrgId = entryDyc.getLong("supplyorgid_id");
			long matId = entryDyc.getLong("materielmasterid_id");
			if (invOrgId != 0 && matId != 0) {
				Long matInvId = invOrgMatIdMatInvIdMap.get(invOrgId + "_" + matId);
				// A pair with no inventory-info record falls back to id 0 instead of null before
				// the map lookup.
				matInvId = matInvId == null ? 0L : matInvId;
				DynamicObject matInvDyc = idDycMap.get(matInvId);
				entryDyc.set("material", matInvDyc);
			}
		}
	}

	/**
	 * Groups distinct material master ids by supply org id over all grid rows, leaving out rows
	 * where either id is 0. For example rows (org 1, mat 5), (1, 5), (1, 7) and (2, 5) give {1:
	 * [5, 7], 2: [5]}.
	 */
	private Map<Long, Set<Long>> getInvOrgMatIdsMap() {
		DynamicObjectCollection entryDycs = this.getModel().getEntryEntity("billentry");
		Map<Long, Set<Long>> invOrgMatIdsMap = new HashMap<>(16);
		for (DynamicObject entryDyc : entryDycs) {
			long invOrgId = entryDyc.getLong("supplyorgid_id");
			long matId = entryDyc.getLong("materielmasterid_id");
			if (invOrgId != 0 && matId != 0) {
				Set<Long> matIds = invOrgMatIdsMap.computeIfAbsent(invOrgId, k -> new HashSet<>(16));
				matIds.add(matId);
			}
		}
		return invOrgMatIdsMap;
	}

	/**
	 * Runs one query per supply org against bd_materialinventoryinfo, limited by that org's
	 * base-data filter and its material ids. The keys are orgId_masterId and the values
	 * inventory-info ids; for example org 1 with master 5 and record 900 gives 1_5 -> 900. If two
	 * records share a master id in one org, the row read last wins.
	 */
	private Map<String, Long> getInvOrgMatIdMatInvIdMap(Map<Long, Set<Long>> invOrgMatIdsMap) {
		Map<String, Long> invOrgMatIdMatInvIdMap = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> invOrgMatIdEnt : invOrgMatIdsMap.entrySet()) {
			Long invOrgId = invOrgMatIdEnt.getKey();
			Set<Long> matIds = invOrgMatIdEnt.getValue();
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(
					"bd_materialinventoryinfo", invOrgId);
			baseDataFilter.and(new QFilter("masterid", "in", matIds));
			DataSet matInvDs = QueryServiceHelper.queryDataSet(this.getClass()
							.getName(), "bd_materialinventoryinfo", "id, masterid ",
					baseDataFilter.toArray(), null);
			// The try block closes the DataSet after the loop has read all rows.
			try (DataSet dataSet = matInvDs) {
				for (Row row : dataSet) {
					invOrgMatIdMatInvIdMap.put(invOrgId + "_" + row.getLong("masterid"), row.getLong("id"));
				}
			}
		}
		return invOrgMatIdMatInvIdMap;
	}


	/**
	 * Older query path. Depending on the header sourcebill it queries the matching source bills,
	 * expands them into component lines with getBillEntry, then filters and inserts them with
	 * handleBillEntry. E queries every type the form supports and merges the results; a type the
	 * form lacks leaves its collection null and ends in the no-data tip.
	 */
	private void insertBillEntry() {
        IDataModel model = this.getModel();
        String entityKey = this.getModel().getDataEntityType().getName();
        String sourcebill = (String) model.getValue("sourcebill");
        // For E, a collection stays null for any bill type this form variant does not query.
        if ("E".equals(sourcebill)) {
            // 全部来源单据
            DynamicObjectCollection mftmanuinbills = null, mftreturnbills =null, mftorderreportbills =null,
                    sfcprocessreportbills = null, sfcprotransferbills = null, sfcmanftechbills = null;
            // Outsourced form: completion in-bills, excluding virtual bills, plus outsourced
            // process reports filtered as type B.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                QFilter filter = getOmInFilterCommon();
                filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
                QFilter[] omQfs = new QFilter[]{filter};

                // The select aliases outsourced fields to the names the production path reads, for
                // example manubill as billentry.mainbillnumber and manuentryid as
                // billentry.mainbillentryid, so downstream code reads one set of field names.
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,"
                        + "billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,"
                        + "billentry.manuentryid billentry.mainbillentryid,"
						+ "billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,"
						+ "billentry.returnbaseqty,billentry.materialmasterid,"
                        + "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
                // invscheme.bizdirection is read later, in omBatchGetEntry and getStockBFInfo, to
                // treat direction 1 in-bills as returns.
                rkSels = rkSels + ",invscheme,invscheme.bizdirection";// 库存事务及其业务方向
                mftmanuinbills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);
                // completqty is aliased as sumentry.completbsqty and oprunit as sumentry.baseunit,
                // the field names that B-type report rows are read by.
                String sels = "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow," +
                        "sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty sumentry.completbsqty," +
                        "sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
                mftorderreportbills = QueryServiceHelper.query("om_processreport",
                         sels, new QFilter[]{getBFQFilter("B")});
            } else if ("im_mdc_propbackflushform".equals(entityKey)) {
                // Asset form: production in-bills, returns, order reports (type H) and process
                // reports (type I).
                QFilter bfqFilterA = getBFQFilter("A");
                QFilter bfqFilterG = getBFQFilter("G");
                // Only bills in production domain E whose entries come from prop_mftorder; returns
                // need domain E only.
                bfqFilterA.and(new QFilter("productiondomain", "=", "E"));
                bfqFilterA.and(new QFilter("billentry.mainbillentity", "=", "prop_mftorder"));
                bfqFilterG.and(new QFilter("productiondomain", "=", "E"));
                //资产生产入库
                mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{bfqFilterA});
                // 资产生产退料
                mftreturnbills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{bfqFilterG});
                //资产订单汇报单
                mftorderreportbills = QueryServiceHelper.query("prop_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[]{getBFQFilter("H")});
                //资产工序汇报单
                sfcprocessreportbills = QueryServiceHelper.query("prop_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{getBFQFilter("I")});
            } else {
                // Material form: in-bills, returns, order reports (B), process reports (C),
                // transfers (D) and tech outsourcing (F).
                QFilter bfqFilterA = getBFQFilter("A");
                QFilter bfqFilterG = getBFQFilter("G");
                // Only bills in production domain A whose entries come from pom_mftorder; returns
                // need domain A only.
                bfqFilterA.and(new QFilter("productiondomain", "=", "A"));
                bfqFilterA.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));
                bfqFilterG.and(new QFilter("productiondomain", "=", "A"));
                //物料生产入库
                mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{bfqFilterA});
                //物料生产退料
                mftreturnbills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(), new QFilter[]{bfqFilterG});
                //物料生产订单汇报单
                mftorderreportbills = QueryServiceHelper.query("pom_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[]{getBFQFilter("B")});
                //物料工序汇报单
                sfcprocessreportbills = QueryServiceHelper.query("sfc_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{getBFQFilter("C")});
                //物料工序转移单
                sfcprotransferbills = QueryServiceHelper.query("sfc_protransferbill", StockBackFlushUtils.getSfcProtransSelects(), new QFilter[]{getBFQFilter("D")});
                //物料工艺委外单
                sfcmanftechbills = QueryServiceHelper.query("sfc_manftech", StockBackFlushUtils.getSfcManftechSelects(), new QFilter[]{getBFQFilter("F")});
            }
            // Proceeds when at least one of the six collections is non-empty.
            if ((mftmanuinbills != null && ! mftmanuinbills.isEmpty())
					|| (mftorderreportbills != null && !mftorderreportbills.isEmpty())
					|| (sfcprocessreportbills != null && !sfcprocessreportbills.isEmpty())
					|| (sfcmanftechbills != null && !sfcmanftechbills.isEmpty())
					|| (sfcprotransferbills != null && !sfcprotransferbills.isEmpty())
					|| (mftreturnbills != null && !mftreturnbills.isEmpty())) {
                // In-bill lines come first, then process reports, transfers, tech outsourcing and
                // returns; order report lines are appended last.
                List<List<Object>> gridList = getBillEntry(mftmanuinbills, "A");
                //资产订单汇报单从H开始
                String reportsourceB = "B";
                String reportsourceC = "C";
                if ("im_mdc_propbackflushform".equals(entityKey)) {
                    reportsourceB = "H";
                    reportsourceC = "I";
                }
                List<List<Object>> gridListB = getBillEntry(mftorderreportbills, reportsourceB);
                if (sfcprocessreportbills != null && ! sfcprocessreportbills.isEmpty()) {
                    List<List<Object>> gridListB2 = getBillEntry(sfcprocessreportbills, reportsourceC);
                    gridList.addAll(gridListB2);
                }
                if (sfcprotransferbills != null && ! sfcprotransferbills.isEmpty()) {
                    List<List<Object>> gridListB2 = getBillEntry(sfcprotransferbills, "D");
                    gridList.addAll(gridListB2);
                }
                if (sfcmanftechbills != null && ! sfcmanftechbills.isEmpty()) {
                    List<List<Object>> gridListB2 = getBillEntry(sfcmanftechbills, "F");
                    gridList.addAll(gridListB2);
                }
                if (mftreturnbills != null && ! mftreturnbills.isEmpty()) {
                    List<List<Object>> gridListB2 = getBillEntry(mftreturnbills, "G");
                    gridList.addAll(gridListB2);
                }
                gridList.addAll(gridListB);
                this.handleBillEntry(gridList);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("A".equals(sourcebill)) {
            // 生产入库单
            DynamicObjectCollection bills = null;
            // Outsourced in-bills here include virtual bills; only the E branch adds isvirtualbill
            // = false.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                QFilter filter = getOmInFilterCommon();
                QFilter[] omQfs = new QFilter[]{filter};
                String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,"
                        + "billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,"
                        + "billentry.manuentryid billentry.mainbillentryid,"
						+ "billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,"
						+ "billentry.returnbaseqty,billentry.materialmasterid,"
                        + "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
                rkSels = rkSels + ",invscheme,invscheme.bizdirection";// 库存事务及其业务方向
                bills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);
            } else if ("im_mdc_propbackflushform".equals(entityKey)) {
                QFilter sourcebillqf = getBFQFilter(sourcebill);
                sourcebillqf.and(new QFilter("productiondomain", "=", "E"));
                sourcebillqf.and(new QFilter("billentry.mainbillentity", "=", "prop_mftorder"));
                bills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(),new QFilter[]{sourcebillqf});
            } else {
                QFilter sourcebillqf = getBFQFilter(sourcebill);
                sourcebillqf.and(new QFilter("productiondomain", "=", "A"));
                sourcebillqf.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));
                bills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(),new QFilter[]{sourcebillqf});
            }

            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
            // 生产订单汇报
            DynamicObjectCollection bills = null;
            // The outsourced form queries no order reports here, so it always ends in the no-data
            // tip for B or H.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                if ("im_mdc_propbackflushform".equals(entityKey)) {
                    //资产订单汇报单
                    QFilter sourcebillqf = getBFQFilter(sourcebill);
                    bills = QueryServiceHelper.query("prop_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(),new QFilter[]{sourcebillqf});
                } else {
                    //物料订单汇报单
                    QFilter sourcebillqf = getBFQFilter(sourcebill);
                    bills = QueryServiceHelper.query("pom_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(),new QFilter[]{sourcebillqf});
                }
            }

            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
            // 工序报工
            DynamicObjectCollection bills = null;
            // Outsourced form: process reports are queried with the B filter.
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                String sels = "id,billno,sumentry.id,sumentry.manufacturenun," +
                        "sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid," +
                        "sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
                bills = QueryServiceHelper.query("om_processreport", sels, new QFilter[]{getBFQFilter("B")});
                // The source type is rewritten to B, so these rows carry B, as in the E branch,
                // and are opened from hyperlinks as outsourced process reports.
                sourcebill = "B";
            } else if ("im_mdc_propbackflushform".equals(entityKey)) {
                //资产工序汇报单
                QFilter sourcebillqf = getBFQFilter(sourcebill);
                bills = QueryServiceHelper.query("prop_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{sourcebillqf});
            } else {
                //物料工序汇报单
                QFilter sourcebillqf = getBFQFilter("C");
                // The material form builds the filter for C whatever the header says.
                bills = QueryServiceHelper.query("sfc_processreportbill", StockBackFlushUtils.getSfcReportSelects(), new QFilter[]{sourcebillqf});
            }

            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("D".equals(sourcebill)) {
            // 工序转移
            DynamicObjectCollection bills = null;
            // Transfers exist only for forms other than the outsourced one; there bills stays null
            // and the tip shows.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                //工序转移单
                bills = QueryServiceHelper.query("sfc_protransferbill", StockBackFlushUtils.getSfcProtransSelects(), new QFilter[]{getBFQFilter("D")});
            }


            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("F".equals(sourcebill)) {
            // 委外工序
            DynamicObjectCollection bills = null;
            // Tech outsourcing likewise exists only for forms other than the outsourced one.
            if (!"im_mdc_ombackflushform".equals(entityKey)) {
                //委外工序
                bills = QueryServiceHelper.query("sfc_manftech", StockBackFlushUtils.getSfcManftechSelects(),new QFilter[]{getBFQFilter("F")});
            }


            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        } else if ("G".equals(sourcebill)) {
            // 生产退料
            DynamicObjectCollection bills = null;
            // Returns are queried for every form variant; only the asset form switches the
            // production domain to E.
            QFilter sourcebillqf = getBFQFilter(sourcebill);
            // 资产倒冲单取资产生产域，其余取物料生产域
            String productiondomain = "A";
            if ("im_mdc_propbackflushform".equals(entityKey)) {
                productiondomain = "E";
            }
            sourcebillqf.and(new QFilter("productiondomain", "=", productiondomain));
            bills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(),new QFilter[]{sourcebillqf});
            if (bills != null && ! bills.isEmpty()) {
                List<List<Object>> billEntry = getBillEntry(bills, sourcebill);
                this.handleBillEntry(billEntry);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
            }
        }

    }

	/**
	 * Builds the outsourced in-bill filter from the header: the org on the entries, neither
	 * charge-off flag, status C, and optionally supplier, order numbers, bill numbers, date range
	 * and product. The org must be set, since its primary key is read unconditionally.
	 */
	private QFilter getOmInFilterCommon() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		QFilter filter = new QFilter("billentry.entryreqorg", "=", org.getPkValue());
		filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
		filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
		Object supplier = this.getModel().getValue("supplier");
		if (supplier instanceof DynamicObject) {
			DynamicObject supObj = (DynamicObject) supplier;
			filter.and(new QFilter("supplier", "=", supObj.getPkValue()));
		}
		// Both number fields hold semicolon-separated lists, and getBillnoList drops empty pieces,
		// so an empty field adds no condition.
		String orderbillno = (String) this.getModel().getValue("orderbillno");
		String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
		List<String> orderbillnos = getBillnoList(orderbillno);
		List<String> sourceBillnoMains = getBillnoList(sourceBillnoMain);
		DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
		Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
		Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");
		filter.and(new QFilter("billstatus", "=", "C"));
		if (!orderbillnos.isEmpty()) {
			filter.and(new QFilter("billentry.manubill", "in", orderbillnos));
		}
		if (!sourceBillnoMains.isEmpty()) {
			filter.and(new QFilter("billno", "in", sourceBillnoMains));
		}
		if (startdate != null && enddate != null) {
			// Applied only when both dates are set; the upper bound is the end date plus one day,
			// so an end date of day 10 at midnight allows biztime up to day 11 at midnight.
			filter.and(new QFilter("biztime", "<=", addTime(enddate, 1)));
			filter.and(new QFilter("biztime", ">=", startdate));
		}
		if (productidmain != null) {
			filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getPkValue()));
		}
		return filter;
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		// These six operations act on selected rows, so an empty selection cancels them with a
		// tip.
		if (("generate".equals(operateKey) || "unbackflush".equals(operateKey)
				|| "viewproorder".equals(operateKey) || "bfclose".equals(operateKey)
				|| "bfunclose".equals(operateKey) || "scmcinvquery".equals(operateKey))
				&& selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MftBackFlushEdit_3", "scmc-mm-mdc"));
			e.setCancel(true);
			return;
		}
        // Generate checks run in a fixed order: closed rows, no open rows, rows with missing ids,
        // over-issue control, batch cache conflict and query freshness. Only after all of them
        // pass are the lines cached and the progress form opened.
        if ("generate".equals(op.getOperateKey())) {
            // 所选行中存在未倒冲或部分倒冲(倒冲状态=A或B)的行才允许操作
			Boolean isPassed = false;
			List<String> errorList = new ArrayList<>(16);
			StringJoiner closeTip = new StringJoiner(",");
			for (int i = 0; i < selectRows.length; i++) {
				// A row counts as open with status A or B; one open row is enough to pass this
				// check.
				String bfflag = (String) this.getModel().getValue("bfflag", selectRows[i]);
				if ("A".equals(bfflag) || "B".equals(bfflag)) {
					isPassed = true;
				}
				// Any selected row with the closed status blocks the whole run, and its 1-based
				// row number is reported; for example selected index 2 is shown as 3.
				if (BackFlushStatus.CLOSE_BACKFLUSH.getValue().equals(bfflag)){
					closeTip.add(String.valueOf(selectRows[i]+1));
				}

				// 校验分录数据是否异常
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", selectRows[i]);
				Long sourcebillid = entryRowEntity.getLong("sourcebillid");
				Long sourcebillentryid = entryRowEntity.getLong("sourcebillentryid");
				Long stockentryid = entryRowEntity.getLong("stockentryid");
				//分录ID为0算作异常数据
				if (sourcebillid <= 0L || sourcebillentryid <= 0L || stockentryid <= 0L) {
					int errorindex = entryRowEntity.getInt("seq") + 1;
					errorList.add(errorindex+"");
				}
			}

			if (closeTip.length() > 0) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("倒冲明细第“%1$s”行，倒冲标识为已关闭不允许倒冲领料操作。",
						"MftBackFlushEdit_44", "scmc-mm-mdc"), closeTip.toString()));
				e.setCancel(true);
				return;
			}

			if (!isPassed) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"当前所选数据行都已倒冲完成或倒冲关闭。", "MftBackFlushEdit_4", "scmc-mm-mdc"));
				e.setCancel(true);
				return;
			}
			if (!errorList.isEmpty()) {
				String join = String.join("、", errorList);
				String loadKDString = String.format(ResManager.loadKDString(
						"当前所选择的分录数据中%s行存在异常数据。", "MftBackFlushEdit_24", "scmc-mm-mdc"), join);
				this.getView().showTipNotification(loadKDString);
				e.setCancel(true);
				return;
			}
            // 过量投料控制校验
            String overIssueMsg = StockSnCheckHelper.overIssueContrl(this.getModel().getDataEntity(true), selectRows);
            // A non-empty message from the over-issue check is shown and cancels the run.
            if (StringUtils.isNotEmpty(overIssueMsg)) {
                this.getView().showTipNotification(overIssueMsg);
                e.setCancel(true);
                return;
            }
			// 分布式锁等待
			List<DynamicObject> selectDym = new ArrayList<>(selectRows.length);
			for (int i = 0; i < selectRows.length; i++) {
				selectDym.add(this.getModel().getEntryRowEntity("billentry", selectRows[i]));
			}
			Map<String, DynamicObject> addBatchCache = BackFlushCatchUtils.addBatchCache(selectDym);
			StringBuilder sb = new StringBuilder();
			Boolean checkBatchCacheExit = BackFlushCatchUtils.checkBatchCacheExit(addBatchCache, sb);
			if (checkBatchCacheExit) {
				String error = sb.toString();
				logger.info("分布式锁等待。" + error);
				String msg = ResManager.loadKDString(
						"重新查询或者刷新后再操作。",
						"MftBackFlushEdit_19", "scmc-mm-mdc");
				// Details longer than 1000 characters are cut to 1000 and followed by an ellipsis.
				if (error.length() > 1000) {
					error = error.substring(0, 1000) + "...";
				}
				this.getView().showTipNotification(msg + "\n\r" + error);
				e.setCancel(true);
				return;
			}
			// 倒冲前需重新查询
			long currentUserId = UserServiceHelper.getCurrentUserId();
			String cathckey = "query" + currentUserId;
			// When a flag exists it must be 1, written by the last bfquery; passing writes 0, so a
			// second generate without a new query is refused. With no flag in the cache the check
			// is skipped.
			if (backflushquery != null && backflushquery.contains(cathckey)) {
				String queryvalue = (String) backflushquery.get(cathckey);
				if (!("1".equals(queryvalue))) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"重新查询或者刷新后再操作。",
							"MftBackFlushEdit_19", "scmc-mm-mdc"));
					e.setCancel(true);
					return;
				}
				backflushquery.put(cathckey, "0", CACHE_TIMELONG);
			}
			// 加缓存
			BackFlushCatchUtils.catchBackFlush(addBatchCache);
			// The page id is handed to the operation as the option variable opProgressCache.
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
			// Opens the floating progress form; its close arrives in closedCallBack under the
			// action key progressbarap.
			this.start(op.getOperateKey());
        }
        // Unbackflush needs only a selection before the progress form opens.
        if ("unbackflush".equals(op.getOperateKey())) {
			this.start(op.getOperateKey());
        }
        // Close and reopen receive the selected indices through the option variable selectedRow.
        if ("bfclose".equals(op.getOperateKey()) || "bfunclose".equals(op.getOperateKey())) {
			this.setSelectOption(selectRows, e);
        }
        // The toolbar is locked for both runs and unlocked in closedCallBack.
        if ("generate".equals(op.getOperateKey()) || "unbackflush".equals(op.getOperateKey())) {
            setButtonEnable(Boolean.FALSE);
        }
    }

    /**
     * Joins the selected row indices with commas, for example rows 0, 3 and 4 give 0,3,4, and
     * stores them in the option variable selectedRow.
     */
    private void setSelectOption(int[] selectRows, BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		StringJoiner builder = new StringJoiner(",");
		for (int index : selectRows) {
			builder.add(String.valueOf(index));
		}
		op.getOption().setVariableValue("selectedRow", builder.toString());
	}

    /**
     * When the form is opened with the custom params bfBillnosList and productionOrg, it fills the
     * header from them and runs bfquery at once; otherwise it only resets the source-bill number
     * field. The auto-filled query uses backflushflag E, so rows of every status show.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> bfBillnosList = (List<String>) this.getView().getFormShowParameter().getCustomParam("bfBillnosList");

        Object productionOrg = this.getView().getFormShowParameter().getCustomParam("productionOrg");
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billType");

        // billType picks the source type, and any unlisted type keeps E, meaning all types.
        String sourceBill = "E";

		if(StringUtils.equals("im_mdc_mftreturnbill",billType)){
			sourceBill = "G";
		}else if (StringUtils.equals("im_mdc_mftmanuinbill",billType)||StringUtils.equals("im_mdc_omcmplinbill",billType)) {
			// Production and outsourced in-bills both map to A.
			sourceBill = "A";
		} else if (StringUtils.equals("pom_mftorderreport",billType)) {
			sourceBill = "B";
		}else if (StringUtils.equals("prop_mftorderreport",billType)) {
			sourceBill = "H";
		} else if (StringUtils.equals("sfc_processreportbill",billType)) {
			sourceBill = "C";
		} else if (StringUtils.equals("prop_processreportbill",billType)) {
			sourceBill = "I";
		}
        // The passed numbers are joined with semicolons and the trailing separator is cut, for
        // example [X1, X2] gives X1;X2.
        if (bfBillnosList != null  && productionOrg != null) {// 按传入的来源单据编号直接查询
            StringBuilder sb = new StringBuilder();
            for (String bfBillnos : bfBillnosList) {
                sb.append(bfBillnos).append(";");
            }
            // backflushflag E turns off status filtering in getStockBFInfo.
            this.getModel().setValue("backflushflag", "E");
            this.getModel().setValue("sourcebill", sourceBill);
            this.getModel().setValue("sourcebillnomain", sb.substring(0, sb.length()-1));
            this.getModel().setValue("org", productionOrg);
            this.getModel().setValue("closeorder", true);
			// The number field is locked so the passed bills stay fixed for this query.
			this.getView().setEnable(Boolean.FALSE, "sourcebillnomain");
			this.getView().invokeOperation("bfquery");
        } else {
			// Also applies when only one of the two params is present.
			this.setSourceBillEnable();
        }

		// 按参数“按库存数量倒冲”设置默认值及可编辑性
		setBfQtyDefaultAndEnable();
	}

    /**
     * With sourcebill E the number field is disabled, since showBillList opens no list for E. The
     * field is cleared in both cases, so numbers picked for one type do not carry over to another.
     */
    private void setSourceBillEnable() {
        if ("E".equals((String) this.getModel().getValue("sourcebill"))) {
            this.getView().setEnable(Boolean.FALSE, "sourcebillnomain");
        } else {
            this.getView().setEnable(Boolean.TRUE, "sourcebillnomain");
        }
        this.getModel().setValue("sourcebillnomain", "");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This flag is set around this plugin's own value writes, so the changes they cause are
        // not handled again. Every early return below clears it again.
        if (this.getPageCache().get("isIgnoreChangeListener") == "true") {
            return;
        }
        // Only the first change of the change set is handled.
        ChangeData cd = e.getChangeSet()[0];
        Object newValues = cd.getNewValue();
        // Every edit resets the data-changed flag, alongside beforeClosed turning off the change
        // check.
        this.getView().getModel().setDataChanged(false);
        String key = e.getProperty().getName();
        if ("sourcebill".equals(key)) {
            this.getPageCache().put("isIgnoreChangeListener", "true");
			this.setSourceBillEnable();
			this.getPageCache().put("isIgnoreChangeListener", "false");
        } else if ("nowbfqty".equals(key)) {
            this.getPageCache().put("isIgnoreChangeListener", "true");
            // Converts the new base-unit quantity into the auxiliary unit, but only when the
            // material's direction is UINV_U2ND or UINVANDU2ND and the row has a unit2nd. A value
            // of 0 writes 0 without converting.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
            if (material == null) {
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            DynamicObject auxptyUnit = (DynamicObject) this.getModel().getValue("unit2nd", rowIndex);
            if(!isConvert || auxptyUnit == null){
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            if (BigDecimal.ZERO.compareTo(newValue) == 0) {
                this.getModel().beginInit();
                this.getModel().setValue("qtyunit2nd", BigDecimal.ZERO, rowIndex);
                this.getModel().endInit();
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, newValue, auxptyUnit);
            BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), qtyUnit2nd, "qtyunit2nd");
            this.getModel().beginInit();
            this.getModel().setValue("qtyunit2nd", qtyUnit2nd, rowIndex);
            this.getModel().endInit();
            // Only the changed row is redrawn, not the whole grid.
            BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
			this.getPageCache().put("isIgnoreChangeListener", "false");
        } else if ("autobackflush".equals(key)) {
			// Toggling auto backflush re-evaluates the editability of every row, because
			// setNowBFnable reads this header flag.
			this.getPageCache().put("isIgnoreChangeListener", "true");
            this.setNowBF();
			this.getPageCache().put("isIgnoreChangeListener", "false");
        } else if ("qtyunit2nd".equals(key)) {
			// Reverse conversion from the auxiliary to the base unit, for directions U2ND_UINV or
			// UINVANDU2ND. nowbfqty is written in init mode with the ignore flag set, so the
			// nowbfqty branch does not convert it back.
			this.getPageCache().put("isIgnoreChangeListener", "true");
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            if(!isConvert){
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            DynamicObject auxptyUnit = (DynamicObject) this.getModel().getValue("unit2nd", rowIndex);
            BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, auxptyUnit, newValue, baseUnit);
            BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), baseQty, "nowbfqty");
            this.getModel().beginInit();
            this.getModel().setValue("nowbfqty", baseQty, rowIndex);
            this.getModel().endInit();
            BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
			this.getPageCache().put("isIgnoreChangeListener", "false");
        } else if ("wbs".equals(key)) {
            // Choosing a WBS sets the header project to the WBS's project; clearing it, or a value
            // that prints as 0, changes nothing.
            if (newValues == null || "0".equals(newValues.toString())) {
                return;
            }
            DynamicObject wbs = (DynamicObject) newValues;
            this.getModel().setValue("projectmain", wbs.get("project"));
        } else if ("projectmain".equals(key)) {
            // A project whose number differs from the project of the selected WBS clears the WBS,
            // which keeps the two consistent; the resulting wbs change carries null and returns
            // early.
            if (this.getModel().getValue("wbs") != null) {
                DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
                if (newValues == null || !StringUtils.equals(((DynamicObject) newValues).getString("number"), wbs.getString("project.number"))) {
                    this.getModel().setValue("wbs", null);
                }
            }
		} else if ("producedate".equals(key) || "expirydate".equals(key)) {
			// Production and expiry date changes are passed to ImBillPropChanged together with
			// this view and plugin.
			new ImBillPropChanged(this.getView(), this).propertyChanged(e);
		}
    }

	/**
	 * Clicking either number field opens a multi-select list. sourcebillnomain uses the action key
	 * sourcebill and orderbillno its own key, and closedCallBack uses that key to write the chosen
	 * numbers back.
	 */
	@Override
	public void click(EventObject evt) {
		Control sourceField = (Control) evt.getSource();
		if (StringUtils.equals(sourceField.getKey(), "sourcebillnomain")) {
			this.showBillList("sourcebill");
		} else if (StringUtils.equals(sourceField.getKey(), "orderbillno")) {
			this.showBillList("orderbillno");
		}
	}

	/**
	 * For MaterialLifeDate the custom value is a JSON list of maps holding index, newExpiryDate
	 * and newProduceDate as yyyy-MM-dd strings. Yes writes both new dates to the row, and any
	 * other answer clears both.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		if("MaterialLifeDate".equals(callBackId)){
			String customVaule = e.getCustomVaule();
			List<Map<String,Object>> alertMsgList = (List<Map<String,Object>>) SerializationUtils.fromJsonString(customVaule,List.class);
			for(int i = 0; i < alertMsgList.size(); i++){
				// Each row is written in init mode, so these writes do not reach the date handling
				// in propertyChanged again.
				this.getModel().beginInit();
				Map<String,Object> params = alertMsgList.get(i);
				Date newExpirydate = parseDate((String)params.get("newExpiryDate"));
				Date newProducedate = parseDate((String)params.get("newProduceDate"));
				// index arrives as an Integer from the JSON parse, and the cast relies on that.
				int rowIndex = (Integer) params.get("index");
				if(MessageBoxResult.Yes.equals(result)){
					this.getModel().setValue("expirydate",newExpirydate,rowIndex);
					this.getModel().setValue("producedate",newProducedate,rowIndex);
				}else{
					this.getModel().setValue("producedate",null,rowIndex);
					this.getModel().setValue("expirydate",null,rowIndex);
				}
				this.getModel().endInit();
				this.getView().updateView("producedate", rowIndex);
				this.getView().updateView("expirydate", rowIndex);
			}
		}
	}

	/**
	 * Picks the list entity from the header sourcebill and the form variant. D and E map to no
	 * entity, so no list opens for them. The order number picker uses the variant's production
	 * order entity.
	 */
	private void showBillList(String sourcekey) {
        String entityKey = this.getModel().getDataEntityType().getName();
		if ("sourcebill".equals(sourcekey)) {
			String entityNumber = null;
			String sourcebill = (String) this.getModel().getValue(sourcekey);
            if (StringUtils.equalsIgnoreCase(sourcebill, "A")) {
                entityNumber = "im_mdc_mftmanuinbill";
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "im_mdc_omcmplinbill";
                } else if ("im_mdc_propbackflushform".equals(entityKey)) {
                    entityNumber = "im_mdc_propmanuinbill";
                }
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "B")) {
                entityNumber = "pom_mftorderreport";
                if ("im_mdc_ombackflushform".equals(entityKey)) {
                    entityNumber = "om_processreport";
                }
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "C")) {
                entityNumber = "sfc_processreportbill";
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "F")) {
                entityNumber = "sfc_manftech";
            } else if (StringUtils.equalsIgnoreCase(sourcebill, "G")) {
                entityNumber = "im_mdc_mftreturnbill";
				if ("im_mdc_propbackflushform".equals(entityKey)) {
					entityNumber = "im_mdc_propreturnbill";
				}
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "H")) {
				//资产订单汇报单
				entityNumber = "prop_mftorderreport";
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "I")) {
				entityNumber = "prop_processreportbill";
			}
            // Filters are the status and org conditions from getSourceBillFilter for the chosen
            // entity.
            if (! StringUtils.isEmpty(entityNumber)) {
				List<QFilter> filters = new ArrayList<>();
				filters.add(getSourceBillFilter(entityNumber));
				this.openList(filters, entityNumber, sourcekey);
            }
		} else if ("orderbillno".equals(sourcekey)) {
            // Order lists are limited by getBillFilter to audited, planned orders of the header
            // org.
            String entityNumber = "pom_mftorder";
            if ("im_mdc_ombackflushform".equals(entityKey)) {
                entityNumber = "om_mftorder";
            } else if ("im_mdc_propbackflushform".equals(entityKey)) {
                entityNumber = "prop_mftorder";
            }
            List<QFilter> filters = getBillFilter();
			this.openList(filters, entityNumber, sourcekey);
		}
	}

	/**
	 * Always requires status C. Production in-bills and returns also need their own bill form,
	 * entries from the variant's order entity and the production org, while report and tech bills
	 * filter by org. Any other entity, such as im_mdc_omcmplinbill, gets only the status
	 * condition.
	 */
	private QFilter getSourceBillFilter(String entityNumber) {
		QFilter filter = new QFilter("billstatus", "=", "C");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if ("im_mdc_mftmanuinbill".equals(entityNumber)
				|| "im_mdc_mftreturnbill".equals(entityNumber)) {
			String entityKey = this.getModel().getDataEntityType().getName();
			filter.and(new QFilter("billtype.billformid", "=", entityNumber));
            String orderEntity = "pom_mftorder";
            if ("im_mdc_propbackflushform".equals(entityKey)) {
                orderEntity = "prop_mftorder";
            }
            filter.and(new QFilter("billentry.mainbillentity", "=", orderEntity));
			if (org != null) {
				filter.and(new QFilter("productionorg", "=", org.getPkValue()));
			}
        } else if ("sfc_manftech".equals(entityNumber)
                || "pom_mftorderreport".equals(entityNumber)
                || "sfc_processreportbill".equals(entityNumber)
				|| "prop_mftorderreport".equals(entityNumber)
				|| "prop_processreportbill".equals(entityNumber)) {
			if (org != null) {
				filter.and(new QFilter("org", "=", org.getPkValue()));
			}
		}
		return filter;
	}

	/**
	 * Opens a multi-select list with a close callback keyed by sourcekey, which decides in
	 * closedCallBack which field receives the numbers.
	 */
	private void openList(List<QFilter> filters, String entityNumber, String sourcekey) {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
		showParameter.getListFilterParameter().setQFilters(filters);
		CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setMultiSelect(true);
		// The numbers already in the field are turned into keys, so the list opens with them
		// ticked.
		showParameter.setSelectedRows(this.getSelectedPk(entityNumber, sourcekey));
		this.getView().showForm(showParameter);
	}

	/**
	 * Resolves the numbers already in the field to primary keys, using the same filter as the
	 * list, so the list shows them selected.
	 */
	private Object[] getSelectedPk(String entityNumber, String sourcekey) {
		if ("sourcebill".equals(sourcekey)) {
			QFilter filter = this.getSourceBillFilter(entityNumber);
			List<String> billnos = this.getBillnoList((String) this.getModel().getValue("sourcebillnomain"));
			filter.and(new QFilter("billno", "in", billnos));
            //资产入库/退料单按对应的生产入库/退料单实体查询
            if ("im_mdc_propmanuinbill".equals(entityNumber)) {
                // Asset in-bills and returns are queried through the production in-bill and return
                // entities.
                entityNumber = "im_mdc_mftmanuinbill";
            } else if ("im_mdc_propreturnbill".equals(entityNumber)) {
                entityNumber = "im_mdc_mftreturnbill";
            }
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{filter},
					null, -1);
			return pkIds.toArray(new Object[pkIds.size()]);
		} else if ("orderbillno".equals(sourcekey)) {
			List<QFilter> filters = this.getBillFilter();
			List<String> billnos = this.getBillnoList((String) this.getModel().getValue("orderbillno"));
			filters.add(new QFilter("billno", "in", billnos));
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entityNumber,
					filters.toArray(new QFilter[filters.size()]), null, -1);
			return pkIds.toArray(new Object[pkIds.size()]);
		}
		// Any other key gets a single 0 key.
		return new Object[]{0};
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();
		// A picker's return data is the selected rows; their distinct numbers replace the field's
		// previous value.
		if (e.getReturnData() != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			String billno = this.getRowsBillno(rows);
			if (StringUtils.equalsIgnoreCase("sourcebill", actionKey)) {
				this.getModel().setValue("sourcebillnomain", billno);
			} else if (StringUtils.equalsIgnoreCase("orderbillno", actionKey)) {
				this.getModel().setValue("orderbillno", billno);
			}
		}
		// After a run the selected lines' query cache entries are cleared and the log id is found.
		// If there is one, the log list opens, bfquery refreshes the grid and the toolbar is
		// unlocked.
		if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
			long start1 = System.currentTimeMillis();
			// 清缓存
			EntryGrid entryGrid = this.getView().getControl("billentry");
			int[] selectRows = entryGrid.getSelectRows();
			List<DynamicObject> selectDym = new ArrayList<>(selectRows.length);
			for (int i = 0; i < selectRows.length; i++) {
				selectDym.add(this.getModel().getEntryRowEntity("billentry", selectRows[i]));
			}
			BackFlushCatchUtils.clearBackFlushQueryCache(selectDym);
			String backflushUuid = this.getView().getPageCache().get("backflushUuid");
			String name = this.getModel().getDataEntityType().getName();
			String isorignal = "1";
			// backflushmode defaults to 1 when the setting is absent.
			Object backflushmode = StockBackFlushUtils.getMftproorderSystemObj("im_mdc_mftproorder", "backflushmode");
			if (!Objects.isNull(backflushmode)) {
				isorignal = backflushmode.toString();
			}
			// The shared cache holds the run's log id under the page's backflushUuid; with no
			// entry the id is 0.
			String bfLogId = cache.get(backflushUuid + "backflushlog") == null ? "0"
					: (String) cache.get(backflushUuid + "backflushlog");
			// On the outsourced form, or when backflushmode is 3, the log id comes from the page
			// cache instead.
			if ("im_mdc_ombackflushform".equals(name) || "3".equals(isorignal)) {
				bfLogId = this.getPageCache().get("backflushlog") == null ? "0"
						: this.getPageCache().get("backflushlog");
			}
			// With no log id the toolbar is unlocked and nothing else happens.
			if ("0".equals(bfLogId)) {
				this.setButtonEnable(Boolean.TRUE);
				return;
			}
			long start4 = System.currentTimeMillis();
			ArrayList<QFilter> qfilterList = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
			qfilterList.add(qfilter);
			ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("im_mdc_backflushlog", qfilterList);
			showParameter.setCustomParam("showdata", "1");
			this.getView().showForm(showParameter);
			// The grid is queried again so the new backflush status shows.
			this.getView().invokeOperation("bfquery");
			logger.info("生产倒冲平台进度条打开倒冲日志，耗时：" + (System.currentTimeMillis() - start4));
			logger.info("生产倒冲平台进度条打开倒冲日志，总耗时：" + (System.currentTimeMillis() - start1));
			// 放开表头所有按钮
			this.setButtonEnable(Boolean.TRUE);
			// The run's shared cache keys are removed after use, so a later close does not find
			// the same log.
			if (cache.contains(backflushUuid + "backflushlog")) {
				cache.remove(backflushUuid + "backflushlog");
				cache.remove(backflushUuid + "backflushfinishnum");
			}
		}
    }

	/**
	 * Returns the distinct bill numbers of the picked rows joined with semicolons; for example
	 * rows X1, X2 and X1 give the two numbers in the set's iteration order.
	 */
	private String getRowsBillno(ListSelectedRowCollection rows) {
		Set<String> billnos = new HashSet<>(rows.size());
		for (ListSelectedRow row : rows) {
			billnos.add(row.getBillNo());
		}
		StringBuilder sb = new StringBuilder();
		for (String billno : billnos) {
			sb.append(billno).append(";");
		}
		return sb.substring(0, sb.length() - 1);
    }

    /**
     * Expands source bills into component lines. The helper for the form variant returns rows that
     * start with bill row, component entry and component list; the rows are then sorted and each
     * gets its quantity due and source type appended at indexes 3 and 4.
     */
    private List<List<Object>> getBillEntry(DynamicObjectCollection bills, String sourcebill) {
        long start = System.currentTimeMillis();
		List<List<Object>> gridList;
        String name = this.getModel().getDataEntityType().getName();
        if ("im_mdc_ombackflushform".equals(name)) {
            gridList = OMStockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel());
			// The rows are returned in the bill-number order sortByBillno gives.
			gridList = sortByBillno(gridList);
			omBatchGetEntry(gridList, sourcebill);
		} else {
			long start1 = System.currentTimeMillis();
			String entityName = "";
			// The asset form passes prop_mftorderreport as the entity name to the helper; other
			// forms pass an empty string.
			if ("im_mdc_propbackflushform".equals(name)) {
				entityName = "prop_mftorderreport";
			}
			gridList = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel(), entityName);
			logger.info("生产倒冲平台查询组件清单结束，耗时：" + (System.currentTimeMillis() - start1));
			// Same as the outsourced branch: sorted by bill number, then canbfqty and the source
			// type are appended to each row.
			gridList = sortByBillno(gridList);
			batchGetEntry(gridList, sourcebill);
		}
		logger.info("生产倒冲平台获取应倒冲数量,耗时：" + (System.currentTimeMillis() - start));
		return gridList;
	}

	/**
	 * Picks the base quantity field from the source type, for example sumentry.completbsqty for B
	 * or H and outentryentity.transferbaseqty for D. StockBackFlushUtils.getCanBFQty computes each
	 * line's quantity due from that field.
	 */
	private void batchGetEntry(List<List<Object>> gridList, String sourcebill) {
		String baseqtyName = "billentry.baseqty";
		if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
			baseqtyName = "billentry.baseqty";
		} else if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
            baseqtyName = "sumentry.completbsqty";
        } else if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
            baseqtyName = "sumentry.completbaseqty";
        } else if ("D".equals(sourcebill)) {
            baseqtyName = "outentryentity.transferbaseqty";
        } else if ("F".equals(sourcebill)) {
            baseqtyName = "baseqty";
        }
		// The field chosen for the type is kept so that the per-line override below can be undone
		// for the next line.
		String tempBaseqty = baseqtyName;
		// Must run before the loop, so process report lines read remaining quantities that were
		// cached in one batch.
		warmupOprEntryRemainBaseQtyCache(gridList, sourcebill);
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);// 物料清单明细实体
            DynamicObject stockDym = (DynamicObject)grid.get(2);// 物料清单实体
            boolean isReturnBackFlush = stockDym.getBoolean( "transactiontypeid.returnbackflush");
            // 非退料倒冲事务的生产入库单取剩余可退数量
			baseqtyName = (!isReturnBackFlush && "A".equals(sourcebill)) ? "billentry.remainreturnbaseqty" : tempBaseqty;
			BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);// 应倒冲数量
			// 可倒冲数量小于0等于0，为0不需倒冲
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}
			// Index 3 is the quantity due and index 4 the source type; getStockBFInfo and
			// batchInsertEntry read these positions.
			grid.add(canbfqty);
			grid.add(sourcebill);
		}
	}

	// 工序汇报单预先缓存工序分录的剩余数量
	private void warmupOprEntryRemainBaseQtyCache(List<List<Object>> gridList, String sourcebill) {
		// Only C process reports are warmed up. Nonzero operation entry ids from all rows are
		// cached in one call before getCanBFQty runs per line.
		if (!"C".equals(sourcebill)) {
			return;
		}
		Set<Long> oprentryIds = new HashSet<>();
		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			Object oprentryIdObj = bill.get("sumentry.oprentry");
			if (oprentryIdObj != null) {
				long oprentryId = Long.parseLong(oprentryIdObj.toString());
				if (oprentryId != 0) {
					oprentryIds.add(oprentryId);
				}
			}
		}
		new ManTechRemainQtyHelper().cacheRemainBaseQtyMap(oprentryIds);
	}

	/**
	 * Same role as batchGetEntry but with the outsourced helper.
	 */
	private void omBatchGetEntry(List<List<Object>> gridList, String sourcebill) {
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);// 物料清单明细实体
            DynamicObject stockDym = (DynamicObject)grid.get(2);// 物料清单实体
            boolean isReturnBackFlush = stockDym.getBoolean( "transactiontypeid.returnbackflush");
            // Only A in-bills with direction 0 whose transaction type is not return backflush use
            // the remaining returnable quantity; every other line uses billentry.baseqty.
            String baseqtyName = (!isReturnBackFlush && "A".equals(sourcebill) && "0".equals(bill.getString("invscheme.bizdirection")))
					? "billentry.remainreturnbaseqty" : "billentry.baseqty";// 非退料倒冲事务且业务方向为0的入库单取剩余可退数量
            BigDecimal canbfqty = OMStockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);// 应倒冲数量
            // 可倒冲数量小于0等于0，为0不需倒冲
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            grid.add(canbfqty);
            grid.add(sourcebill);
        }
    }

    /**
     * Filters lines against existing backflush records and the header options, inserts the
     * survivors, then applies selection and editability.
     */
    private void handleBillEntry(List<List<Object>> gridList) {
        long start = System.currentTimeMillis();
        List<List<Object>> newGridList = getStockBFInfo(gridList);
		logger.info("生产倒冲平台单据体过滤,耗时：" + (System.currentTimeMillis() - start));

		long start1 = System.currentTimeMillis();
		this.batchInsertEntry(newGridList);
		logger.info("生产倒冲平台单据体插入,耗时：" + (System.currentTimeMillis() - start1));

        // 查询完成，设置一些字段的值
        this.afterQueryFinishCommon();

        logger.info("生产倒冲平台单据体过滤,总耗时：" + (System.currentTimeMillis() - start));
	}

	/**
	 * Applies editability, default selection and the no-data tip after rows are inserted.
	 */
	private void afterQueryFinishCommon() {
		int num = this.getModel().getEntryRowCount("billentry");
		EntryGrid grid = (EntryGrid)this.getView().getControl("billentry");
		// When the row count exceeds one page, only the page size is set and editability is left
		// to entryGridBindData as pages bind; otherwise setNowBF sets it for every row now.
		if (num > grid.getPageRow()) {
			grid.setPageRows(grid.getPageRow());
		} else {
			this.setNowBF();
		}
		this.selectDefault();
		if (num == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc"));
		}
	}

	/**
	 * 按来源单据编号排序
	 * @param gridList
	 */
	private List<List<Object>> sortByBillno(List<List<Object>> gridList) {
		// Sorts lines by the bill row's billno string, compared character by character, so B10
		// comes before B9. The original rows are kept; only their order changes.
		List<List<Object>> newGridList = new ArrayList<>(gridList.size());
		Map<Integer, String> map = new HashMap<>(gridList.size());
		for (int i = 0; i < gridList.size(); i++) {
			List<Object> grid = gridList.get(i);
			DynamicObject bill = (DynamicObject) grid.get(0);
			map.put(i, bill.getString("billno"));
		}
		// A LinkedHashMap keeps the sorted order of the indices for the copy loop below.
		HashMap<Integer, String> finalOut = new LinkedHashMap<>(gridList.size());
		//按单据编号排序，保留行号
		map.entrySet().stream().sorted((p1, p2)->p1.getValue().compareTo(p2.getValue()))
				.collect(Collectors.toList()).forEach(ele->{
					String s = finalOut.put(ele.getKey(),ele.getValue());
				});
		for (Map.Entry<Integer, String> entry : finalOut.entrySet()) {
			newGridList.add(gridList.get(entry.getKey()));
		}
		return newGridList;
	}

	/**
	 * Turns filtered lines into grid rows in one batch. It loads master and manufacturing-info
	 * materials for the component entries and skips fully returned in-bill lines and lines held by
	 * a live cluster instance. Each remaining line becomes one TableValueSetter row in keyStrs
	 * order.
	 */
	private void batchInsertEntry(List<List<Object>> gridList) {
		// 过滤缓存
		List<String> instanceIds = ClusterInstances.getAllInstanceNodes();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		this.getModel().beginInit();
		// The setter starts with no fields, and the keyStrs loop adds them in column order.
		TableValueSetter vs = new TableValueSetter(new String[] {});

		for (String keyStr : keyStrs) {
			vs.addField(keyStr, new Object[] {});
		}
		// The outsourced form gets invscheme as an extra last column.
		if ("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {// 委外倒冲单带出库存事务
			vs.addField("invscheme", new Object[] {});
		}
        Map<Long, Long> stockMaterialMap = new HashMap<>(16);
        Map<Long, Long> stockMaterialInfoMap = new HashMap<>(16);

		String name1 = this.getModel().getDataEntityType().getName();
		logger.info("batchInsertEntry---name" + name1);
		long start = System.currentTimeMillis();
		List<Map<Object, DynamicObject>> materialInfoData = getMaterialInfoData(gridList, stockMaterialMap, stockMaterialInfoMap, name1);
		logger.info("生产倒冲平台单据体查询物料,耗时：" + (System.currentTimeMillis() - start));
		// getMaterialInfoData returns either nothing or exactly the master map and the
		// manufacturing-info map; with nothing, no rows are added and init mode is ended.
		if (!materialInfoData.isEmpty()) {
			if(materialInfoData.size() < 2){
			    this.getModel().endInit();
			    return;
			}
			// Index 0 holds bd_material objects and index 1 bd_materialmftinfo objects, in the
			// order getMaterialInfoData adds them.
			Map<Object, DynamicObject> masterMap = materialInfoData.get(0);
			Map<Object, DynamicObject> materialInfoMap = materialInfoData.get(1);
			for (List<Object> grid : gridList) {
				DynamicObject bill = (DynamicObject) grid.get(0);
				DynamicObject stockEntry = (DynamicObject) grid.get(1);// 物料清单明细实体
				DynamicObject stockDym = (DynamicObject) grid.get(2);// 物料清单实体
				String sourcebill = (String) grid.get(4); // 来源单据类型

				String baseqtyName = "billentry.baseqty";
				String sourcebillEntryName = "billentry";
				String biztimeName = "biztime";

				boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
				// 入库数量不大于已退数量的入库单分录跳过
				if (!isReturnBackFlush && StringUtils.equals("A", sourcebill)) {
					BigDecimal baseQty = (bill.getBigDecimal("billentry.baseqty"));
					BigDecimal returnBaseQty = (bill.getBigDecimal("billentry.returnbaseqty"));
					// For example base quantity 5 with 5 already returned is skipped, while 5 with
					// 3 returned is kept.
					if (baseQty.compareTo(returnBaseQty) <= 0) {
						continue;
					}
				}
				// Positions 5 to 11 were appended by getStockBFInfo; position 6 is not read here,
				// and every row is created with bfclose false.
				BigDecimal canbfqty = (BigDecimal) grid.get(3);// 应倒冲数量
				BigDecimal actissueBFQty = (BigDecimal) grid.get(5);// 已倒冲数量
				boolean bfclose = false;
				BigDecimal unBFQty = (BigDecimal) grid.get(7);// 未倒冲数量
				BigDecimal useratio = (BigDecimal) grid.get(8);// 领用百分比
				String bfflag = (String) grid.get(9);
				Object closerObj = grid.get(10);
				// closer is the backflush record's operator, or null when there is no record,
				// which becomes 0.
				Long closer = closerObj != null ? (long)closerObj : 0L;
				Date closeTime = (Date)grid.get(11);
		        String billseq = "";
                // Each source type names its own quantity, entry and date fields, and billseq
                // shows the source entry seq.
                if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
                    baseqtyName = "sumentry.completbsqty";
                    sourcebillEntryName = "sumentry";
                    biztimeName = "reportdate";
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("C".equals(sourcebill)|| "I".equals(sourcebill)) {
                    baseqtyName = "sumentry.completbaseqty";
                    sourcebillEntryName = "sumentry";
                    biztimeName = "reportdate";
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("D".equals(sourcebill)) {
                    baseqtyName = "outentryentity.transferbaseqty";
                    sourcebillEntryName = "outentryentity";
                    biztimeName = "bizdate";
                    billseq = bill.get(sourcebillEntryName + ".seq").toString();
                } else if ("F".equals(sourcebill)) {
                    baseqtyName = "baseqty";
                    sourcebillEntryName = "oprentryentity";
                    biztimeName = "createtime";
                    // F has no seq and shows the operation parent and operation number joined by a
                    // comma.
                    billseq = bill.get(sourcebillEntryName + ".oprparent") + "," + bill.get(sourcebillEntryName + ".oprno");
                } else if("A".equals(sourcebill)||"G".equals(sourcebill)){
		            billseq = bill.get("billentry.seq").toString();
                }

                // Key of one line; for example bill 100, source entry 200 and component entry 300
                // give backflush_100_200_300.
                String exitCatchKey = "backflush_" + bill.get("id") + "_" + bill.get(sourcebillEntryName + ".id") + "_"
						+ stockEntry.getPkValue();// 当前实例key
				String originInstance = (String)sCache.get(exitCatchKey);
				// A line whose cached instance is still a live node is left out of the grid.
				if (StringUtils.isNotEmpty(originInstance) && instanceIds.contains(originInstance)) {
					continue;
				}
				DynamicObject materielmasterid = null;
                DynamicObject materielinfo = null;
                // Materials are found through the component-entry id maps that getMaterialInfoData
                // filled; an entry without a mapping gets id 0.
                if (stockMaterialMap.containsKey(stockEntry.getPkValue())) {
                    materielmasterid = masterMap.get(stockMaterialMap.get(stockEntry.getPkValue()));
                }
                if (stockMaterialInfoMap.containsKey(stockEntry.getPkValue())) {
                    materielinfo = materialInfoMap.get(stockMaterialInfoMap.get(stockEntry.getPkValue()));
                }
	            // The two rows differ only by the trailing invscheme, matching the extra column
	            // added for the outsourced form.
	            if ("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {
					// productqty is the absolute source base quantity, so negative quantities show
					// positive. nowbfqty is the remaining quantity with negatives clamped to 0,
					// and qtyunit2nd converts the unclamped remainder with the master material's
					// auxiliary unit.
					vs.addRow(new Object[] {stockDym.get("orderno"), getId(stockDym, "orderentryid"),
							getId(stockDym, "transactiontypeid"),
							stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush"),
							getId(stockDym.getDynamicObject("productid"), "masterid"), bill.get("billno"),
							billseq, bill.get(biztimeName),
							bill.get(biztimeName), getId(stockDym, "baseunitid"),
							new BigDecimal(bill.getString(baseqtyName)).abs(),
							materielinfo == null ? Long.valueOf(0L) : materielinfo.getPkValue(), stockEntry.getPkValue(),
							stockDym.getPkValue(), bill.get("id"), bill.get(sourcebillEntryName + ".id"), sourcebill,
							materielmasterid == null ? Long.valueOf(0L) : materielmasterid.getPkValue(),
							getId(stockEntry, "materialunitid"),
							getId(stockEntry, "supplyorgid"),
							getId(stockEntry, "warehouseid"), getId(stockEntry, "location"),
							stockEntry.get("qtytype"), stockEntry.get("supplymode"),
							getId(stockEntry, "supplierid"),
							canbfqty, bfclose, getId(stockEntry, "childauxpropertyid"),
							stockEntry.get("unissueqty"), stockEntry.get("actissueqty"),
							stockEntry.get("cansendqty"), actissueBFQty, unBFQty,
							unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty, useratio, bfflag,
							getId(stockEntry, "entryconfiguredcode"),
							getId(materielmasterid, "auxptyunit"), getAuxQty(materielmasterid,
									unBFQty),
							getId(stockEntry, "entrytracknumber"),
							getId(stockEntry, "entrybdproject"), stockEntry.getString("batchno"),
							getId(stockDym, "org"),
							getId(stockEntry, "entrywbs"), getId(stockEntry, "entryrequiretype"),
							stockEntry.getString("overissuecontrl"),closer, closeTime,
							bill.get("invscheme")});
				} else {
					// Same values as above without invscheme.
					vs.addRow(new Object[] {stockDym.get("orderno"), getId(stockDym, "orderentryid"),
							getId(stockDym, "transactiontypeid"),
							stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush"),
							getId(stockDym.getDynamicObject("productid"), "masterid"), bill.get("billno"),
							billseq, bill.get(biztimeName),
							bill.get(biztimeName), getId(stockDym, "baseunitid"),
							new BigDecimal(bill.getString(baseqtyName)).abs(),
							materielinfo == null ? Long.valueOf(0L) : materielinfo.getPkValue(), stockEntry.getPkValue(),
							stockDym.getPkValue(), bill.get("id"), bill.get(sourcebillEntryName + ".id"), sourcebill,
							materielmasterid == null ? Long.valueOf(0L) : materielmasterid.getPkValue(),
							getId(stockEntry, "materialunitid"),
							getId(stockEntry, "supplyorgid"),
							getId(stockEntry, "warehouseid"), getId(stockEntry, "location"),
							stockEntry.get("qtytype"), stockEntry.get("supplymode"),
							getId(stockEntry, "supplierid"),
							canbfqty, bfclose, getId(stockEntry, "childauxpropertyid"),
							stockEntry.get("unissueqty"), stockEntry.get("actissueqty"),
							stockEntry.get("cansendqty"), actissueBFQty, unBFQty,
							unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty, useratio, bfflag,
							getId(stockEntry, "entryconfiguredcode"),
							getId(materielmasterid, "auxptyunit"), getAuxQty(materielmasterid,
									unBFQty),
							getId(stockEntry, "entrytracknumber"),
							getId(stockEntry, "entrybdproject"), stockEntry.getString("batchno"),
							getId(stockDym, "org"),
							getId(stockEntry, "entrywbs"), getId(stockEntry, "entryrequiretype"),
							stockEntry.getString("overissuecontrl"),closer, closeTime});
				}
			}
			// All rows are created in one call; material info and the extension mapper follow
			// before init mode ends and the grid redraws once.
			model.batchCreateNewEntryRow("billentry", vs);
			endQueryFinishCommon();
			dealQueryExtCommon(model);
			this.getModel().endInit();
			this.getView().updateView("billentry");
		} else {
			this.getModel().endInit();
		}
	}

	/**
	 * 查询完毕后数据二次处理的扩展点
	 */
	private void dealQueryExtCommon(AbstractFormDataModel model) {
		// Calls the IBackFlushFormProvideQueryMapper extensions registered under
		// POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT with the model after the rows exist. The lambda
		// returns null because callReplace expects a result.
		PluginProxy<IBackFlushFormProvideQueryMapper> extPlugin = PluginProxy.create(null, IBackFlushFormProvideQueryMapper.class,
				"POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT", null);
		extPlugin.callReplace(mapper -> {
			mapper.provideQueryMapper(model);
			return null;
		});
	}

	/**
	 * Converts a base quantity to the master material's auxiliary unit. Without a material or an
	 * auxiliary unit it returns 0, whatever the quantity.
	 */
	private Object getAuxQty(DynamicObject masterMaterial, BigDecimal unBFQty ) {
		// 获取辅助数量
		if (masterMaterial != null) {
			DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
			DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
			Boolean isUseAuxptyUnit = auxptyUnit != null;
			if (isUseAuxptyUnit) {
				return BillUnitAndQtytHelper.getDesQtyConv(masterMaterial, baseUnit, unBFQty, auxptyUnit);
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Primary key of a reference field, or 0 when the object or the field is null, so grid columns
	 * receive 0 instead of null.
	 */
	private Object getId(DynamicObject stockDym, String keyName) {
		if (stockDym == null) {
			return 0L;
		}
		return stockDym.getDynamicObject(keyName) == null ? 0L : stockDym.getDynamicObject(keyName).getPkValue();
    }

    /**
     * Same rule as selectDefaultRows, applied to every grid row after a query.
     */
    private void selectDefault() {
        int num = this.getModel().getEntryRowCount("billentry");
        EntryGrid control = this.getView().getControl("billentry");
        List<Integer> select = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
            if (orderEntry == null) {
                continue;
            }
            String bizStatus = orderEntry.getString("bizstatus");
            BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
            BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);
            if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
                select.add(i);
            }
        }
        if (! select.isEmpty()) {
            int[] rows = new int[select.size()];
            for (int i = 0; i < select.size(); i++) {
                rows[i] = select.get(i);
            }
            control.selectRows(rows, rows[0]);
        }
    }

	private String getBFClose(boolean bfClose) {
		// 倒冲关闭状态字段描述
		String bfCloseStr = "";
		if (bfClose) {
			bfCloseStr = "B";
		} else {
			bfCloseStr = "C";
		}
		return bfCloseStr;
    }

    /**
     * Looks up backflush records for all lines, then works out for each line the quantity already
     * backflushed, the remainder, the ratio and the status. These are appended at positions 5 to
     * 11, and lines that pass the header filters are kept up to querynum rows.
     */
    private List<List<Object>> getStockBFInfo(List<List<Object>> gridList) {
        List<List<Object>> newGridList = new ArrayList<>(16);

		logger.info("---1145--- gridList size: " + gridList.size());
		// The map starts with every line key mapped to null; getBFResById replaces each value with
		// a four-element list.
		Map<String, List<Object>> res = new HashMap<>(gridList.size());
		Set<String> sourceBillEntrySet = new HashSet<>(16);
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
        String sourcebillEntryName = "billentry";
        // The first pass builds each line's key from type, source entry id and component entry id,
        // for example C,200,300, and collects the ids for one batched query.
        for (List<Object> grid : gridList) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);// 物料清单明细实体
            String sourcebill = (String) grid.get(4); // 来源单据类型
            List<Object> info = new ArrayList<>(3);
            if ("B".equals(sourcebill) || "C".equals(sourcebill)
					|| "H".equals(sourcebill) || "I".equals(sourcebill)) {
                sourcebillEntryName = "sumentry";
            } else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill)) {
                sourcebillEntryName = "oprentryentity";
            } else {
                sourcebillEntryName = "billentry";
            }
            // The source type string itself is the type part of the key, as it is stored on
            // backflush records.
            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
            Object stockentryid = stockEntry.getPkValue();
            info.add(sourcebillentry);
            info.add(sourcebillentryid);
            info.add(stockentryid);
			sourceBillEntrySet.add(sourcebillentry);
			sourceBillEntryidSet.add((Long)sourcebillentryid);
			stockEntryIdSet.add((Long)stockentryid);
			String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();
			res.put(idStr, null);
		}
		// 根据来源单分录ID、组件清单明细ID 、分录类型查询组件倒冲记录
		getBFResById(sourceBillEntrySet, sourceBillEntryidSet, stockEntryIdSet, res);

		// The second pass reads the header options and builds the values for each line.
		IDataModel model = this.getModel();
		String backflushflag = (String) model.getValue("backflushflag");
		// querynum caps the returned rows; the loop stops once it is reached, so later lines are
		// not examined.
		Integer querynum = (Integer) model.getValue("querynum");
		// 拼接缓存数据
		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1); // 物料清单明细实体
			DynamicObject stockDyObj = (DynamicObject) grid.get(2);
			BigDecimal canbfqty = (BigDecimal) grid.get(3); // 应倒冲数量
			String sourcebill = (String) grid.get(4); // 来源单据类型
            if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
                sourcebillEntryName = "sumentry";
            } else if ("D".equals(sourcebill)) {
                sourcebillEntryName = "outentryentity";
            } else if ("F".equals(sourcebill)) {
                sourcebillEntryName = "oprentryentity";
            } else {
                sourcebillEntryName = "billentry";
            }
            String sourcebillentry = sourcebill;
            Object sourcebillentryid = bill.get(sourcebillEntryName + ".id"); // 来源单据分录主键
            Object stockentryid = stockEntry.getPkValue(); // 组件清单明细主键
			String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();
			List<Object> list = res.get(idStr);
			// getBFResById has put a list under every line key, so list is set here. For fixed
			// quantity type B, the component's actual issue quantity replaces the value from that
			// list.
			BigDecimal actissueBFQty = (BigDecimal) list.get(0); // 已倒冲数量
			// 固定用量
			if ("B".equals(stockEntry.getString("qtytype"))) {
				// 取领料量
				actissueBFQty = stockEntry.getBigDecimal("actissueqty");
			}
			grid.add(actissueBFQty);
			// For example 10 due with 4 done gives a remainder of 6 and a ratio of 40.0000; 0 due
			// gives ratio 0, which avoids division by zero.
			BigDecimal unbfqty = canbfqty.subtract(actissueBFQty); // 未倒冲数量
			String closeRecordStatus = (String) list.get(1);
			boolean bfclose = false; // 倒冲关闭标识
			grid.add(bfclose);
			grid.add(unbfqty);
            // 应倒冲数量为0的情况处理
            if (BigDecimal.ZERO.compareTo(canbfqty) == 0) {
                grid.add(BigDecimal.ZERO);
            } else {
                // Scale 4 with rounding mode 4, half up, before the multiplication by 100.
                grid.add(actissueBFQty.divide(canbfqty,4,4).multiply(new BigDecimal(100)));// 领用百分比
            }
            // 倒冲状态：A-未倒冲、B-部分倒冲、C-已倒冲
            String bfflag = "";
            if (actissueBFQty.compareTo(BigDecimal.ZERO) == 0) {
                bfflag = "A";
            } else if (actissueBFQty.compareTo(canbfqty) < 0) {
                bfflag = "B";
            } else if (actissueBFQty.compareTo(canbfqty) == 0) {
                bfflag = "C";
			} else if (actissueBFQty.compareTo(canbfqty) > 0) {
				// 已倒冲数量大于应倒冲数量
				bfflag = "EE";
			}
			// A record status of CLOSED overrides the computed status.
			bfflag = "CLOSED".equals(closeRecordStatus) ? closeRecordStatus : bfflag;
            grid.add(bfflag);
            // Positions 10 and 11 hold the record's operator and operation time, shown as closer
            // and close time.
            grid.add(list.get(2));
            grid.add(list.get(3));

            // 明细过滤：按倒冲标识过滤；标识为关闭时过滤应倒冲数量不大于已倒冲数量的行；应倒冲与已倒冲数量都不大于0的行不显示
			boolean isDel = false;
			// For example flag C keeps only lines whose status is C, flag CLOSED also drops lines
			// with nothing remaining, and due 0 with done 0 is always dropped.
			if ((!"E".equals(backflushflag) && !backflushflag.equals(bfflag))
					|| ("CLOSED".equals(backflushflag) && canbfqty.compareTo(actissueBFQty) <= 0)
					|| (canbfqty.compareTo(BigDecimal.ZERO) <= 0 && actissueBFQty.compareTo(BigDecimal.ZERO) <= 0)) {
				isDel = true;
				logger.info("1231---canbfqty:" + canbfqty);
			}
			// 退料类来源按事务类型的退料倒冲参数过滤
			String entityKey = model.getDataEntityType().getName();
			// Return-type lines, meaning outsourced direction 1 in-bills and G returns, also need
			// return backflush on the transaction type and a non-fixed quantity type.
			if ("im_mdc_ombackflushform".equals(entityKey) && "A".equals(sourcebill)) {
				String bizdirection = bill.getString("invscheme.bizdirection");
				if ("1".equals(bizdirection)) {
					isDel = isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
				}
			} else if ("G".equals(sourcebill)) {
				isDel = isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
			}

			if (! isDel) {
				// 根据默认查询数量
				if (newGridList.size() < querynum) {
					// The size check guards the add, and the check after it ends the loop once the
					// cap is reached.
					newGridList.add(grid);
					logger.info("1258---newGridList add");
				}
			}
			if (newGridList.size() == querynum) {
				break;
			}
		}
		logger.info("---1263--- newGridList size:" + newGridList.size());
		return newGridList;
	}

	/**
	 * Returns true when the transaction type is missing, lacks returnbackflush or has it false, or
	 * when the component's quantity type is fixed B; otherwise it passes the incoming flag
	 * through, so it can only add a deletion.
	 */
	private boolean isDelByTransReturnBackFlushParam(DynamicObject stockDyObj, DynamicObject stockEntry, boolean isDel) {
		DynamicObject trans = stockDyObj.getDynamicObject("transactiontypeid");
		if (trans == null || (!trans.containsProperty("returnbackflush") || !trans.getBoolean("returnbackflush"))) {
			// 事务类型未启用退料倒冲
			isDel = true;
			logger.info("1250---组件清单.生产事务类型不满足条件");
		} else {
			String qtytype = stockEntry.getString("qtytype"); // 用量类型：A-损耗、B-固定
			if ("B".equals(qtytype)) { // 固定用量的跳过
				isDel = true;
				logger.info("1246---组件清单组件明细.用量类型=固定");
			}
		}
		return isDel;
	}

	/**
	 * Fills res with four values per key: quantity (0 at first), status, operator and operation
	 * time from im_mdc_backflushstock. Keys without a record get 0 and three nulls. The quantity
	 * is then taken from the form variant's getUnExistBFInfo result.
	 */
	private void getBFResById(Set<String> sourceBillEntrySet, Set<Long> sourceBillEntryidSet, Set<Long> stockEntryIdSet, Map<String, List<Object>> res) {
		QFilter filter = new QFilter("sourcebillentryid", "in", sourceBillEntryidSet);
		filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
		long start = System.currentTimeMillis();
		// Records are matched on entry ids only, and each record is filed under its own type, so
		// it only reaches a line whose key has the same type.
		DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backflushstock",
				"sourcebillentry,sourcebillentryid,stockentryid,bfstatus,opuser,optime", new QFilter[]{filter});
		logger.info("生产倒冲平台根据过滤条件查询组件倒冲信息，耗时：" + (System.currentTimeMillis() - start));

		for (DynamicObject bill : bills) {
			String sourcebillentry = bill.getString("sourcebillentry");
			String sourcebillentryid = bill.getString("sourcebillentryid");
			String stockentryid = bill.getString("stockentryid");
			String bfclose = bill.getString("bfstatus");
			Long opUser = bill.getLong("opuser");
			Date opTime = bill.getDate("optime");
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			// Order matters: index 0 quantity, 1 status, 2 operator, 3 time, read by position in
			// getStockBFInfo.
			List<Object> info = new ArrayList<>(2);
			info.add(BigDecimal.ZERO);
			info.add(bfclose);
			info.add(opUser);
			info.add(opTime);
			res.put(idStr, info);
        }
		// 找出不存在的倒冲记录
		List<String> entryIds = new ArrayList<>(16);
		// entryIds collects every key, not only those without a record, and all of them are passed
		// to getUnExistBFInfo.
		for (Map.Entry<String, List<Object>> resInfo: res.entrySet()) {
			String key = resInfo.getKey();
			List<Object> value = resInfo.getValue();
			entryIds.add(key);
			if (value == null) {
				List<Object> info = new ArrayList<>(2);
				info.add(BigDecimal.ZERO);
				info.add(null);
				info.add(null);
				info.add(null);
				res.put(key, info);
            }
		}

		String name = this.getModel().getDataEntityType().getName();
		// The outsourced and the other forms use different helpers for the quantity already
		// backflushed.
		if ("im_mdc_ombackflushform".equals(name)) {
			Map<String, List<Object>> unExistRes = OMStockBackFlushUtils.getUnExistBFInfo(entryIds);
			updateResClose(unExistRes, res);
		} else {
			Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(entryIds);
			updateResClose(unExistRes, res);
		}

	}

	/**
	 * Copies the first value, the quantity, from the helper's result into the matching res list; a
	 * key absent from res is stored with a null value.
	 */
	private void updateResClose(Map<String, List<Object>> existRes, Map<String, List<Object>> res) {
		for (Map.Entry<String, List<Object>> resInfo: existRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> value = resInfo.getValue();
			List<Object> list = res.get(key);
			if (res.get(key) != null && value != null) {
				list.set(0, value.get(0));
			}
			res.put(key, list);
		}
    }

    /**
     * Applies setNowBFnable to every row in init mode.
     */
    private void setNowBF() {
        this.getModel().beginInit();
        int num = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < num; i++) {
			this.setNowBFnable(i);
		}
        this.getModel().endInit();
    }

    /**
     * nowbfqty and qtyunit2nd are locked when the status is C or the row is closed. They are also
     * locked when the header auto backflush is off and the row's isbackflush is set. Otherwise
     * nowbfqty is editable, and qtyunit2nd only when the row has an auxiliary unit.
     */
    private void setNowBFnable(int index) {
        // 倒冲状态
        String bfflag = (String) this.getModel().getValue("bfflag", index);
        boolean bfclose = ((Boolean) this.getModel().getValue("bfclose", index));
        // 是否自动倒冲
		boolean isbackflush = ((Boolean) this.getModel().getValue("isbackflush", index));
		boolean autobackflush = ((Boolean) this.getModel().getValue("autobackflush"));// 自动倒冲
		if ("C".equals(bfflag) || bfclose) {
			this.getView().setEnable(Boolean.FALSE, index, "nowbfqty", "qtyunit2nd");
		} else if ((!autobackflush) && isbackflush) {// 非自动倒冲时，并且为自动倒冲的物料本次倒冲数量不可操作。
			this.getView().setEnable(Boolean.FALSE, index, "nowbfqty", "qtyunit2nd");
		} else {
			this.getView().setEnable(Boolean.TRUE, index, "nowbfqty");
			if (this.getModel().getValue("unit2nd", index) != null) {
				this.getView().setEnable(Boolean.TRUE, index, "qtyunit2nd");
			} else {
				this.getView().setEnable(Boolean.FALSE, index, "qtyunit2nd");
			}
		}
    }

    /**
     * Order list filter: the header org, plan status C and bill status C, plus a separate
     * condition on tree entry business status C or A. The header org must be set.
     */
    private List<QFilter> getBillFilter() {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        filter.and(new QFilter("treeentryentity.planstatus", "=", "C"));
        filter.and(new QFilter("billstatus", "=", "C"));
		filters.add(filter);
		// The status condition is a separate list element, combined with the first filter by the
		// list.
		QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", "C");
		bizFilter.or(new QFilter("treeentryentity.bizstatus", "=", "A"));
		filters.add(bizFilter);
		return filters;
	}

	/**
	 * Builds the query filter for one source type from the header. The org field, order-number
	 * path and date field depend on the type; type-specific status conditions follow, then audited
	 * status, optional numbers, dates and product. Last, extensions may add conditions.
	 */
	private QFilter getBFQFilter(String sourcebill) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String orderbillno = (String) this.getModel().getValue("orderbillno");
		String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
		List<String> orderbillnos = getBillnoList(orderbillno);
		List<String> sourceBillnoMains = getBillnoList(sourceBillnoMain);
		DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
		Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
		Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");

        String proOrgName = "";
        String orderName = "";
        String biztimeName = "biztime";
        if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
            proOrgName = "productionorg";
            orderName = "billentry.mainbillnumber";
        } else if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "sumentry.manufacturenun";
            biztimeName = "reportdate";
        } else if ("D".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "outentryentity.manufacturenun";
            biztimeName = "bizdate";
        } else if ("F".equals(sourcebill)) {
            proOrgName = "org";
            orderName = "mftentryseq.headbillno";
            biztimeName = "createtime";
		}
		// The org must be set; its primary key is read without a check.
		QFilter filter = new QFilter(proOrgName, "=", org.getPkValue());
		if ("A".equals(sourcebill)) {
			filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
			filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
			filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
			filter.and(new QFilter("billtype.billformid", "=", "im_mdc_mftmanuinbill"));
        } else if ("B".equals(sourcebill) || "C".equals(sourcebill)
				|| "H".equals(sourcebill) || "I".equals(sourcebill)) {
            filter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
			filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
		} else if ("D".equals(sourcebill)) {
			// Transfers need business type 1 and one of the six listed transfer types.
			filter.and(new QFilter("outentryentity.biztype", "=", "1"));
			Set<String> ferType = new HashSet<>(6);
			ferType.add("31");
			ferType.add("33");
			ferType.add("32");
			ferType.add("21");
			ferType.add("22");
			ferType.add("23");
			filter.and(new QFilter("outentryentity.transfertype", "in", ferType));
		} else if ("F".equals(sourcebill)) {
			// Tech outsourcing lines need operation status E, F or G.
			filter.and(new QFilter("oprentryentity.oprstatus", "in", new String[] {"E", "F", "G"}));
		} else if ("G".equals(sourcebill)) {
			filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
			filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
			filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
			filter.and(new QFilter("billtype.billformid", "=", "im_mdc_mftreturnbill"));
		}
		// Every type also needs bill status C.
		filter.and(new QFilter("billstatus", "=", "C"));
		if (! orderbillnos.isEmpty()) {
			filter.and(new QFilter(orderName, "in", orderbillnos));
		}
		if (! sourceBillnoMains.isEmpty()) {
			filter.and(new QFilter("billno", "in", sourceBillnoMains));
		}
		if (startdate != null && enddate != null) {
			// Half-open range: from the start date up to, but not including, the end date plus one
			// day; for example an end date of day 10 at midnight gives < day 11 at midnight.
			filter.and(new QFilter(biztimeName, "<", addTime(enddate, 1)));
            filter.and(new QFilter(biztimeName, ">=", startdate));
        }
        // The product condition uses the material field of each type's entry; G gets none.
        if (productidmain != null) {
            if ("A".equals(sourcebill)) {
                filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getPkValue()));
            } else if ("B".equals(sourcebill) || "C".equals(sourcebill)
					|| "H".equals(sourcebill) || "I".equals(sourcebill)) {
                filter.and(new QFilter("sumentry.materielmasterid", "=", productidmain.getPkValue()));
            } else if ("D".equals(sourcebill)) {
                filter.and(new QFilter("outentryentity.outprocessplan.material", "=", productidmain.getPkValue()));
            } else if ("F".equals(sourcebill)) {
                filter.and(new QFilter("material", "=", productidmain.getPkValue()));
            }
        }

		// 开放过滤扩展点
		PluginProxy<IBackFlushFormProvideQueryMapper> extPlugin = PluginProxy.create(null, IBackFlushFormProvideQueryMapper.class,
				"POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT", null);
		// Extensions receive the filter itself and the source type, and can add conditions to it.
		extPlugin.callReplace(mapper -> {
			mapper.provideQueryQFilter(this.getModel(), filter, sourcebill);
			return null;
		});

		return filter;
	}

	/**
	 * Splits a semicolon-separated string and drops empty pieces, for example A1;;B2; gives [A1,
	 * B2].
	 */
	private List<String> getBillnoList(String orderbillno) {
		String[] splits = orderbillno.split(";");
		List<String> orderbillnos = new ArrayList<>(splits.length);
		for (String split : splits) {
			if (!"".equals(split)) {
				orderbillnos.add(split);
			}
		}
		return orderbillnos;
	}

	/**
	 * Adds i days in the default calendar and time zone, keeping the time of day.
	 */
	private Date addTime(Date enddate, int i) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(enddate);
		calendar.add(Calendar.DATE, i);
		return calendar.getTime();
	}

	/**
	 * producedept is limited to the org's production departments when any exist; tracknumber needs
	 * track status 0 and enabled; wbs is handled by wbsBeforeF7Select. The first two also set
	 * isIncludeAllSub and single selection.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if ("producedept".equals(source)) {
			// 如果是生产部门字段
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Without an org, id 0 is passed to the department helper.
			Long orgId = 0L;
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}
			ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
			Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
			if (! idSet.isEmpty()) {
				showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
			}
			showParam.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			showParam.setMultiSelect(false);
		} else if ("tracknumber".equals(source)) {
			// 跟踪号
			QFilter qFilter = new QFilter("trackstatus", "=", "0");
			// The filter is added to the list's existing filters rather than replacing them.
			qFilter.and(new QFilter("enable", "=", "1"));
			ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
			showParam.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			showParam.setMultiSelect(false);// 设置非多选模式
			showParam.getListFilterParameter().getQFilters().add(qFilter);
		} else if ("wbs".equals(source)) {
			this.wbsBeforeF7Select(evt);
		}
	}

	/**
	 * 对wbs做限制，wbs只能选择项目中的任务
	 * @param e
	 */
	private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
		// With a project set, the list is limited to the WBS ids that BdWbsService queryBdWbs
		// returns for the project number. Without a project, the list is only set to single
		// selection.
		DynamicObject bdProject = (DynamicObject) this.getModel().getValue("projectmain");

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// An unsuccessful reply shows its errorMsg, and entries without wbsId are skipped.
		if (bdProject != null) {
			String projectNumber = bdProject.getString("number");
			ArrayList<Long> idList = new ArrayList<>();
			// 调用服务根据项目编号查询wbs
			Map<String, Object> resultMap;
			try {
				resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService",
						"queryBdWbs", new Object[] {projectNumber, null, null, null, null});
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
				// Any exception is only logged, and the filter is still applied with the ids
				// collected so far.
				logger.error(ResManager.loadKDString("wbs服务调用失败。", "MftBackFlushEdit_21", "scmc-mm-mdc"));
			}
			// setFilter applies the id filter to the list parameter; an empty id list is still
			// applied.
			QFilter qFilter = new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		showParameter.setMultiSelect(false);// 设置非多选模式
	}

	/**
	 * Opens the bill behind an order number or source bill number. The entity comes from the row's
	 * sourcebillentry type and the form variant, and the first key found for that number opens.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
		String entityKey = this.getModel().getDataEntityType().getName();
		if ("orderno".equals(key) || "sourcebillno".equals(key)) {
			String entity = "";
			// The row's sourcebillentry holds the source type letter, written from index 4 of the
			// line when rows are inserted.
			String sourcebillType = (String) this.getModel().getValue("sourcebillentry", event.getRowIndex());
			String billno = (String) this.getModel().getValue(key, event.getRowIndex());
			if ("orderno".equals(key)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_mftorder";
				} else if ("im_mdc_propbackflushform".equals(entityKey)) {
					entity = "prop_mftorder";
				} else {
					entity = "pom_mftorder";
				}
            } else if ("sourcebillno".equals(key) && "A".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "im_mdc_omcmplinbill";
				} else {
					entity = "im_mdc_mftmanuinbill";
				}
            } else if ("sourcebillno".equals(key) && "B".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_processreport";
				} else {
					entity = "pom_mftorderreport";
				}
            } else if ("sourcebillno".equals(key) && "C".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_processreport";
				} else {
					entity = "sfc_processreportbill";
				}
            } else if ("sourcebillno".equals(key) && "D".equals(sourcebillType)) {
				if (! "im_mdc_ombackflushform".equals(entityKey)) {
					entity = "sfc_protransferbill";
				}
            } else if ("sourcebillno".equals(key) && "F".equals(sourcebillType)) {
                if (! "im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "sfc_manftech";
                }
            } else if ("sourcebillno".equals(key) && "G".equals(sourcebillType)) {
                if (! "im_mdc_ombackflushform".equals(entityKey)) {
                    entity = "im_mdc_mftreturnbill";
                }
            } else if ("sourcebillno".equals(key) && "H".equals(sourcebillType)) {
                //来源单据为资产订单汇报单
                entity = "prop_mftorderreport";
            } else if ("sourcebillno".equals(key) && "I".equals(sourcebillType)) {
                entity = "prop_processreportbill";
            }
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] {new QFilter("billno", "=", billno)}, null, -1);

			// A number with no match opens nothing.
			if (pkIds != null && pkIds.size() > 0) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entity, pkIds.get(0));
				this.getView().showForm(showParameter);
			}
		}
	}

	/**
	 * Opens im_mdc_backflushpro floating, with the operation key in its params; its close arrives
	 * in closedCallBack as progressbarap.
	 */
	private void start(String opKey) {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "im_mdc_backflushpro");
		para.put("opKey", opKey);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(showParameter);
	}

	/**
	 * lock is the enable value: FALSE disables every key in buttons and TRUE enables them.
	 */
	private void setButtonEnable(Boolean lock) {
		Arrays.stream(buttons).forEach(button -> {
			this.getView().setEnable(lock, button);
		});
	}

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes on this platform form.
        e.setCheckDataChange(false);
    }

	/**
	 * Component lines are looked up only for the source types each form supports: all of A to G on
	 * the production form, A/H/I/G on the asset form and A/B/C on the outsourced form. Lines of
	 * other types get no material.
	 */
	private List<Map<Object, DynamicObject>> getMaterialInfoData(List<List<Object>> gridList, Map<Long, Long> stockMaterialMap,
																											Map<Long, Long> stockMaterialInfoMap, String entitynum){
		// Groups component entry ids by form variant and queries each variant's component list
		// entity. Only if both id maps are non-empty does it load bd_material and
		// bd_materialmftinfo from cache, returning them as a two-element list with masters first.
		List<Map<Object, DynamicObject>> resultList = new ArrayList<>(2);
		Set<Long> stockEntrySet = new HashSet<>(16);
        Set<Long> propStockEntrySet = new HashSet<>(16);
        Set<Long> omStockEntrySet = new HashSet<>(16);
        Set<String> typeSet = Sets.newHashSet("A", "B", "C", "D", "E", "F", "G");
        Set<String> proptypeSet = Sets.newHashSet("A", "H", "I", "G");
        Set<String> omtypeSet = Sets.newHashSet("A", "B", "C");
        for (List<Object> grid : gridList) {
            DynamicObject stockEntry = (DynamicObject) grid.get(1);// 物料清单明细实体
            String sourcebill = (String) grid.get(4); // 来源单据类型
            Long entryid = (Long) stockEntry.getPkValue();
            if ("im_mdc_ombackflushform".equals(entitynum) && omtypeSet.contains(sourcebill)) {
                omStockEntrySet.add(entryid);
            } else if ("im_mdc_propbackflushform".equals(entitynum) && proptypeSet.contains(sourcebill)) {
                propStockEntrySet.add(entryid);
            } else if ("im_mdc_backflushform".equals(entitynum) && typeSet.contains(sourcebill)) {
                stockEntrySet.add(entryid);
            }
        }
		if (! stockEntrySet.isEmpty()) {
			this.queryMaterialData(stockEntrySet, "pom_mftstock", stockMaterialMap, stockMaterialInfoMap);
		}
		if (! omStockEntrySet.isEmpty()) {
			this.queryMaterialData(omStockEntrySet, "om_mftstock", stockMaterialMap, stockMaterialInfoMap);
		}
        if (! propStockEntrySet.isEmpty()) {
            this.queryMaterialData(propStockEntrySet, "prop_mftstock", stockMaterialMap, stockMaterialInfoMap);
        }
		logger.info("getMaterialInfoData---stockMaterialMap--" + stockMaterialMap);
		logger.info("getMaterialInfoData---stockMaterialInfoMap--" + stockMaterialInfoMap);
		// Either map empty leaves the result list empty, and batchInsertEntry then adds no rows.
		if (!stockMaterialMap.isEmpty() && !stockMaterialInfoMap.isEmpty()) {
			List<Long> materialList = new ArrayList<>(stockMaterialMap.values());
			List<Long> materialInfoList = new ArrayList<>(stockMaterialInfoMap.values());
			QFilter materialqf = new QFilter("id", "in", materialList);
			QFilter materialInfoqf = new QFilter("id", "in", materialInfoList);
			Map<Object, DynamicObject> masterMap = BusinessDataServiceHelper.loadFromCache("bd_material", materialqf.toArray());
			Map<Object, DynamicObject> materialmftinfoMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", materialInfoqf.toArray());
			resultList.add(masterMap);
			resultList.add(materialmftinfoMap);
		}
		return resultList;
	}


	/**
	 * Maps each component entry id to its master material id and its manufacturing-info material
	 * id; a later row for the same entry id overwrites the earlier one.
	 */
	public void queryMaterialData(Set<Long> stockEntrySet, String entitynum, Map<Long, Long> stockMaterialMap,
								  Map<Long, Long> stockMaterialInfoMap) {
		QFilter[] qFilters = new QFilter[]{new QFilter("stockentry.id", "in", stockEntrySet)};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_pom_mftstock", entitynum, "stockentry.id,stockentry.materialid,stockentry.materielmasterid", qFilters, null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long stockid = next.getLong("stockentry.id");
				Long materialid = next.getLong("stockentry.materialid");
				Long materielmasterid = next.getLong("stockentry.materielmasterid");
				stockMaterialMap.put(stockid,materielmasterid);
				stockMaterialInfoMap.put(stockid,materialid);
			}
		}
	}

	/**
	 * 按应用参数“按库存数量倒冲”设置字段默认值，为false时不勾选且不可编辑
	 */
	private void setBfQtyDefaultAndEnable() {
		// Reads the bfinvqty app parameter of the header org under the form variant's app id, then
		// sets bfinvqty and its editability from it. The outsourced form returns early. A missing
		// or false parameter unticks and locks the field. An entity not listed keeps appId empty
		// and is still queried.
		Long orgId = (Long)this.getModel().getValue("org_id");
		String entityName = this.getModel().getDataEntityType().getName();
		String appId = "";
		if ("im_mdc_ombackflushform".equals(entityName)) {
			// 委外生产倒冲单
			appId = "1/OY+A2+47UY";
		} else if ("im_mdc_backflushform".equals(entityName)) {
			// 物料生产倒冲单
			appId = "064+TL0DU6T9";
		} else if ("im_mdc_propbackflushform".equals(entityName)) {
			// 资产生产倒冲单
			appId = "4+6BUQ6OXI8F";
		}
		// 委外生产倒冲单不处理
        if ("1/OY+A2+47UY".equals(appId)){
            // The outsourced form keeps bfinvqty as it is.
            return;
        }
		Map<String, Object> appParameterMap = AppParameterUtils.getAppParameterMap(appId, orgId);
		Boolean sysBfInvQty = (Boolean) appParameterMap.get("bfinvqty");
		// Only an explicit true ticks bfinvqty and makes it editable.
		if (sysBfInvQty != null && sysBfInvQty) {
			this.getModel().setValue("bfinvqty", true);
			this.getView().setEnable(Boolean.TRUE, "bfinvqty");
		} else {
			this.getModel().setValue("bfinvqty", false);
			this.getView().setEnable(Boolean.FALSE, "bfinvqty");
		}
	}


	/**
	 * Parses yyyy-MM-dd text. Empty text gives null, and unparseable text throws KDBizException
	 * with a localized message. A new SimpleDateFormat is created on each call, so no formatter
	 * instance is shared.
	 */
	private Date parseDate(String dateStr) {
		if (StringUtils.isEmpty(dateStr)) {
			return null;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sd.parse(dateStr);
			return date;
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员。","ImBillEditPlugin_10","scmc-im-formplugin"));
		}
	}
}
