/*
 * Enum of the three ways coordination results are generated: by time cursor, by bill retry, or by
 * priority batch.
 */
package kd.hr.hbp.business.coordination.model;

public enum GenerateModeEnum {
    /**
     * 时间游标：单据提交/免审时拉取范围内所有规则的最新配置的规则参数
     */
    TIME_CURSOR,
    /**
     * 单据重试：按单据重试分录重试
     */
    BILL_RETRY,
    /**
     * 优先级批量精灵：用实体的执行后服务提供的按分页批量处理，支持多种顺序（时间、人员）
     * 问题：对于高并发模式，小批量、同时出现可能导致顺序问题。
     */
    PRIORITY_BATCH
}
