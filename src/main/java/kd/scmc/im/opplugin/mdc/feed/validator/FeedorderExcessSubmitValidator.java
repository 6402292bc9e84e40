/*
 * Stops a feed order from being submitted while the demand it draws on is not yet fully issued.
 * validate gathers the main-entry ids of non-virtual orders with requirement type "B" into two
 * sets, split by production domain. excessValidator then runs once per set against its stock
 * entity. queryStock fills three maps keyed by stock entry id (unissued quantity, bill number, row
 * seq), and excessValidator reads them to add one error per offending order entry.
 */
package kd.scmc.im.opplugin.mdc.feed.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FeedorderExcessSubmitValidator extends AbstractValidator {

	public void validate(){
		
		String entityKey = getEntityKey();
		// The outsourcing feed bill checks om_mftstock and every other entity checks pom_mftstock.
		// Orders in production domain "E" are routed to prop_mftstock instead.
		String stockEntityKey = "im_mdc_omfeedbill".equals(entityKey) ? "om_mftstock" : "pom_mftstock";
		Set<Long> stockEntryIds = new HashSet(16);
		Set<Long> stockPropEntryIds = new HashSet(16);
		//按生产域把分录分为生产(委外)组件清单分录和流程用料清单分录
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject feedOrder = dataEntity.getDataEntity();
			if ("B".equals(feedOrder.getString("reqtype")) ) {
				if (!feedOrder.getBoolean("isvirtualbill")){
					DynamicObjectCollection billentrys = feedOrder.getDynamicObjectCollection("billentry");
					// If the entity has no productiondomain property, every entry goes to the
					// component list set.
					boolean isProductionDomain = feedOrder.containsProperty("productiondomain");
					if (isProductionDomain && "E".equals(feedOrder.getString("productiondomain"))) {
						for(DynamicObject billentry : billentrys){
							stockPropEntryIds.add(billentry.getLong("mainbillentryid"));
						}
					} else {
						for(DynamicObject billentry : billentrys){
							stockEntryIds.add(billentry.getLong("mainbillentryid"));
						}
					}
				}
			}
		}
		// Each call returns at once when its set is empty, so no query runs for an unused stock
		// entity.
		excessValidator(stockEntityKey,stockEntryIds,dataEntities);
		excessValidator("prop_mftstock",stockPropEntryIds,dataEntities);
		
	}


	private void excessValidator(String stockEntityKey,Set<Long> stockEntryIds,ExtendedDataEntity[] dataEntities) {
		if(!stockEntryIds.isEmpty()){
			Map<Long, BigDecimal> entryId2unissueqty = new HashMap<>(stockEntryIds.size());
			Map<Long,String> entryId2billno = new HashMap<>(stockEntryIds.size());
			Map<Long,Integer> entryId2seq = new HashMap<>(stockEntryIds.size());
			queryStock(stockEntryIds,stockEntityKey,entryId2unissueqty,entryId2billno,entryId2seq);
			for (ExtendedDataEntity dataEntity : dataEntities){
				DynamicObject feedOrder = dataEntity.getDataEntity();
				if("B".equals(feedOrder.getString("reqtype")) &&
						!feedOrder.getBoolean("isvirtualbill")){
					//排除减材行生成的非明细行（此时splitorrestruct为TRUE）
					if (!feedOrder.containsProperty("splitorrestruct") || !feedOrder.getBoolean("splitorrestruct")) {
						// i is the 1-based position of the entry within billentry and appears in
						// the message as the row number.
						int i = 0;
						for(DynamicObject billentry : feedOrder.getDynamicObjectCollection("billentry")){
							i++;
							Long id = billentry.getLong("mainbillentryid");
							// An entry passes when its stock entry was not returned or its
							// unissued quantity is zero or negative. For example, unissueqty 5
							// gives an error and 0 gives none.
							if(entryId2unissueqty.get(id) == null ||
									!(entryId2unissueqty.get(id).compareTo(BigDecimal.ZERO) > 0)){
								continue;
							}
							String entityKey = getEntityKey();
							String content = String.format(
									ResManager.loadKDString(
											"生产补料单%1$s，物料明细第%2$d行对应生产组件清单%3$s第%4$s行需求基本数量未完全领用，不允许超额领料。",
											"FeedorderExcessSubmitValidator_0", "scmc-mm-mdc",
											new Object[0]),
									feedOrder.getString("billno"),i,entryId2billno.get(id),entryId2seq.get(id));
							// The message is chosen in order: production default, then
							// outsourcing, then prop_mftstock. The prop_mftstock text wins
							// whenever both later tests hold.
							if ("im_mdc_omfeedbill".equals(entityKey)){
								content = String.format(
										ResManager.loadKDString(
												"委外补料单“%1$s”，物料明细第%2$d行校验委外组件清单“%3$s”，用料明细第%4$s行：需求基本数量未完全领用，不允许超额领料。",
												"FeedorderExcessSubmitValidator_2", "scmc-mm-mdc",
												new Object[0]),
										feedOrder.getString("billno"),i,entryId2billno.get(id),entryId2seq.get(id));
							}
							if ("prop_mftstock".equals(stockEntityKey)){
								content = String.format(
										ResManager.loadKDString(
												"生产补料单“%1$s”，物料明细第%2$s行校验流程用料清单“%3$s”，用料明细第%4$s行：需求基本数量未完全领用，不允许超额领料。",
												"FeedorderExcessSubmitValidator_1", "scmc-mm-mdc",
												new Object[0]),
										feedOrder.getString("billno"),i,entryId2billno.get(id),entryId2seq.get(id));
							}
							// Errors are added per entry, so one order can collect several
							// messages.
							addErrorMessage(dataEntity,
									content
									);
						}
					}

				}
			}
		}
	}

	private void queryStock(Set<Long> stockEntryIds,String stockEntityKey,Map<Long, BigDecimal> entryId2unissueqty,Map<Long,String> entryId2billno,Map<Long,Integer> entryId2seq){
		// The aliases give the column names that the row loop reads back.
		String selectFields = "stockentry.id stockentryid,billno,stockentry.unissueqty unissueqty,stockentry.seq seq";
		// The try-with-resources block closes the DataSet even if iteration throws.
		try(DataSet dataset = QueryServiceHelper.queryDataSet("queryStock",
				stockEntityKey,
				selectFields,
				new QFilter("stockentry.id", "in", stockEntryIds).toArray(),
				null)){
			for (Row row : dataset){
				// Each map gets a put for the same id, so a repeated id keeps its last row's
				// values.
				Long id = row.getLong("stockentryid");
				entryId2unissueqty.put(id,row.getBigDecimal("unissueqty"));
				entryId2billno.put(id,row.getString("billno"));
				entryId2seq.put(id,row.getInteger("seq"));
			}
		}
	}

}
