/*
 * Records and checks eventual-consistency branches. executeEC defers a branch run until the
 * caller's transaction commits. On success it deletes the matching rows of im_mdc_kdtxbranch; on
 * failure it saves a new row with the failure message. checkFailBranch reads those rows back by
 * business key and branch code, and checkUnFinishedDtxMsg reads them by bill numbers, so
 * operations can report or refuse work while branches are unfinished. The throwExceptionWithFlag
 * methods mark a branch's own business failure, so getMessage can store its text unchanged.
 */
package kd.scmc.im.dtx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
	 * Branches that failed and have not been run again successfully, one stored row each
	 * (bizentity, branchcode, entityname, billnos joined by commas, bizid, ignoreunfinished,
	 * message). Being data, they are committed or rolled back with the operation that registered
	 * them.
	 */
	private static final String UNFINISHED = "im_mdc_kdtxbranch";

	/**
	 * id is loaded so that a successful rerun can delete stale rows by primary key; the other
	 * fields are the ones the checks and the failure path read or write.
	 */
	private static final String FIELDS = "id,bizentity,branchcode,entityname,billnos,bizid,ignoreunfinished,message";

	/**
	 * Registers the branch branchCode of the business bizEntity and has the host run the
	 * service serviceImpl of app cloud/app with param once the current transaction commits. A failure does not reach the caller: the
	 * branch stays unfinished with the failure's message, for checkFailBranch and
	 * checkUnFinishedDtxMsg, until the same branch runs successfully for the same bills.
	 * entityName and billnos name the bills the branch works for; with ignoreUnfinished an
	 * unfinished branch does not block later operations on them.
	 */
	public static void executeEC(String bizEntity, String branchCode, String cloud, String app, String dbRouteKey,
			String serviceImpl, String entityName, List<String> billnos, CommonParam param, String bizId,
			boolean ignoreUnfinished) {
		// A null bill list becomes an empty one, so the callback can call containsAll and
		// String.join on it without a null check.
		List<String> nos = billnos == null ? new ArrayList<>(0) : billnos;
		// The branch runs when the registering operation's transaction commits.
		EventualConsistencyService.afterCommit(() -> {
			try {
				EventualConsistencyService.runBranch(cloud, app, serviceImpl, param);
				// Rows are matched on bizentity, branchcode and entityname only; bizId and
				// ignoreUnfinished play no part in clearing them.
				QFilter same = new QFilter("bizentity", "=", bizEntity).and(new QFilter("branchcode", "=", branchCode))
						.and(new QFilter("entityname", "=", entityName));
				List<Object> done = new ArrayList<>(4);
				for (DynamicObject old : BusinessDataServiceHelper.load(UNFINISHED, FIELDS, same.toArray())) {
					// A stored row is cleared only when all its bill numbers are in this run's
					// list. Stored A1,A2 is deleted by a run for A1,A2,A3, while stored A1,A4
					// stays; a row stored with no bill numbers reads back as an empty list and is
					// cleared by any success.
					if (nos.containsAll(billnos(old))) {
						done.add(old.getPkValue());
					}
				}
				if (!done.isEmpty()) {
					DeleteServiceHelper.delete(UNFINISHED, new QFilter("id", "in", done).toArray());
				}
			} catch (Exception e) {
				// Each failure adds a new row and keeps the earlier ones, so repeated failures of
				// one branch leave several rows until a success clears them.
				DynamicObject branch = BusinessDataServiceHelper.newDynamicObject(UNFINISHED);
				branch.set("bizentity", bizEntity);
				branch.set("branchcode", branchCode);
				branch.set("entityname", entityName);
				branch.set("billnos", String.join(",", nos));
				branch.set("bizid", bizId);
				branch.set("ignoreunfinished", ignoreUnfinished);
				branch.set("message", getMessage(e));
				SaveServiceHelper.save(new DynamicObject[] { branch });
				logger.error("KDTXUtils---分支执行失败---" + bizEntity + "/" + branchCode + "---" + bizId + "---"
						+ branch.getString("message"), e);
			}
		});
	}

	/**
	 * Messages of the unfinished branches of this business whose code is listed, one per line;
	 * empty when none failed. The business key is the part of a branch's bizId before the first
	 * comma, or the whole bizId.
	 */
	public static String checkFailBranch(String businessKey, List<String> branchCodes) {
		StringBuilder sb = new StringBuilder();
		// All rows are loaded in id order and filtered in memory, so messages come out in the
		// order the failures were saved.
		for (DynamicObject branch : BusinessDataServiceHelper.load(UNFINISHED, FIELDS, null, "id")) {
			String bizId = branch.getString("bizid");
			// With bizId B7,3, both the key B7 and the full text B7,3 match; a null branchCodes
			// list accepts every branch code.
			boolean ofBusiness = bizId.split(",")[0].equals(businessKey) || bizId.equals(businessKey);
			if (ofBusiness && (branchCodes == null || branchCodes.contains(branch.getString("branchcode")))) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(branch.getString("message"));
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
		// A LinkedHashSet lists each bill once, in the order first found: stored rows A1,A2 and
		// A2,A3, checked against A2,A3, give A2,A3.
		Set<String> unfinished = new LinkedHashSet<>(8);
		QFilter filter = new QFilter("entityname", "=", entityName).and(new QFilter("ignoreunfinished", "=", false));
		for (DynamicObject branch : BusinessDataServiceHelper.load(UNFINISHED, FIELDS, filter.toArray(), "id")) {
			for (String billno : billnos(branch)) {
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
	 * Splits the stored comma-joined numbers back into a list; an empty text gives an empty list
	 * rather than a list with one empty entry.
	 */
	private static List<String> billnos(DynamicObject branch) {
		String text = branch.getString("billnos");
		return text.isEmpty() ? new ArrayList<>(0) : Arrays.asList(text.split(","));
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
		// An exception that is already flagged passes through unchanged, so its message is never
		// wrapped twice.
		if (isFlagged(e)) {
			throw e;
		}
		throw new KDBizException(new ErrorCode(FLAG_CODE, e.getMessage()));
	}

	private static boolean isFlagged(Throwable e) {
		return e instanceof KDException && ((KDException) e).getErrorCode() != null
				&& FLAG_CODE.equals(((KDException) e).getErrorCode().getCode());
	}

	/**
	 * A flagged failure stores its ErrorCode message as given; any other failure uses the
	 * exception message, or toString when that message is null.
	 */
	private static String getMessage(Throwable e) {
		if (isFlagged(e)) {
			return ((KDException) e).getErrorCode().getMessage();
		}
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
