/* Stand-in for the host formula engine's function call: looks the name up among the context's user functions, then the built-ins (FunDef), and calls it with the evaluated arguments. */
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        UDFunction function = context.getUDFunction(name);
        if (function == null) {
            function = FunDef.get(name);
        }
        if (function == null) {
            throw new KDBizException("undefined function: " + name);
        }
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = params[i].execute(context);
        }
        return function.call(args);
    }

    @Override
    protected List<Expr> children() {
        return Arrays.asList(params);
    }

    @Override
    public String toString() {
        return Arrays.stream(params).map(String::valueOf).collect(Collectors.joining(",", name + "(", ")"));
    }
}
