/*
 * Serializable holder with no fields beyond its serialization version.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

/**
 * 批量给用户分配角色的一项。
 */
public class UserRoleBatchAssignBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
