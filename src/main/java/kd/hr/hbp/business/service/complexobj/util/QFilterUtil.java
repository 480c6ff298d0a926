package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.orm.query.QFilter;

/**
 * 复杂对象查询的 QFilter 工具类
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    /**
     * 逐个深拷贝过滤条件，空位置保持为空，之后的修改不影响调用方的数组
     *
     * @param filterArray 过滤条件
     * @return 拷贝
     */
    public static QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }
}
