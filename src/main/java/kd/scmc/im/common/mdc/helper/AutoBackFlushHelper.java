/*
 * Builds a plugin proxy for the automatic back-flush extension point "IM_INVAUTOBACKFLUSH_EXT",
 * with AutoBackFlushExt as the built-in implementation.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.AutoBackFlushExt;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

public class AutoBackFlushHelper {

	/**
	 * 初始化
	 */
	public static PluginProxy<IAutoBackFlushExt> genExtPluginxy() {

		IAutoBackFlushExt extPluginClass = new AutoBackFlushExt();
		return PluginProxy.create(extPluginClass, IAutoBackFlushExt.class, "IM_INVAUTOBACKFLUSH_EXT", null);

	}
}
