/*
 * Creates the row-mapping plugin for a plugin-type field. It loads the class named by the field's
 * full path and calls that class's constructor taking RowMeta, HRComplexObjContext and
 * HRComplexObjFieldInfo, in that parameter order.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 复杂对象插件字段：字段全路径是插件类名，插件是算法X的行映射，
 * 以 (行元数据, 上下文, 字段信息) 构造，为行补上该字段的值
 */
public class QueryPluginFieldService {

    private QueryPluginFieldService() {
    }

    public static MapFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta rowMeta, HRComplexObjFieldInfo fieldInfo) {
        try {
            Class<?> pluginClass = Class.forName(fieldInfo.getFullPath());
            return (MapFunction) pluginClass.getConstructor(RowMeta.class, HRComplexObjContext.class, HRComplexObjFieldInfo.class)
                    .newInstance(rowMeta, context, fieldInfo);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("plugin field error:" + fieldInfo.getAlias());
        }
    }
}
