/*
 * Static factories for the form show parameters that open lists and bills in a new main-page tab:
 * a filtered list without filter panels, a bill in view mode, or a new bill seeded with custom
 * parameters.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class ManuFactureTraceUtils {
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ManuFactureTraceUtils() {}
	
	@SdkDeprecated
	public static ListShowParameter createShowParam(String formId, List<QFilter> list) {
		ListShowParameter showParam = new ListShowParameter();
		showParam.setHasRight(true);
		showParam.setIsolationOrg(false); // 为true时，表示按传入的组织隔离数据，此处为false：不隔离
		showParam.setBillFormId(formId);

		// 设置单据过滤条件
		showParam.getListFilterParameter().setQFilters(list);
		// 设置界面显示类型为主界面标签
		showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 是否显示左上角的过滤条件
		showParam.setShowFilter(false);
		// 是否显示右上角的快速过滤
		showParam.setShowQuickFilter(false);
		showParam.setCustomParam("isshowtoolbarap", "yes");
		return showParam;
	}
	
	public static BillShowParameter createBillShowParam(String formId, Object pkID) {
		BillShowParameter showParameter = new BillShowParameter();
		//显示页面编码
        showParameter.setFormId(formId);
        //显示的单据ID
        showParameter.setPkId(pkID);
        //显示类型,MainNewTabPage以标签形式显示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //以查看模式打开单据详情界面
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
	}
	
	/**
	 * Opens backFlushFormid in add-new mode; pkID is passed only as the productionOrg custom
	 * parameter, not as a primary key, and billnos goes under bfBillnosList.
	 */
	public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID, String backFlushFormid) {
		BillShowParameter showParameter = new BillShowParameter();
		//显示页面编码
        showParameter.setFormId(backFlushFormid);
        //显示类型,MainNewTabPage以标签形式显示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //以新增模式打开单据详情界面
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置自定义参数，传递单据编号列表和生产组织
        showParameter.setCustomParam("bfBillnosList", billnos);
        showParameter.setCustomParam("productionOrg", pkID);
        return showParameter;
	}
}
