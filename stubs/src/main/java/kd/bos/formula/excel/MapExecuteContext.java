/* Stand-in for the host formula engine's execute context: variables from a map and the user functions added for one run. */
package kd.bos.formula.excel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class MapExecuteContext {
    private final Map<String, Object> variables;
    private final Map<String, UDFunction> functions = new HashMap<>();

    public MapExecuteContext() {
        this(new HashMap<>());
    }

    public MapExecuteContext(Map<String, Object> variables) {
        this.variables = variables;
    }

    public void addUDFunction(UDFunction function) {
        functions.put(function.getName(), function);
    }

    Object getVariable(String name) {
        if (!variables.containsKey(name)) {
            throw new KDBizException("undefined variable: " + name);
        }
        return variables.get(name);
    }

    UDFunction getUDFunction(String name) {
        return functions.get(name);
    }
}
