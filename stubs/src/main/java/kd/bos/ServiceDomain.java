/* Stand-in for the host's service-domain contract: a module names the domain its services belong to. */
package kd.bos;

public interface ServiceDomain {
    String domainName();
}
