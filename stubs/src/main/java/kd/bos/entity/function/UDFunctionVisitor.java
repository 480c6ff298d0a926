/* Stand-in for the host's check of the functions a formula calls: each must be a built-in (FunDef) or one of the host's formula functions. */
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.FunDef;

public class UDFunctionVisitor implements ExprVisitor {
    private static final Set<String> KNOWN = Stream.concat(Arrays.stream(FunDef.getAllFuncNames()),
            Stream.of(new GetCurrUserId().getName(), new RemoveTailZero().getName()))
            .map(name -> name.toUpperCase(Locale.ROOT)).collect(Collectors.toSet());

    @Override
    public void visit(Expr expr) {
        if (expr instanceof FunCall && !KNOWN.contains(((FunCall) expr).getName().toUpperCase(Locale.ROOT))) {
            throw new KDBizException("undefined function: " + ((FunCall) expr).getName());
        }
    }
}
