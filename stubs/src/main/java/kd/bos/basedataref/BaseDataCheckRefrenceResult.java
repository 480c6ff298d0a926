/* Stand-in for the host's reference check result of one base data id. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private BaseDataRefenceKey refenceKey;

    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }

    void setRefenceKey(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }
}
