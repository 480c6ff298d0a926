/*
 * Enum holding the thread-pool settings for two coordination task types: a name, a priority, a
 * thread-limit model, a thread count and a task queue size. CoordUnifiedTaskType reads these
 * through the getters. Priority and limit model are the same for every constant. Only the
 * three-argument constructor changes the thread count and queue size, so a constant built with the
 * one-argument constructor would keep 5 threads and 1000 queued tasks.
 */
package kd.hr.hbp.business.coordination.model;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * 集合协调关键业务线程任务类型枚举定义
 * 可作为混合线程池参数！
 */
public enum CoordThreadTaskTypeEnum {
    /**
     * 生效处理
     */
    COORD_EFFECT_CACHE("hr.hbp.coordeffect", 8, 200),
    /**
     * 批量生成协调结果
     */
    COORD_BATCH_SAVE_CACHE("hr.hbp.coordbatchsave", 5, 200);

    private final String name;

    CoordThreadTaskTypeEnum(String name) {
        this.name = name;
    }

    CoordThreadTaskTypeEnum(String name, int threadLimitedValue, int taskQueueMaxSize) {
        this.name = name;
        this.threadLimitedValue = threadLimitedValue;
        this.taskQueueMaxSize = taskQueueMaxSize;
    }

    private final Priority priority = Priority.FIVE;

    private final ThreadLimitedModel threadLimitedModel = ThreadLimitedModel.NUMBER;

    /**
     * Field initializers run before the constructor body, so the three-argument constructor's
     * value replaces this default: 8 threads for the effect task and 5 for the batch-save task.
     */
    private int threadLimitedValue = 5;

    private int taskQueueMaxSize = 1000;

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public ThreadLimitedModel getThreadLimitedModel() {
        return threadLimitedModel;
    }

    public int getThreadLimitedValue() {
        return threadLimitedValue;
    }

    public int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }


}
