/*
 * Lists the write-off states and the short code stored for each: not written off, partial, full,
 * over, flattened over, no write-off and closed. getValue returns that code.
 */
package kd.scmc.im.common.mdc.enums;

public enum BackFlushStatus {

        /**
         * 未冲销
         */
        UN_BACKFLUSH("A"),
        /**
         * 部分冲销
         */
        PART_BACKFLUSH("B"),
        /**
         * 全部冲销
         */
        ALL_BACKFLUSH("C"),
        /**
         * 超额冲销
         */
        OVER_BACKFLUSH("E"),
        /**
         * 超额冲销(拍平)
         */
        OVER_BACKFLUSH_FLAT("EE"),

        /**
         * 不冲销
         */
        NO_BACKFLUSH("F"),
        /**
         * 关闭冲销
         */
        CLOSE_BACKFLUSH("CLOSED");
	
	/**
	 * Set once by the constructor. The seven codes all differ, so each code maps back to exactly
	 * one constant.
	 */
	private String value;

    private BackFlushStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
    
}
