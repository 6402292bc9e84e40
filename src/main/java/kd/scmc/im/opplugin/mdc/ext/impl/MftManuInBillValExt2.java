/*
 * Does the same job as MftManuInBillValExt, but turns the checks off. It returns the same fifteen
 * ManuInbillValEnum names, each set to FALSE.
 */
package kd.scmc.im.opplugin.mdc.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.common.mdc.enums.ManuInbillValEnum;
import kd.sdk.scmc.im.mdc.extpoint.IMftManuInBillValExt;

/**
 * Neither class in the helper shown here refers to this variant.
 */
public class MftManuInBillValExt2  implements IMftManuInBillValExt{
	private static final Log logger = LogFactory.getLog(MftManuInBillValExt2.class);

	@Override
	public Map<String, Boolean> manuInBillVal() {
		logger.info("MftManuInBillValExt2-----开始---");
		Map<String, Boolean> valMap = new HashMap<String, Boolean>(16);
		valMap.put(ManuInbillValEnum.INBILLVAL51.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL52.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL106.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL107.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL108.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL109.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL118.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL119.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL120.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL121.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL114.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL115.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL116.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL117.getName(), Boolean.FALSE);
		valMap.put(ManuInbillValEnum.INBILLVAL104.getName(), Boolean.FALSE);
		return valMap;
	}

}
