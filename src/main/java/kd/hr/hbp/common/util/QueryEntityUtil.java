package kd.hr.hbp.common.util;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;

/**
 * 查询实体字段工具类
 */
public class QueryEntityUtil {

    private QueryEntityUtil() {
    }

    /**
     * 字段所属实体的别名：首段为关联实体别名时取该别名，否则为编辑（主）实体别名。
     * 如 "d.name" 在有关联别名 d 时得 "d"，"number" 得主实体别名。
     *
     * @param fieldAlias      字段全路径
     * @param queryEntityType 查询实体
     * @return 实体别名
     */
    public static String getFieldEntityAlias(String fieldAlias, QueryEntityType queryEntityType) {
        String firstAlias = fieldAlias.split("\\.")[0];
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equals(firstAlias)) {
                return firstAlias;
            }
        }
        return queryEntityType.getEditEntityAliasName();
    }
}
