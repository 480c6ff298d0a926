/* Stand-in for the host's business event service plugin contract. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);

    Object compensateEvent(KDBizEvent evt);
}
