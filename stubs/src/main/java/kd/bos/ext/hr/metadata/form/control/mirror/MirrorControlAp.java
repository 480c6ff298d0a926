/* Stand-in for the HR extension's mirror control of a form design: a control with its mirror parameter. */
package kd.bos.ext.hr.metadata.form.control.mirror;

import kd.bos.metadata.form.ControlAp;

public class MirrorControlAp extends ControlAp<MirrorControlAp> {
    private MirrorFieldParam mirrorParam;

    public MirrorFieldParam getMirrorParam() {
        return mirrorParam;
    }

    public void setMirrorParam(MirrorFieldParam mirrorParam) {
        this.mirrorParam = mirrorParam;
    }
}
