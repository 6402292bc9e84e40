/*
 * Refreshes the back-flush status of source entries when a back-flush is reopened. It routes each
 * entity's entry ids either to the outsourcing-stock utility or to the general auto-back-flush
 * utility.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.mservice.api.mdc.IBackFlushCloseExt;

/**
 * 默认倒冲关闭扩展实现类
 *
 */
public class DefaultBackFlushCloseExtImpl implements IBackFlushCloseExt {

	@Override
	public void refreshOriginStatusWhenOpen(Map<String, List<Long>> entityNameEntryIds) {
		// Only the key "im_mdc_omcmplinbill" goes to OMStockBackFlushUtils; every other key goes
		// to AutoBackFlushUtils. Each call gets a fresh copy of the id list.
		for (Map.Entry<String, List<Long>> entry : entityNameEntryIds.entrySet()) {
			if ("im_mdc_omcmplinbill".equals(entry.getKey())) {
				OMStockBackFlushUtils.updateBFStatusByEntryId(new ArrayList<>(entry.getValue()), entry.getKey());
			} else {
				AutoBackFlushUtils.updateBFStatusByEntryId(new ArrayList<>(entry.getValue()), entry.getKey());
			}
		}
	}
}
