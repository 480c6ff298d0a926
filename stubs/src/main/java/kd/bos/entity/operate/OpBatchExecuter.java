/*
 * Stand-in for the host's batch operation executor: runs one operation of an entity over the
 * given primary keys in batches of batchSize through executeOperate, merging the batches' errors
 * into one result; the selected rows, read when it is created, carry each key's bill number and number.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class OpBatchExecuter implements Runnable {
    private final String entityNumber;
    private final List<Object> pkIds;
    private final OperateOption option;
    private final int batchSize;
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final OperationResult operationResult = new OperationResult();

    protected OpBatchExecuter(String taskId, String entityNumber, String opKey, Set<Object> pkIds, OperateOption option,
            int batchSize) {
        this.entityNumber = entityNumber;
        this.pkIds = new ArrayList<>(pkIds);
        this.option = option;
        this.batchSize = batchSize;
        boolean hasBillNo = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("billno");
        boolean hasNumber = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("number");
        for (DynamicObject row : BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityNumber))) {
            selectedRows.add(new ListSelectedRow(row.getPkValue(), hasBillNo ? row.getString("billno") : null,
                    hasNumber ? row.getString("number") : null));
        }
    }

    public void run() {
        operationResult.setSuccess(true);
        for (int seq = 0; seq * batchSize < pkIds.size(); seq++) {
            List<Object> ids = pkIds.subList(seq * batchSize, Math.min(pkIds.size(), (seq + 1) * batchSize));
            OperationResult result = executeOperate(seq, ids, option);
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                operationResult.addErrorInfo((OperateInfo) info);
            }
            if (!result.isSuccess()) {
                operationResult.setSuccess(false);
            }
        }
    }

    protected abstract OperationResult executeOperate(int seq, List<Object> ids, OperateOption option);

    protected List<ListSelectedRow> getListSelectedRows() {
        return selectedRows;
    }

    /** The merged result of all batches. */
    public OperationResult getOperationResult() {
        return operationResult;
    }
}
