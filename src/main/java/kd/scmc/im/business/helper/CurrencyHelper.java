/*
 * Gives helper code an organization's base currency and exchange rate table by delegating to
 * StockOrgCurrencyBotpPlugin; either key may be missing, so callers check for null.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.scmc.im.opplugin.mdc.StockOrgCurrencyBotpPlugin;

/**
 * Base currency and exchange rate table of an organization.
 */
public final class CurrencyHelper {

	private CurrencyHelper() {
	}

	/**
	 * Accounting info of the company behind the organization: "baseCurrencyID" and
	 * "exchangeRateTableID". Same lookup as StockOrgCurrencyBotpPlugin; an empty map when there is
	 * none.
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		return StockOrgCurrencyBotpPlugin.getCurrencyAndExRateTable(orgId);
	}
}
