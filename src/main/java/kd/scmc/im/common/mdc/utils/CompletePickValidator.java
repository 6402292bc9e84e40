/*
 * When a main product is received into stock, checks whether each component on the related order
 * record has been issued at least as much as required, and returns one localised message per
 * shortfall. completePickValid matches the receipt entry to schedule rows of the manufacturing
 * bill and loads the related record of the given entity. For every component that isInRange
 * accepts, qualityJudge compares the actual quantity with the required one. needValid decides
 * whether any checking happens, and the unit's precision and rounding mode apply both to the
 * computed requirement and to the numbers shown.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CompletePickValidator {
	
	public static Collection<String> completePickValid(DynamicObject entryObj,DynamicObject manuBill,DynamicObject transactiontype,String entity) {
		// Returns null, not an empty list, when there is no manufacturing bill or the check does
		// not apply. Past these gates the result is a list, which is empty when every component
		// passes.
		if(null==manuBill) {return null;}
		if(!needValid(entryObj,manuBill)) {
			return null;
		}

		// The loss flag and the material range come from the transactiontype argument, while
		// needValid reads the transactiontype stored on manuBill.
		boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");// 子单据头：是否考虑报损
		BigDecimal curQTY = entryObj.getBigDecimal("baseqty");// 子单据体：实收基本数量
		String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");// 子单据体：物料编码
		String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");// 子单据体：物料名称
		Collection<String> errMsgColls=new ArrayList<String>();
		if(null != manuBill.getDynamicObjectCollection("treeentryentity")) {
			for (int k = 0; k < manuBill.getDynamicObjectCollection("treeentryentity").size(); k++) {
				DynamicObject manuEntryObj = manuBill.getDynamicObjectCollection("treeentryentity").get(k);
				Long manuEntryId = entryObj.getLong("manuentryid");// 排单工序
				// Only the schedule row whose primary key equals the receipt entry's manuentryid
				// is examined.
				if (manuEntryId.equals(manuEntryObj.getPkValue()))// 存在主生产订单对应当前入库单行的排单
				{
					QFilter qfilter = new QFilter("orderentryid", "=", manuEntryObj.getPkValue());
					// The existence check runs first, so loadSingle is called only when a record
					// with this orderentryid is present.
					boolean isExists = QueryServiceHelper.exists(entity, new QFilter[]{qfilter});
					if(isExists) {//存在工单
						BigDecimal accQty = BigDecimal.ZERO;
						// This is the quantity already received for the row: qualified,
						// pending-inspection and scrapped receipts. The current receipt curQTY is
						// added separately in qualityJudge.
						accQty = accQty.add(manuEntryObj.getBigDecimal("quainwaqty"))// 排单子单据体：累计入库数量
								.add(manuEntryObj.getBigDecimal("unquainwaqty"))// 排单子单据体：累计入库待检数量
								.add(manuEntryObj.getBigDecimal("scrinwaqty"));// 排单子单据体：累计入库报废数量
						DynamicObject mftStock = BusinessDataServiceHelper.loadSingle(entity,"orderentryid,baseqty,unitid,stockentry,stockentry.materialid,stockentry.materialid.number,stockentry.materialid.name,stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.materialunitid,stockentry.issinlowlimit ",new QFilter[] { qfilter });
						BigDecimal baseQty=mftStock.getBigDecimal("baseqty");
						for (int j = 0; j < mftStock.getDynamicObjectCollection("stockentry").size(); j++) {
							DynamicObject mftstockEntryObj = mftStock.getDynamicObjectCollection("stockentry").get(j);
							
							DynamicObject unitid = mftstockEntryObj.getDynamicObject("materialunitid");
							int precision = unitid.getInt("precision");
							String precisionaccount = unitid.getString("precisionaccount");
							// Maps the unit's precisionaccount to a BigDecimal rounding mode: "2"
							// gives 1 (ROUND_DOWN), "3" gives 0 (ROUND_UP), and anything else
							// gives 4 (ROUND_HALF_UP). For example, 2.341 at precision 2 becomes
							// 2.34, 2.35 and 2.34 respectively.
							int deal=4;//默认四舍五入
							switch(precisionaccount) {
							case "2":
								deal=1;
								break;
							case "3":
								deal=0;
								break;
							default:
								deal=4;
								break;
							}
							if(isInRange(mftstockEntryObj,transactiontype)) {//单据体物料数据适用当前仓库流转
								HashMap<String, Object> judgeParam = new HashMap<String, Object>();
								judgeParam.put("mftstockEntryObj", mftstockEntryObj);
								judgeParam.put("isconsiderloss", isconsiderloss);
								judgeParam.put("curQTY", curQTY);
								judgeParam.put("accQty", accQty);
								judgeParam.put("baseQty", baseQty);
								
								HashMap<String,Object> judgeResult = qualityJudge(judgeParam,precision,deal);
								boolean isPass = (boolean)judgeResult.get("isPass");//判断状态
								if(!isPass) {
								String pNumber = mftstockEntryObj.getDynamicObject("materialid").getString("number");
								String pName = mftstockEntryObj.getDynamicObject("materialid").getString("name");
								BigDecimal qtyA=(BigDecimal)judgeResult.get("qualityA");
								BigDecimal qtyB=(BigDecimal)judgeResult.get("qualityB");
								BigDecimal qtyT=accQty.add(curQTY);
								// Zero quantities print as the integer 0, and the others are
								// scaled to the unit precision. The received total shown is accQty
								// plus the current receipt.
								String message=String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码“%1$s” 产品名称“%2$s” 累计入库基本数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "CompletePickValidator_0", "scmc-mm-mdc", new Object[0]), materialNumber,materialName,qtyT.compareTo(BigDecimal.ZERO)==0?qtyT.intValue():qtyT.setScale(precision, deal),pNumber,pName,qtyB.compareTo(BigDecimal.ZERO)==0?qtyB.intValue():qtyB.setScale(precision, deal),qtyA.compareTo(BigDecimal.ZERO)==0?qtyA.intValue():qtyA.setScale(precision, deal) );
								errMsgColls.add(message);
								}
							}	
						}
					}
					
				}	
			}
		}
		return errMsgColls;
				
	}

	/**
	 * 判断物料是否适用仓库流转，领料方式不为C时按仓库流转支持物料区分：
	 * <ul>
	 *   <li>A：非大宗物料且需要倒冲（{@code isbackflush='A'}）；</li>
	 *   <li>B：关键物料（{@code iskeypart=true}）；</li>
	 *   <li>C：非大宗物料；</li>
	 *   <li>其他：不适用。</li>
	 * </ul>
	 *
	 * @param mftstockEntryObj 工单用料分录
	 * @param transactiontype 业务类型
	 */	
	private static boolean isInRange(DynamicObject mftstockEntryObj,DynamicObject transactiontype) {
		// Any warehousrang other than A, B or C, including empty text, leaves the material out of
		// range.
		String warehousrang = transactiontype.getString("warehousrang"); //仓库流转支持物料
		String issuemode = mftstockEntryObj.getString("issuemode");//领料方式
		String isbackflush = mftstockEntryObj.getString("isbackflush");//是否需要倒冲
		boolean isbulkmaterial = mftstockEntryObj.getBoolean("isbulkmaterial");//是否大宗物料
		boolean iskeypart = mftstockEntryObj.getBoolean("iskeypart");//是否关键物料
		boolean inRangeFlag=false;
		switch(warehousrang) {
		case "A":
			if(!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)) {
				inRangeFlag = true ;
			}
			break;
		case "B":
			if(iskeypart && !"C".equals(issuemode)) {
				inRangeFlag = true ;
			}			
			break;
		case "C":
			if(!isbulkmaterial && !"C".equals(issuemode)) {
				inRangeFlag = true ;
			}	
			break;
		default:
			break;
		}

		return inRangeFlag;
	}
	

	private static boolean needValid(DynamicObject entryObj,DynamicObject manuBill) {
		DynamicObject transactiontype = manuBill.getDynamicObject("transactiontype");
		boolean iswarehousingpick = transactiontype.getBoolean("iswarehousingpick");
		if(!iswarehousingpick) {
			return false;
		}
		
		// Only entries whose producttype is C are checked, and only when the bill's transaction
		// type enables iswarehousingpick.
		return "C".equals(entryObj.getString("producttype"));//子单据体：物料属性为主产品
	}
	

	/**
	 * Inputs arrive in a map keyed by name, so a missing or wrongly typed entry fails on the cast
	 * or the unboxing.
	 */
	private static HashMap<String,Object>  qualityJudge(HashMap<String, Object> judgeParam ,int precision,int deal){
		BigDecimal qualityA = BigDecimal.ZERO;//实际领用数量
		BigDecimal qualityB = BigDecimal.ZERO;//应领用数量
		
		HashMap<String,Object> result = new HashMap<String,Object>();

		DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
		boolean isconsiderloss = (boolean)judgeParam.get("isconsiderloss");
		BigDecimal curQTY = (BigDecimal)judgeParam.get("curQTY");
		BigDecimal accQty = (BigDecimal)judgeParam.get("accQty");
		BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
		
		// Actual issued is issued minus returned plus the feeding change, for example 100 − 5 + 3
		// = 98.
		qualityA = qualityA.add((mftstockEntryObj.getBigDecimal("actissueqty"))//工单子单据体：实发数量
		.subtract(mftstockEntryObj.getBigDecimal("rejectedqty"))//工单子单据体：累计退料数量
		.add(mftstockEntryObj.getBigDecimal("feedingqty")));//工单子单据体：累计投料变更数量
		
		String qtytype=mftstockEntryObj.getString("qtytype");//用量类型
		
		if("A".equals(qtytype)||"C".equals(qtytype)) {//用量类型为A或C：按累计入库数量占工单数量的比例折算需求数量，并扣除发料下限比例
			qualityB=qualityB.add(accQty).add(curQTY);
			BigDecimal issinlowlimit = mftstockEntryObj.getBigDecimal("issinlowlimit");
			// The limit is a percentage turned into a fraction at 4 decimals, so 5 becomes 0.0500.
			// A null limit counts as 0.
			BigDecimal issinlowlimitPercent = issinlowlimit == null ? BigDecimal.ZERO :  issinlowlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
			// Required = (received + current) × demandqty × (1 − limit) ÷ order qty. For example,
			// (40 + 10) × 200 × 0.95 ÷ 100 = 95. An order base quantity of zero makes divide throw
			// ArithmeticException. With loss considered, the fixed scrap is required in full and only
			// the rest scales: (40 + 10) × (200 − 20) × 0.95 ÷ 100 + 20 = 105.5.
			BigDecimal fixscrap = isconsiderloss && mftstockEntryObj.getBigDecimal("fixscrap") != null ? mftstockEntryObj.getBigDecimal("fixscrap") : BigDecimal.ZERO;
			qualityB=qualityB.multiply(mftstockEntryObj.getBigDecimal("demandqty").subtract(fixscrap)).multiply(BigDecimal.ONE.subtract(issinlowlimitPercent)).divide(baseQty, precision, deal).add(fixscrap);
		}else {//其余用量类型
			// Other usage types require the full demand quantity, however much has been received.
			qualityB=mftstockEntryObj.getBigDecimal("demandqty");//取单据体物料字段：需求数量
		}
		
		boolean isPass;
		// Passes when the actual quantity issued is at least the requirement. Only a failure
		// records both quantities, which completePickValid reads back to build its message.
		if(qualityA.compareTo(qualityB)>=0) {
			isPass = true;
		}else {
			isPass = false;
			result.put("qualityA", qualityA);
			result.put("qualityB", qualityB);
		}
		
		result.put("isPass", isPass);
		
		return result;
	}
}
