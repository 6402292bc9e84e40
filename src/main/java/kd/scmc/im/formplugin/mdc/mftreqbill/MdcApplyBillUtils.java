/*
 * Static helpers for requisition-type bill forms built on a shared map from material type code to
 * an order/stock entity pair. getEntityName reads that map and setStockInfo and queryStockDataset
 * build on it, so every type a form uses must be one of the four mapped codes. setStockInfo copies
 * a picked stock bill's order fields onto an entry row. queryStockDataset loads stock rows, and
 * createSubEntryFromStockEntry then splits one product entry's quantity across them. Other members
 * build filters, check the org, look up owners and warehouses, and handle short strings.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 领料类单据工具类
 */
public class MdcApplyBillUtils {
	
	/**
	 * Each value holds two entity names separated by a comma: index 0 is the order entity and
	 * index 1 the stock entity, as read by getEntityName.
	 */
	protected static final Map<String,String> entityNameMap = new HashMap<>();
	
	static{
		entityNameMap.put("A", "pom_mftorder,pom_mftstock");
		entityNameMap.put("B", "pom_mroorder,pom_mrostock");
		entityNameMap.put("C", "om_mftorder,om_mftstock");
		entityNameMap.put("E", "prop_mftorder,prop_mftstock");
	}
	
	/**
	 * Order-link fields that setStockInfo clears or fills and setValueByStr copies between rows.
	 */
	public static final String[] orderRelationStr = new String[] { "orderno","orderid","orderentryid","orderentryseq",
			"mainbillid","mainbillentity","mainbillnumber","customer","project",
			"workcard"};

	// 只需替换日期，跟踪号，供应方式，供货方即可
	protected static String[] replaceStr = new String[] {"demanddate","deliverdate",
			"tracknumber", "supplymode", "supplierid"};

	/**
	 * Private so the class is used only through its static methods.
	 */
	private MdcApplyBillUtils() {
	}

	/**
	 * 向单据/单据体的单据基本信息字段赋值
	 * 
	 * @param stock          源单
	 * @param currentSelectIndex 行
	 * @param model          视图模型
	 */
	public static void setStockInfo(DynamicObject stock, int currentSelectIndex, IDataModel model) {
		// With no stock picked, only the link fields that exist on the data entity are cleared,
		// which avoids setting properties the form lacks.
		if (stock == null) {
			for (String field : orderRelationStr) {
				if (model.getDataEntity().containsProperty(field))
					model.setValue(field, null, currentSelectIndex);
			}
		} else {
			model.setValue("orderno", stock.get("orderno"), currentSelectIndex);
			model.setValue("orderid", stock.get("orderid"), currentSelectIndex);
			// The stock's orderentryid must be filled here, since both its key and its entryseq
			// are read without a null check.
			DynamicObject orderEntryf7 = stock.getDynamicObject("orderentryid");
			model.setValue("orderentryid", orderEntryf7.getPkValue(), currentSelectIndex);
			model.setValue("orderentryseq", orderEntryf7.get("entryseq"), currentSelectIndex);
			model.setValue("mainbillid", stock.getPkValue(), currentSelectIndex);
			// getEntityName with seq 1 gives the stock entity of the row's material type, e.g.
			// type "A" gives "pom_mftstock".
			model.setValue("mainbillentity", getEntityName(model, 1), currentSelectIndex);
			model.setValue("mainbillnumber", stock.get("billno"), currentSelectIndex);
			String entityName = getEntityName(model, 1);
			// 两种明细
			if ("pom_mrostock".equals(entityName)) {
				// Type "B" maps to pom_mrostock; its customer, project and workcard come from the
				// order entry. The project is also written to the header field headproject, with
				// no row index.
				DynamicObject project = orderEntryf7.getDynamicObject("project");
				model.setValue("customer", orderEntryf7.get("customer"), currentSelectIndex);
				model.setValue("project", project, currentSelectIndex);
				model.setValue("headproject",project);
				model.setValue("workcard", orderEntryf7.get("workcard"), currentSelectIndex);
			} else {
				// Every other stock type fills the source bill type, number and id instead.
				model.setValue("srcbilltype", stock.get("billtype"), currentSelectIndex);
				model.setValue("srcbillnumber", stock.get("billno"), currentSelectIndex);
				model.setValue("srcbillid", stock.get("id"), currentSelectIndex);
			}
			if (model.getProperty("materialtype") != null && model.getProperty("productline") != null
					&& stock.containsProperty("productline") && "E".equals(model.getValue("materialtype"))) {
				// 物料类型为E且两边都有生产线字段时，带出生产线
				model.setValue("productline", stock.get("productline"), currentSelectIndex);
			}
		}
	}

	/**
	 * 校验组织是否填写
	 * 
	 * @param model    视图模型
	 * @param iFormView 视图
	 * @return true:没填写，提示；false：填写
	 */
	public static boolean valOrgIsNull(IDataModel model,IFormView iFormView) {
		// 组织没选,return
		DynamicObject orgInfo = (DynamicObject) model.getValue("org");
		// Returns true when the org is missing, after showing a tip, so callers can stop early.
		if (orgInfo == null) {
			iFormView.showTipNotification(ResManager.loadKDString("请填写申请组织。",
					"MdcApplyBillUtils_0", "scmc-mm-mdc",new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 根据组织过滤已审核、业务状态正常的订单
	 * 
	 * @param model 视图模型
	 * @return 过滤条件
	 */
	@SdkDeprecated
	public static QFilter getOrderQFilter(IDataModel model) {
		// The org must be filled, or orgInfo.get throws; valOrgIsNull can check this first.
		DynamicObject orgInfo = (DynamicObject) model.getValue("org");
		QFilter q = new QFilter("org.id", "=", orgInfo.get("id")); // 组织
		q.and(new QFilter("billstatus", "=", "C")); // 已审核状态
		q.and(new QFilter("treeentryentity.producttype", "=", "C")); // 产品类型
		q.and(new QFilter("treeentryentity.bizstatus", "=", "A")); // 业务行状态
		
		// The project filter is added only when the form has a headproject field and it holds a
		// value.
		if (model.getDataEntity().containsProperty("headproject")) {
			DynamicObject headproject = (DynamicObject) model.getValue("headproject");// 当有项目号时，应该添加项目号过滤
			if (headproject != null) {
				q.and(new QFilter("treeentryentity.project", "=", headproject.getPkValue())); // 项目号
			}
		}
		return q;
	}

	/**
	 * 获取寻源单据名称
	 * 
	 * @param model 视图模型
	 * @param seq   位置
	 * @return 单据名称
	 */
	@SdkDeprecated
	public static String getEntityName(IDataModel model, int seq) {
		// Uses the fixed field "materialtype"; the overload below reads the type from any named
		// field.
		String type = (String) model.getValue("materialtype");
		return getEntityName(type,seq);
	}
	
	/**
	 * 获取寻源单据名称
	 * @param materialtype 物料类型字段标识
	 * @param model  视图模型
	 * @param seq    位置
	 * @return 单据名称
	 */
	public static String getEntityName(String materialtype,IDataModel model, int seq) {
		String type = (String) model.getValue(materialtype);
		return getEntityName(type,seq);
	}
	
	/**
	 * 获得指定物料属性寻源单据名称
	 * @param type 物料类型 
	 * @param seq  位置
	 * @return 单据编码
	 */
	public static String getEntityName(String type, int seq) {
		// A type not in entityNameMap makes get return null and split throw, and seq must be 0 or
		// 1.
		String[] split = entityNameMap.get(type).split(",");
		return split[seq];
	}

	/**
	 * 只显示已审核状态、可用状态数据
	 * 
	 * @return 过滤条件
	 */
	public static QFilter getBaseSatusQFilter() {
		return new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
	}

	/**
	 * 获取组织关系中的来源组织集合，不存在则返回结算组织。
	 * 
	 * @param orgId 组织id
	 * @return 来源组织/结算组织集
	 */
	@SdkDeprecated
	public static List<Object> getOwners(Long orgId) {
		// A null org gives an empty list rather than an error.
		ArrayList<Object> array = new ArrayList<Object>();
		if (orgId == null)
			return array;
		// 基础组织能力-组织关系-获取来源组织
		List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");
		// With no related source orgs, the list holds just the company id returned by OrgHelper,
		// or 0 when the result has no "id".
		if (ownerOrgs == null || ownerOrgs.isEmpty()) {
			// 没有组织关系，将结算组织作为货主
			Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true);
			long settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0 : (Long) companyByOrgAndCorporation.get("id");
			array.add(settleOrgId);
		} else {
			// Copies the source orgs in order and skips repeats, so [5, 7, 5] becomes [5, 7].
			for (int i = 0; i < ownerOrgs.size(); i++) {
				Long ownerOrgId = ownerOrgs.get(i);
				if (array.contains(ownerOrgId))
					continue;
				array.add(ownerOrgs.get(i));
			}
		}

		return array;
	}

	/**
	 * 查询所有已完成初始化的仓库
	 * 
	 * @param orgId 库存组织Id
	 * @return 所有已完成初始化的仓库
	 */
	public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
		QFilter orgQf = new QFilter("org.id", "=", orgId);
		QFilter enableQf = new QFilter("enable", "=", "1");
		QFilter startstatusQf = new QFilter("startstatus", "=", "B");
		QFilter[] qfs = { orgQf, enableQf, startstatusQf };
		String algokey = "query-im_warehousesetup";
		String sels = "warehouse";
		// The set drops duplicate warehouses, so the returned array has no defined order.
		Set<Long> warehouseIds = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algokey, "im_warehousesetup", sels, qfs, null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long warehouseId = next.getLong("warehouse");
				// Rows with a null or zero warehouse id are skipped.
				if (!isEmptyId(warehouseId)) {
					warehouseIds.add(warehouseId);
				}
			}
		}
		return warehouseIds.toArray(new Long[0]);
	}

	/**
	 * A null or zero id counts as empty.
	 */
	private static boolean isEmptyId(final Long longID) {
		if (longID == null) {
			return true;
		}
		if (longID == 0L) {
			return true;
		}
		return false;
	}
	
	/**
	 * 移除字符串首尾的[]
	 * 
	 * @param text 字符串
	 * @return 移除字符串首尾的[]
	 */
	public static String stripStr(String text) {
		// commons-lang strip removes any run of '[' or ']' characters from both ends, e.g.
		// "[[1,2]]" becomes "1,2"; a null input returns null.
		return StringUtils.strip(text, "[]");
	}
	
	/**
	 * 产生4位随机码
	 * 
	 * @return 随机码
	 */
	public static String getRandomStr() {
		// Each of the four characters is drawn from this string by nextInt(36), one index per
		// character.
		String chars = "ABCDEFGHIJKLMNOBQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder(4);
		for (int i = 0; i < 4; i++) {
			char ch = chars.charAt(new SecureRandom().nextInt((int) 36));
			sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * 从父单据的表单模型，向子单据的分录赋值
	 * 
	 * @param parentModel    领料单的父表单模型，来源源单单据模型
	 * @param insertEntryRow 领料单正在赋值的明细行号
	 * @param mainSeq        父单据的明细行号
	 */
	public static void setValueByStr(AbstractFormDataModel parentModel, int insertEntryRow, int mainSeq) {

		// Copies within one model: each link field and each replaceable field goes from row
		// mainSeq to row insertEntryRow.
		for (String field : orderRelationStr) {
			parentModel.setValue(field, parentModel.getValue(field, mainSeq), insertEntryRow);
		}
		for (String field : replaceStr) {
			parentModel.setValue(field, parentModel.getValue(field, mainSeq), insertEntryRow);
		}
	}
	
	/**
	 * 查询在制品库存数据
	 * @param stockIds 在制品ID列表
	 * @param reqType 物料类型
	 * @return 在制品库存数据
	 */
	public static DataSet queryStockDataset(Set<Long> stockIds,String reqType) {
		// Only stock lines with a positive WIP quantity are loaded.
		QFilter qf = new QFilter("id", "in", stockIds);
		qf.and("stockentry.wipqty", ">", BigDecimal.ZERO);
		
		// The entity is the stock entity for reqType. distinct() drops identical rows before the
		// set is returned.
		DataSet allStocks = QueryServiceHelper.queryDataSet(MdcApplyBillUtils.class.getName()+"queryStockDataset", getEntityName(reqType,1), "id,billno,"
				+ "stockentry.id,stockentry.seq,stockentry.materielmasterid,stockentry.rejectedqty,"
				+ "stockentry.wipqty,stockentry.oprworkcenter,stockentry.workstation",qf.toArray(), null).distinct();
		return allStocks;
	}
	
	
	/**
	 * 使用在制品库存单据的明细生成子分录。
	 * 
	 * @param allDataSets 在制品库存数据集合
	 * @param billentry  产品分录
	 */
	 public static void createSubEntryFromStockEntry(DataSet allDataSets,DynamicObject billentry) {
		 
		if (allDataSets == null || billentry == null)
			return;
		// A missing mainbillid becomes 0, so the filter below then matches no stock id.
		long stockid = billentry.get("mainbillid") == null ? 0 : billentry.getLong("mainbillid");
		DynamicObject invMaterial = billentry.getDynamicObject("material");
		
		//表达式
		StringBuilder expr = new StringBuilder(150);
		HashMap<String, Object> params = new HashMap<>(4);
		// The material must be set on the entry; its master id, or 0, is matched against
		// stockentry.materielmasterid.
		long masterid = invMaterial.get("masterid") == null ? 0 : invMaterial.getDynamicObject("masterid").getLong("id");
		// The names stockid and masterid in the expression are bound through params; optional work
		// center and workstation conditions are appended the same way.
		expr.append("id = stockid and stockentry.materielmasterid = masterid");
		params.put("stockid", stockid);
		params.put("masterid", masterid);
		// 按生产产品分录的工作中心筛选
		Object workcenter = billentry.get("workcenter");
		if (workcenter != null) {
			expr.append(" and stockentry.oprworkcenter = oprworkcenterid");
			params.put("oprworkcenterid", ((DynamicObject) workcenter).getPkValue());
		}
		// 按生产产品分录的工位筛选
		Object workstation = billentry.get("workstation");
		if (workstation != null) {
			expr.append(" and stockentry.workstation = workstationid");
			params.put("workstationid", ((DynamicObject) workstation).getPkValue());
		}
		
		DynamicObjectCollection subentryentity = billentry.getDynamicObjectCollection("subentry");
		// The subentries are rebuilt from scratch on every call.
		subentryentity.clear();
		
		// 条件过滤 根据在制品库存在制品数降序
		try (DataSet filterData = allDataSets.copy().filter(expr.toString(), params).orderBy(new String[] { "stockentry.wipqty desc" });){
			MainEntityType worocenterEntity = EntityMetadataCache.getDataEntityType("mpdm_workcentre");
			MainEntityType workstationEntity = EntityMetadataCache.getDataEntityType("mpdm_workstation");

			// 产品主数量
			BigDecimal auditbaseqty = billentry.get("auditbaseqty") == null ? new BigDecimal("0.00") : billentry.getBigDecimal("auditbaseqty");
			// 产品有效数量
			BigDecimal baseqty = billentry.get("baseqty") == null ? new BigDecimal("0.00") : billentry.getBigDecimal("baseqty");
			// Example: auditbaseqty 10 with WIP rows 6 and 5. Row 6 takes 6 and leaves 4. Row 5
			// then takes the remaining 4, and the loop returns.
			for (Row filterDatum : filterData) {
				// 在制品库存余量
				BigDecimal wipqty = filterDatum.get("stockentry.wipqty") == null ? new BigDecimal("0.00") : filterDatum.getBigDecimal("stockentry.wipqty");
				BigDecimal refauditbaseqty, refbaseqty;
				// When the need is at least this row's WIP quantity, the whole row is taken and
				// deducted from both the main and the valid quantity.
				if (auditbaseqty.compareTo(wipqty) >= 0) {
					refauditbaseqty = wipqty;
					refbaseqty = wipqty;
					// 主数量和有效数量减去库存在制品可用数
					auditbaseqty = auditbaseqty.subtract(wipqty);
					baseqty = baseqty.subtract(wipqty);
				} else {
					// Otherwise the row covers the rest, and the remaining valid quantity is used
					// as is.
					refauditbaseqty = auditbaseqty;
					refbaseqty = baseqty;
					auditbaseqty = new BigDecimal("0.00");
				}

				DynamicObject subentry = new DynamicObject(subentryentity.getDynamicObjectType()); // 子部件分录
				subentry.set("refmaterial", invMaterial); // 物料
				subentry.set("refunit", billentry.get("baseunit")); // 物料单位
				subentry.set("refbaseqty", refbaseqty);
				subentry.set("refauditbaseqty", refauditbaseqty);

				subentry.set("refstockno", filterDatum.get("billno"));
				subentry.set("refstockentryid", filterDatum.get("stockentry.id"));
				subentry.set("refstockentryseq", filterDatum.get("stockentry.seq"));
				subentry.set("backbaseqty", filterDatum.get("stockentry.rejectedqty"));
				subentry.set("wipqty", filterDatum.get("stockentry.wipqty"));

				// These raw ids are replaced by base-data objects when not null; a null id stays
				// null.
				subentry.set("workcener", filterDatum.get("stockentry.oprworkcenter"));
				subentry.set("refworkstation", filterDatum.get("stockentry.workstation"));
				// 按ID构造工作中心、工位基础资料对象
				Object workCenterid = filterDatum.get("stockentry.oprworkcenter");
				if( workCenterid != null ) {
					// Builds a work center object holding only the id, without loading it from the
					// database.
					DynamicObject workcentere = new DynamicObject(worocenterEntity);
					workcentere.set("id",workCenterid);
					subentry.set("workcener", workcentere);
				}
				Object stationid = filterDatum.get("stockentry.workstation");
				if( stationid != null ) {
					DynamicObject workstatione = new DynamicObject(workstationEntity);
					workstatione.set("id",stationid);
					subentry.set("refworkstation",workstatione);
				}
				subentryentity.add(subentry);
				
				// The method stops once the main quantity is covered. If the rows run out first,
				// the uncovered rest simply gets no subentry.
				if (auditbaseqty.compareTo(BigDecimal.ZERO) > 0) {
					continue; // 还需要继续查找
				}
				return;
			}
		}
   }
}
