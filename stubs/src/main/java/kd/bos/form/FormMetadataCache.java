/*
 * Stand-in for the host's form metadata cache: the form of an entity has one field editor per
 * field of its main entity, keyed by the field, showing the field's caption (its name when the
 * entity definition gives none).
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.field.FieldEdit;

public class FormMetadataCache {
    public static FormRoot getRootControl(String formNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formNumber);
        FormRoot root = new FormRoot(formNumber);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                LocaleString caption = property.getDisplayName();
                root.getItems().add(new FieldEdit(property.getName(), caption == null ? new LocaleString(property.getName()) : caption));
            }
        }
        return root;
    }
}
