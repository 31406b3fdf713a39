// Stand-in of the host platform: runs an entity operation ("save", "delete", others do no data work)
// on data entities with its operation plug-ins and their validators, in one transaction.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class EntityOperation {

    private EntityOperation() {
    }

    public static OperationResult run(String opKey, DynamicObject[] dataEntities, List<AbstractOperationServicePlugIn> plugins) {
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.setOperateKey(opKey);
            v.setDataEntities(extended);
            v.setValidateResult(result.getValidateResult());
            v.validate();
        }
        if (!result.isSuccess()) {
            result.setMessage(String.join("\n", result.getValidateResult().getErrors()));
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, dataEntities)));
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    if ("save".equals(opKey)) {
                        Store.save(obj);
                    } else if ("delete".equals(opKey)) {
                        Store.delete(obj.getDataEntityType().getName(), List.of(obj.getPkValue()));
                    }
                    ids.add(obj.getPkValue());
                }
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, dataEntities)));
                result.getSuccessPkIds().addAll(ids);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, dataEntities)));
        return result;
    }

    /** New instances of the operation plug-ins the metadata lists for this operation key. */
    public static List<AbstractOperationServicePlugIn> plugins(Meta meta, String opKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (meta == null || !meta.opplugins.containsKey(opKey)) {
            return plugins;
        }
        try {
            for (String className : meta.opplugins.get(opKey)) {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in of " + meta.id, e);
        }
        return plugins;
    }
}
