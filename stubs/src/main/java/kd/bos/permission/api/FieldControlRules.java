/* Stand-in for the host's field control rules, returned by the data permission service. */
package kd.bos.permission.api;

public class FieldControlRules {
}
