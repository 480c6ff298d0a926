/*
 * Runs one named operation on an entity over a set of primary keys in batches, built on
 * OpBatchExecuter. For each batch, executeOperate either passes the ids straight to
 * OperationServiceHelper or, when the option variable isForm is "true", sends one blank entity
 * object and puts the ids as JSON in the selectIds variable. Any Throwable from a batch is logged
 * and turned into a result holding one fatal error per id, built by buildErrorMessage. That method
 * prefixes each message with the entry it looks up in mapBillNo, which run fills before super.run().
 */
package kd.hr.hbp.business.coordination.task;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;

/***
 * 协同后台动作批量执行
 */
public class CoordOpBatchExecutor extends OpBatchExecuter implements EmpChangeCoordinationConstants {
    private static final Log LOG = LogFactory.getLog(CoordOpBatchExecutor.class);
    private final int batchSize;
    private final String opKey;
    private final String entityNumber;
    /**
     * Maps a primary key to its bill number, or to its number when the bill number is blank.
     */
    private final Map<Object, String> mapBillNo = Maps.newHashMap();

    public CoordOpBatchExecutor(String taskId, String entityNumber, String opKey, Set<Object> pkIds, OperateOption option, int batchSize) {
        super(taskId, entityNumber, opKey, pkIds, option, batchSize);
        this.batchSize = batchSize;
        this.opKey=opKey;
        this.entityNumber=entityNumber;
    }

    @Override
    public void run() {
        // 补充编号值
        List<ListSelectedRow> selectRows = getListSelectedRows();
        for (ListSelectedRow row : selectRows) {
            // Prefers the bill number. A null, empty or whitespace-only one falls back to
            // getNumber.
            String billNo = StringUtils.isBlank(row.getBillNo()) ? row.getNumber() : row.getBillNo();
            this.mapBillNo.put(row.getPrimaryKeyValue(), billNo);
        }
        super.run();
    }

    @Override
    protected OperationResult executeOperate(final int seq, final List<Object> ids, OperateOption currOption) {
        OperationResult currResult;
        try {
            // The variable is taken off the option before the nested operation runs, so that call
            // never receives it.
            if (currOption.containsVariable("bos_support_bigdata_aysn")) {
                currOption.removeVariable("bos_support_bigdata_aysn");
            }
            //区分后台操作和表单操作：后台操作直接传id集合；表单操作需要手动构造动态对象，id集合通过变量selectIds传入
            String isForm =currOption.getVariableValue("isForm",Boolean.FALSE.toString());
            if (!Boolean.TRUE.toString().equals(isForm)) {
                currResult = OperationServiceHelper.executeOperate(opKey, entityNumber, ids.toArray(), currOption);
            }else{
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                // The form path hands the operation only one newly created blank object, so the
                // real ids travel in this variable as a JSON string.
                currOption.setVariableValue("selectIds", SerializationUtils.toJsonString(ids));
                currResult = OperationServiceHelper.executeOperate(opKey,entityNumber, new DynamicObject[]{dynamicObject},currOption);
            }
        } catch (Throwable e) {
            LOG.error(e);
            currResult = new OperationResult();
            Throwable cause = getCause(e);
            String errMsg = String.format(
                    ResManager.loadKDString("操作遇到未知错误: %s", "OpBatchExecuter_2", "bos-entity-business", new Object[]{}),
                    cause.toString());
            this.buildErrorMessage(currResult, seq, ids, errMsg);
        }
        return currResult;
    }

    /**
     * Unwraps one level only. A wrapped exception yields its direct cause, deeper causes are not
     * followed, and an unwrapped one yields itself.
     */
    private Throwable getCause(Throwable exp) {
        Throwable cause = exp;
        if (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private void buildErrorMessage(OperationResult opResult, int seq, List<Object> ids, String errMsg) {
        // Every id in the batch shares this index and row 0. For example, seq 2 with batchSize 100
        // gives 200 for each error in that batch.
        int dataIndex = seq * batchSize;
        int rowIndex = 0;
        String msg = ResManager.loadKDString("操作执行出错", "OpBatchExecuter_3", "bos-entity-business", new Object[]{});

        for (Object id : ids) {
            ValidationErrorInfo errInfo = new ValidationErrorInfo("", id, dataIndex, rowIndex,
                    "OpBatchExecute - executeOperate", msg, String.format("%s%s", mapBillNo.get(id), errMsg),
                    ErrorLevel.FatalError);
            opResult.addErrorInfo(errInfo);
        }
    }
}
