/*
 * Declares the matching contract for permission schemas: an implementation receives a suit type,
 * the schema object, an entity number and free-form parameters and answers whether they match. The
 * constants give implementations shared string keys, including the two suit type values.
 */
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 根据权限方案解析固定维度范围的权限规则解析器
 */
public interface ISchemaRuleParser {

    String SUIT_TYPE_BD = "bd";
    String SUIT_TYPE_ORG = "org";
    String MUL_BASE_DATA_ID = "fbasedataid_id";
    String LONG_NUMBER = "longnumber";

    /**
     * 判断条件是否匹配
     * 
     * @param suitType
     *            bd 或 org
     * @param schema
     *            权限方案信息
     * @param entityNum
     *            实体编码
     * @param params
     *            其他参数，根据实际使用插件自行约定
     * @return boolean
     */
    boolean match(String suitType, DynamicObject schema, String entityNum, Map<String, Object> params);

}
