package kd.hr.hbp.common.workbench.engine.carddataset.model;

/**
 * 数据集接口请求
 */
public class CardDataSetReq {
}
