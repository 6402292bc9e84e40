/*
 * Lets extension plugins replace the standard pick base quantity. apply builds a fresh proxy with
 * MftBackDiffSharePickQtyExt as the built-in implementation and asks it to run
 * calculatePickBaseNum on the row. It keeps the standard quantity unless a usable first result
 * comes back.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.MftBackDiffSharePickQtyExt;
import kd.sdk.scmc.im.mdc.extpoint.IMftBackDiffSharePickQtyExt;

public class BackDiffSharePickQtyExtHelper {

	/**
	 * 生成扩展类实体
	 */
	public static PluginProxy<IMftBackDiffSharePickQtyExt> genExtPluginProxy() {
		IMftBackDiffSharePickQtyExt extPluginClass = new MftBackDiffSharePickQtyExt();
		return PluginProxy.create(extPluginClass, IMftBackDiffSharePickQtyExt.class, "IM_BACKDIFFSHARE_PICKQTY_EXT", null);
	}

	public static BigDecimal apply(Row row, BigDecimal standardPickBaseNum) {
		PluginProxy<IMftBackDiffSharePickQtyExt> extPlugin = genExtPluginProxy();
		List<BigDecimal> callReplaceIfPresent = extPlugin.callReplaceIfPresent(
				ext -> ext.calculatePickBaseNum(row, standardPickBaseNum));
		// Only the first result counts. A result list of [5, 7] yields 5, while null, an empty
		// list or [null, 7] fall back to standardPickBaseNum.
		if(callReplaceIfPresent != null && !callReplaceIfPresent.isEmpty() && callReplaceIfPresent.get(0) != null){
			return callReplaceIfPresent.get(0);

		}
		return standardPickBaseNum;
		
	}
}
