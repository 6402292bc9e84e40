/*
 * Runs one of four background operations on a back-flush difference-share bill, chosen by the
 * operate key: splitting each selected inventory difference row over matching production stock
 * rows, undoing that split, turning the split rows into pick and return bills, and deleting those
 * bills again. Progress, counts and errors go back to the calling page through a PageCache keyed
 * by pageId, and the long loops poll the "opProgressStop" flag there so the user can stop a run.
 * The share path collects stock rows in getStockMap and getrowMap, totals them per difference row
 * in getDiffStockTotal, and writes detail rows with batch SQL in calDiffShare inside one new
 * transaction. The generate path groups the saved detail rows and pushes them in batches through
 * conversion rules. It then fills in the target bills in handleTarget, saves, submits and audits
 * them, and writes the assigned quantities back onto the difference-share bill.
 */
package kd.scmc.im.opplugin.mdc.backdiffshare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.common.mdc.helper.BackDiffSharePickQtyExtHelper;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftouttpl.BackDiffShareUtil;
import kd.scmc.im.opplugin.mdc.utils.BackDiffShareAuxMatchUtil;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 差异分摊后台任务
 * 执行分摊、取消分摊、生成及取消生成领退料单；
 *
 */
public class MyTaskBackDiffShare implements Runnable {

	private static final String Long = null;
	private static Log logger = LogFactory.getLog(MyTaskBackDiffShare.class);
	/**
	 * Request context of the thread that built the task; run installs a copy of it on the worker
	 * thread before any service call.
	 */
	private RequestContext rc;
	/**
	 * Key of the PageCache shared with the calling page; progress ("opProgressPro"), counts, the
	 * stop flag and exception text are all exchanged under it.
	 */
	private String pageId;
	/**
	 * Selected rows of the difference-share bill; calDiffShare writes waitsharenum and sharestatus
	 * onto these objects, and updateInvEntity copies those values onto the loaded bill.
	 */
	private  List<DynamicObject> selectInv;
	/**
	 * Selected production rows; only their billentry1.orderentryid and billentry1.inbasenum are
	 * read, to give the base quantity shared per production order entry.
	 */
	private List<DynamicObject> selectMft;
	/**
	 * Static, so every task instance shares it: a base-currency cache keyed by org id that is
	 * filled by getCurrencyData and emptied at the start of each generate run.
	 */
	private static Map<Long,DynamicObject> orgCurrencyMap = new HashMap<>(16);
	//库存组织
	private Object orgid ;
	/**
	 * Production org passed to the constructor as org; it is written as the org of the detail
	 * header and of the share log.
	 */
	private Object mftOrg;
	/**
	 * Id of the difference-share bill; besides being passed through doTask, updatePushInvEntity
	 * reads this field directly.
	 */
	private Object diffshareid;
	private String operateKey;
	private String pagecachebfinvqty;
	//供应链参数INV0009
	private boolean  onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
	
	/**
	 * Only stores the arguments; orgid is the inventory org that stock rows are filtered on by
	 * supply org, and org is the production org kept as mftOrg.
	 */
	public MyTaskBackDiffShare(RequestContext rc, String pageId,String operateKey,List<DynamicObject> selectInv,
			List<DynamicObject> selectMft,Object orgid,Object diffshareid,Object org) {
		super();
		this.rc = rc;
		this.pageId = pageId;
		this.operateKey=operateKey;
		this.selectInv=selectInv;
		this.selectMft=selectMft;
		this.orgid=orgid;
		this.diffshareid=diffshareid;
		this.mftOrg=org;
	}


	/**
	 * Any exception thrown by doTask ends the task here; its text is put under "bfexception" in
	 * the page cache instead of propagating to the executor.
	 */
	@Override
	public void run() {
		RequestContext.copyAndSet(rc);
		try {
			doTask();
		} catch (Exception e) {
			PageCache pageCache = new PageCache(pageId);
			pageCache.put("bfexception", e.toString());
		}

	}
	
	/**
	 * Dispatches on the operate key; a key other than the four handled ones does nothing and sets
	 * no progress.
	 */
	private void doTask() {
		
		List<DynamicObject> selectInvDyms=selectInv;
		List<DynamicObject> selectMftDyms=selectMft;
		Object invorgid=orgid;
		Object mftorg=mftOrg;
		Object diffsharepkid=diffshareid;
		String opKey=operateKey;
		logger.info("opreationKey:---------------");
		logger.info(opKey);
		// For a share run, the entered base quantity is keyed by production order entry id; if two
		// selected rows carry the same order entry id, the later row's quantity is kept.
		if ("bfshare".equals(opKey)) {
			Set<Long> orderentryIdSet = new HashSet<>(selectMftDyms.size());
			Map<Long,BigDecimal> mftOrderBaseNum = new HashMap<>(selectMftDyms.size());
			Map<String,Object> shareMap = getDiffShareNo(diffsharepkid);
			for (DynamicObject rowdata : selectMftDyms) {
				Long pkValue = rowdata.getLong("billentry1.orderentryid");
				BigDecimal inbasenum = rowdata.getBigDecimal("billentry1.inbasenum");
				orderentryIdSet.add(pkValue);
				mftOrderBaseNum.put(pkValue, inbasenum);
			}
			QFilter filter = new QFilter("orderentryid","in",orderentryIdSet);
			// Stock entries flagged as allowing negative quantities never take part in the share.
			filter.and(new QFilter("stockentry.iscannegative","=",false));
			//格式：单位ID--精度@@精度类型
			Map<String,String> baseUnitData = getMeasureunitData();
			Map<Long, List<Map<String,Object>>> stockMap = getStockMap(filter,mftOrderBaseNum,invorgid,baseUnitData,shareMap);
			// The share, the bill row update and the log run in a new transaction that is marked
			// for rollback if any step throws, and the exception is rethrown so run records it.
			TXHandle h = TX.requiresNew("doTaskDiffShare");
			try {
				int seqindex=calDiffShare(stockMap,baseUnitData,selectInvDyms,mftorg,diffsharepkid,shareMap);
				// seqindex counts the detail rows written, so zero means no difference row matched
				// a stock row, and then neither the bill nor the log is touched.
				if(seqindex>0){
					updateInvEntity(selectInvDyms,diffsharepkid,Boolean.TRUE);
					insertDiffShareLog(selectInvDyms,mftorg,diffsharepkid);
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			} finally {
				if (h != null) {
					h.close();
				}
			}
		} else if ("unbfshare".equals(opKey)) {
			unbfshareInv(selectInvDyms,diffsharepkid);
		} else if("generate".equals(opKey)) {
			// Emptying the static currency cache makes this run load base currencies afresh.
			orgCurrencyMap.clear();
			generateMftProOrder(selectInvDyms,diffsharepkid,invorgid,mftorg);
		} else if("ungenerate".equals(opKey)) {
			ungenerateMftProOrder(selectInvDyms,diffsharepkid);
		}
	}
	
	
	/**
	 * 删除领料单、退料单
	*/
	private void ungenerateMftProOrder(List<DynamicObject> selectInvDyms, Object diffsharepkid) {
		
		// The detail header is found by the difference-share bill id; when there is none, only
		// progress 100 is reported.
		DynamicObject detailDym =  BusinessDataServiceHelper.loadSingle("im_mdc_diffsharedetail","id",new QFilter[] {
				new QFilter("diffshareid", QCP.equals, NumberUtils.toLong(diffsharepkid.toString()))});
		PageCache pageCache = new PageCache(pageId);
		// Counter of deleted bills kept in a distributed cache, keyed per page so each
		// ungenerate run uses its own key. It is reset to 0 here.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ungenerate");
		
		// unAduitOrderInfo adds each batch's count of deleted bills to this value, and it is
		// compared with totaNum once all batches are done.
		cache.put("backflushlog" + pageId, "0");
		if (detailDym!=null) {
			Map<Long, BigDecimal> resultMap = new HashMap<Long, BigDecimal>();
			Long detailPkid = detailDym.getLong("id");
			Set<Long> auditPickPkIds = new HashSet<>(16);
			Set<Long> auditReturnPkIds = new HashSet<>(16);
			Map<Long, String> auditDataMap = new HashMap<Long, String>(16);
			int unAuditIndex = 0;
			
			int batchSize = 50;
			// Generated bills are found through the return-order entity by their source bill id;
			// billtype.billformid then decides whether each one is handled as a return or a pick
			// bill.
			QFilter qmftProorder = new QFilter("billentry.srcbillid", QCP.equals, detailPkid);
			DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftreturnorder","id,billtype.billformid",qmftProorder.toArray());
			for (DynamicObject load1 : query) {
				auditDataMap.put(load1.getLong("id"), load1.getString("billtype.billformid"));
			}
			// Nothing was generated from this header, so the method returns here without setting
			// progress to 100.
			if (auditDataMap.isEmpty()) {
				return;
			}
			int totaNum = auditDataMap.size();
			logger.info("unAduitOrderInfo-----totaNum-----"+totaNum);
			for (Entry<Long, String> mapEntry : auditDataMap.entrySet()) {
				String entityType=mapEntry.getValue();
				Long key= mapEntry.getKey();
				// Ids whose form id is neither of the two names are counted in totaNum but put in
				// neither batch.
				if ("im_mdc_mftreturnorder".equals(entityType)) {
					auditReturnPkIds.add(key);
				}else if ("im_mdc_mftproorder".equals(entityType)) {
					auditPickPkIds.add(key);
				}
				// A batch of 50 ids is sent as soon as a set reaches a multiple of batchSize, and
				// a fresh set starts; ids left over are sent after the loop.
				if (auditReturnPkIds.size()>0 && auditReturnPkIds.size() % batchSize == 0) {
					unAuditIndex++;
					logger.info("unAduitOrderInfo---im_mdc_mftreturnorder--unAuditIndex-----"+unAuditIndex);
					unAduitOrderInfo(unAuditIndex,cache,resultMap,auditReturnPkIds,"im_mdc_mftreturnorder");
					auditReturnPkIds = new HashSet<>(20);
				}
				if (auditPickPkIds.size()>0 && auditPickPkIds.size() % batchSize == 0) {
					unAuditIndex++;
					logger.info("unAduitOrderInfo---im_mdc_mftproorder--unAuditIndex---11--"+unAuditIndex);
					unAduitOrderInfo(unAuditIndex,cache,resultMap,auditPickPkIds,"im_mdc_mftproorder");
					auditPickPkIds = new HashSet<>(16);
				}
				// Progress estimate: with totaNum 120 and two batches done, picksize is 100 and
				// progress is 83; if unAuditIndex*50 would pass the total, one batch is taken off.
				int picksize = unAuditIndex * batchSize;
				if(picksize > totaNum){
					picksize = (unAuditIndex-1) * batchSize;
				}
				pageCache.put("opProgressPro", String.valueOf(picksize * 100 / totaNum));
				if (isStop(pageId)) {
					return;
				}
			}
			// Leftover pick bills are handled before leftover return bills.
			if (!auditPickPkIds.isEmpty()) {
				unAuditIndex++;
				logger.info("unAduitOrderInfo--im_mdc_mftproorder---unAuditIndex---22--"+unAuditIndex);
				unAduitOrderInfo(unAuditIndex,cache,resultMap,auditPickPkIds,"im_mdc_mftproorder");
			}
			if (!auditReturnPkIds.isEmpty()) {
				logger.info("unAduitOrderInfo---im_mdc_mftreturnorder--unAuditIndex-----"+unAuditIndex);
				unAuditIndex++;
				unAduitOrderInfo(unAuditIndex,cache,resultMap,auditReturnPkIds,"im_mdc_mftreturnorder");
			}
			int picksize = unAuditIndex * batchSize;
			if(picksize > totaNum){
				picksize = (unAuditIndex-1) * batchSize;
			}
			pageCache.put("opProgressPro", String.valueOf(picksize * 100 / totaNum));
			if (isStop(pageId)) {
				return;
			}
			
			// resultMap holds the detail entry ids of bills that were unaudited and not left
			// behind by a failed delete; the actual share quantity of those detail rows is summed
			// per difference-share row.
			if (!resultMap.isEmpty() && resultMap.size()>0) {
				String sqlId = BackDiffShareUtil.getSqlId(resultMap);
				Map<Long,BigDecimal> updateDiffMap = new HashMap<>();
				// The id list comes from BackDiffShareUtil.getSqlId and is put straight into the
				// SQL text.
				String sql ="select factsharenum,fshdiffshareid from t_im_mdc_shdifsharedetail where fentryid in ("+sqlId+")";
				DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", new DBRoute("scm"), sql);
				try {
					for (Row row : queryMainData) {
						Long diffshareid = row.getLong("fshdiffshareid");
						// Worked sum: detail rows of difference row 7 with factsharenum 3 and 2
						// give 5 in updateDiffMap.
						if(updateDiffMap.containsKey(diffshareid)){
							BigDecimal actnum = updateDiffMap.get(diffshareid);
							updateDiffMap.put(diffshareid, actnum.add(row.getBigDecimal("factsharenum")));
						}else{
							updateDiffMap.put(diffshareid, row.getBigDecimal("factsharenum"));
						}
					}
				} finally {
					if (queryMainData != null) {
						queryMainData.close();
					}
				}
				Boolean updateFlag=Boolean.FALSE;
				// updateFlag becomes true only when the deleted count equals every bill found and
				// no bill still points back at the detail header.
				Integer sucInt = cache.get("backflushlog" + pageId)==null?0:Integer.valueOf((String)cache.get("backflushlog" + pageId));
				if(sucInt.intValue()==totaNum){
					QFilter sProorder = new QFilter("billentry.srcbillid", QCP.equals, detailPkid);
					DynamicObjectCollection squery = QueryServiceHelper.query("im_mdc_mftreturnorder","id",sProorder.toArray());
					if (squery.isEmpty()) {
						updateFlag=Boolean.TRUE;
					}
				}
				long startTimeMillis = System.currentTimeMillis();
				logger.info("unAduitOrderInfo--updatePushInvEntity---start-----"+startTimeMillis);
				// flag FALSE makes updatePushInvEntity subtract these quantities from the assigned
				// amounts.
				updatePushInvEntity(updateDiffMap,Boolean.FALSE,updateFlag);
				long endTimeMillis = System.currentTimeMillis();
				logger.info("unAduitOrderInfo--updatePushInvEntity---endTime------"+endTimeMillis);
				logger.info("unAduitOrderInfo---updatePushInvEntity-----totaltime--"+(endTimeMillis-startTimeMillis));
				pageCache.put("backflushnum", Integer.toString(totaNum));
			}
		}
		pageCache.put("opProgressPro", "100");
	}
	

	/**
	 * Unaudits and then deletes one batch of generated bills of entityName; pageCache here is the
	 * distributed cache that holds the deleted-bill counter. Ids that fail to unaudit or to delete
	 * get status "C" and a message through BackDiffShareUtil. Detail entries of deleted bills are
	 * added to resultMap, which is shared across batches. An exception marks every id still in the
	 * batch set with status "C" and is not rethrown.
	 */
	private void unAduitOrderInfo(int index, DistributeSessionlessCache pageCache,
			Map<Long, BigDecimal> resultMap, Set<Long> auditPickPkIds,String entityName) {
		try {
			long startTimeMillis = System.currentTimeMillis();
			logger.info("unAduitOrderInfo---start-----"+startTimeMillis);
			logger.info("unAduitOrderInfo---start--index---"+index);
			Set<Long> deleteErrorSet = new HashSet<>(16);
			OperateOption option = StockBackFlushUtils.getOperateOption();
			if (!auditPickPkIds.isEmpty()) {
				//反审核领退料单
				OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, auditPickPkIds.toArray(), option);
				List<Object> unAuditSuccessIds = unAuditResult.getSuccessPkIds();
				logger.info("unAduitOrderInfo---unAuditSuccessIds.size---"+unAuditSuccessIds.size());
				// removeAll changes the caller's set, so from here on it holds only the ids whose
				// unaudit failed.
				if (unAuditSuccessIds.size() < auditPickPkIds.size()) {
					auditPickPkIds.removeAll(unAuditSuccessIds);
					logger.info("反审核失败："+auditPickPkIds.toArray()+getErrDetail(unAuditResult));
					Map<Long, BigDecimal> errorPickMap = BackDiffShareUtil.getupdateDetailMap(auditPickPkIds);
					BackDiffShareUtil.updateDetailMsg("C",errorPickMap,auditPickPkIds,String.format(ResManager.loadKDString("反审核失败，%s","MyTaskBackDiffShare_26", "scmc-mm-mdc"), getErrDetail(unAuditResult)));
				}
				if (!unAuditSuccessIds.isEmpty()) {
					Set<Long> unAuditSuccessSet = new HashSet<>(16);
					for (Object pkid : unAuditSuccessIds) {
						Long delid = (Long)pkid;
						unAuditSuccessSet.add(delid);
					}
					// The detail map is built from the unaudited ids before any of them is
					// deleted.
					Map<Long, BigDecimal> unAuditSuccessPickMap = BackDiffShareUtil.getupdateDetailMap(unAuditSuccessSet);
					//删除领退料单
					OperationResult  delResult = OperationServiceHelper.executeOperate("delete", entityName, unAuditSuccessIds.toArray(), option);
					List<Object> delSuccessPkIds = delResult.getSuccessPkIds();
					logger.info("unAduitOrderInfo---delSuccessPkIds.size---"+delSuccessPkIds.size());
					Map<Long, BigDecimal> errorDeleteMap = new HashMap<>(20);

					// The ids left in unAuditSuccessIds after removeAll are the bills that were
					// unaudited but not deleted.
					if (delSuccessPkIds.size() < unAuditSuccessIds.size()) {
						unAuditSuccessIds.removeAll(delSuccessPkIds);
						if (!unAuditSuccessIds.isEmpty()) {
							for (Object pkid : unAuditSuccessIds) {
								Long longid=(Long)pkid;
								deleteErrorSet.add(longid);
							}
							errorDeleteMap = BackDiffShareUtil.getupdateDetailMap(deleteErrorSet);
							logger.info("删除"+entityName+"失败："+deleteErrorSet.toArray()+getErrDetail(delResult));
							BackDiffShareUtil.updateDetailMsg("C",errorDeleteMap,deleteErrorSet,String.format(ResManager.loadKDString("删除失败，%s","MyTaskBackDiffShare_27", "scmc-mm-mdc"), getErrDetail(delResult)));
						}
					}
					// When some deletes failed, their entries are kept out of resultMap; otherwise
					// every unaudited entry goes in.
					if (!errorDeleteMap.isEmpty()) {
						for (Entry<Long, BigDecimal> eemap : unAuditSuccessPickMap.entrySet()) {
							Long ekey = eemap.getKey();
							if(!errorDeleteMap.containsKey(ekey)) {
								resultMap.put(ekey, eemap.getValue());
							}
						}
					}else {
						resultMap.putAll(unAuditSuccessPickMap);
					}
					
					//如果已删除的记录大于0
					if (!delSuccessPkIds.isEmpty()) {
						Set<Long> delSuccessSet = new HashSet<>(16);
						for (Object pkid : delSuccessPkIds) {
							Long longid=(Long)pkid;
							delSuccessSet.add(longid);
						}
						// resultMap may already hold entries from earlier batches, and it is
						// passed together with only this batch's deleted ids.
						BackDiffShareUtil.updateDetailMsg("A",resultMap,delSuccessSet,ResManager.loadKDString("取消生成成功。","MyTaskBackDiffShare_0", "scmc-mm-mdc"));
						// Adds this batch's deletions to the per-page counter that
						// ungenerateMftProOrder later compares with the total.
						Integer sucNum = pageCache.get("backflushlog" + pageId)==null?0:Integer.valueOf((String)pageCache.get("backflushlog" + pageId));
						pageCache.put("backflushlog" + pageId, Integer.toString(sucNum+delSuccessSet.size()));
					}
				}
			}
			long endTimeMillis = System.currentTimeMillis();
			logger.info("unAduitOrderInfo---endTime------"+endTimeMillis);
			logger.info("unAduitOrderInfo---index------"+index);
			logger.info("unAduitOrderInfo------totaltime--"+(endTimeMillis-startTimeMillis));
			
		} catch (Exception e1) {
			logger.info("unAduitOrderInfo---error------"+e1.getMessage());
			logger.info("unAduitOrderInfo---error------"+e1);
			// By now the set may hold only the ids whose unaudit failed, so only those get the
			// error message.
			if(!auditPickPkIds.isEmpty()){
				Map<Long, BigDecimal> updatePickMap1 = BackDiffShareUtil.getupdateDetailMap(auditPickPkIds);
				BackDiffShareUtil.updateDetailMsg("C",updatePickMap1,auditPickPkIds,e1.getMessage()==null?e1.toString():e1.getMessage());
			}
		}
	}


	/**
	 * Turns saved detail rows into pick bills (positive actsharenum) or return bills (negative
	 * actsharenum); rows with zero get no bill. Rows are pushed in batches of pushnum rows, or 500
	 * when pushnum is 0 or the bill is not found. The pushed bills are then saved, submitted and
	 * audited by pushTargetAudit, and the quantities of audited entries are rolled up per
	 * difference-share row and written back with updatePushInvEntity.
	 */
	private void generateMftProOrder(List<DynamicObject> selectInvDyms, Object diffsharepkid, Object invorgid, Object mftorg){
		Map<Long, DynamicObject> stockFeedMap = new HashMap<Long, DynamicObject>();
		Map<Long, DynamicObject> stockReturnMap = new HashMap<Long, DynamicObject>();
		PageCache pageCache = new PageCache(pageId);
		int batchSize = 500;
		int numInt=0;
		Map<String,Object> shareMap = getDiffShareNo(diffsharepkid);
		// A non-zero pushnum on the bill replaces the default; with pushnum 200, every 200th row
		// of one sign triggers a push.
		if(!shareMap.isEmpty() && !"0".equals(shareMap.get("pushnum").toString())){
			batchSize = NumberUtils.toInt(shareMap.get("pushnum").toString());
		}
		QFilter qf = new QFilter("diffshareid", QCP.equals, NumberUtils.toLong(diffsharepkid.toString()));
		// Only the first detail header loaded is used.
		DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_diffsharedetail",getDiffsharedetailSql(),new QFilter[] {qf});
		if(load!=null && load.length>0){
			DynamicObject diffdetail = load[0];
			Object detailid = diffdetail.getPkValue();
			DynamicObjectCollection detailEntry = diffdetail.getDynamicObjectCollection("billentry2");
			// Maps detail entry id to difference-share row id, so that audited entries can be
			// rolled up later.
			Map<Long,Long> detialEntryIdMap = getDetailEntryIdMap(detailEntry);
			// numInt, the number of detail rows not in status "A", is the total for progress and
			// for backflushnum.
			numInt = getDetailEntryNum(detailEntry);
			long startTimeMillis = System.currentTimeMillis();
			logger.info("generateMftProOrder---start---getshareDetail---"+startTimeMillis);
			Map<Long, List<DynamicObject>> pushMap = getGroupDiffShareDetail(diffdetail);
			long endTimeMillis = System.currentTimeMillis();
			logger.info("generateMftProOrder---endTime---getshareDetail---"+endTimeMillis);
			logger.info("generateMftProOrder---getshareDetail---totaltime--"+(endTimeMillis-startTimeMillis));
			
			List<DynamicObject> pushReturnTarget = new ArrayList<>(10);
			List<DynamicObject> pushPickTarget =  new ArrayList<>(10);
			List<Map<String,Object>> result =  new ArrayList<>(numInt);
			int indexpush=0;
			// The sign maps are emptied at the end of each group, so one push batch never holds
			// rows of two difference-share rows.
			for (Entry<Long, List<DynamicObject>> subMap : pushMap.entrySet()) {
				List<DynamicObject> sValue = subMap.getValue();
				
				for (DynamicObject dentry : sValue) {
					BigDecimal actsharenum = dentry.getBigDecimal("actsharenum");
					if(actsharenum.compareTo(BigDecimal.ZERO)<0){
						stockReturnMap.put((Long)dentry.getPkValue(), dentry);
					}else if(actsharenum.compareTo(BigDecimal.ZERO)>0){
						stockFeedMap.put((Long)dentry.getPkValue(), dentry);
					}
					// The map is cleared after every push, so the size is a multiple of batchSize
					// only when it equals batchSize.
					if (stockReturnMap.size()>0 && stockReturnMap.size()%batchSize==0) {
						indexpush++;
						try{
							startTimeMillis = System.currentTimeMillis();
							logger.info("generateMftProOrder---start---push退料111---"+indexpush+"---"+startTimeMillis);
							List<DynamicObject> autoBackFlushStock = autoBackFlushStock(stockReturnMap,"im_mdc_mftreturnorder",detailid,shareMap);
							pushReturnTarget.addAll(autoBackFlushStock);
							endTimeMillis = System.currentTimeMillis();
							logger.info("generateMftProOrder---end---push退料111---"+indexpush+"---"+endTimeMillis);
							logger.info("generateMftProOrder---end---push退料111---"+indexpush+"---"+(endTimeMillis-startTimeMillis));
						}catch(Exception e){
							logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---退料111 error："+System.currentTimeMillis(),e);
							if(!stockReturnMap.isEmpty()){
								BackDiffShareUtil.updateDiffShareDetail(e.getMessage(),stockReturnMap,"im_mdc_mftreturnorder","A");
							}
						}finally{
							stockReturnMap.clear();
						}
					}
					if (stockFeedMap.size()>0 && stockFeedMap.size()%batchSize==0) {
						indexpush++;
						try{
							startTimeMillis = System.currentTimeMillis();
							logger.info("generateMftProOrder---start---push领料111---"+indexpush+"---"+startTimeMillis);
							List<DynamicObject> autoBackFlushStock = autoBackFlushStock(stockFeedMap,"im_mdc_mftproorder",detailid,shareMap);
							pushPickTarget.addAll(autoBackFlushStock);
							endTimeMillis = System.currentTimeMillis();
							logger.info("generateMftProOrder---end---push领料111---"+indexpush+"---"+endTimeMillis);
							logger.info("generateMftProOrder---end---push领料111---"+indexpush+"---"+(endTimeMillis-startTimeMillis));
						}catch(Exception e){
							logger.error("BaseAutoPushRunTask:下推异常---领料111  error："+System.currentTimeMillis(),e);
							if(!stockFeedMap.isEmpty()){
								BackDiffShareUtil.updateDiffShareDetail(e.getMessage(),stockFeedMap,"im_mdc_mftproorder","A");
							}
						}finally{
							stockFeedMap.clear();
						}
					}
					
				}
				// Rows left over in the group are pushed here, return rows before pick rows.
				if(!stockReturnMap.isEmpty()){
					indexpush++;
					try{
						startTimeMillis = System.currentTimeMillis();
						logger.info("generateMftProOrder---start---push退料222---"+indexpush+"---"+startTimeMillis);
						List<DynamicObject> autoBackFlushStock = autoBackFlushStock(stockReturnMap,"im_mdc_mftreturnorder",detailid,shareMap);
						pushReturnTarget.addAll(autoBackFlushStock);
						endTimeMillis = System.currentTimeMillis();
						logger.info("generateMftProOrder---end---push退料222---"+indexpush+"---"+endTimeMillis);
						logger.info("generateMftProOrder---end---push退料222---"+indexpush+"---"+(endTimeMillis-startTimeMillis));
					}catch(Exception e){
						logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---退料 222 error："+System.currentTimeMillis(),e);
						if(!stockReturnMap.isEmpty()){
							BackDiffShareUtil.updateDiffShareDetail(e.getMessage(),stockReturnMap,"im_mdc_mftreturnorder","A");
						}
					}finally{
						stockReturnMap.clear();
					}
				}
				if(!stockFeedMap.isEmpty()){
					indexpush++;
					try{
						startTimeMillis = System.currentTimeMillis();
						logger.info("generateMftProOrder---start---push领料222---"+indexpush+"---"+startTimeMillis);
						List<DynamicObject> autoBackFlushStock = autoBackFlushStock(stockFeedMap,"im_mdc_mftproorder",detailid,shareMap);
						pushPickTarget.addAll(autoBackFlushStock);
						endTimeMillis = System.currentTimeMillis();
						logger.info("generateMftProOrder---end---push领料222---"+indexpush+"---"+endTimeMillis);
						logger.info("generateMftProOrder---end---push领料222---"+indexpush+"---"+(endTimeMillis-startTimeMillis));
					}catch(Exception e){
						logger.error("generateMftProOrder---BaseAutoPushRunTask:下推异常---领料222  error："+System.currentTimeMillis(),e);
						if(!stockFeedMap.isEmpty()){
							BackDiffShareUtil.updateDiffShareDetail(e.getMessage(),stockFeedMap,"im_mdc_mftproorder","A");
						}
					}finally{
						stockFeedMap.clear();
					}
				}
				
			}
			
			// Pick bills are audited before return bills, and auditIndex carries over so the
			// second call keeps counting groups.
			int auditIndex=0;
			if(!pushPickTarget.isEmpty()){
				auditIndex=pushTargetAudit(auditIndex,pageCache,pushPickTarget,result,batchSize,numInt, "im_mdc_mftproorder");
			}
			if(!pushReturnTarget.isEmpty()){
				auditIndex=pushTargetAudit(auditIndex,pageCache,pushReturnTarget,result,batchSize,numInt, "im_mdc_mftreturnorder");
			}
			
			// srcbillentryid on each audited entry is the detail row id set in handleTarget; for
			// example, two audited entries of difference row 7 with qty 3 and 2 sum to 5.
			if(!result.isEmpty()){
				Map<Long,BigDecimal> updateMap = new HashMap<>();
				for (Map<String, Object> resMap : result) {
					Long dentryid = (Long) resMap.get("srcbillentryid");
					BigDecimal qty= (BigDecimal) resMap.get("qty");
					Long shdiffshareid = detialEntryIdMap.get(dentryid);
					if(shdiffshareid!=null){
						if(updateMap.containsKey(shdiffshareid)){
							BigDecimal actnum = updateMap.get(shdiffshareid);
							updateMap.put(shdiffshareid, actnum.add(qty));
						}else{
							updateMap.put(shdiffshareid, qty);
						}
					}
				}
				if(result.size()>0){
					// flag TRUE makes updatePushInvEntity set assigned quantities rather than
					// subtract them.
					updatePushInvEntity(updateMap,Boolean.TRUE,Boolean.FALSE);
				}
				// backflushlog counts audited bill entries, while backflushnum counts detail rows
				// not in status "A".
				pageCache.put("backflushlog", Integer.toString(result.size()));
				pageCache.put("backflushnum", Integer.toString(numInt));
			}
		}
		
		pageCache.put("opProgressPro", "100");
	}

	/**
	 * Sends the pushed bills to submitAndAudit in groups of 50, appends each group's audited entry
	 * data to result, and returns the updated group count. Progress is
	 * auditIndex*pickindex*batchSize, or pickindex*batchSize before the first group, capped at
	 * numInt-1. For example, with numInt 1000 and batchSize 500, the first bill alone gives 500,
	 * which is 50 percent. A stop request returns at once, and bills of an unfinished group are
	 * never passed to submitAndAudit.
	 */
	private int pushTargetAudit(int auditIndex,PageCache pageCache,List<DynamicObject> pushPickTarget,List<Map<String,Object>> result,int batchSize,int numInt,String targetName){
		long startTimeMillis = System.currentTimeMillis();
		long endTimeMillis = System.currentTimeMillis();
		int pickindex=0;
		List<DynamicObject> pickPush= new ArrayList<>(16);
		for (DynamicObject pickTarget : pushPickTarget) {
			pickindex++;
			pickPush.add(pickTarget);
			if(pickindex % 50==0){
				auditIndex++;
				startTimeMillis = System.currentTimeMillis();
				logger.info("generateMftProOrder---start---auditpick---"+auditIndex+"---"+startTimeMillis);
				List<Map<String,Object>> auditList=submitAndAudit(pickPush,targetName);
				result.addAll(auditList);
				endTimeMillis = System.currentTimeMillis();
				logger.info("generateMftProOrder---end---auditpick---"+auditIndex+"---"+endTimeMillis);
				logger.info("generateMftProOrder---end---auditpick---"+auditIndex+"---"+(endTimeMillis-startTimeMillis));
				pickPush.clear();
			}
			int picksize = auditIndex * pickindex * batchSize;
			if (auditIndex==0) {
				picksize = pickindex*batchSize;
			}
			if (picksize >= numInt) {
				picksize = numInt-1;
			}
			setPageCache(pageCache, picksize, numInt);
			if (isStop(pageId)) {
				return auditIndex;
			}
		}
		if (pickPush.size()>0) {
			auditIndex++;
			startTimeMillis = System.currentTimeMillis();
			logger.info("generateMftProOrder---start---auditpick---"+auditIndex+"---"+startTimeMillis);
			List<Map<String,Object>> auditList=submitAndAudit(pickPush,targetName);
			result.addAll(auditList);
			endTimeMillis = System.currentTimeMillis();
			logger.info("generateMftProOrder---end---auditpick---"+auditIndex+"---"+endTimeMillis);
			logger.info("generateMftProOrder---end---auditpick---"+auditIndex+"---"+(endTimeMillis-startTimeMillis));
			
		}
		int picksize = auditIndex * pickindex * batchSize;
		if (picksize >= numInt) {
			picksize = numInt-1;
		}
		// numInt must be above zero here, or the division throws.
		pageCache.put("opProgressPro", String.valueOf(picksize * 100 / numInt));
		if (isStop(pageId)) {
			return auditIndex;
		}
		return auditIndex;
	}

	/**
	 * Counts detail rows that are not null and whose own sharestatus is not "A"; the result serves
	 * as the generate total.
	 */
	private int getDetailEntryNum(DynamicObjectCollection detailEntry) {
		int num=0;
		for (DynamicObject dmyObj : detailEntry) {
			if(dmyObj == null) {
				continue;
			}
			String sharestatus = dmyObj.getString("sharestatus");
			if("A".equals(sharestatus)) {
				continue;
			}
			num++;
		}
		return num;
	}

	/**
	 * Undoes a share: in one new transaction it deletes every detail row of the selected
	 * difference rows with batch SQL, then the detail headers and the share logs of the whole
	 * bill, and resets the selected bill rows. An empty selection only reports backflushnum 0 and
	 * progress 100.
	 */
	private void unbfshareInv(List<DynamicObject> selectInvDyms, Object diffsharepkid) {
		PageCache pageCache = new PageCache(pageId);
		StringBuilder querysql=new StringBuilder();
		int numInt = selectInvDyms.size();
		if(selectInvDyms.size()>0){
			querysql.append("select fentryid,fshdiffshareid from t_im_mdc_shdifsharedetail where fshdiffshareid in (");
			for(int i=0;i<selectInvDyms.size();i++){
				DynamicObject row= selectInvDyms.get(i);
				// Joins the selected primary keys with commas, so ids 11 and 12 give "in (11,12)".
				if(i==selectInvDyms.size()-1){
					querysql.append(row.getPkValue());
				}else{
					querysql.append(row.getPkValue()).append(",");	
				}
			}
			// Ordering by difference row id lets deleteSharedetail see the rows of one difference
			// row together and flush when the id changes.
			querysql.append(") order by fshdiffshareid");
			List<Object[]> deleteList = new ArrayList<>();
			DataSet queryMainData = DB.queryDataSet("qfshdifsharedetail", DBRoute.of("scm"), querysql.toString());
			TXHandle h = TX.requiresNew("doTaskUnDiffShare");
			try{
				deleteSharedetail(queryMainData,deleteList,numInt);
				QFilter qf = new QFilter("diffshareid", "=", diffsharepkid);
				// Headers and logs are deleted for the whole bill, not only for the selected rows.
				DeleteServiceHelper.delete("im_mdc_diffsharedetail", new QFilter[] {qf});
				QFilter qf2 = new QFilter("diffshareid", "=", diffsharepkid);
				DeleteServiceHelper.delete("im_mdc_backdiffshare_log", new QFilter[] {qf2});
				// flag FALSE resets waitsharenum to difnum and the status to "A".
				updateInvEntity(selectInvDyms,diffsharepkid,Boolean.FALSE);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			} finally {
				if (h != null) {
					h.close();
				}
			}
		}
		pageCache.put("backflushnum", Integer.toString(numInt));
		pageCache.put("opProgressPro", "100");
	}
	
	
	/**
	 * Streams the detail rows and deletes them by fentryid with batch SQL, flushing whenever the
	 * difference row id changes and when seq reaches 5000. index counts the distinct difference
	 * rows seen and drives progress. Tracing seq: the first flush comes after 5000 rows, but seq
	 * is reset to 1 and then incremented, so later flushes in the same group come after 4999 rows.
	 */
	private void deleteSharedetail(DataSet queryMainData, List<Object[]> deleteList, int numInt) {
		int seq=1;
		Long fshdiffshareid=0L;
		int index=0;
		String deleteSql = "delete from t_im_mdc_shdifsharedetail where fentryid = ? ";
		try{
			Iterator<Row> iteratorMain = queryMainData.iterator();
			while(iteratorMain.hasNext()){
				Row row = iteratorMain.next();
				Long diffid = row.getLong("fshdiffshareid");
				// The first row only records its difference row id, so no flush happens before any
				// row has been collected.
				if(index==0){
					fshdiffshareid=diffid;
					index++;
				}
				if(!fshdiffshareid.equals(diffid)){
					dbExecuteBatch(DBRoute.of("scm"),deleteSql,deleteList);
					deleteList.clear();
					seq=1;
					index++;
					fshdiffshareid=diffid;
				}
				deleteList.add(new Object[] { row.getLong("fentryid") });
				if (seq % 5000 == 0) {
					dbExecuteBatch(DBRoute.of("scm"),deleteSql,deleteList);
					deleteList.clear();
					seq=1;
				}
				seq++;
				PageCache pageCache = new PageCache(pageId);
				// Progress is based on finished difference rows; rows of the third difference row
				// out of 10 report 20 percent.
				setPageCache(pageCache, index-1, numInt);
				// On a stop, rows collected since the last flush are not deleted.
				if(isStop(pageId)){return;}
			}
		}finally {
			queryMainData.close();
		}
		// Deletes whatever remains after the last difference row.
		if(deleteList.size()>0){
			DB.executeBatch(DBRoute.of("scm"), deleteSql, deleteList);
		}
	}

	private void dbExecuteBatch(DBRoute scm, String deleteSql, List<Object[]> deleteList) {
		DB.executeBatch(scm, deleteSql, deleteList);
	}

	/**
	 * Only bill rows whose id is in the selection are changed. With flag TRUE they take the
	 * waitsharenum and sharestatus computed by calDiffShare; with FALSE they go back to difnum and
	 * status "A". isshare is set to flag and the bill is saved.
	 */
	private void updateInvEntity(List<DynamicObject> selectInvDyms, Object diffsharepkid,Boolean flag) {
		Map<Long,DynamicObject> invMap = new HashMap<>(selectInvDyms.size());
		for (DynamicObject invdym : selectInvDyms) {
			Long eid = (Long)invdym.getPkValue();
			invMap.put(eid, invdym);
		}
		
		QFilter qf = new QFilter("id", QCP.equals, diffsharepkid);
		DynamicObject difshare = BusinessDataServiceHelper.loadSingle("im_mdc_backdifshare","id,isshare,billentry.id,billentry.difnum,billentry.waitsharenum,billentry.sharestatus",new QFilter[] {qf});
		if(difshare!=null){
			DynamicObjectCollection invEntity = difshare.getDynamicObjectCollection("billentry");
			for (DynamicObject invRow : invEntity) {
				Long rowid=(Long)invRow.getPkValue();
				DynamicObject invCalRow = invMap.get(rowid);
				if(invCalRow==null){
					continue;
				}
				if(flag){
					invRow.set("waitsharenum", invCalRow.getBigDecimal("waitsharenum"));
					invRow.set("sharestatus", invCalRow.getString("sharestatus"));
				}else{
					invRow.set("waitsharenum", invRow.getBigDecimal("difnum"));
					invRow.set("sharestatus", "A");
				}
			}
			difshare.set("isshare", flag);
			SaveServiceHelper.save(new DynamicObject[] { difshare });
		}
	}
	
	/**
	 * Writes assigned quantities onto rows of the bill held in the diffshareid field, skipping
	 * rows with no entry or a zero quantity. With flag TRUE, assignnum is replaced by the summed
	 * quantity and the status becomes "B", or "C" when the amount already shared is covered. With
	 * FALSE, the quantity is subtracted: an exact match resets the row to "A" and 0, and any
	 * remainder keeps "B".
	 */
	private void updatePushInvEntity(Map<Long,BigDecimal> updateMap,Boolean flag,Boolean updateFlag) {
		QFilter qf = new QFilter("id", QCP.equals, diffshareid);
		DynamicObject difshare = BusinessDataServiceHelper.loadSingle("im_mdc_backdifshare","id,isassagin,billentry.id,billentry.difnum,billentry.waitsharenum,billentry.assignstauts,billentry.assignnum",new QFilter[] {qf});
		if(difshare!=null){
			int unaudit=0;
			DynamicObjectCollection invEntity = difshare.getDynamicObjectCollection("billentry");
			for (DynamicObject invRow : invEntity) {
				Long rowid=(Long)invRow.getPkValue();
				logger.info("update---start---assignnum----"+invRow.getString("assignnum"));
				if(updateMap.containsKey(rowid)){
					BigDecimal assignnum = updateMap.get(rowid);
					if(BigDecimal.ZERO.compareTo(assignnum)==0){
						continue;
					}
					if(flag){
						invRow.set("assignnum", assignnum);
						invRow.set("assignstauts", "B");
						// Example: difnum -10 and waitsharenum -2 mean 8 is shared; an assigned -8
						// gives status "C", while -5 gives "B".
						BigDecimal alreadAssign = invRow.getBigDecimal("difnum").subtract(invRow.getBigDecimal("waitsharenum")).abs();
						if(alreadAssign.compareTo(assignnum.abs())<=0){
							invRow.set("assignstauts", "C");
						}
					}else{
						if(invRow.getBigDecimal("assignnum").compareTo(assignnum)==0){
							invRow.set("assignstauts", "A");
							invRow.set("assignnum", BigDecimal.ZERO);
						}else {
							invRow.set("assignnum", invRow.getBigDecimal("assignnum").subtract(assignnum));
							invRow.set("assignstauts", "B");
							unaudit=1;
						}
					}
				}
				logger.info("update---end---assignnum----"+invRow.getString("assignnum"));
			}
			// isassagin stays true after a generate run; after an ungenerate it becomes false only
			// when no row was left partly assigned and updateFlag is true.
			Boolean upflag=flag;
			if(unaudit==1){
				upflag=Boolean.TRUE;
			}else{
				if(!updateFlag){
					upflag=Boolean.TRUE;
				}
			}
			logger.info("upflag----"+upflag);
			difshare.set("isassagin", upflag);
			SaveServiceHelper.save(new DynamicObject[] { difshare });
		}
	}


	/**
	 * Writes one share-log header with one entry per selected difference row; an empty selection
	 * writes nothing.
	 */
	private void insertDiffShareLog(List<DynamicObject> selectInvDyms, Object mftorgid, Object diffsharepkid) {
		if(selectInvDyms.size()>0){
			DynamicObject tablehead = BusinessDataServiceHelper.newDynamicObject("im_mdc_backdiffshare_log");
			tablehead.set("billstatus", "C");
			long startTime = System.currentTimeMillis();
			// The bill number is the current time in milliseconds.
			tablehead.set("billno", startTime);
			tablehead.set("diffshareid",diffsharepkid);
			tablehead.set("org", mftorgid);
			tablehead.set("creator", UserServiceHelper.getCurrentUser("id"));
			tablehead.set("createtime", TimeServiceHelper.now());
			// The cast needs diffsharepkid to be a Long at runtime.
			QFilter qf = new QFilter("id", QCP.equals, (Long)diffsharepkid);
			DynamicObject queryOne = QueryServiceHelper.queryOne("im_mdc_backdifshare","billno,org,producedept,indatestart,indateend,invorg",new QFilter[] {qf});
			if(queryOne!=null){
				tablehead.set("sharebillno", queryOne.get("billno"));
				tablehead.set("mftorg",queryOne.get("org"));
				tablehead.set("producedept",queryOne.get("producedept"));
				tablehead.set("invorg",queryOne.get("invorg"));
				tablehead.set("indatestart",queryOne.get("indatestart"));
				tablehead.set("indateend",queryOne.get("indateend"));
			}
			for (DynamicObject invDym : selectInvDyms) {
				createLogEntity(invDym,tablehead);
			}
			SaveServiceHelper.save(new DynamicObject[] { tablehead });
		}
		
	}


	/**
	 * Adds one log entry that links back to the difference row; a missing material or auxiliary
	 * property is stored as 0.
	 */
	private void createLogEntity(DynamicObject invDym, DynamicObject tablehead) {
		DynamicObject newEntity = ORM.create().newDynamicObject("im_mdc_backdiffshare_log.entryentity");
		newEntity.set("diffsharef7", invDym.getPkValue());
		DynamicObject material = invDym.getDynamicObject("material");
		DynamicObject auxpty = invDym.getDynamicObject("auxpty");
		
		newEntity.set("material", material==null?0:material.getPkValue());
		newEntity.set("auxpty", auxpty==null?0:auxpty.getPkValue());
		
		newEntity.set("sharedetail", ResManager.loadKDString("分摊处理详情", "MyTaskBackDiffShare_14", "scmc-mm-mdc"));
		tablehead.getDynamicObjectCollection("entryentity").add(newEntity);
	}
	
	
	/**
	 * For each selected difference row, finds matching stock rows and splits difnum over them in
	 * proportion to madebasenum. When the share-by-received option is on and the difference is
	 * negative, pickbasenum is used instead, and the last row takes the remainder. Shares are
	 * converted between units, negative shares are capped at the picked quantity, and rows go to
	 * t_im_mdc_shdifsharedetail in batches of 1000. The difference row's waitsharenum and
	 * sharestatus are set, and the number of detail rows written is returned.
	 */
	private int calDiffShare(Map<Long, List<Map<String, Object>>> stockMap, Map<String, String> baseUnitData,List<DynamicObject> selectInvDyms, Object mftorgid, Object diffsharepkid,Map<String, Object> shareMap) {
		int numInt=selectInvDyms.size();
		int indexInt=0;
		int flag=0;
		Long pkid=0L;
		int seqindex=0;
		PageCache pageCache = new PageCache(pageId);
		//负差异是否按领料数量分摊
		boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
		for (DynamicObject invDym : selectInvDyms) {
			int i=0;
			BigDecimal difnumval = invDym.getBigDecimal("difnum");
			BigDecimal alreadySharenum = BigDecimal.ZERO;
			List<Map<String,Object>> diffStock = new ArrayList<>(16);// 参与分摊的用料清单行
			invDym.getInt("seq");
			//累计领退量、应分摊基本数量
			Map<String,BigDecimal> numTotals = getDiffStockTotal(diffStock,invDym,stockMap,shareMap);
			//分摊基数合计为0则跳过处理；
			if (shareByReceived && difnumval.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO.compareTo(numTotals.get("pickbasenum")) == 0 : BigDecimal.ZERO.compareTo(numTotals.get("madebasenum")) == 0){
				continue;
			}
			DynamicObject auxpty = invDym.getDynamicObject("auxpty");
			DynamicObject warehouse = invDym.getDynamicObject("warehouse");
			DynamicObject location2 = invDym.getDynamicObject("location2");
			DynamicObject project = invDym.getDynamicObject("project");
			Object lotnumber = invDym.get("lotnumber")==null?"":invDym.get("lotnumber");
			DynamicObject mversion = invDym.getDynamicObject("mversion");
			DynamicObject invtype = invDym.getDynamicObject("invtype");
			DynamicObject invstatus = invDym.getDynamicObject("invstatus");
			Object ownertype = invDym.get("ownertype");
			DynamicObject owner = invDym.getDynamicObject("owner");
			Object producedate = invDym.get("producedate");
			Object expirydate = invDym.get("expirydate");
			Object keepertype = invDym.get("keepertype");
			DynamicObject keeper = invDym.getDynamicObject("keeper");
			DynamicObject tempUnit = invDym.getDynamicObject("unit");
			// One detail header is saved for the whole run, on the first difference row that has
			// matching stock rows; its id is used as fid for every later row.
			if(diffStock.size()>0 && flag==0){
				DynamicObject tablehead = BusinessDataServiceHelper.newDynamicObject("im_mdc_diffsharedetail");
				tablehead.set("billstatus", "C");
				long startTime = System.currentTimeMillis();
				tablehead.set("billno", startTime);
				tablehead.set("org", mftorgid);
				tablehead.set("diffshareid",diffsharepkid);
				tablehead.set("diffshareno", shareMap.get("billno"));
				tablehead.set("creator", UserServiceHelper.getCurrentUser("id"));
				tablehead.set("createtime", TimeServiceHelper.now());
				Object[] save = SaveServiceHelper.save(new DynamicObject[] { tablehead });
				DynamicObject tablehead1 = (DynamicObject)save[0];
				pkid = (Long)tablehead1.getPkValue();
				flag=1;
			}
			
			// A fresh block of 10000 ids is taken for each difference row, and again whenever
			// seqindex reaches a multiple of 10000, so index stays inside the block.
			long[] ids = getDiffShareIds();
			int index=0;
			BigDecimal caltotal = BigDecimal.ZERO;

			List<Object[]> addParamsList = new ArrayList<>(16);
			for (Map<String, Object> dstock : diffStock) {
				BigDecimal tempSharenum=BigDecimal.ZERO;
				BigDecimal madebasenum = (BigDecimal) dstock.get("madebasenum");
				BigDecimal pickbasenum = (BigDecimal) dstock.get("pickbasenum");
				// The last row takes difnumval minus the running total, so the parts always add up
				// to difnumval despite rounding; 10 over three equal rows at precision 2 gives
				// 3.33, 3.33 and 3.34.
				if (i == diffStock.size() - 1) {
					// 最后一行分摊数量
					tempSharenum = difnumval.subtract(caltotal);
				} else {
					Object tempUnitid = tempUnit.getPkValue();
					// Precision comes from the difference row's unit, and that unit must be
					// present in the unit map.
					String measure = baseUnitData.get(tempUnitid.toString());
					String[] split = measure.split("@@");
					int precision = Integer.parseInt(split[0]);
					int person = MftReqOutBillUtil.getPrecisionaccount(split[1]);
					if (shareByReceived && difnumval.compareTo(BigDecimal.ZERO) < 0) {
						// Example: difnum -6 over pick totals of 4 and 8 (sum 12) gives -2 for the
						// first row and -6 - (-2) = -4 for the last.
						tempSharenum = pickbasenum.multiply(difnumval).divide(numTotals.get("pickbasenum"),precision, person);
					} else {
						tempSharenum = madebasenum.multiply(difnumval).divide(numTotals.get("madebasenum"),precision, person);
					}
					caltotal = caltotal.add(tempSharenum);
					// If rounding carries the running total past |difnum|, this row's share
					// becomes 0 and drops out of the total, so the last row gets the rest.
					if (difnumval.abs().compareTo(caltotal.abs()) < 0) {
						logger.info(String.format("累计分摊数量caltotal:%s超过分摊总数量difnumval:%s,分摊数量设置0",caltotal,difnumval));
						caltotal = caltotal.subtract(tempSharenum);
						tempSharenum = BigDecimal.ZERO;
					}
				}
				
				Long tempUnitid = (Long) tempUnit.getPkValue();
				StringBuilder errMsg = new StringBuilder();
				Long materialunitid = NumberUtils.toLong(dstock.get("materialunitid").toString());
				Long invunitid = NumberUtils.toLong(dstock.get("inventoryunit").toString());
				
				BigDecimal sharenum=BigDecimal.ZERO;
				BigDecimal sharebasenum=BigDecimal.ZERO;
				
				// When the difference row's unit is the stock row's material unit, tempSharenum is
				// the base quantity and is converted to the inventory unit; otherwise it is the
				// inventory-unit quantity and is converted to base.
				if(tempUnitid.compareTo(materialunitid)==0){
					sharebasenum=tempSharenum;
					sharenum = UnitConvertHelper.calculateNewQty(sharebasenum, invunitid, materialunitid, (Long) dstock.get("materielmasterid"), errMsg);
				}else{
					sharenum=tempSharenum;
					sharebasenum = UnitConvertHelper.calculateNewQty(tempSharenum, materialunitid, tempUnitid, (Long) dstock.get("materielmasterid"), errMsg);
				}
				logger.info("应分摊基本数量："+sharebasenum);
				logger.info("应分摊数量："+sharenum);
				logger.info(errMsg.toString());
				// A zero base quantity falls back to sharenum.
				if(BigDecimal.ZERO.compareTo(sharebasenum)==0){
					sharebasenum=sharenum;
				}
				String delsharestatus="A";
				
				//计算实际分摊基本数量、实际分摊数量
				
				BigDecimal actsharebasenum=sharebasenum;
				BigDecimal actsharenum=sharenum;
				//若应分摊基本数量为负，且其绝对值大于领料数量，则实际分摊基本数量取领料数量的负数（领料数量不大于0时取0）；
				if(BigDecimal.ZERO.compareTo(sharebasenum)>0 && sharebasenum.abs().compareTo(pickbasenum)>0){
					if(BigDecimal.ZERO.compareTo(pickbasenum)>=0){
						actsharebasenum=BigDecimal.ZERO;
					} else {
						actsharebasenum =pickbasenum.multiply(new BigDecimal(-1));
					}
					actsharenum= UnitConvertHelper.calculateNewQty(actsharebasenum, invunitid, materialunitid, (Long) dstock.get("materielmasterid"), errMsg);
				}
				alreadySharenum=alreadySharenum.add(actsharenum);

				i++;
				seqindex++;
				
				if(seqindex%10000==0){
					ids = getDiffShareIds();
					index=0;
				}
				// Status "C" when the actual share equals the planned one and is non-zero, "B"
				// when capping changed it to another non-zero amount, and "A" when nothing is
				// shared.
				if(actsharenum.compareTo(BigDecimal.ZERO)!=0 && sharenum.compareTo(actsharenum)==0){
					delsharestatus="C";
				}else if(actsharenum.compareTo(BigDecimal.ZERO)!=0 && sharenum.compareTo(actsharenum)!=0) {
					delsharestatus="B";
				}
				// The 36 values must stay in the same order as the column list in insertDiffShare.
				Object[] param = { +
						i, // 分录序列
						ids[index], // 分录id
						pkid, // 主表id
						invDym.getPkValue(), 
						dstock.get("orderno"), 
						dstock.get("orderentryid"),
						dstock.get("entryseq"), 
						dstock.get("stockno"), 
						dstock.get("stockid"), 
						dstock.get("stockentryid"), 
						dstock.get("materialid"),
						dstock.get("qtytype"),
						auxpty==null?0:auxpty.getPkValue(),
						dstock.get("isbackflush"),
						warehouse==null?0:warehouse.getPkValue(),
						location2==null?0:location2.getPkValue(),
						mversion==null?0:mversion.getPkValue(),
						lotnumber,
						invtype==null?0:invtype.getPkValue(),
						invstatus==null?0:invstatus.getPkValue(),
						ownertype,
						owner==null?0:owner.getPkValue(),
						producedate,
						expirydate,
						keepertype,
						keeper==null?0:keeper.getPkValue(),
						NumberUtils.toLong(dstock.get("materialunitid").toString()), //单据单位
						pickbasenum,
						madebasenum, 
						sharebasenum, //应分摊基本数量
						invunitid,    //库存计量单位
						sharenum,     // 应分摊数量
						actsharebasenum,   //实际分摊基本数量
						actsharenum,  //实际分摊数量
						delsharestatus, // 应分摊状态
						project==null?0:project.getPkValue()
				};
				index++;
				addParamsList.add(param);
				if (addParamsList.size() >= 1000) {
					insertDiffShare(addParamsList);
					addParamsList.clear();
				}
			}
			if (addParamsList.size() > 0) {
				insertDiffShare(addParamsList);
			}
			
				// Example: difnum -15 with actual shares of -10 leaves waitsharenum -5, so the
				// status is "B"; 0 left gives "C", and nothing shared gives "A".
				BigDecimal waitsharenum = difnumval.subtract(alreadySharenum);
				invDym.set("waitsharenum", waitsharenum);
				if(waitsharenum.compareTo(difnumval)==0){
					invDym.set("sharestatus", "A");
				}else{
					if(waitsharenum.compareTo(BigDecimal.ZERO)==0){
						invDym.set("sharestatus", "C");	
					}else{
						invDym.set("sharestatus", "B");
					}
				}
			
			indexInt++;
			// Progress is counted in finished difference rows; backflushnum is the number of
			// selected rows.
			setPageCache(pageCache, indexInt-1, numInt);
			setPageCacheNum(pageCache, numInt);
			// On a stop, the count so far is returned and doTask still updates the bill and writes
			// the log if it is above zero.
			if(isStop(pageId)){return seqindex;}
		}
		pageCache.put("opProgressPro", "100");
		
		return seqindex;
	}


	/**
	 * Reserves 10000 entry ids of the detail entity, because the rows are written with plain SQL
	 * and not through the ORM.
	 */
	private long[] getDiffShareIds() {
		ORM orm = ORM.create();
		long[] ids = orm.genLongIds("im_mdc_diffsharedetail", 10000);
		return ids;
	}

	
	/**
	 * The 36 placeholders follow the order of the param array built in calDiffShare.
	 */
	private void insertDiffShare(List<Object[]> addParamsList) {
		String addsql = "insert into t_im_mdc_shdifsharedetail(" +
				" fseq, fentryid,fid, fshdiffshareid, fshorderno,fshorderentryidnew,fshorderseqnew," + // 基础字段
				" fshstockno, fstockid,fstockentryid,fshmaterial,fshqtytype, fshauxpty,fshisbackflush," + // 基础字段
				" fshwarehouse,fshlocation2,fshmversion,fshlotnumber,fshinvtype,fshinvstatus,fshownertype,fshowner,fshproducedate,fshexpirydate,fshkeepertype,fshkeeper," + // 辅助属性等字段
				" fshbaseunit,fpickbasenum,fmadebasenum,fsharebasenum,finvunit,fsharenum,factsharebasenum,factsharenum,fsharestatus,fshproject" + // 单位及分摊数量
				")" + // end
				" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// 将组装好的数据批量插入表
		DB.executeBatch(new DBRoute("scm"), addsql, addParamsList);
	}
	
	/**
	 * Returns true only when the page has put "1" under "opProgressStop".
	 */
	private boolean isStop(String pageCacheOption) {
		PageCache pageCache = new PageCache(pageCacheOption);
		String startProgress = pageCache.get("opProgressStop");
		return "1".equals(startProgress);
	}
	
	/**
	 * Joins the overall message with every error and validation message, removing "()" and "</br>"
	 * from each.
	 */
	private String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		errDetail.append(optResult.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		//获取服务校验的错误信息
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		}
		return errDetail.toString();
	}
	
	
	/**
	 * 缓存计量单位信息
	 */
	private Map<String,String> getMeasureunitData(){
		//所有计量单位
		Map<String,String> map = new HashMap<>(10);
	
		// Maps each unit id (as text) to "precision@@precisiontype"; a unit with precision 2 gives
		// a value starting "2@@", which callers split again.
		String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit ";
		DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);
		try {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String precision = row.getString("fprecision");
				String precisiontype = row.getString("fprecisiontype");
				map.put(fid, precision+"@@"+precisiontype);
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}
		return map;
	}
	
	/**
	 * 组装所有领退数据
	 * @param filter
	 * @param mftOrderBaseNum
	 * @param invorgid
	 * @param baseUnitData
	 * @param shareMap
	 */
	private Map<Long, List<Map<String, Object>>> getStockMap(QFilter filter, Map<Long, BigDecimal> mftOrderBaseNum,
			Object invorgid,Map<String,String> baseUnitData,Map<String, Object> shareMap) {

		// Groups stock rows by material master id. Rows with zero standard quantity are dropped
		// unless the share-by-received option is on, and so are rows whose supply org is not the
		// inventory org.
		Map<Long, List<Map<String,Object>>> stockMap = new HashMap<>();
		//是否按领料数量分摊
		boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
		String productiondomain = (String) shareMap.get("productiondomain");
		String mftstockEntity = "pom_mftstock";
		// Production domain "E" reads the process stock entity instead of the default.
		if("E".equals(productiondomain)){
			mftstockEntity = "prop_mftstock";
		}
		// Rows come sorted by orderno and orderentryid, so each material's list keeps that order,
		// and this decides which row is last in calDiffShare and takes the remainder.
		DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata",mftstockEntity, selectStockProperties(), new QFilter[] {filter}," orderno,orderentryid");
		try {
			for (Row row : stockData) {
				
				Map<String,Object> rowMap = new HashMap<>(16);
				List<Map<String,Object>> rowList =  new ArrayList<>(10);
				
				BigDecimal standqty = row.getBigDecimal("stockentry.standqty");
				//标准用量为0的行不参与分摊
				if(!shareByReceived && BigDecimal.ZERO.compareTo(standqty)==0){
					continue;
				}
				Long masteridKey = row.getLong("stockentry.materielmasterid");
				Long supplyorgid = row.getLong("stockentry.supplyorgid");
				
				if(!supplyorgid.toString().equals(invorgid.toString())){
					continue;
				}
				if(stockMap.containsKey(masteridKey)) {
					rowList = stockMap.get(masteridKey);
					rowMap = getrowMap(row,mftOrderBaseNum,baseUnitData);
					rowList.add(rowMap);
				}else {
					rowList = new ArrayList<>();
					rowMap = getrowMap(row,mftOrderBaseNum,baseUnitData);
					rowList.add(rowMap);
					stockMap.put(masteridKey,rowList);
				}
			}
		} finally {
			if (stockData != null) {
				stockData.close();
			}
		}
		
		return stockMap;
	}
	
	/**
	 * Lists every field that getStockMap and getrowMap read from a stock row.
	 */
	private String selectStockProperties() {
		StringBuilder selector = new StringBuilder();
		selector.append("id,billno,orderno,orderentryid,orderentryid.entryseq,baseqty,stockentry.qtytype,stockentry.wipqty,");
		selector.append("stockentry.id,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,");
		selector.append("stockentry.materialid,stockentry.materielmasterid,stockentry.materielinv.inventoryunit,");
		selector.append("stockentry.supplierid,stockentry.supplyorgid,stockentry.childauxpropertyid,");
		selector.append("stockentry.materialunitid,stockentry.standqty,stockentry.isbackflush,");
		selector.append("stockentry.fixscrap,stockentry.demandqty");
		selector.append(",stockentry.oprno,stockentry.processseq,stockentry.workprocedureid,stockentry.oprworkcenter");
		return selector.toString();
	}
	
	
	/**
	 * 组装生产订单及领料单明细单据的数量
	 * @param row
	 * @param mftOrderBaseNum
	 * @param baseUnitData
	 */
	private Map<String, Object> getrowMap(Row row, Map<Long, BigDecimal> mftOrderBaseNum,
			Map<String, String> baseUnitData) {
		// Builds the quantities of one stock row. pickbasenum is issued minus rejected plus excess
		// and is then passed through BackDiffSharePickQtyExtHelper; for example, 100 - 10 + 5 =
		// 95. madebasenum is the demand quantity, except for quantity types "C" and "A", where it
		// is prorated below.
		Map<String, Object> rowMap = new HashMap<>(16);
		BigDecimal actissueqty = row.getBigDecimal("stockentry.actissueqty");//实际发料数量
		BigDecimal feedingqty =  row.getBigDecimal("stockentry.feedingqty");//超耗数量
		BigDecimal rejectedqty =  row.getBigDecimal("stockentry.rejectedqty");//退料数量
		BigDecimal demandqty = row.getBigDecimal("stockentry.demandqty");//需求量
		BigDecimal baseqty = row.getBigDecimal("baseqty");//生产订单基本数量
		BigDecimal fixscrap =row.get("stockentry.fixscrap")==null?BigDecimal.ZERO:row.getBigDecimal("stockentry.fixscrap");//固定损耗
		Long orderentryid = row.getLong("orderentryid");
		String qtytype = row.getString("stockentry.qtytype");
		BigDecimal pickbasenum = actissueqty.subtract(rejectedqty).add(feedingqty);
		pickbasenum = BackDiffSharePickQtyExtHelper.apply(row, pickbasenum);
		String materialunitid = row.getString("stockentry.materialunitid");
		String measure = baseUnitData.get(materialunitid);
		String[] split = measure.split("@@");
		int precision = Integer.parseInt(split[0]);
		int person = MftReqOutBillUtil.getPrecisionaccount(split[1]);
		BigDecimal madebasenum = demandqty;
		
		if("C".equals(qtytype) || "A".equals(qtytype)){
			BigDecimal mftBaseNum = mftOrderBaseNum.get(orderentryid);
			// When the order entry's shared base quantity is zero, an empty map with no quantities
			// is returned.
			if(BigDecimal.ZERO.compareTo(mftBaseNum)==0){
				return rowMap;
			}
			//基本数量
			BigDecimal remainBaseqty = baseqty;
			String processseq = row.getString("stockentry.processseq");
			String oprno = row.getString("stockentry.oprno");
			//如果工序信息不为空，改取工序基本数量；
			if (StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno)) {
				ManTechRemainQtyHelper manTechRemainQtyHelper = new ManTechRemainQtyHelper();
				Map<String, BigDecimal> manftechBaseQtyMap = manTechRemainQtyHelper.queryRemainBaseQtyByOrderMap(Collections.singleton(orderentryid));
				BigDecimal manFetchBaseQty = manftechBaseQtyMap.get(orderentryid + "," + processseq + "," + oprno);
				if (manFetchBaseQty != null && manFetchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
					remainBaseqty = manFetchBaseQty;
				}
			}
			//应分摊基本数量（生产订单分摊基本数量） = 本次生产订单分摊基本数量*(分摊行数量-固定损耗)/生产订单（或工序）基本数量
			madebasenum = mftBaseNum.multiply(demandqty.subtract(fixscrap)).divide(remainBaseqty,precision, person);
		}
		
		rowMap.put("madebasenum",madebasenum);
		rowMap.put("pickbasenum",pickbasenum);
		rowMap.put("qtytype",qtytype);
		rowMap.put("materialunitid",materialunitid);
		rowMap.put("isbackflush",row.getString("stockentry.isbackflush"));
		rowMap.put("entryseq",row.getInteger("orderentryid.entryseq"));
		rowMap.put("supplierid",row.getString("stockentry.supplierid"));
		rowMap.put("supplyorgid",row.getString("stockentry.supplyorgid"));
		rowMap.put("childauxpropertyid",row.getString("stockentry.childauxpropertyid"));
		rowMap.put("materialid",row.getLong("stockentry.materialid"));
		rowMap.put("materielmasterid",row.getLong("stockentry.materielmasterid"));
		rowMap.put("orderentryid",row.getLong("orderentryid"));
		rowMap.put("stockentryid",row.getLong("stockentry.id"));
		rowMap.put("stockid",row.getLong("id"));
		rowMap.put("stockno",row.getString("billno"));
		rowMap.put("orderno",row.getString("orderno"));
		rowMap.put("inventoryunit", row.getLong("stockentry.materielinv.inventoryunit"));
		return rowMap;
	}
	
	/**
	 * Adds to diffStock, and to the two totals, each stock row of the difference row's material
	 * master whose supplier matches its owner, with both null also counting as a match. When the
	 * aux-set option is on, the auxiliary property must also match according to
	 * BackDiffShareAuxMatchUtil. A material with no stock rows returns zero totals and leaves
	 * diffStock empty.
	 */
	private Map<String, BigDecimal> getDiffStockTotal(List<Map<String,Object>> diffStock,DynamicObject invDym,Map<Long, List<Map<String, Object>>> stockMap,Map<String, Object> shareMap) {
		Map<String,BigDecimal> numTotals = new HashMap<>();
		numTotals.put("madebasenum", BigDecimal.ZERO);
		numTotals.put("pickbasenum", BigDecimal.ZERO);
		DynamicObject materielmasterid = invDym.getDynamicObject("materielmasterid");
		Long materialId = (Long)materielmasterid.getPkValue();
		DynamicObject owner = invDym.getDynamicObject("owner");
		//map<mastid,List<map<k,v>>
		if(stockMap.containsKey(materialId)){
			List<Map<String, Object>> mStock = stockMap.get(materialId);
			if(stockMap.isEmpty() || mStock.size()<=0) {
				return numTotals;
			}
			boolean openAuxSet = BackDiffShareAuxMatchUtil.checkUserAuxSet();
			for(Map<String,Object> stockentry : mStock){
				//物料相同情况下，货主相同,辅助属性相同或者辅助属性是invdym的子集
				Object supplieridentry = stockentry.get("supplierid");
				// The owner's primary key is compared as text with the stock row's supplierid.
				if ((owner == null && supplieridentry == null || owner != null && owner.getPkValue().toString().equals(supplieridentry))
						&& (!openAuxSet ||  BackDiffShareAuxMatchUtil.matchAuxStockGreaterOrder(invDym.getDynamicObject("auxpty"), (String) stockentry.get("childauxpropertyid")))){
					BigDecimal madebasenum = (BigDecimal) stockentry.get("madebasenum");
					BigDecimal pickbasenum = (BigDecimal) stockentry.get("pickbasenum");
					numTotals.put("madebasenum", numTotals.get("madebasenum").add(madebasenum));
					numTotals.put("pickbasenum", numTotals.get("pickbasenum").add(pickbasenum));
					diffStock.add(stockentry);
				}
			}
		}
		return numTotals;
	}
	
	/**
	 * Fields of the detail entries that getGroupDiffShareDetail, autoBackFlushStock and
	 * handleTarget read.
	 */
	private String getDiffsharedetailSql() {
		return "id,org,billentry2.shdiffshareid,billentry2.shmaterial,"
				+ "billentry2.shauxpty,billentry2.shwarehouse,billentry2.shlocation2,"
				+ "billentry2.shmversion,billentry2.shlotnumber,billentry2.shinvtype,"
				+ "billentry2.shinvstatus,billentry2.shownertype,billentry2.showner,"
				+ "billentry2.shproducedate,billentry2.shexpirydate,billentry2.shkeepertype,"
				+ "billentry2.shkeeper,billentry2.shbaseunit,billentry2.actsharebasenum,billentry2.invunit,"
				+ "billentry2.actsharenum,billentry2.stockid,billentry2.stockentryid,billentry2.shorderno,"
				+ "billentry2.shorderentryidnew,billentry2.sharestatus,billentry2.shproject";
	}
	
	/**
	 * 按差异分摊分录id分组分摊详情
	 * @param diffdetail
	 */
	private Map<Long, List<DynamicObject>> getGroupDiffShareDetail(DynamicObject diffdetail) {
		//map<diffshare,list<detailrow>>
		DynamicObjectCollection detailEntry = diffdetail.getDynamicObjectCollection("billentry2");
		Map<Long, List<DynamicObject>> pushMap = new HashMap<>(detailEntry.size());
		for (DynamicObject dentry : detailEntry) {
			DynamicObject diffshareDym = dentry.getDynamicObject("shdiffshareid");
			// Detail rows with no difference row, or whose difference row is still in status "A",
			// are left out and get no bill.
			if(diffshareDym==null) {
				continue;
			}
			String sharestatus = diffshareDym.getString("sharestatus");
			if("A".equals(sharestatus)) {
				continue;
			}
			Long dshareid = NumberUtils.toLong(diffshareDym.getPkValue().toString());
			if(pushMap.containsKey(dshareid)) {
				List<DynamicObject> list = pushMap.get(dshareid);
				list.add(dentry);
				pushMap.put(dshareid, list);
			}else {
				List<DynamicObject> list = new ArrayList<>(10);
				list.add(dentry);
				pushMap.put(dshareid, list);
			}
		}
		return pushMap;
	}
	
	/**
	 * Uses the same filter as getGroupDiffShareDetail and maps each kept detail entry id to its
	 * difference row id.
	 */
	private Map<Long, Long> getDetailEntryIdMap(DynamicObjectCollection detailEntry) {
		//map<detailrowid,shdiffshareid>
		Map<Long, Long> detailEntryIdMap = new HashMap<>(detailEntry.size());
		for (DynamicObject dentry : detailEntry) {
			DynamicObject diffshareDym = dentry.getDynamicObject("shdiffshareid");
			if(diffshareDym==null) {
				continue;
			}
			String sharestatus = diffshareDym.getString("sharestatus");
			if("A".equals(sharestatus)) {
				continue;
			}
			Long detailEntryid = NumberUtils.toLong(dentry.getPkValue().toString());
			Long dshareid = NumberUtils.toLong(diffshareDym.getPkValue().toString());
			detailEntryIdMap.put(detailEntryid, dshareid);
		}
		return detailEntryIdMap;
	}
	
	/**
	 * 自动下推
	 * @param sList
	 * @param targetEntityNumber
	 * @param detailpkid
	 * @param shareMap
	 */
	
	private List<DynamicObject> autoBackFlushStock(Map<Long, DynamicObject> sList, String targetEntityNumber,Object detailpkid,Map<String, Object> shareMap){

		// Pushes the given detail rows from the stock entity to targetEntityNumber. The conversion
		// rule depends on the production domain and on whether the target is the return entity.
		// Each selected row is a stockentry row taken from the detail's stockid and stockentryid.
		// On any failure, every row of the batch gets the message with status "A" and an empty
		// list comes back; otherwise the converted bills are returned after handleTarget has
		// filled them in.
		PushArgs pushArgs = new PushArgs();
		
		String productiondomain = (String) shareMap.get("productiondomain");
		
		//默认生产
		String mftstockEntity="pom_mftstock";
		String pickruleId = "1219565474166452224";
		String returnruleId = "1213615382192310272";
		
		if("E".equals(productiondomain)){
			//流程生产
			mftstockEntity="prop_mftstock";
			pickruleId = "2021179500112438272";
			returnruleId  = "2021183698468091904";
		}
		
		pushArgs.setSourceEntityNumber(mftstockEntity);
		pushArgs.setTargetEntityNumber(targetEntityNumber);
		
		//标准规则单据转换
		pushArgs.setHasRight(false);
		// The pick rule is set first and is swapped for the return rule when the target is the
		// return entity.
		pushArgs.setRuleId(pickruleId);
		String orderName= ResManager.loadKDString("领料单","MyTaskBackDiffShare_17", "scmc-mm-mdc");
		if (targetEntityNumber.equals("im_mdc_mftreturnorder")) {
			pushArgs.setRuleId(returnruleId);
			orderName =ResManager.loadKDString("退料单","MyTaskBackDiffShare_18", "scmc-mm-mdc");
		}

		logger.debug("autopush---start---autoBackFlushStock---"+orderName+"---"+mftstockEntity+"---"+pickruleId+"---"+returnruleId);

		//生成转换报告
		pushArgs.setBuildConvReport(true);
		
		Map<Long, DynamicObject> stockList = sList;
		List<ListSelectedRow> needPushRows = new ArrayList<>(stockList.size());
		Map<Long,DynamicObject> dMap = new HashMap<>(sList.size());
		for (Entry<Long, DynamicObject> smap : stockList.entrySet()) {
			DynamicObject dyDetail = smap.getValue();
			ListSelectedRow srcBill1 = new ListSelectedRow(dyDetail.getLong("stockid"));
			srcBill1.setEntryEntityKey("stockentry");
			// 关联数据列表（选择行），由行数据信息构成一个虚拟的关联报表
			Long stockentryid = dyDetail.getLong("stockentryid");
			srcBill1.setEntryPrimaryKeyValue(stockentryid);
			needPushRows.add(srcBill1);
			// dMap is keyed by stock entry id, which handleTarget matches against mainbillentryid;
			// of two detail rows with the same stockentryid, only the later stays in dMap.
			dMap.put(stockentryid, dyDetail);
		}
		pushArgs.setSelectedRows(needPushRows);

		long startTimeMillis = System.currentTimeMillis();
		logger.debug("autopush---start--- ConvertServiceHelper.push---"+startTimeMillis);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		long endTimeMillis = System.currentTimeMillis();
		logger.debug("autopush---endTime--- ConvertServiceHelper.push---"+endTimeMillis);
		logger.debug("autopush---ConvertServiceHelper.push---totaltime--"+(endTimeMillis-startTimeMillis));
		

		//判断错误信息并写错误签
		if (!pushResult.isSuccess()) {
			StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
			for (SourceBillReport billReport : pushResult.getBillReports()) {
				if (!billReport.isSuccess()) {
					errMessage.append(billReport);
				}
			}
			String resStr = String.format(ResManager.loadKDString("下推失败：%s","MyTaskBackDiffShare_19", "scmc-mm-mdc"), errMessage);
			BackDiffShareUtil.updateDiffShareDetail(resStr,stockList,targetEntityNumber,"A");
			return new ArrayList<>(10);
		}
		
		//汇总下推失败的单据及分录信息
		StringBuilder errMessage = new StringBuilder();
		// A partial failure also discards the whole batch, with bill numbers and entry sequences
		// in the message.
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			if (!billReport.isSuccess()) {
				errMessage.append(billReport.getBillNo());
				List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
				for (SourceRowReport srreport : linkEntityRowReports) {
					errMessage.append(ResManager.loadKDString("分录行：","MyTaskBackDiffShare_20", "scmc-mm-mdc"));
					errMessage.append(srreport.getEntrySeq());
				}
				errMessage.append(billReport.getFailMessage());
			}
		}
		
		if (StringUtils.isNotBlank(errMessage)) {
			String resStr = String.format(ResManager.loadKDString("下推失败：%s","MyTaskBackDiffShare_19", "scmc-mm-mdc"), errMessage);
			BackDiffShareUtil.updateDiffShareDetail(resStr,stockList,targetEntityNumber,"A");
			return new ArrayList<>();
		}
		
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);
		startTimeMillis = System.currentTimeMillis();
		logger.info("autopush---start--- handleTarget---"+startTimeMillis);
		//处理目标单据特殊数据
		handleTarget(targetEntityNumber,detailpkid,shareMap,targetBillObjs, dMap);
		endTimeMillis = System.currentTimeMillis();
		logger.info("autopush---endTime---handleTarget---"+endTimeMillis);
		logger.info("autopush---handleTarget---totaltime--"+(endTimeMillis-startTimeMillis));
		
		return targetBillObjs;
	}

	/**
	 * Saves, submits and audits the given bills and returns srcbillentryid and qty for each entry
	 * of the audited bills. At each stage the failed bills are traced to their detail entries
	 * through srcbillentryid, and those entries get an error message with status "A". Bills that
	 * fail to submit are deleted. Bills that fail to audit are unsubmitted and then deleted.
	 * Entries of audited bills are marked as successful with the bill numbers.
	 */
	private List<Map<String,Object>> submitAndAudit(List<DynamicObject> targetBillObjs,String targetEntityNumber) {
		String orderName=ResManager.loadKDString("领料单","MyTaskBackDiffShare_17", "scmc-mm-mdc");
		if (targetEntityNumber.equals("im_mdc_mftreturnorder")) {
			orderName =ResManager.loadKDString("退料单","MyTaskBackDiffShare_18", "scmc-mm-mdc");
		}
		List<Map<String,Object>> sucDataList = new ArrayList<>(16);
		List<Long> errorIdList = new ArrayList<>(10);
		try {
			OperateOption saveOption = StockBackFlushUtils.getOperateOption();
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityNumber, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
			List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
			logger.debug("autopush---- saveSuccessPkIds.size()---"+saveSuccessPkIds.size());
			//保存失败的记录，更新分摊明细错误信息
			if (saveSuccessPkIds.size() < targetBillObjs.size()) {
				errorIdList = getErrorIdNotContain(saveSuccessPkIds,targetBillObjs);
				if (!errorIdList.isEmpty()) {
					String resStr = String.format(ResManager.loadKDString("保存%1$s失败：%2$s","MyTaskBackDiffShare_21", "scmc-mm-mdc"), orderName,getErrDetail(saveResult));
					BackDiffShareUtil.updateDiffShareDetailError(resStr,errorIdList,targetEntityNumber,"A");
				}
			}
			if (saveSuccessPkIds.isEmpty()) {
				return new ArrayList<>(10);
			}
			
			//提交
			OperateOption submitOption = StockBackFlushUtils.getOperateOption();
			long startTimeMillis = System.currentTimeMillis();
			logger.info("autopush---start--- submit---"+startTimeMillis);
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber, saveSuccessPkIds.toArray(), submitOption);
			long endTimeMillis = System.currentTimeMillis();
			logger.info("autopush---endTime---submit---"+endTimeMillis);
			logger.info("autopush---submit---totaltime--"+(endTimeMillis-startTimeMillis));
			List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
			logger.debug("autopush---- submitSuccessPkIds.size()---"+submitSuccessPkIds.size());
			//提交失败的单据删除，并更新分摊明细错误信息；
			if (submitSuccessPkIds.size() < saveSuccessPkIds.size()) {
				// After removeAll, saveSuccessPkIds holds the bills that were saved but not
				// submitted, which are still in status "A".
				saveSuccessPkIds.removeAll(submitSuccessPkIds);
				String errormsg = delFaildResult(targetEntityNumber,saveSuccessPkIds,orderName,"A");
						
				errorIdList = getErrorIdContain(saveSuccessPkIds,targetBillObjs);
				if (!errorIdList.isEmpty()) {
					String resStr = String.format(ResManager.loadKDString("提交%1$s失败：%2$s","MyTaskBackDiffShare_22", "scmc-mm-mdc"), orderName,getErrDetail(submitResult)+errormsg);
					BackDiffShareUtil.updateDiffShareDetailError(resStr,errorIdList,targetEntityNumber,"A");
				}
			}
			if (submitSuccessPkIds.isEmpty()) {
				return new ArrayList<>(8);
			}
			//审核
			startTimeMillis = System.currentTimeMillis();
			logger.info("autopush---start--- audit---"+startTimeMillis);
			OperateOption auditOption = StockBackFlushUtils.getOperateOption();
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityNumber, submitSuccessPkIds.toArray(), auditOption);
			endTimeMillis = System.currentTimeMillis();
			logger.info("autopush---endTime---audit---"+endTimeMillis);
			logger.info("autopush---audit---totaltime--"+(endTimeMillis-startTimeMillis));
			List<Object> auditPkIds = auditResult.getSuccessPkIds();
			logger.debug("autopush---- auditPkIds.size()---"+auditPkIds.size());
			if (auditPkIds.size() < submitSuccessPkIds.size()) {
				// After removeAll, submitSuccessPkIds holds the bills that were submitted but not
				// audited, which are in status "B".
				submitSuccessPkIds.removeAll(auditPkIds);
				String errormsg = delFaildResult(targetEntityNumber,submitSuccessPkIds,orderName,"B");
				errorIdList = getErrorIdContain(submitSuccessPkIds,targetBillObjs);
				if (!errorIdList.isEmpty()) {
					String resStr = String.format(ResManager.loadKDString("审核%1$s失败：%2$s","MyTaskBackDiffShare_23", "scmc-mm-mdc"), orderName,getErrDetail(auditResult)+errormsg);
					BackDiffShareUtil.updateDiffShareDetailError(resStr,errorIdList,targetEntityNumber,"A");
				}
			}
			if (auditPkIds.isEmpty()) {
				return new ArrayList<>(10);
			}
			// The same helper also collects the entries of the audited bills for marking success.
			List<Long> auditIdList = getErrorIdContain(auditPkIds,targetBillObjs);
			if(!auditIdList.isEmpty()) {
				BackDiffShareUtil.updateSuccessDiffShareDetail(auditResult.getBillNos(),auditIdList,targetEntityNumber);
			}
			sucDataList = getSuccessAuditData(auditPkIds,targetBillObjs);
		}catch(Exception e1) {
			//有失败记录时保存生成失败信息；失败记录收集前就抛出时，撤销并删除本批已保存的单据，本批明细都记下失败信息
			String errormsg = "";
			if(errorIdList.isEmpty()){
				List<Object> pkIds = new ArrayList<>(targetBillObjs.size());
				for (DynamicObject tbill : targetBillObjs) {
					pkIds.add(tbill.getPkValue());
				}
				// The "B" pass unsubmits and deletes submitted bills first, then the "A" pass
				// deletes saved ones; every entry of the batch then gets the message.
				errormsg = delFaildResult(targetEntityNumber,pkIds,orderName,"B") + delFaildResult(targetEntityNumber,pkIds,orderName,"A");
				errorIdList = getErrorIdNotContain(new ArrayList<>(),targetBillObjs);
			}
			if(!errorIdList.isEmpty()){
				BackDiffShareUtil.updateDiffShareDetailError(e1.getMessage()+errormsg,errorIdList,targetEntityNumber,"A");
			}
			return new ArrayList<>(10);
		}
		return sucDataList;
	}

	/**
	 * Returns srcbillentryid of every entry of each bill whose primary key is not in the list; an
	 * empty list returns all entries.
	 */
	private List<Long> getErrorIdNotContain(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
		List<Long> errorBillIds = new ArrayList<>();
		Map<Long,Long> saveIdMap = new HashMap<>(16);
		for (Object sid : saveSuccessPkIds) {
			Long id = (Long)sid;
			saveIdMap.put(id, id);
		}
		for (DynamicObject tbill : targetBillObjs) {
			Long pkValue = (Long)tbill.getPkValue();
			if(!saveIdMap.containsKey(pkValue)) {
				DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
				for(DynamicObject row:dCollection) {
					errorBillIds.add(row.getLong("srcbillentryid"));
				}
			}
		}
		return errorBillIds;
	}
	
	/**
	 * Returns srcbillentryid of every entry of each bill whose primary key is in the list.
	 */
	private List<Long> getErrorIdContain(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
		List<Long> errorBillIds = new ArrayList<>();
		Map<Long,Long> saveIdMap = new HashMap<>(20);
		for (Object sid : saveSuccessPkIds) {
			Long id = (Long)sid;
			saveIdMap.put(id, id);
		}
		for (DynamicObject tbill : targetBillObjs) {
			Long pkValue = (Long)tbill.getPkValue();
			if(saveIdMap.containsKey(pkValue)) {
				DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
				for(DynamicObject row:dCollection) {
					errorBillIds.add(row.getLong("srcbillentryid"));
				}
			}
		}
		return errorBillIds;
	}
	
	/**
	 * Returns srcbillentryid and qty for every entry of each bill whose primary key is in the
	 * list.
	 */
	private List<Map<String,Object>> getSuccessAuditData(List<Object> saveSuccessPkIds, List<DynamicObject> targetBillObjs) {
		List<Map<String,Object>> resultList = new ArrayList<>();
		Map<Long,Long> saveIdMap = new HashMap<>(16);
		for (Object sid : saveSuccessPkIds) {
			Long id = (Long)sid;
			saveIdMap.put(id, id);
		}
		for (DynamicObject tbill : targetBillObjs) {
			Long pkValue = (Long)tbill.getPkValue();
			if(saveIdMap.containsKey(pkValue)) {
				DynamicObjectCollection dCollection = tbill.getDynamicObjectCollection("billentry");
				for(DynamicObject row:dCollection) {
					Map<String,Object> temMap = new HashMap<>(16);
					temMap.put("srcbillentryid", row.getLong("srcbillentryid"));
					temMap.put("qty", row.getBigDecimal("qty"));
					resultList.add(temMap);
				}
			}
		}
		return resultList;
	}


	/**
	 * 处理目标单据特殊数据：
	 * 1、业务组织，取单据的组织；2、结算币别，取业务组织的本位币；3、业务日期，取分摊日期；4、分录按分摊明细赋值；
	 * @param targetBillObjs
	 * @param detailMap
	 */
	private void handleTarget(String targetEntityNumber,Object detailid,Map<String, Object> shareMap,
			List<DynamicObject> targetBillObjs, Map<Long, DynamicObject> detailMap) {
		
		// The business date is the share date when set, otherwise now, truncated to the start of
		// that day.
		String diffShareNo = shareMap.get("billno")==null?"":shareMap.get("billno").toString();
		Date sharedate= new Date();
		if(shareMap.get("sharedate")!=null){
			Date cal = new Date();
			cal.setTime((Long)shareMap.get("sharedate"));
			sharedate=cal;
		}
		sharedate = DateUtils.getDayStartTime(sharedate);
		Map<String, DynamicObject> lotmfMap = new HashMap<String, DynamicObject>(16);
		boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
		// unqCtrl 3 or 4 adds the creating org to the lot key; lot master records are loaded once
		// for the whole batch.
		int unqCtrl=1;
		if (isUseLotMF) {
			unqCtrl = LotMainFileHelper.getUnqctrl();
			lotmfMap = getlotMfData(targetBillObjs,detailMap,unqCtrl);
		}
		for (int j=0;j<targetBillObjs.size();j++) {
			DynamicObject targetBillObj= targetBillObjs.get(j);
			if (targetBillObj != null) {
				DynamicObject orgDym = targetBillObj.getDynamicObject("org");
				targetBillObj.set("bizorg", orgDym);
				targetBillObj.set("settlecurrency",getCurrencyData(orgDym));
				targetBillObj.set("biztime",sharedate);
				
				DynamicObjectCollection returnEntry = targetBillObj.getDynamicObjectCollection("billentry");
				for (DynamicObject mftorderEntryObj : returnEntry) {
					
					DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
					
					Long mainbillentryid = mftorderEntryObj.getLong("mainbillentryid");
					// Entries whose mainbillentryid matches no detail row keep the values set by
					// the conversion.
					if(detailMap.containsKey(mainbillentryid)){
						DynamicObject detailRow = detailMap.get(mainbillentryid);
						DynamicObject unit = detailRow.getDynamicObject("invunit");
						DynamicObject baseunit = detailRow.getDynamicObject("shbaseunit");
						DynamicObject auxptyUnit = masterid.getDynamicObject("auxptyunit");

						// The header's supply owner is set from each matched entry in turn, so the
						// last entry's owner remains.
						targetBillObj.set("supplyowner", detailRow.getDynamicObject("showner"));
						BigDecimal actsharenum = detailRow.getBigDecimal("actsharenum");
						int precision = unit.getInt("precision");
						// The quantity is rounded to the unit's precision with its rounding type;
						// 3.3333 at precision 2 becomes 3.33 under rounding down or half-up.
						BigDecimal qty =actsharenum.setScale(precision,MftReqOutBillUtil.getPrecisionaccount(unit.getString("precisionaccount")));
						mftorderEntryObj.set("qty",qty);
						
						BigDecimal actsharebasenum = detailRow.getBigDecimal("actsharebasenum");
						int baseprecision = baseunit.getInt("precision");
						BigDecimal baseqty = actsharebasenum.setScale(baseprecision,MftReqOutBillUtil.getPrecisionaccount(baseunit.getString("precisionaccount")));
						mftorderEntryObj.set("baseqty",baseqty);
						if(auxptyUnit!=null){
							Long auxptyUnitid = auxptyUnit.getLong("id");
							// Parameter INV0009 decides whether the second-unit quantity is
							// converted from the base quantity or from the quantity.
							if(onlyBaseUnit) {
								//按基本数量换算副计量单位数量
								BigDecimal auxptyqty = UnitConvertHelper.calculateNewQty(baseqty, auxptyUnitid,(Long)baseunit.getPkValue(), (Long)masterid.getPkValue(), new StringBuilder());
								mftorderEntryObj.set("qtyunit2nd", auxptyqty);
							}else {
								//按数量换算副计量单位数量
								BigDecimal auxptyqty = UnitConvertHelper.calculateNewQty(qty, auxptyUnitid,(Long)unit.getPkValue(), (Long)masterid.getPkValue(), new StringBuilder());
								mftorderEntryObj.set("qtyunit2nd", auxptyqty);
							}
							
							mftorderEntryObj.set("unit2nd", auxptyUnit);
						}
						
						// These source links are what ungenerate reads back through
						// billentry.srcbillid and what the audit roll-up reads through
						// srcbillentryid.
						mftorderEntryObj.set("srcbillnumber", diffShareNo);
						mftorderEntryObj.set("srcbillid", detailid);
						mftorderEntryObj.set("srcbillentryid", detailRow.getPkValue());
						mftorderEntryObj.set("srcbillentity", "im_mdc_backdifshare");
						
						mftorderEntryObj.set("mversion", detailRow.getDynamicObject("shmversion"));
						
						mftorderEntryObj.set("auxpty", detailRow.getDynamicObject("shauxpty"));
						
						
						String shlotnumber = detailRow.getString("shlotnumber");
						mftorderEntryObj.set("lotnumber", shlotnumber);
						
						logger.debug("key---lotnumber---"+shlotnumber);
						if (isUseLotMF && shlotnumber!=null) {
							// 批号档案生效时，按批号+物料(+创建组织)匹配批号档案
							StringBuilder sb = new StringBuilder();
							sb.append(shlotnumber);
							sb.append("@@");
							sb.append(masterid.getPkValue());
							logger.debug("key--unqCtrl-----"+unqCtrl);
							if (unqCtrl==3 || unqCtrl==4) {
								sb.append("@@");
								sb.append(orgDym.getPkValue());
							}
							String key = sb.toString();
							logger.debug("key-----"+key);
							mftorderEntryObj.set("lot", lotmfMap.get(key));
						}

						mftorderEntryObj.set("producedate", detailRow.getDate("shproducedate"));
						mftorderEntryObj.set("expirydate", detailRow.getDate("shexpirydate"));
						
						mftorderEntryObj.set("warehouse", detailRow.getDynamicObject("shwarehouse"));
						mftorderEntryObj.set("location", detailRow.getDynamicObject("shlocation2"));
						
						
						
						mftorderEntryObj.set("unit", unit);
						
						mftorderEntryObj.set("baseunit", baseunit);
						
						
						mftorderEntryObj.set("outinvtype", detailRow.getDynamicObject("shinvtype"));
						mftorderEntryObj.set("outinvstatus", detailRow.getDynamicObject("shinvstatus"));
						
						mftorderEntryObj.set("outownertype", detailRow.getString("shownertype"));
						mftorderEntryObj.set("outowner", detailRow.getDynamicObject("showner"));
						
						mftorderEntryObj.set("outkeepertype", detailRow.getString("shkeepertype"));
						mftorderEntryObj.set("outkeeper", detailRow.getDynamicObject("shkeeper"));

					}

				}
				// Book dates are set after the other fields have been filled in.
				CloseDateHelper.initBookDate(targetEntityNumber,targetBillObj);
			}

		}
	}
	
	/**
	 * Loads the lot master records for every lot number, material and org found in the batch and
	 * keys them the same way handleTarget looks them up. The filter combines the three sets
	 * independently, so extra records may load, but only matching keys are ever read.
	 */
	private Map<String, DynamicObject> getlotMfData(List<DynamicObject> targetBillObjs,Map<Long, DynamicObject> detailMap,int unqCtrl) {
		Map<String, DynamicObject> lotmfMap = new HashMap<>(16);
		Set<String> lotnumberSet= new HashSet<>(16);
		Set<Long> orgidSet= new HashSet<>(16);
		Set<Long> materialidSet= new HashSet<>(16);
		for (int indexj=0;indexj<targetBillObjs.size();indexj++) {
			DynamicObject targetBillObj= targetBillObjs.get(indexj);
			if (targetBillObj != null) {
				DynamicObject orgDym = targetBillObj.getDynamicObject("org");
				Long orgid = (Long) orgDym.getPkValue();
				orgidSet.add(orgid);
				DynamicObjectCollection returnEntry = targetBillObj.getDynamicObjectCollection("billentry");
				for (DynamicObject mftorderEntryObj : returnEntry) {
					DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
					Long materialid = (Long) masterid.getPkValue();
					materialidSet.add(materialid);
					Long mainbillentryid = mftorderEntryObj.getLong("mainbillentryid");
					if(detailMap.containsKey(mainbillentryid)){
						DynamicObject detailRow = detailMap.get(mainbillentryid);
						String shlotnumber = detailRow.getString("shlotnumber");
						lotnumberSet.add(shlotnumber);
					}
				}
			}
		}
		if(!lotnumberSet.isEmpty()) {
			QFilter filter = new QFilter("number", "in", lotnumberSet);
			filter.and(new QFilter("material", "in", materialidSet));
			if (unqCtrl==3 || unqCtrl==4) {
				filter.and(new QFilter("createorg", "in", orgidSet));
			}
			DynamicObject[] load = BusinessDataServiceHelper.load("bd_lot","id ,number, material,createorg", new QFilter[] { filter });
			for (DynamicObject row : load) {
			    String number = row.getString("number");
			    DynamicObject material = row.getDynamicObject("material");
			    DynamicObject createorg = row.getDynamicObject("createorg");
			    StringBuilder sb = new StringBuilder();
			    sb.append(number);
			    sb.append("@@");
			    sb.append(material.getPkValue());
			    
			    if (unqCtrl==3 || unqCtrl==4) {
					sb.append("@@");
					sb.append(createorg.getPkValue());
				}
			    String key = sb.toString();
			    logger.debug("key---"+key);
			    lotmfMap.put(key, row);
			}

		}
		logger.info("key---lotmfMap.size---"+lotmfMap.size());
		return lotmfMap;
	}
	
	/**
	 * Returns the org's base currency, caching it in the static map; a null org, or no currency
	 * table for it, returns null and caches nothing.
	 */
	private DynamicObject getCurrencyData(DynamicObject orgDym) {
		DynamicObject currency=null;
		if(orgDym!=null){
			Long orgId = (Long)orgDym.getPkValue();
			if(!orgCurrencyMap.containsKey(orgId)){
				Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
				if(map!=null){
					currency = BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"), "bd_currency");
					orgCurrencyMap.put(orgId, currency);
				}
			}else{
				currency = orgCurrencyMap.get(orgId);
			}

		}
		return currency;
	}

	/**
	 * Queries the given bills and keeps those whose billstatus equals status; if none match it
	 * returns "". For "B", the matching bills are unsubmitted and those that succeed are deleted.
	 * For "A", every id passed in is deleted. It returns the text for any failed unsubmit or
	 * delete.
	 */
	private String delFaildResult(String targetEntityNumber, List<Object> successPkIds,String orderName,String status) {
		List<Object> resultPkIds = new ArrayList<>(successPkIds.size());
		List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
		QFilter qf = new QFilter("id", "in", successPkIds);
		DynamicObjectCollection query = QueryServiceHelper.query(targetEntityNumber,"billstatus,id",new QFilter[] {qf});
		for (DynamicObject load : query) {
			purinBillDymList.add(load);
			if(status.equals(load.getString("billstatus"))) {
				resultPkIds.add(load.get("id"));
			}
		}
		if(resultPkIds.isEmpty()) {
			return "";
		}
		Set<Object> delPkIds = new HashSet<>(purinBillDymList.size());
		StringBuilder sb = new StringBuilder();
		if("B".equals(status)) {
			OperateOption unsubmitOp = StockBackFlushUtils.getOperateOption();
			// 撤销
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", targetEntityNumber, resultPkIds.toArray(), unsubmitOp);
			List<Object> unSubmitPkIds = unSubmitResult.getSuccessPkIds();
			if (unSubmitPkIds.size() < resultPkIds.size()) {
				sb.append(String.format(ResManager.loadKDString("撤销%s失败","MyTaskBackDiffShare_24", "scmc-mm-mdc"),orderName));	
			}
			delPkIds.addAll(unSubmitPkIds);
		}else {
			delPkIds.addAll(successPkIds);
		}
		
		// 删除
		OperateOption option = StockBackFlushUtils.getOperateOption();
		OperationResult  delResult = OperationServiceHelper.executeOperate("delete", targetEntityNumber, delPkIds.toArray(), option);
		if (!delResult.isSuccess()) {
			sb.append(String.format(ResManager.loadKDString("删除%s失败","MyTaskBackDiffShare_25", "scmc-mm-mdc"),orderName));	
		}					
		return sb.toString();
	}

	/**
	 * Reads the bill number, share date, push size and production domain of the bill; no matching
	 * row gives an empty map. The share date is stored as epoch milliseconds, which handleTarget
	 * turns back into a Date.
	 */
	public  Map<String,Object> getDiffShareNo(Object diffsId) {
		Map<String,Object> resultMap=new HashMap<>(10);
		
		return (Map<String,Object>)DB.query(DBRoute.of("scm"),"select fbillno,fsharedate,fpushnum,fproductiondomain from t_im_mdc_backdifshare where fid=?", new Object[] {diffsId}, rs->{
			if (rs.next()) {
				resultMap.put("billno", rs.getString(1));
				resultMap.put("sharedate",rs.getDate(2)==null?null:rs.getDate(2).getTime());
				// getInt turns a null column into 0, which generateMftProOrder treats as the
				// default batch size.
				resultMap.put("pushnum",rs.getInt(3));
				resultMap.put("productiondomain",rs.getString(4));
				return resultMap;
	         }
			return resultMap;
		});
	}
	
	/**
	 * Integer percentage: 3 done of 8 gives 37; numInt must be above zero.
	 */
	private void setPageCache(PageCache pageCache,int picksize,int numInt){
		pageCache.put("opProgressPro", String.valueOf(picksize * 100 / numInt));
	}
	private void setPageCacheNum(PageCache pageCache,int numInt){
		pageCache.put("backflushnum", Integer.toString(numInt));
	}
}
