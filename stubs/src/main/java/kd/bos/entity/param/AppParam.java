/*
 * Stand-in for the host's AppParam.
 */
package kd.bos.entity.param;

/**
 * AppParam
 */
public class AppParam {
}
