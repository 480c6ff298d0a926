/*
 * Registers a service domain whose name is the fixed string hr.
 */
package kd.hr.hbp.config;

import kd.bos.ServiceDomain;

public class HRServiceDomain implements ServiceDomain {

    @Override
    public String domainName() {
        return "hr";
    }

}
