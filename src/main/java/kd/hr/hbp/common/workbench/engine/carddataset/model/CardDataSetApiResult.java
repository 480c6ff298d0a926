package kd.hr.hbp.common.workbench.engine.carddataset.model;

/**
 * 数据集接口返回结果
 */
public class CardDataSetApiResult {
}
