/* Stand-in for the host's developer (ISV) lookup: the local developer is "kd". */
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return new ISVInfo("kd");
    }
}
