/*
 * Creates one AlgoX job session per helper from the job key and runs data sets on it, so every
 * output call on a helper shares that session.
 */
package kd.hr.hbp.business.service.complexobj.algox.output;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * 算法X输出：按作业键建一个作业会话，执行数据集并取出结果
 */
public class AlgoxOutputHelper {

    private final JobSession session;

    public AlgoxOutputHelper(String algoxJobKey) {
        this.session = new JobSession(algoxJobKey);
    }

    public JobSession getSession() {
        return session;
    }

    /**
     * 执行数据集的各步骤，返回结果行
     */
    public DataSet dataSetOutput(DataSetX dataSetX) {
        return session.output(dataSetX);
    }
}
