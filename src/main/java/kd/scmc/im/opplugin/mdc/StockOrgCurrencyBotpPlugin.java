/*
 * Fills the settlement currency of converted target bills with the base currency of the accounting
 * company behind their settlement org. afterFieldMapping passes each target bill and its settleorg
 * id to setCurrency, which asks getCurrencyAndExRateTable for the company's accounting info. When
 * a non-zero baseCurrencyID comes back, setCurrency loads that bd_currency record from cache and
 * sets settlecurrency. A missing company, accounting info or currency leaves settlecurrency as
 * mapped.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 *  获取结算组织对应的本位币,赋值给结算币别
 */
public class StockOrgCurrencyBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			if (entity != null) {
				DynamicObject obj = entity.getDataEntity();
				// settleorg must already be filled by the field mapping, since its id is read
				// without a null check.
				setCurrency(obj,obj.getDynamicObject("settleorg").getLong("id"));
			}

		}
	}

	private void setOrg(DynamicObject obj) {
		DynamicObject bizOrg = obj.getDynamicObject("org");
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
			Object settleOrgId = null;
			if (map != null) {
				settleOrgId = map.get("id");
			}
			obj.set("settleorg", BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org", "id"));
		}
	}

	private void setCurrency(DynamicObject obj, Long orgId) {
		Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
		Map<Long,Long> currencyMap = new HashMap<Long,Long>(128);
		if (null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)) {
			Long currency = currencyinfo.get("baseCurrencyID");
			if (currency != null && !currency.equals(0L)) {
				currencyMap.put(orgId, currency);
				Set<Long> baseCurrencyIds = new HashSet<Long>(currencyMap.values());
				QFilter filter = new QFilter("id", "in", baseCurrencyIds);
				// Example: settleorg 100 whose company has baseCurrencyID 7 gives currencyMap
				// {100=7}, a filter id in [7], and settlecurrency set to the cached currency keyed
				// 7.
				Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] { filter });
				if (MapUtils.isNotEmpty(bdCurrency)) {
					Long currencyId = currencyMap.get(orgId);
					obj.set("settlecurrency", bdCurrency.get(currencyId));
				}
			}
		}
	}

	/**
	 * 获取基本币别和汇率表
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// An org id of 0, or an org with no resolvable company or accounting info, returns the
		// empty map, which setCurrency treats as nothing to set.
		if (orgId != 0) {
			Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if (mapOrg != null && mapOrg.get("id") != null) {
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
				if (map != null && map.size() != 0) {
					return map;
				}
			}
		}
		return Collections.emptyMap();
	}
}
