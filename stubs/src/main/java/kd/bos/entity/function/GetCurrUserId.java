/* Stand-in for the host's formula function GetCurrUserId: the id of the signed-in user. */
package kd.bos.entity.function;

import kd.bos.context.RequestContext;
import kd.bos.formula.excel.UDFunction;

public class GetCurrUserId implements UDFunction {

    @Override
    public String getName() {
        return "GetCurrUserId";
    }

    @Override
    public Object call(Object... params) {
        return RequestContext.get().getCurrUserId();
    }
}
