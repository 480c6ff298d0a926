package kd.hr.hbp.business.service.query.es.response;

/**
 * 定义ES查询返回结果的接口，因为每个接口返回结果可能不一样，所有每个接口返回结果单独设施一个实体
 * 在反序列化时，根据不同的泛型来区分不同接口返回结果
 */
public abstract class ESResponseData {

}
