/* Stand-in for the host's advanced container layout metadata. */
package kd.bos.metadata.form.container;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class AdvConAp extends ContainerAp<Control> {
}
