/* Stand-in for the host's client proxy of a view: the actions queued for the client. */
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    List<Object> getActionResult();
}
