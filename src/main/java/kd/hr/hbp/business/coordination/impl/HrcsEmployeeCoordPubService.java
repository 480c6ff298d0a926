/*
 * Binds the inherited coordination publish logic to the hpfs_chgrecord entity.
 */
package kd.hr.hbp.business.coordination.impl;

public class HrcsEmployeeCoordPubService extends AbstractHrDataCoordPubService {

    @Override
    public String chgRecordEntityName() {
        return "hpfs_chgrecord";
    }
}
