/*
 * Implements the automatic and manual back-flush extension hooks by writing one log line from
 * each; the bills, quantities and parameters passed in are neither read nor changed.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自动倒冲扩展点
 */
public class AutoBackFlushExt implements IAutoBackFlushExt {

    private static final Log logger = LogFactory.getLog(AutoBackFlushExt.class);
    
	/**
	 * Called before stock is queried; the bills and order entry ids are left as received.
	 */
	@Override
	public void beforeQueryStockExt(DynamicObjectCollection bills, String entityName, Set<Object> orderEntryIdSet,
            String stockEntityName) {
		logger.info("beforeQueryStockExt---自动倒冲替代料计算----");
		//自动倒冲-替代料计算
	}

	/**
	 * The target bills and the quantities in defaultQtyList keep the values they came in with.
	 */
	@Override
	public void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
	            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
		logger.info("beforeSaveHandTargetExt---自动倒冲重写领料单数量----");
		//自动倒冲-重写领料单数量
	}

	/**
	 * Returns the caller's accumulated error text unchanged, so execErrorMsg must not be null.
	 */
	@Override
	public String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam,
            StringBuilder execErrorMsg, OperationResult saveResult, OperationResult submitResult,
            OperationResult auditResult) {
		logger.info("afterHandleMftProorder---自动倒冲写日志扩展点----");
		// 自动倒冲-写日志扩展点
		return execErrorMsg.toString();
	}
	
	/**
	 * logid is joined into the log text, so a null id prints as null instead of failing.
	 */
	@Override
	public void afterBackFlushWriteLog(Map<DynamicObject, String> result, java.lang.Long logid) {
		logger.info("afterBackFlushWriteLog---手工倒冲写日志扩展点----logid---" + logid);
		//手工倒冲写日志
	}

}
