/*
 * On submit of im_mdc_mftmanuinbill bills, sends the entries of bills marked splitorrestruct to a
 * remote plan cost calculation and turns its per-entry failures into errors. callPlanCostService
 * builds one parameter map per entry with setParamId and sends the whole list in a single
 * invokeBizService call. It then matches the returned detailMsg keys against each entry's
 * manuentryid. The entity type is taken from the first bill only. A call that throws is logged and
 * does not block the submit.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlanCostValidtor extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PlanCostValidtor.class);

    @Override
    public void validate() {
        callPlanCostService();
    }

    private void callPlanCostService(){
        // 操作标识
        String operationKey = getOperateKey();
        // 单据数据
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();

        // Stops for any operation other than submit (compared case-insensitively), for an empty
        // batch, or for a batch whose first bill is not of type im_mdc_mftmanuinbill.
        if(!"submit".equalsIgnoreCase(operationKey) || !ArrayUtils.isNotEmpty(extendedDataEntities)
                || !"im_mdc_mftmanuinbill".equals(extendedDataEntities[0].getDataEntity().getDynamicObjectType().getName())){
            return;
        }
        List<Map<String,Object>> splitorresructList = new LinkedList<>();
        for(ExtendedDataEntity extendDataEntity : extendedDataEntities){
            DynamicObject dataEntity=extendDataEntity.getDataEntity();
            // Bills without the splitorrestruct property, or with it false, contribute no
            // parameters.
            if(dataEntity.containsProperty("splitorrestruct") && dataEntity.getBoolean("splitorrestruct")){
                DynamicObjectCollection billentry= dataEntity.getDynamicObjectCollection("billentry");
                for(DynamicObject billRow : billentry){
                    Map<String,Object> map=new HashMap<>(16);
                    /** 物料id*/
                    setParamId(map,"material",billRow,"materialmasterid");
                    /** 辅助属性id*/
                    setParamId(map,"assist",billRow,"auxpty");
                    /** 配置id*/
                    setParamId(map,"assist",billRow,"configuredcode");
                    /** 跟踪号id*/
                    setParamId(map,"tracknumber",billRow,"tracknumber");
                    /** 批号id*/
                    setParamId(map,"lot",billRow,"lot");
                    /** 项目id*/
                    setParamId(map,"project",billRow,"project");
                    /** 项目任务id*/
                    setParamId(map,"wbs",billRow,"wbs");
                    /** 工艺路线行号id*/
                    setParamId(map,"processentryid",billRow,"manftechentryid");
                    /** 生产订单分录id*/
                    setParamId(map,"manuentryid",billRow,"manuentryid");
                    /** 过账日期*/
                    map.put("bookdate",dataEntity.get("bookdate"));
                    splitorresructList.add(map);
                }
            }
        }
        // Nothing is sent when no bill contributed an entry.
        if(CollectionUtils.isNotEmpty(splitorresructList)){
            logger.info("调用成本服务请求参数"+splitorresructList);
            Map<String,Object> result = new HashMap<>(16);
            try{
                // The remote result is cast to a map; when the call throws, result stays the empty
                // map and no errors are added.
                result = (Map<String,Object>)DispatchServiceHelper.invokeBizService("macc","cad","PlanCostService","planCostCalc",new Object[]{splitorresructList});
            }
            catch(Exception e){
                logger.error("--调用成本服务异常--"+Arrays.toString(e.getStackTrace()));
            }
            logger.info("调用成本服务相应结果"+result);
            // Errors come only from status "fail" together with a Map detailMsg; any other result
            // shape is ignored.
            if(MapUtils.isNotEmpty(result) && "fail".equals(result.get("status"))){
                Object detailMsg = result.get("detailMsg");
                if(detailMsg instanceof Map){
                    Map<Long,String> detailMsgMap = (Map)detailMsg;
                    // Every entry of every bill in the batch is matched, including bills whose
                    // entries were not sent; containsKey boxes manuentryid to Long, so a map keyed
                    // by another type finds nothing.
                    for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObjectCollection billentry= dataEntity.getDynamicObjectCollection("billentry");
                        for(int i=0;i<billentry.size();i++){
                            DynamicObject billRow = billentry.get(i);
                            long manuentryid =billRow.getLong("manuentryid");
                            if(detailMsgMap.containsKey(manuentryid)){
                                // The row number is 1-based, and the message text is the value
                                // stored under that manuentryid.
                                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("工单分录第%1$d行调用成本服务失败：%2$s","PlanCostValidtor_0","scmc-mm-mdc"),i+1, detailMsgMap.get(manuentryid)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the field's value under paramKey only when the property exists and holds a
     * DynamicObject (its primary key is used), a non-empty String or a Long; any other value,
     * including null, leaves the key unset.
     */
    private void setParamId(Map<String,Object> paramMap,String paramKey,DynamicObject billRow,String fieldKey){
        if(billRow.containsProperty(fieldKey)){
            Object fieldObj=billRow.get(fieldKey);
            if(fieldObj instanceof DynamicObject){
                paramMap.put(paramKey,((DynamicObject)fieldObj).getPkValue());
            }
            else if(fieldObj instanceof String && StringUtils.isNotEmpty(String.valueOf(fieldObj))){
                paramMap.put(paramKey,fieldObj);
            }
            else if(fieldObj instanceof Long){
                paramMap.put(paramKey,fieldObj);
            }
        }
    }


}
