/*
 * Maps each discount type to the code kept in the discounttype field, returned by getValue.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式（discounttype）
 */
public enum DiscountTypeEnum {

	/** 空 */
	NULL("NULL"),
	/** 折扣率(%) */
	DISRATE("A"),
	/** 单位折扣额 */
	UNITDIS("B");

	private final String value;

	private DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
