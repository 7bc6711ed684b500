package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Database;

/**
 * Stand-in for the Cosmic platform's operation service: runs an entity's operation on data entities;
 * here an operation without its own work is recorded in the operation log t_stub_oplog, a row per entity.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        String app = option == null ? null : option.getVariableValue("appnumber");
        // Each entity succeeds here; the platform's run can fail entities.
        for (DynamicObject o : objs) {
            Database.execute("INSERT INTO t_stub_oplog (fentity, foperatekey, fpk, fappnumber, ftime) VALUES (?,?,?,?,?)",
                    new ArrayList<>(Arrays.asList(entityName, operateKey, String.valueOf(o.getPkValue()), app, new java.util.Date())));
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
