/*
 * Extension point for dimension permission filters; the default returns the given filter
 * unchanged.
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IDimExtraHandler {

    // 扩展处理控制维度QFilter
    default QFilter handleQFilter(QFilter oriQFilter, Map<String, Object> customParam) {


        return oriQFilter;
    }
}
