/* Stand-in for the HR extension's mirror field item (one mirrored field of a mirror control). */
package kd.bos.ext.hr.metadata.form.control.mirror;

public class MirrorField {
}
