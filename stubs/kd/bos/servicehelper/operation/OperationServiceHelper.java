/*
 * Stand-in for the host platform's OperationServiceHelper: runs an operation on stored bills: save
 * stores the objects, submit sets billstatus B on saved bills (status A or none), audit sets C on
 * submitted ones (B). Objects handed in are saved first; a bill in another state is a validation error.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    /**
     * option is never read and only save, submit and audit are known, others throw; the platform
     * runs any operation defined on the entity, with its validations and plugins.
     */
    public static OperationResult executeOperate(String operation, String entity, Object[] objsOrIds,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object o : objsOrIds) {
            Object pk = o;
            if (o instanceof DynamicObject) {
                Store.save((DynamicObject) o);
                pk = ((DynamicObject) o).getPkValue();
            }
            DynamicObject bill = Store.get(entity, pk);
            String error = null;
            if (bill == null) {
                error = ResManager.loadKDString("数据不存在。", "OperationServiceHelper_0", "bos-stub");
            } else if ("submit".equals(operation)) {
                error = move(bill, "A", "B");
            } else if ("audit".equals(operation)) {
                error = move(bill, "B", "C");
            } else if (!"save".equals(operation)) {
                throw new UnsupportedOperationException(operation);
            }
            if (error == null) {
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                result.addError(new OperateErrorInfo(error));
            }
        }
        return result;
    }

    private static String move(DynamicObject bill, String from, String to) {
        String status = bill.getString("billstatus");
        if (!from.equals(status) && !(status.isEmpty() && "A".equals(from))) {
            return ResManager.loadKDString("单据状态不允许执行此操作。", "OperationServiceHelper_1", "bos-stub");
        }
        bill.set("billstatus", to);
        return null;
    }
}
