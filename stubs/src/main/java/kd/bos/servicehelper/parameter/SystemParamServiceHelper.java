/*
 * Stand-in for the host's SystemParamServiceHelper.
 */
package kd.bos.servicehelper.parameter;

/**
 * SystemParamServiceHelper
 */
public class SystemParamServiceHelper {
}
