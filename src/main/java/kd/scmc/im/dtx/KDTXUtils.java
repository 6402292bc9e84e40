package kd.scmc.im.dtx;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分布式事务（最终一致性）分支的注册与结果检查。
 */
public class KDTXUtils {

	private static final Log logger = LogFactory.getLog(KDTXUtils.class);

	/**
	 * Error code of a business failure raised by a branch on purpose; such a failure is final
	 * and its message is reported as it is.
	 */
	private static final String FLAG_CODE = "KDTX_BIZ_FAIL";

	/**
	 * Branches of this process that failed and have not been run again successfully, oldest
	 * first.
	 */
	private static final List<Branch> UNFINISHED = new CopyOnWriteArrayList<>();

	private static final class Branch {
		private final String bizEntity;
		private final String branchCode;
		private final String entityName;
		private final List<String> billnos;
		private final String bizId;
		private final boolean ignoreUnfinished;
		private String message;

		private Branch(String bizEntity, String branchCode, String entityName, List<String> billnos, String bizId,
				boolean ignoreUnfinished) {
			this.bizEntity = bizEntity;
			this.branchCode = branchCode;
			this.entityName = entityName;
			this.billnos = billnos == null ? new ArrayList<>(0) : new ArrayList<>(billnos);
			this.bizId = bizId;
			this.ignoreUnfinished = ignoreUnfinished;
		}

		/** The business key is the part of bizId before the first comma. */
		private boolean ofBusiness(String businessKey) {
			String key = bizId == null ? "" : bizId.split(",")[0];
			return key.equals(businessKey) || String.valueOf(bizId).equals(businessKey);
		}
	}

	/**
	 * Registers the branch branchCode of the business bizEntity and has the host run the
	 * service serviceImpl of app cloud/app with param. A failure does not reach the caller: the
	 * branch stays unfinished with the failure's message, for checkFailBranch and
	 * checkUnFinishedDtxMsg, until the same branch runs successfully for the same bills.
	 * entityName and billnos name the bills the branch works for; with ignoreUnfinished an
	 * unfinished branch does not block later operations on them.
	 */
	public static void executeEC(String bizEntity, String branchCode, String cloud, String app, String dbRouteKey,
			String serviceImpl, String entityName, List<String> billnos, CommonParam param, String bizId,
			boolean ignoreUnfinished) {
		Branch branch = new Branch(bizEntity, branchCode, entityName, billnos, bizId, ignoreUnfinished);
		try {
			EventualConsistencyService.runBranch(cloud, app, serviceImpl, param);
			UNFINISHED.removeIf(old -> Objects.equals(old.bizEntity, bizEntity) && Objects.equals(old.branchCode, branchCode)
					&& Objects.equals(old.entityName, entityName) && branch.billnos.containsAll(old.billnos));
		} catch (Exception e) {
			branch.message = getMessage(e);
			UNFINISHED.add(branch);
			logger.error("KDTXUtils---分支执行失败---" + bizEntity + "/" + branchCode + "---" + bizId + "---"
					+ branch.message, e);
		}
	}

	/**
	 * Messages of the unfinished branches of this business whose code is listed, one per line;
	 * empty when none failed.
	 */
	public static String checkFailBranch(String businessKey, List<String> branchCodes) {
		StringBuilder sb = new StringBuilder();
		for (Branch branch : UNFINISHED) {
			if (branch.ofBusiness(businessKey)
					&& (branchCodes == null || branchCodes.contains(branch.branchCode))) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(branch.message);
			}
		}
		return sb.toString();
	}

	/**
	 * A message naming the listed bills of entityName that still have an unfinished branch
	 * (one not registered with ignoreUnfinished), so the operation opName must wait; empty when
	 * there is none.
	 */
	public static String checkUnFinishedDtxMsg(String entityName, List<String> billnos, String opName) {
		Set<String> unfinished = new LinkedHashSet<>(8);
		for (Branch branch : UNFINISHED) {
			if (branch.ignoreUnfinished || !Objects.equals(entityName, branch.entityName)) {
				continue;
			}
			for (String billno : branch.billnos) {
				if (billnos.contains(billno)) {
					unfinished.add(billno);
				}
			}
		}
		if (unfinished.isEmpty()) {
			return "";
		}
		return String.format(ResManager.loadKDString("单据%1$s存在未完成的分布式事务，不允许%2$s，请处理后再试。",
				"KDTXUtils_0", "scmc-mm-mdc", new Object[0]), String.join(",", unfinished), opName);
	}

	/**
	 * Ends the branch with a business failure carrying this message.
	 */
	public static void throwExceptionWithFlag(String message) {
		throw new KDBizException(new ErrorCode(FLAG_CODE, message));
	}

	/**
	 * Ends the branch with a business failure carrying the exception's message; an exception
	 * already flagged is thrown again as it is.
	 */
	public static void throwExceptionWithFlag(KDBizException e) {
		if (isFlagged(e)) {
			throw e;
		}
		throw new KDBizException(new ErrorCode(FLAG_CODE, e.getMessage()));
	}

	private static boolean isFlagged(Throwable e) {
		return e instanceof KDException && ((KDException) e).getErrorCode() != null
				&& FLAG_CODE.equals(((KDException) e).getErrorCode().getCode());
	}

	private static String getMessage(Throwable e) {
		if (isFlagged(e)) {
			return ((KDException) e).getErrorCode().getMessage();
		}
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
