/*
 * A serializable type with no fields, so its instances carry no data.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * 用户有权限的组织结构方案，权限服务的返回类型。
 */
public class AuthorizedStructResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
