/*
 * Provides the proxy for the inventory query used in pick difference sharing;
 * MftBackDiffShareQueryExt runs when no extension replaces it, and every proxy gets a new default
 * instance.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackDiffShareQueryExt;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.MftBackDiffShareQueryExt;

/**
 * 领料差异分摊即时库存查询扩展点
 */
public class InvDiffShareQueryDataHelper {

	/**
	 * Builds a fresh proxy on each call, with MftBackDiffShareQueryExt as the default for the
	 * IM_BACKDIFFSHARE_QUERY_EXT extension point.
	 */
	public static PluginProxy<IMftBackDiffShareQueryExt> genExtPluginxy() {
		IMftBackDiffShareQueryExt extPluginClass = new MftBackDiffShareQueryExt();
		return PluginProxy.create(extPluginClass, IMftBackDiffShareQueryExt.class, "IM_BACKDIFFSHARE_QUERY_EXT", null);
	}
}
