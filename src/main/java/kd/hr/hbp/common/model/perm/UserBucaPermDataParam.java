/*
 * Serializable holder with no fields beyond its serialization version.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

/**
 * 用户角色分配时按业务单元给出的自定义权限数据。
 */
public class UserBucaPermDataParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
