/* Stand-in for the host formula engine's built-in functions (IF, AND, OR, NOT, ABS, ROUND), found by name ignoring case. */
package kd.bos.formula.excel;

import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class FunDef implements UDFunction {
    private static final Map<String, FunDef> BUILT_INS = new LinkedHashMap<>();

    static {
        add("IF", args -> Boolean.TRUE.equals(args[0]) ? args[1] : (args.length > 2 ? args[2] : null));
        add("AND", args -> {
            for (Object arg : args) {
                if (!Boolean.TRUE.equals(arg)) {
                    return false;
                }
            }
            return true;
        });
        add("OR", args -> {
            for (Object arg : args) {
                if (Boolean.TRUE.equals(arg)) {
                    return true;
                }
            }
            return false;
        });
        add("NOT", args -> !Boolean.TRUE.equals(args[0]));
        add("ABS", args -> Operator.toDecimal(args[0]).abs());
        add("ROUND", args -> Operator.toDecimal(args[0]).setScale(Operator.toDecimal(args[1]).intValue(), RoundingMode.HALF_UP));
    }

    private final String name;
    private final Function<Object[], Object> body;

    private FunDef(String name, Function<Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    private static void add(String name, Function<Object[], Object> body) {
        BUILT_INS.put(name, new FunDef(name, body));
    }

    public static String[] getAllFuncNames() {
        return BUILT_INS.keySet().toArray(new String[0]);
    }

    static FunDef get(String name) {
        return BUILT_INS.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object call(Object... params) {
        return body.apply(params);
    }
}
