/*
 * Stand-in for the host's VarcharProp.
 */
package kd.bos.entity.property;

/**
 * VarcharProp
 */
public class VarcharProp {
}
