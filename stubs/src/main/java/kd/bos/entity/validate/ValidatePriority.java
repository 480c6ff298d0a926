/* Stand-in for the host's validator groups: the operation runs First, then Default, then Last. */
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Default, Last
}
