/*
 * Upgrade hook that, before upgrade SQL runs, submits a task through ThreadPools.executeOnce keyed
 * by the class's simple name. The task upgrades material master id fields on one ratio table and
 * on two bill material tables through a helper. A new UpgradeResult is returned without reading
 * any outcome of the task.
 */
package kd.scmc.im.mservice.mdc;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.scmc.im.common.mdc.helper.DiffShareUpgradeServiceHelper;

public class DiffShareUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DiffShareUpgradeServiceImpl.class);

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        ThreadPools.executeOnce(DiffShareUpgradeServiceImpl.class.getSimpleName(), () -> {
            try{
                // 特供配比单升级物料（升级基础资料物料字段）
                DiffShareUpgradeServiceHelper.upgradeMaterialMasterid("T_IM_MDC_BACKDIFSHARE");
                // 物料升级主键（升级单据物料字段）
                DiffShareUpgradeServiceHelper.upgradeMulMaterialMasterid("T_IM_MDC_MATERIAL", "T_IM_MDC_MATERIALINV");
            }catch (Exception e){
                // An exception in either upgrade step is only logged, so it never reaches the
                // returned result. A failure in the first step also skips the second.
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });

        return new UpgradeResult();
    }
}
