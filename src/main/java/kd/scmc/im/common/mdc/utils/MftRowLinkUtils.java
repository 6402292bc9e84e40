/*
 * Restores missing link rows between a target bill's entries and a source bill's entries, matching
 * each target row to a source row by the source sequence number that the target row records.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修复下游单据分录与源单分录的关联关系（分录的 _lk 关联行）
 */
public class MftRowLinkUtils {

	private static final Log logger = LogFactory.getLog(MftRowLinkUtils.class);

	/**
	 * Links the target bill's entry rows that hold no link rows to the rows of source bill
	 * srcBillNo: a target row whose srcRowSeqFld equals a source entry's seq gets one link row
	 * (source table, source bill id, source entry id). The target is saved only when a row was
	 * linked. Nothing happens when either bill is not found.
	 */
	public static void fixRowLink(String tgtEntity, String tgtEntryKey, String srcEntity, String srcEntryKey,
			String srcRowSeqFld, Object tgtBillId, String srcBillNo) {
		if (tgtBillId == null || StringUtils.isBlank(srcBillNo)) {
			return;
		}
		// Only id, bill number and entry seq are loaded for the source, which is all the matching
		// needs; the target is loaded whole because it is saved back.
		DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcEntity, "id,billno," + srcEntryKey + ".seq",
				new QFilter[] { new QFilter("billno", "=", srcBillNo) });
		DynamicObject tgtBill = BusinessDataServiceHelper.loadSingle(tgtBillId, tgtEntity);
		if (srcBill == null || tgtBill == null) {
			logger.info("MftRowLinkUtils---源单或目标单不存在---" + srcBillNo + "---" + tgtBillId);
			return;
		}
		Map<String, Object> srcRowIdBySeq = new HashMap<>(16);
		for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(srcEntryKey)) {
			// Seq is keyed as a string so it compares with the target field whatever that field's
			// numeric type; e.g. a target value "3" finds the source row with seq 3.
			srcRowIdBySeq.put(srcRow.getString("seq"), srcRow.getPkValue());
		}
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntryKey);
		String lkKey = tgtEntryKey + "_lk";
		boolean changed = false;
		for (DynamicObject tgtRow : tgtBill.getDynamicObjectCollection(tgtEntryKey)) {
			DynamicObjectCollection links = tgtRow.getDynamicObjectCollection(lkKey);
			Object srcRowId = srcRowIdBySeq.get(tgtRow.getString(srcRowSeqFld));
			// Rows that already have link rows are left alone, so running this again on the same
			// bill changes nothing.
			if (!links.isEmpty() || srcRowId == null) {
				continue;
			}
			DynamicObject link = links.addNew();
			// Each new link row stores the source entry table id together with the source bill id
			// and source entry id.
			link.set(lkKey + "_stableid", tableDefine.getTableId());
			link.set(lkKey + "_sbillid", srcBill.getPkValue());
			link.set(lkKey + "_sid", srcRowId);
			changed = true;
		}
		if (changed) {
			SaveServiceHelper.save(new DynamicObject[] { tgtBill });
		}
	}
}
