/*
 * Gives callers of the pick calculation a proxy over the plugins registered for its extension
 * point, with no built-in default behind them.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftCalMaterialExt;

/**
 * 领料计算扩展点
 */
public class CalMaterialExtHelper {

	/**
	 * Builds a fresh proxy on each call for the IM_MFTCALMATERIAL_EXT extension point. There is no
	 * standard implementation, so only registered extensions run.
	 */
	public static PluginProxy<IMftCalMaterialExt> genExtPluginxy() {
		return PluginProxy.create(null, IMftCalMaterialExt.class, "IM_MFTCALMATERIAL_EXT", null);
	}
}
