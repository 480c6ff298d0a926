/*
 * Hands out a new HRBaseDaoImpl for the given entity name on every call, with nothing cached.
 */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.impl.HRBaseDaoImpl;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "人力云基础DaoFactory工具类")
public class HRBaseDaoFactory {

	public static IHRBaseDao getInstance(String entityName) {
		return new HRBaseDaoImpl(entityName);
	}

}
