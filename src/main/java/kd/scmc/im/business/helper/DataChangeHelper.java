/*
 * Holds one per-thread flag; a value set on a thread stays visible there until it is set again or
 * removed.
 */
package kd.scmc.im.business.helper;

/**
 * Switch for programmatic value changes: while the current thread holds Boolean.FALSE, form
 * plugins skip their propertyChanged handling.
 */
public final class DataChangeHelper {

	public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

	private DataChangeHelper() {
	}
}
