/* Stand-in for the host's HR unified thread pool task type: name, priority and limits of a pool. */
package kd.bos.ext.hr.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

public interface IHRUnifiedTaskType {
    String getName();

    Priority getPriority();

    ThreadLimitedModel getThreadLimitedModel();

    int getThreadLimitedValue();

    int getTaskQueueMaxSize();
}
