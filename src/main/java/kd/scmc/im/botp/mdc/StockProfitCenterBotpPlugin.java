/*
 * Adds nothing of its own; every conversion hook keeps the AbstractConvertPlugIn default.
 */
package kd.scmc.im.botp.mdc;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

public class StockProfitCenterBotpPlugin extends AbstractConvertPlugIn {
}
