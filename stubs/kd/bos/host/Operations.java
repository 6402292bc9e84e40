// Stand-in for the host platform: the operation pipeline (registered plug-ins' events, validators, the plain effect, rollback). Written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public final class Operations {
    private Operations() {}

    /** The plug-ins and validators bound to {@code entity/opKey} and then to {@code entity/*}. */
    private static <T> List<T> bound(String kind, String entity, String opKey) {
        List<T> list = new ArrayList<>(Registry.<T>create(kind, entity + "/" + opKey));
        list.addAll(Registry.<T>create(kind, entity + "/*"));
        return list;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject bill : bills) result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));

        List<AbstractOperationServicePlugIn> plugins = bound("op", entity, opKey);
        for (AbstractOperationServicePlugIn p : plugins) p.initialize(type, opKey, opt, result);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) p.onPreparePropertys(prepare);

        AddValidatorsEventArgs add = new AddValidatorsEventArgs(bound("validator", entity, opKey));
        for (AbstractOperationServicePlugIn p : plugins) p.onAddValidators(add);
        ExtendedDataEntity[] rows = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) rows[i] = new ExtendedDataEntity(bills[i], i, 0);
        ValidateContext context = new ValidateContext(type);
        boolean[] rejected = new boolean[bills.length];
        for (AbstractValidator v : add.getValidators()) {
            v.initialize(entity, opKey, opKey, opt, context, rows);
            v.validate();
            for (ValidationErrorInfo e : v.getErrors()) {
                result.getValidateResult().add(e);
                if (e.getLevel().blocks()) rejected[e.getDataEntityIndex()] = true;
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        List<ExtendedDataEntity> validRows = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!rejected[i]) {
                valid.add(bills[i]);
                validRows.add(rows[i]);
            }
        }
        DynamicObject[] done = valid.toArray(new DynamicObject[0]);

        if (done.length > 0) {
            Map<String, List<DynamicObject>> saved = snapshot();
            EventualConsistencyService.beginTransaction();
            try {
                for (AbstractOperationServicePlugIn p : plugins) p.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, done, validRows));
                for (AbstractOperationServicePlugIn p : plugins) p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, done));
                effect(opKey, entity, done);
                for (AbstractOperationServicePlugIn p : plugins) p.endOperationTransaction(new EndOperationTransactionArgs(opKey, done));
            } catch (KDException e) {
                EventualConsistencyService.endTransaction(false);
                restore(saved);
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                journal(opKey, entity, result);
                return result;
            } catch (RuntimeException e) {
                EventualConsistencyService.endTransaction(false);
                restore(saved);
                throw e;
            }
            EventualConsistencyService.endTransaction(true);
            for (DynamicObject bill : done) result.getSuccessPkIds().add(bill.getPkValue());
            try {
                for (AbstractOperationServicePlugIn p : plugins) p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, done));
            } catch (KDException e) { // after the commit: the bills stay as done, the result fails with the message
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                journal(opKey, entity, result);
                return result;
            }
            if ("save".equals(opKey) || "audit".equals(opKey)) WriteBacks.afterOperation(opKey, entity, done);
        }
        result.setSuccess(result.isSuccess() && done.length == bills.length); // a plug-in may have marked it failed
        if (done.length < bills.length) {
            result.setMessage(String.format("%s: %d of %d bills failed validation", opKey, bills.length - done.length, bills.length));
        }
        journal(opKey, entity, result);
        return result;
    }

    /** Copies of everything stored, by entity. */
    private static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        for (String entity : Store.entities()) all.put(entity, Store.all(entity));
        return all;
    }

    /**
     * Rollback here clears the whole in-memory store and puts back the copies taken before the
     * transaction, unlike the host platform, which rolls back its database transaction.
     */
    private static void restore(Map<String, List<DynamicObject>> saved) {
        Store.clear();
        saved.values().forEach(bills -> bills.forEach(Store::put));
    }

    /** The operation's own plain effect on the store; an operation the registry types "optype entity/op donothing" stores nothing. */
    private static void effect(String opKey, String entity, DynamicObject[] bills) {
        boolean doNothing = Registry.classes("optype", entity + "/" + opKey).contains("donothing");
        for (DynamicObject bill : bills) {
            switch (opKey) {
                case "save" -> {
                    giveIds(bill);
                    fieldRules(entity, bill);
                    Store.put(bill);
                }
                case "submit" -> status(bill, "B");
                case "audit" -> status(bill, "C");
                case "unsubmit", "unaudit" -> status(bill, "A");
                case "delete" -> Store.delete(entity, bill.getPkValue());
                default -> { if (!doNothing) Store.put(bill); }
            }
        }
    }

    /** The host's field rules ("fieldrule entity.entry.field expression", kind `fieldrule`), kept on every row of a saved bill. */
    private static void fieldRules(String entity, DynamicObject bill) {
        Registry.all("fieldrule").forEach((key, exprs) -> {
            String[] k = key.split("\\.");
            if (k[0].equals(entity)) for (DynamicObject row : bill.getDynamicObjectCollection(k[1])) row.set(k[2], Expr.eval(exprs.get(0), row::getBigDecimal));
        });
    }

    private static void status(DynamicObject bill, String status) {
        bill.set("billstatus", status);
        Store.put(bill);
    }

    /** Ids from ID.genLongId for the bill and its entry rows (at any depth) that lack one. */
    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number n && n.longValue() == 0) obj.set("id", ID.genLongId());
        for (Object v : new ArrayList<>(obj.valueMap().values())) {
            if (v instanceof DynamicObjectCollection rows && !(rows instanceof MulBasedataDynamicObjectCollection)) for (DynamicObject row : rows) giveIds(row);
        }
    }

    private static void journal(String opKey, String entity, OperationResult result) {
        Journal.add("operate", opKey + " " + entity + ": success=" + result.isSuccess() + " ok=" + result.getSuccessPkIds()
                + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : " message=" + result.getMessage()));
        for (IOperateInfo e : result.getAllErrorOrValidateInfo()) {
            Journal.add("error", "bill " + e.getPkValue() + " (" + e.getTitle() + ") " + e.getLevel() + ": " + e.getMessage());
        }
    }
}
