/*
 * Builds a PluginProxy for the IM_MANUINBILLVAL_EXT extension point, with the TRUE-valued
 * MftManuInBillValExt as its default plugin.
 */
package kd.scmc.im.opplugin.mdc.ext.impl;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.scmc.im.mdc.extpoint.IMftManuInBillValExt;

public class MftManuInBillValHelper {
	
	/**
	 * Builds a new default plugin instance and a new proxy on every call.
	 */
	public static PluginProxy<IMftManuInBillValExt> genExtPluginxy() {
		IMftManuInBillValExt extPluginClass = new MftManuInBillValExt();
		PluginProxy<IMftManuInBillValExt> extPluginProxy = PluginProxy.create(extPluginClass,
				IMftManuInBillValExt.class, "IM_MANUINBILLVAL_EXT", null);
		return extPluginProxy;
	}

}
