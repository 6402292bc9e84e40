/*
 * Pairs each invalid-flag state with the Boolean kept in the invalid field.
 */
package kd.scmc.im.enums;

/**
 * 失效标志（invalid）
 */
public enum InvalidEnum {

	/** 已失效 */
	YES(Boolean.TRUE),
	/** 未失效 */
	NO(Boolean.FALSE);

	private final Boolean value;

	private InvalidEnum(Boolean value) {
		this.value = value;
	}

	public Boolean getValue() {
		return this.value;
	}
}
