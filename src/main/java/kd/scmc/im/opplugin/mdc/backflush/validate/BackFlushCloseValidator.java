/*
 * Blocks unaudit and reverse backflush on a bill when any of its entries is backflush-closed, or
 * when any entry has a component row in im_mdc_backflushstock whose bfstatus is CLOSED. Other
 * operations pass without checks, and so do bill types that BackFlushStatusUpdaterFactory does not
 * support. The updater's entry key tells it which entry collection to scan. Component closures for
 * all bills in the batch are looked up in one query. Then each bill gets at most one error message
 * that lists its row numbers.
 */
package kd.scmc.im.opplugin.mdc.backflush.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.mdc.backflush.AbstractBackFlushStatusUpdater;
import kd.scmc.im.business.mdc.backflush.BackFlushStatusUpdaterFactory;
import kd.scmc.im.common.mdc.enums.BackFlushStatus;

/**
 * 反审核或反倒冲时要检查，是否有分录倒冲关闭
 * 
 *
 */
public class BackFlushCloseValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// backflushstatus is added so the entry rows carry this field when validate reads it.
		propertys.add("backflushstatus");
		return super.preparePropertys();
	}

	public void validate() {
		String operationKey = this.getOperateKey();
		if ("unaudit".equals(operationKey) || "unbackflush".equals(operationKey)) {
			String opName = this.getOperationName();
			// The updater only tells which entry collection to read; its getEntryKey value names
			// the collection used by both the query and the scan.
			if(BackFlushStatusUpdaterFactory.isSupported(this.getEntityKey())){
				ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
				AbstractBackFlushStatusUpdater updater = BackFlushStatusUpdaterFactory.getUpdater(this.getEntityKey());
				String entryName = updater.getEntryKey();
				// 检查子项有没有关闭倒冲
				Map<Long, Boolean> bomClose = existBomClose(extendedDataEntities, entryName);

				for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
					DynamicObject entity = extendedDataEntity.getDataEntity();
					StringJoiner joiner1 = new StringJoiner(",");
					StringJoiner joiner2 = new StringJoiner(",");

					DynamicObjectCollection entryCol = entity.getDynamicObjectCollection(entryName);
					// Row numbers in the message start at 1, so index 1 is reported as row "2".
					for (int i = 0; i < entryCol.size(); i++) {
						// A row that is itself closed goes only into joiner1; because of the
						// else-if, its components are not also reported.
						if (BackFlushStatus.CLOSE_BACKFLUSH.getValue()
								.equals(entryCol.get(i).getString("backflushstatus"))) {
							joiner1.add(String.valueOf(i + 1));// 第2行分录已经倒冲已关闭
						} else if (bomClose.containsKey(entryCol.get(i).getLong("id"))) {
							joiner2.add(String.valueOf(i + 1));// 第2行分录存在倒冲关闭的组件
						}
					}
					// Closed rows come first: when a bill has both kinds, only the message about
					// closed rows is added.
					if (joiner1.length() > 0) {
						String errMsg = String.format(ResManager.loadKDString("第“%1$s”行分录已经倒冲关闭，不允许%2$s。",
								"BackFlushCloseValidator_0", "scmc-mm-mdc", new Object[0]), joiner1,opName);
						this.addErrorMessage(extendedDataEntity, errMsg);
					} else if (joiner2.length() > 0) {
						String errMsg = String.format(ResManager.loadKDString("第“%1$s”行分录存在倒冲关闭的组件，不允许%2$s。",
								"BackFlushCloseValidator_1", "scmc-mm-mdc", new Object[0]), joiner2,opName);
						this.addErrorMessage(extendedDataEntity, errMsg);
					}
				}
			}
		}

	}

	/**
	 * Returns the ids of entries that have at least one closed component row; the value is always
	 * true, so the map serves as a set.
	 */
	private Map<Long, Boolean> existBomClose(ExtendedDataEntity[] extendedDataEntities, String entryName) {
		Map<Long, Boolean> bomClose = new HashMap<>();
		// Ids from every bill go into one list so that a single query covers the whole batch.
		List<Long> sourceBillEntryids = new ArrayList<>(extendedDataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject entity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryCol = entity.getDynamicObjectCollection(entryName);
			for (DynamicObject dynamicObject : entryCol) {
				sourceBillEntryids.add(dynamicObject.getLong("id"));
			}
		}
		QFilter filter = new QFilter("sourcebillentryid", "in", sourceBillEntryids);
		filter.and(new QFilter("bfstatus", "=", "CLOSED"));
		DynamicObjectCollection bomCloseCol = QueryServiceHelper.query("im_mdc_backflushstock", "sourcebillentryid,bfstatus", new QFilter[] { filter });
		for (DynamicObject record : bomCloseCol) {
			bomClose.put(record.getLong("sourcebillentryid"), true);
		}
		return bomClose;
	}
}
