/* Stand-in for the host's root control of a form. */
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
