/*
 * Runs a production backflush for the rows selected in the parent form's "billentry" grid and
 * shows its progress in a dialog. afterBindData stores the configured backflush mode in the page
 * cache and calls start. start collects the selected entries, creates a numbered log record, seeds
 * the run state and hands the work to a background task on a shared pool. For mode "3" or the OM
 * form that state lives in this page's cache; otherwise it lives in the distributed cache
 * "scmc-mdc-backflush" under keys prefixed with a per-run UUID. onProgress polls that state on
 * each bar tick and closes the view when the run is done, while beforeClosed and confirmCallBack
 * control stopping and leaving early.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;
import kd.scmc.im.common.mdc.batchbackflush.BackFlushDealErrorPickUtils;
import kd.scmc.im.common.mdc.batchbackflush.BatchBackFlushBusiness;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlush;
import kd.scmc.im.opplugin.mdc.backflush.OMTaskBackFlush;

/**
 * 生产倒冲
 * @Decription 监听页面和事件监听并展示
 */
public class BackFlushProgressEdit extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Static, so all instances of this plugin share one fixed pool of three threads for their
	 * backflush tasks.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BackFlushProgressEdit", 3);
	
	private static final Log logger = LogFactory.getLog(BackFlushProgressEdit.class);
	
	/**
	 * Default mode, used when no backflush mode setting is found; each page keeps its own mode in its page cache.
	 * Mode "3", or the OM form, keeps run state in this page's cache; any other mode keeps it in
	 * the distributed cache under keys prefixed with backflushUuid.
	 */
	private static String isorignal = "1";
			
	/**
	 * Entity name passed to StockBackFlushUtils to read the backflush mode setting.
	 */
	private static String IM_MDC_MFTPROORDER = "im_mdc_mftproorder";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener, onProgress is never called and the dialog never updates or closes
		// itself.
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Read before start runs so that getIsorignal already sees the configured mode; when the
		// setting is null, the page keeps the default "1".
		Object backflushmode = StockBackFlushUtils.getMftproorderSystemObj(IM_MDC_MFTPROORDER, "backflushmode");
        if (!Objects.isNull(backflushmode)) {
            this.getView().getPageCache().put("isorignal", backflushmode.toString());
        }
		// The run begins as soon as the dialog's data is bound; there is no separate start action.
		start();
	}
	
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		
		String cacheRedisPath = "scmc-mdc-backflush";
		String backflushUuidname = this.getView().getPageCache().get("backflushUuidname");
		String backflushUuid = this.getView().getPageCache().get("backflushUuid");
		// Same branch test as in start, beforeClosed and confirmCallBack; backflushUuidname is the
		// parent entity name that start stored, so all four methods read and write the same store.
		if(!"3".equals(getIsorignal()) && !"im_mdc_ombackflushform".equals(backflushUuidname)) {
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
			// 是否停止
			String startProgress = (String)cache.get(backflushUuid+"opProgressStop");
			// 判断是否开始
			if (StringUtils.isBlank(startProgress)) {
				// A blank stop flag means start has not yet seeded the run ("0" means running, "1"
				// means stopped by confirmCallBack).
				progressEvent.setProgress(0);
				progressEvent.setText(ResManager.loadKDString(" 未开始 ", "BackFlushProgressEdit_0", "scmc-mm-mdc"));
				return;
			}
			// 否则开始执行
			int progress = 0;
			String text = ResManager.loadKDString("进行中，请稍后。", "BackFlushProgressEdit_1", "scmc-mm-mdc");
			// 先判断是否有异常
			String bfException = (String)cache.get(backflushUuid+"bfexception");
			// start seeds this key with the empty string, so any other value is treated as a
			// recorded error; the tag "1" lets beforeClosed close without asking, because it only
			// prompts while the tag is "0".
			if (!"".equals(bfException)) {
				this.setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "BackFlushProgressEdit_2", "scmc-mm-mdc"));
				progressEvent.setText(ResManager.loadKDString("出现异常 ", "BackFlushProgressEdit_3", "scmc-mm-mdc"));
				cache.put(backflushUuid+"bfexceptionTag", "1");
	        	logger.info("倒冲异常："+bfException);
				return;
			}
			String cacheProgress = (String)cache.get(backflushUuid+"opProgressPro");
			if (StringUtils.isNotBlank(cacheProgress)) {
				// The percentage is written by the background task; it stays 0 until the first
				// value appears.
				progress = Integer.parseInt(cacheProgress);
			}
			String numStr = (String)cache.get(backflushUuid+"backflushnum");
			// 获取总条数
	        int num = numStr == null ? 0 : Integer.parseInt(numStr);
	        // 获取已处理条数
	        String backflushfinishnumstr = (String)cache.get(backflushUuid+"backflushfinishnum");
	        int backflushfinishnum = backflushfinishnumstr == null ? 0 : Integer.parseInt(backflushfinishnumstr);
			// 倒冲日志是否已生成
	        String bflog = (String)cache.get(backflushUuid+"backflushlog");
	        // Completion counts either as 100 percent or as the finished count reaching the total;
	        // until the "backflushlog" key exists, the bar is held at 99 so the dialog stays open.
	        // For example, with num 5, finished 5 and no log, progress shows 99.
	        if (progress >= 100 || num==backflushfinishnum) {
	        	if(bflog==null) {
	        		progress = 99;
	        	}
	        }
	        if (progress >= 100 || num==backflushfinishnum) {
	        	if(bflog!=null) {
		        	// iscomplete "1" makes beforeClosed skip the confirmation when this close
		        	// fires.
		        	cache.put(backflushUuid+"iscomplete", "1");
	        		progress = 100;
		        	text = ResManager.loadKDString(" 完成 ", "BackFlushProgressEdit_4", "scmc-mm-mdc");
		        	long start1 = System.currentTimeMillis();
		        	this.getView().close();
		        	logger.info("生产倒冲平台进度条页面关闭，耗时："+(System.currentTimeMillis()-start1));
	        	}
			}
			// 判断是否停止
			if ("1".equals(startProgress) ) {
				text = ResManager.loadKDString("已取消执行。", "BackFlushProgressEdit_5", "scmc-mm-mdc");
				progressEvent.setText(text);
				this.setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备倒冲日志，请稍后。", "BackFlushProgressEdit_6", "scmc-mm-mdc"));
				return;
			}
			// 计算已处理条数
			int indexNum = num * progress / 100;
			// 小于0赋值为0
			if (indexNum < 0) {
				// Only reachable if a negative percentage was cached.
				indexNum = 0;
			}
			// 设置进度提示
			this.setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "BackFlushProgressEdit_13", "scmc-mm-mdc"), indexNum,
					num));
			progressEvent.setProgress(progress);
			progressEvent.setText(text);
		}else {
			// 是否停止
			String startProgress = (String) this.getView().getPageCache().get("opProgressStop");
	        // 判断是否开始
	        if (StringUtils.isBlank(startProgress)) {
	        	progressEvent.setProgress(0);
	        	progressEvent.setText(ResManager.loadKDString(" 未开始 ", "BackFlushProgressEdit_0", "scmc-mm-mdc"));
				return;
			}
	        //否则开始执行
	        int progress = 0;
	        String text = ResManager.loadKDString("进行中，请稍后。", "BackFlushProgressEdit_1", "scmc-mm-mdc");
	        // 先判断是否有异常
	        String bfException = (String) this.getView().getPageCache().get("bfexception");
	        if (!"".equals(bfException)) {
				this.setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "BackFlushProgressEdit_2", "scmc-mm-mdc"));
				progressEvent.setText(ResManager.loadKDString("出现异常 ", "BackFlushProgressEdit_3", "scmc-mm-mdc"));
				this.getView().getPageCache().put("bfexceptionTag", "1");
	        	logger.info("倒冲异常："+bfException);
				return;
			}
	        String cacheProgress = (String) this.getView().getPageCache().get("opProgressPro");
	        if (StringUtils.isNotBlank(cacheProgress)) {
	        	progress = Integer.parseInt(cacheProgress);
	        }
	        // 判断是否完成
	        if (progress >= 100) {
	        	this.getView().getPageCache().put("iscomplete", "1");
	        	progress = 100;
	        	text = ResManager.loadKDString(" 完成 ", "BackFlushProgressEdit_4", "scmc-mm-mdc");
	        	long start1 = System.currentTimeMillis();
	        	this.getView().close();
	        	logger.info("生产倒冲平台进度条页面关闭，耗时："+(System.currentTimeMillis()-start1));
			}
	        // 判断是否停止
	        if ("1".equals(startProgress) ) {
				text = ResManager.loadKDString("已取消执行。", "BackFlushProgressEdit_5", "scmc-mm-mdc");
				progressEvent.setText(text);
				this.setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备倒冲日志，请稍后。", "BackFlushProgressEdit_6", "scmc-mm-mdc"));
				return;
			}
	        // 获取总条数
	        String numStr = (String) this.getView().getPageCache().get("backflushnum");
	        int num = numStr == null ? 0 : Integer.parseInt(numStr);
	        // 计算已处理条数
	        int indexNum = num * progress / 100;
	        // 小于0赋值为0
	        if (indexNum < 0) {
	        	indexNum = 0;
	        }
	        // 设置进度提示
	        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "BackFlushProgressEdit_13", "scmc-mm-mdc"), indexNum,
	        		num));
	        
	        progressEvent.setProgress(progress);
	        progressEvent.setText(text);
		}
	}

	/**
	 * Stores the run UUID and parent entity name in the page cache first, because every later
	 * callback uses them to choose and address its store, then seeds the state and submits one
	 * task to the pool.
	 */
	private void start() {
		logger.info("生产倒冲平台进度条开始：");
		IFormView parentView = this.getView().getParentView();
		EntryGrid entryGrid = (EntryGrid) parentView.getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		// Sized by the selection, but it can end up shorter when a selected row's seq has no
		// matching entry.
		List<DynamicObject> selectDym = new ArrayList<>(selectRows.length);
		//页面cache参数
		String backflushUuid = "backflush"+UUID.randomUUID().toString();
        this.getView().getPageCache().put("backflushUuid", backflushUuid);
		getSelectEntries(parentView, selectRows, selectDym);
		
		String cacheRedisPath = "scmc-mdc-backflush";
        final ORM orm = ORM.create();
        final DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
        final IDataEntityType type = backFlushLog.getDataEntityType();
        final DBRoute rt = new DBRoute(type.getDBRouteKey());
        final SequenceReader seqReader = new SequenceReader(rt);
        // The primary key is assigned from the sequence before saving so billno can be built from
        // it as "mo" plus the key.
        seqReader.autoSetPrimaryKey(new DynamicObject[] { backFlushLog }, type);

        backFlushLog.set("billstatus", "C");
        //日志增加编号
        backFlushLog.set("billno", "mo"+backFlushLog.getPkValue());
        backFlushLog.set("createtime", TimeServiceHelper.now());
        backFlushLog.set("modifytime", TimeServiceHelper.now());
        backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
        backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));
        String name = parentView.getModel().getDataEntityType().getName();
        // Stock entity chosen by parent form: OM form to om_mftstock, prop form to prop_mftstock,
        // anything else to pom_mftstock; it selects which backflush rule is read.
        String stockName = "pom_mftstock";
        if ("im_mdc_ombackflushform".equals(name)) {
			stockName = "om_mftstock";
		} else if ("im_mdc_propbackflushform".equals(name)) {
			stockName = "prop_mftstock";
		}
        // Kept so onProgress, beforeClosed and confirmCallBack take the same branch as this
        // method.
        this.getView().getPageCache().put("backflushUuidname", name);
        
        DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
		// With no organization selected, the rule lookup uses id 0.
		Long orgid = org == null ? 0L : org.getLong("id");
		//获取配额校验规则
        Object backflushrule = StockBackFlushUtils.getBackFlushRule(orgid, stockName, "backflushrule");
        // Falls back to rule "1" when no rule is configured.
        String backflushruleStr = backflushrule == null ? "1" : backflushrule.toString();
        
        if(!"3".equals(getIsorignal()) && !"im_mdc_ombackflushform".equals(name)) {
        	logger.info("生产倒冲平台进度条开始：backflushUuid--"+backflushUuid);
        	
        	//开启缓存值
    		BackFlushDealErrorPickUtils.startBackFlushCacheData(backflushUuid);
    		
    		String batchbfqty = parentView.getModel().getValue("batchbfqty").toString();
    		// 获取redis 操作接口
    		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
        	cache.put(backflushUuid+"pagecachebfinvqty", this.getView().getParentView().getModel().getValue("bfinvqty").toString()); // 当前弹窗框输入的批量
        	cache.put(backflushUuid+"batchbfqty", batchbfqty); // 当前弹窗框输入的批量
            cache.put(backflushUuid+"backflushfinishnum","0");
            // The total is the number of selected rows, not selectDym.size(), which can be
            // smaller.
            cache.put(backflushUuid+"backflushnum", Integer.toString(selectRows.length));
            cache.put(backflushUuid+"bfexception", "");
            cache.put(backflushUuid+"orgid", orgid.toString());
            cache.put(backflushUuid+"backflushrule", backflushruleStr);

            ProgressBar progressBar = this.getView().getControl("progressbarap");
            progressBar.setPercent(0, ResManager.loadKDString("开始执行，请稍候。", "BackFlushProgressEdit_15", "scmc-mm-mdc"));
            progressBar.start();
            // Until opProgressStop is written below, a tick shows 未开始 because onProgress treats a
            // blank stop flag as not started.
            progressBar.run(true);
            
            cache.put(backflushUuid+"opProgressStop", "0");
            cache.put(backflushUuid+"opProgressPro", "0");//当前执行进度
            cache.put(backflushUuid+"bfexceptionTag", "0");//是否异常
            
        	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    		// The opening form passes the operation key; "generate" is then handled exactly like
    		// "backflush".
    		String operateKey = (String)formShowParameter.getCustomParam("opKey");
    		
    		//【生成】按钮按倒冲处理
    		if (operateKey.equals("generate")) {
    			operateKey = "backflush";
    		}
    		//倒冲启用单据尾差处理
    		if(StringUtils.equalsIgnoreCase(operateKey, "backflush")) {
    			// Tail-difference handling runs here on the caller's thread, before any task is
    			// submitted, and only for the backflush operation.
    			TailDiffBackFlushHelper.excuteHand(selectDym, stockName);
    		}
            
    		this.getView().getPageCache().put("mftstockentity", stockName);
    		//保存一下日志
    		SaveServiceHelper.save(new DynamicObject[] { backFlushLog });
    		this.setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "BackFlushProgressEdit_14", "scmc-mm-mdc"),
    				selectRows.length));
    		if ("im_mdc_ombackflushform".equals(name)) {
    			OMTaskBackFlush myTask = new OMTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDym, operateKey);
    			threadPool.execute(myTask);
    		} else {
    			int backflushtotal = selectDym.size();
    			cache.put(backflushUuid+"mftstockentity", stockName);
    			// Everything the batch task receives besides the entries; backflushUuid lets it
    			// address the same distributed keys that onProgress polls.
    			JSONObject paramsJson = new JSONObject();
    			paramsJson.put("backflushlog", backFlushLog.getPkValue().toString());
    			paramsJson.put("operatekey", operateKey);
    			paramsJson.put("batchbfqty", batchbfqty);
    			paramsJson.put("pageid", this.getView().getPageId());
    			paramsJson.put("backflushUuid", backflushUuid);
    			logger.info("生产倒冲平台需要倒冲条数backflushtotal："+backflushtotal+"backFlushLog.getPkValue():"+backFlushLog.getPkValue().toString()+"--batchbfqty--"+batchbfqty);
    			BatchBackFlushBusiness instance = new BatchBackFlushBusiness(RequestContext.get(), selectDym, paramsJson);
    			// execute returns at once; progress is seen only through the cache values that
    			// onProgress reads.
    			threadPool.execute(instance);
    		}
		} else {
			// Page-cache branch: no tail-difference step and no save here; the unsaved log object
			// goes straight to MyTaskBackFlush.
			this.getView().getPageCache().put("pagecachebfinvqty", this.getView().getParentView().getModel().getValue("bfinvqty").toString()); // 当前弹窗框输入的批量
			this.getView().getPageCache().put("batchbfqty", this.getView().getParentView().getModel().getValue("batchbfqty").toString()); // 当前批量倒冲数
			this.getView().getPageCache().put("backflushnum", Integer.toString(selectRows.length));
	        this.getView().getPageCache().put("bfexception", "");

	        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
	        progressBar.setPercent(0, ResManager.loadKDString("开始执行，请稍候。", "BackFlushProgressEdit_15", "scmc-mm-mdc"));
	        progressBar.start();
	        progressBar.run(true);
	        
	        this.getPageCache().put("backflushfinishnum","0");
	        this.getPageCache().put("backflushrule", backflushruleStr);
	        
	        this.getPageCache().put("opProgressStop", "0");
	        this.getPageCache().put("opProgressPro", "0");
	        this.getPageCache().put("bfexceptionTag", "0");
	        
	        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String operateKey = (String)formShowParameter.getCustomParam("opKey");
			
			//【生成】按钮按倒冲处理
			if (operateKey.equals("generate")) {
				operateKey = "backflush";
			}
	        
			// Repeats the earlier mapping, so stockName keeps the value chosen above.
			if ("im_mdc_ombackflushform".equals(name)) {
				stockName = "om_mftstock";
			} else if ("im_mdc_propbackflushform".equals(name)) {
				stockName = "prop_mftstock";
			}
			this.getView().getPageCache().put("mftstockentity", stockName);
			// A new counter handed to MyTaskBackFlush; this plugin does not read it.
			AtomicInteger finishActomicInteger = new AtomicInteger();
			if ("im_mdc_ombackflushform".equals(name)) {
				OMTaskBackFlush myTask = new OMTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDym, operateKey);
	    		threadPool.execute(myTask);
			} else {
				MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDym, operateKey, backFlushLog, finishActomicInteger);
	    		threadPool.execute(myTask);
			}
			this.setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "BackFlushProgressEdit_14", "scmc-mm-mdc"), selectRows.length));
		}
	}

	
	/**
	 * Indexes the parent's entries by seq, then looks up the seq of each selected row. Rows whose
	 * seq is null or unmatched are skipped, results follow the order of selectRows, and when two
	 * entries share a seq the later one in the collection wins.
	 */
	private void getSelectEntries(IFormView parentView, int[] selectRows, List<DynamicObject> selectDym) {
		DynamicObjectCollection allEntries = parentView.getModel().getEntryEntity("billentry");
	    Map<Integer, DynamicObject> seqToEntryMap = new HashMap<>();
	    for (DynamicObject entry : allEntries) {
	        Integer seq = entry.getInt("seq");
	        if (seq != null) {
	            seqToEntryMap.put(seq, entry);
	        }
	    }
	    for (int i = 0; i < selectRows.length; i++) {
	        Integer seqVal = (Integer) parentView.getModel().getValue("billentry.seq", selectRows[i]);
	        if (seqVal != null) {
	            DynamicObject entry = seqToEntryMap.get(seqVal);
	            if (entry != null) {
	            	selectDym.add(entry);
	            }
	        }
	    }
	}
	
	/**
	 * 设置进度条提示
	 *
	 * @param tip
	 */
	private void setProgressTip(String tip) {
		// Writes into the text label under the bar, separate from the bar's own text.
		Label lblTip = (Label) this.getControl("lblprogress");
		lblTip.setText(tip);
	}
	
	/**
	 * The mode stored in the page cache wins; the static "1" is used only when afterBindData found
	 * no setting.
	 */
	private String getIsorignal() {
		String mode = this.getView().getPageCache().get("isorignal");
		return mode == null ? isorignal : mode;
	}
	
	/**
	 * 将list集合根据期望的长度分为多个小分组 list:要分离的集合的数据 len:期望每个小分组的长度
	 *
	 * @param list
	 * @param len
	 * @return
	 */
	public static <T> List<List<T>> splitList(List<T> list, int len) {
		// Null or empty input, or a length below 1, yields an immutable empty list.
		if (list == null || list.isEmpty() || len < 1) {
			return Collections.emptyList();
		}
		// 分组后的总集合
		List<List<T>> result = new ArrayList<>(16);
		// 源数据大小
		int size = list.size();
		// 分组数
		int count = (size + len - 1) / len;
		List<T> subList = null;
		for (int i = 0; i < count; i++) {
			// subList returns views backed by the input list, so structural changes to the source
			// afterwards invalidate the groups.
			subList = list.subList(i * len, ((i + 1) * len > size ? size : len * (i + 1)));
			result.add(subList);
		}
		return result;
	}
	
	/**
	 * Blocks closing while the run is in progress until the user confirms, and on a permitted
	 * close passes run data to the parent page's cache.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String cacheRedisPath = "scmc-mdc-backflush";
		String backflushUuid = this.getView().getPageCache().get("backflushUuid");
		String backflushUuidname = this.getView().getPageCache().get("backflushUuidname");
		if(!"3".equals(getIsorignal()) && !"im_mdc_ombackflushform".equals(backflushUuidname)) {
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
			String startProgress = (String)cache.get(backflushUuid+"opProgressStop");
			boolean finished = "1".equals(cache.get(backflushUuid+"iscomplete"));
			// 如果未完成
			if (!finished && !"1".equals(cache.get(backflushUuid+"afterconfirm")) && "0".equals(cache.get(backflushUuid+"bfexceptionTag"))) {
				// 执行中做提示
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
				this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "BackFlushProgressEdit_10", "scmc-mm-mdc"), MessageBoxOptions.YesNo, listener);
				e.setCancel(true);
				return;
			}else {
				// After confirmation but before the log key exists, the close goes ahead without
				// cancelling, and the UUID is not passed to the parent.
				if("1".equals(cache.get(backflushUuid+"afterconfirm")) && null == cache.get(backflushUuid+"backflushlog")) {
					logger.info("生产倒冲平台进度条关闭失败，日志未生成");
					return;
				}
				// Hands the run UUID to the parent page's cache so the parent can reach this run's
				// distributed keys.
				this.getView().getParentView().getPageCache().put("backflushUuid", backflushUuid);
			}
		}else {
			boolean finished = "1".equals(this.getPageCache().get("iscomplete"));
			// 如果未完成
			if (!finished && !"1".equals(this.getPageCache().get("afterconfirm")) && "0".equals(this.getPageCache().get("bfexceptionTag"))) {
				// 执行中做提示
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
				this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "BackFlushProgressEdit_10", "scmc-mm-mdc"), MessageBoxOptions.YesNo, listener);
				e.setCancel(true);
				return;
			}else {
				if("1".equals(this.getPageCache().get("afterconfirm")) && null == this.getPageCache().get("backflushlog")) {
					logger.info("生产倒冲平台进度条关闭失败，日志未生成");
					return;
				}
				// In page-cache mode the log value itself is handed over, since no distributed
				// keys exist for the parent to read.
				this.getView().getParentView().getPageCache().put("backflushlog", this.getPageCache().get("backflushlog"));
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkContinue".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Any result other than No counts as consent to stop.
			if (!MessageBoxResult.No.equals(result)) {
				String cacheRedisPath = "scmc-mdc-backflush";
				String backflushUuidname = this.getView().getPageCache().get("backflushUuidname");
				String backflushUuid = this.getView().getPageCache().get("backflushUuid");
				if (!"3".equals(getIsorignal()) && !"im_mdc_ombackflushform".equals(backflushUuidname)) {
					DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
							.getDistributeSessionlessCache(cacheRedisPath);
					// afterconfirm lets the next beforeClosed pass without a prompt, and the stop
					// flag makes onProgress show the cancelled text; the view itself is not closed
					// here.
					cache.put(backflushUuid + "afterconfirm", "1");
					// 关闭进度条，停止执行
					cache.put(backflushUuid + "opProgressStop", "1");
				} else {
					this.getPageCache().put("afterconfirm", "1");
					// 关闭进度条，停止执行
					this.getPageCache().put("opProgressStop", "1");
				}

			}
		}
	}

}
