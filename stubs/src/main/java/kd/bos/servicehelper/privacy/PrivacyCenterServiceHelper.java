/* Stand-in for the host's privacy center: no field has a desensitising rule, so values come back as they are. */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject dataEntity, String value) {
        return value;
    }

    /** A field is encrypted when its property says so. */
    public static boolean isEncryptField(IDataEntityProperty property) {
        return property instanceof kd.bos.dataentity.metadata.ISimpleProperty
                && ((kd.bos.dataentity.metadata.ISimpleProperty) property).isEncrypt();
    }
}
