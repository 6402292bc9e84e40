package kd.scmc.im.common.mdc.consts;

/**
 * 应用编码
 */
public class MMCAppConst {
	/*** pom**/
	public static final String POM = "064+TL0DU6T9";
	
	/*** om**/
	public static final String OM = "1/OY+A2+47UY";
	
	/*** prop**/
	public static final String PROP = "4+6BUQ6OXI8F";
}
