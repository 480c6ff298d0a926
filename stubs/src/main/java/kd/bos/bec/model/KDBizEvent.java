/* Stand-in for the host's business event, the argument of the dynamic auth-object parser. */
package kd.bos.bec.model;

public class KDBizEvent {
}
