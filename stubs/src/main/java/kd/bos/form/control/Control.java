/* Stand-in for the host's runtime form control: a key and the form view it is bound to. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
