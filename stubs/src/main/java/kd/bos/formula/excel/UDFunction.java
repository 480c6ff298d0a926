/* Stand-in for the host formula engine's user-defined function: a named function the engine calls with the evaluated arguments. */
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
