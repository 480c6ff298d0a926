/*
 * Holds named parameters in a map that the factory hands to each validator it creates.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.HashMap;
import java.util.Map;

public class BizValidateContext {

	private Map<String, Object> bizParamMap = new HashMap<>(8);

	public void put(String key, Object value) {
		bizParamMap.put(key, value);
	}

	public Object getValue(String key) {
		return bizParamMap.get(key);
	}

}
