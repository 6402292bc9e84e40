/*
 * Maps a stock-side bill entity key to its order entity key for three known pairs, and returns an
 * empty string for any other key.
 */
package kd.scmc.im.opplugin.mdc.utils;

/**
 * @Description 生产领料校验工具
 */
public class MFTReqOutValidatorUtils {

	/**
	 * 
	 * 根据库存单据标识获取对应的订单标识
	 *
	 * @param entityKey 单据类型
	 * @return 订单标识，无对应时返回空串
	 */
	public static String getOrderKeyByStockKey(String entityKey) {
		switch (entityKey) {
			case "pom_mftstock":
				return "pom_mftorder";
			case "pom_mrostock":
				return "pom_mroorder";
			case "prop_mftstock":
				return "prop_mftorder";
			default:
				return "";
		}
	}
}
