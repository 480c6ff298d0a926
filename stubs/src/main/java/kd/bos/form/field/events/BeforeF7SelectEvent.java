/* Stand-in for the host's before-F7-select event. */
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
