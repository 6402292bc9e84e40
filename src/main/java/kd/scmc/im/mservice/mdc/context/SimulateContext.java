/*
 * Holds the options for a simulated run: whether results are written to the database, whether
 * operations are isolated, and a string-keyed map of simulated pick quantities. Both flags start
 * false. fromParamMap builds an instance from a loose parameter map, and callers then read or
 * replace values through the accessors.
 */
package kd.scmc.im.mservice.mdc.context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SimulateContext {

	private boolean writeDB;

	/**
	 * Every constructor and fromParamMap start this map empty. The setter swaps in a new instance,
	 * so anyone still holding the old map stops seeing later updates.
	 */
	private Map<String, BigDecimal> simulateOprPickQtyMap;

	private boolean oprIsolate;

	public SimulateContext() {
		this.writeDB = false;
		this.oprIsolate = false;
		simulateOprPickQtyMap = new HashMap<>(16);
	}

	public SimulateContext(boolean writeDB) {
		this.writeDB = writeDB;
		this.oprIsolate = false;
		simulateOprPickQtyMap = new HashMap<>(16);
	}

	public static SimulateContext fromParamMap(Map<String, Object> simParamMap) {
		SimulateContext ctx = new SimulateContext();
		if (simParamMap != null) {
			// Only a real Boolean is taken. A missing key, a null, or a value of another type such
			// as the string "true" leaves the default false; the same rule applies to oprIsolate
			// below.
			Object writeDBObj = simParamMap.get("writeDB");
			if (writeDBObj instanceof Boolean) ctx.writeDB = (boolean) writeDBObj;

			Object oprIsolateObj = simParamMap.get("oprIsolate");
			if (oprIsolateObj instanceof Boolean) ctx.oprIsolate = (boolean) oprIsolateObj;
		}
		ctx.simulateOprPickQtyMap = new HashMap<>(16);
		return ctx;
	}

	public boolean isWriteDB() {
		return writeDB;
	}

	public void setWriteDB(boolean writeDB) {
		this.writeDB = writeDB;
	}

	public boolean isOprIsolate() {
		return oprIsolate;
	}

	public void setOprIsolate(boolean oprIsolate) {
		this.oprIsolate = oprIsolate;
	}

	public Map<String, BigDecimal> getSimulateOprPickQtyMap() {
		return simulateOprPickQtyMap;
	}

	public void setSimulateOprPickQtyMap(Map<String, BigDecimal> simulateOprPickQtyMap) {
		this.simulateOprPickQtyMap = simulateOprPickQtyMap;
	}
}
