/* Stand-in for the host's advanced container child panel layout metadata. */
package kd.bos.metadata.form.container;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class AdvConChildPanelAp extends ContainerAp<Control> {
}
