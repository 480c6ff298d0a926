/*
 * Stand-in for the host's ShowType.
 */
package kd.bos.form;

/**
 * ShowType
 */
public enum ShowType {
    ;
}
