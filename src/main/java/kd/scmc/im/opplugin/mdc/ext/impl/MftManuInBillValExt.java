/*
 * Supplies one fixed set of manufacturing inbound bill check switches through the
 * IMftManuInBillValExt extension point. Each call builds a new map that turns on fifteen checks,
 * keyed by the names of ManuInbillValEnum constants. MftManuInBillValHelper uses this class as the
 * default plugin.
 */
package kd.scmc.im.opplugin.mdc.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.common.mdc.enums.ManuInbillValEnum;
import kd.sdk.scmc.im.mdc.extpoint.IMftManuInBillValExt;

/**
 * 扩展实现，实现执行的状态控制
 * 
 *
 */
public class MftManuInBillValExt implements IMftManuInBillValExt {
	private static final Log logger = LogFactory.getLog(MftManuInBillValExt.class);

	/**
	 * Each call logs a start line and returns a new map, so callers may change it freely. The keys
	 * are the getName() values of fifteen enum constants, every one set to TRUE. Any check that is
	 * not listed is simply absent from the map.
	 */
	@Override
	public Map<String, Boolean> manuInBillVal() {
		logger.info("MftManuInBillValExt-----开始---");
		// With an initial capacity of 16 and the default load factor of 0.75, the map resizes once
		// after its twelfth entry.
		Map<String, Boolean> valMap = new HashMap<String, Boolean>(16);
		valMap.put(ManuInbillValEnum.INBILLVAL51.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL52.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL106.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL107.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL108.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL109.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL118.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL119.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL120.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL121.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL114.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL115.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL116.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL117.getName(), Boolean.TRUE);
		valMap.put(ManuInbillValEnum.INBILLVAL104.getName(), Boolean.TRUE);
		return valMap;
	}

}
