/*
 * Loads matching-rule outbound configurations, filtered by bill entity, entry key, operation key
 * and the enable flag.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Matching-rule outbound configuration: which bill, entry and operation take their outbound stock
 * by matching rules, and in what order stock is drawn. The configurations are the enabled rows
 * of im_invquerycfg (billentity, entrykey, operationkey, orderby).
 */
public final class MatchingRuleOutHandler {

	static final String ENTITY = "im_invquerycfg";

	private MatchingRuleOutHandler() {
	}

	/** The enabled configurations of the bill entity, entry and operation, keyed by id. */
	public static Map<Object, DynamicObject> getInvQueryCfgs(String billEntity, String entryKey, String opKey) {
		QFilter filter = new QFilter("billentity", "=", billEntity);
		filter.and(new QFilter("entrykey", "=", entryKey));
		filter.and(new QFilter("operationkey", "=", opKey));
		filter.and(new QFilter("enable", "=", "1"));
		// The configurations are read through the cache, and the map is empty when nothing
		// matches. Several enabled rows may match the same bill, entry and operation, which leaves
		// the caller to pick one.
		return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[] { filter });
	}
}
