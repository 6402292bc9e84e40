/*
 * Fills converted or service-built inventory bills field by field, and each write is guarded so
 * that an existing value is kept. Operator groups come from cached bd_operator records. Header
 * defaults come from BizTypeHelper, CurrencyHelper and CloseDateHelper, and entry defaults come
 * from the inventory scheme through InvSchemeHelper. The bills are changed in place and nothing is
 * saved here.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Fills inventory bills that were built by a conversion or by a service: header defaults,
 * operator groups and the entry fields decided by the inventory scheme. Only empty fields are
 * filled.
 */
public final class ImBillBotpHelp {

	private static final Log logger = LogFactory.getLog(ImBillBotpHelp.class);

	private ImBillBotpHelp() {
	}

	/**
	 * Each operator carried to a converted bill brings its operator group (bd_operator.operatorgrpid)
	 * when the bill has none: operator/operatorgroup and bizoperator/bizoperatorgroup.
	 */
	public static void handleOperatorByBotp(ExtendedDataEntity[] entitys, MainEntityType tgtMainType) {
		if (entitys == null) {
			return;
		}
		for (ExtendedDataEntity entity : entitys) {
			// Null entities in the array are skipped.
			if (entity == null) {
				continue;
			}
			DynamicObject bill = entity.getDataEntity();
			setOperatorGroup(bill, "operator", "operatorgroup");
			setOperatorGroup(bill, "bizoperator", "bizoperatorgroup");
		}
		logger.info("handleOperatorByBotp:" + (tgtMainType == null ? "" : tgtMainType.getName()));
	}

	private static void setOperatorGroup(DynamicObject bill, String operatorKey, String groupKey) {
		// Bills whose type lacks either field are left alone.
		if (!bill.containsProperty(operatorKey) || !bill.containsProperty(groupKey)) {
			return;
		}
		DynamicObject operator = bill.getDynamicObject(operatorKey);
		// An existing group is never overwritten.
		if (operator == null || bill.getDynamicObject(groupKey) != null) {
			return;
		}
		// The operator group is copied as the operator record holds it, which may be null.
		DynamicObject operatorInfo = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
		if (operatorInfo != null) {
			bill.set(groupKey, operatorInfo.get("operatorgrpid"));
		}
	}

	/**
	 * Header defaults of a new bill of the given entity: status A, business time now, business
	 * organization from the organization, business type from the bill type, base currency of the
	 * organization, and the book date.
	 */
	public static void setDefultVaule(String tgtMainType, DynamicObject bill) {
		if (bill == null) {
			return;
		}
		// An empty or blank status counts as missing.
		if (isEmpty(bill.get("billstatus"))) {
			bill.set("billstatus", "A");
		}
		if (bill.get("biztime") == null) {
			bill.set("biztime", TimeServiceHelper.now());
		}
		// The organization is read once and used for both bizorg and currency.
		DynamicObject org = bill.getDynamicObject("org");
		if (org != null && bill.containsProperty("bizorg") && bill.get("bizorg") == null) {
			bill.set("bizorg", org);
		}
		DynamicObject billType = bill.containsProperty("billtype") ? bill.getDynamicObject("billtype") : null;
		if (billType != null && bill.containsProperty("biztype") && bill.get("biztype") == null) {
			// This may set null when the bill type has no business type parameter.
			bill.set("biztype", BizTypeHelper.getBizTypeByBillType(tgtMainType, billType));
		}
		if (org != null && bill.containsProperty("currency") && bill.get("currency") == null) {
			Long currencyId = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue()).get("baseCurrencyID");
			// A zero id counts as no base currency.
			if (currencyId != null && currencyId != 0L) {
				bill.set("currency", BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency"));
			}
		}
		if (bill.containsProperty("bookdate") && bill.get("bookdate") == null) {
			// Runs last so initBookDate sees the biztime set above; initBookDate also returns
			// early when bookdate is already filled.
			CloseDateHelper.initBookDate(tgtMainType, bill);
		}
	}

	/**
	 * Entry fields decided by the inventory scheme. With inbound update on: inventory type (the
	 * scheme's default), status, owner and keeper types; with outbound update on: the same for the
	 * out fields. Owners and keepers default to the bill's supply owner, else its organization.
	 */
	public static void dealEntryScheme(DynamicObject bill, DynamicObjectCollection entries, DynamicObject invScheme) {
		if (bill == null || entries == null || invScheme == null) {
			return;
		}
		// A scheme reference without the update flags is reloaded in full; if the reload finds
		// nothing, the reference is used as it is.
		if (!invScheme.containsProperty("isinupdate") || !invScheme.containsProperty("isoutupdate")) {
			DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme");
			if (full != null) {
				invScheme = full;
			}
		}
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		// Default types are looked up once per bill, and only for the directions the scheme
		// updates.
		DynamicObject invType = isInUpdate ? InvSchemeHelper.getDefaltInvtype(invScheme) : null;
		DynamicObject outInvType = isOutUpdate ? InvSchemeHelper.getDefaltOutInvtype(invScheme) : null;
		// One holder fills the owner and keeper fields in both directions.
		DynamicObject holder = bill.containsProperty("supplyowner") ? bill.getDynamicObject("supplyowner") : null;
		if (holder == null) {
			holder = bill.getDynamicObject("org");
		}
		for (DynamicObject entry : entries) {
			if (isInUpdate) {
				fill(entry, "invtype", invType);
				fill(entry, "invstatus", invScheme.get("invstatus"));
				fill(entry, "ownertype", invScheme.getString("ownertype"));
				fill(entry, "keepertype", invScheme.getString("keepertype"));
				fill(entry, "owner", holder);
				fill(entry, "keeper", holder);
			}
			if (isOutUpdate) {
				fill(entry, "outinvtype", outInvType);
				fill(entry, "outinvstatus", invScheme.get("outinvstatus"));
				fill(entry, "outownertype", invScheme.getString("outownertype"));
				fill(entry, "outkeepertype", invScheme.getString("outkeepertype"));
				fill(entry, "outowner", holder);
				fill(entry, "outkeeper", holder);
			}
		}
	}

	private static void fill(DynamicObject entry, String key, Object value) {
		// Null and blank values never overwrite, and a filled entry value is kept, so a second run
		// changes nothing.
		if (value != null && !isEmpty(value) && isEmpty(entry.get(key))) {
			entry.set(key, value);
		}
	}

	private static boolean isEmpty(Object value) {
		return value == null || (value instanceof String && ((String) value).trim().isEmpty());
	}
}
