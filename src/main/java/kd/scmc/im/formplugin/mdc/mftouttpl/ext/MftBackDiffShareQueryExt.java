package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.report.algox.util.ImReportQueryHelper;
import kd.scmc.im.report.algox.util.ReqParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supplies the stock query for pick difference sharing. It uses either a point-in-time report for
 * one day or the real-time balance table.
 */
public class MftBackDiffShareQueryExt implements IMftBackDiffShareQueryExt {

    private static final Log logger = LogFactory.getLog(MftBackDiffShareQueryExt.class);

    @Override
    public DataSet queryImReport(List<QFilter> invQfilter, IDataModel model) {
    	logger.info("领料差异分摊标准查询即时库存-----"+invQfilter);
    	Date now = new Date();
    	//根据传递过来的查询参数，进行操作
    	Boolean isinvtime = (Boolean) model.getValue("isinvtime");//是否查询时点库存
    	DynamicObject org = (DynamicObject) model.getValue("invorg");//库存组织
    	Date invtime = (Date) model.getValue("invtime");//库存日期
    	logger.info("领料差异分摊标准查询即时库存isinvtime-----"+isinvtime+"---invtime---"+invtime);
    	// Point-in-time stock is used only when it is requested and invtime lies strictly before
    	// now. A present or future time falls through to the real-time balance query.
    	if(isinvtime && (now.after(invtime))) {
    		// Only the day is kept, because the report is asked for a single date with equal begin
    		// and end dates.
    		String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(invtime);
    		ReqParam param = new ReqParam();
    		param.setBeginDate(formattedDate);
    		param.setEndDate(formattedDate);
    		// The inventory org is ANDed with every incoming filter, so the report keeps the
    		// caller's conditions and is limited to that org.
    		QFilter qfilter = new QFilter("org", "in", org.getPkValue());
			for (QFilter qf : invQfilter) {
				qfilter.and(qf);
			}
    		param.setqFilter(qfilter);
    		logger.info("领料差异分摊标准查询时点库存qfilter-----"+qfilter);
    		// The same inventory org id is also passed to the report as an id list.
    		List<Long> orgIds=new ArrayList<>(2);
            orgIds.add(org.getLong("id"));
            param.setOrgIds(orgIds);
            DataSet query = ImReportQueryHelper.query(param);
            return query;
    		
    	}
    	// Zero-balance rows are excluded unless asked for. The filter is added to the caller's own
    	// list, so the caller sees it after this call.
    	Boolean isContainsZeroInsInv = (Boolean) model.getValue("iscontainszeroinsinv");
    	if(!isContainsZeroInsInv) {
    		invQfilter.add(addInvAccNotZeroFilter());
    	}
    	logger.info("领料差异分摊标准查询即时库存22-----"+invQfilter);
    	DataSet query = QueryServiceHelper.queryDataSet("query_im_inv_realbalance", "im_inv_realbalance", getInvrealbalanceSelects(), 
    	        invQfilter.toArray(new QFilter[invQfilter.size()]), null);
    	return query;
	    
    }
    
    /**
     * 功能说明：过滤基本数量和数量都为0的行 
     * 
     */    
    private QFilter addInvAccNotZeroFilter() {
        // 基本数量
        QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
        // 数量
        qtyFilter.or(new QFilter("qty", "<>", 0));
        qtyFilter.or(new QFilter("qty2nd", "<>", 0));
        return qtyFilter;
    }

    /**
     * Aliased fields are renamed in the result. lotnum comes back as lotnumber, baseqty as
     * baseqty_bal and qty as qty_bal.
     */
    private String getInvrealbalanceSelects() {
        // 查询id，物料、仓库、批号、辅助属性、基本单位、主单位、基本数量、数量、保质期、到期日、仓位
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",org");// 库存组织
        sb.append(",warehouse");// 仓库
        sb.append(",location");// 仓位
        sb.append(",ownertype");//货主类型
        sb.append(",owner");//货主
        sb.append(",keepertype");//保管者类型
        sb.append(",keeper");//保管者
        sb.append(",invstatus");//库存状态
        sb.append(",invtype");//库存属性
        sb.append(",material");// 产品编号
        sb.append(",auxpty");// 辅助属性
        sb.append(",lotnum lotnumber");// 批号
        sb.append(",project");// 项目
        sb.append(",producedate");// 生产日期
        sb.append(",expirydate");// 到期日期
        sb.append(",baseunit");// 基本单位
        sb.append(",unit");// 主单位
        sb.append(",baseqty baseqty_bal");// 基本数量
        sb.append(",qty qty_bal");// 数量
        sb.append(",wbs");// 计划跟踪行
        return sb.toString();
    }

    
}
