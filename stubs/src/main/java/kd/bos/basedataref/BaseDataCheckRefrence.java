/*
 * Stand-in for the host's base data reference check. The entities that may reference a base data
 * entity are the rows of bos_objecttyperef (frefobjecttypeid: the referenced entity,
 * fobjecttypeid: the referencing one); each of their base data fields on that entity is searched
 * in the in-memory store for the given ids.
 */
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataCheckRefrence {
    /** Whether references from drafts count; the store keeps no draft state, so every reference counts. */
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** One result per id: referenced (with the first referencing field found) or not. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
        for (Object pk : pks) {
            results.put(pk, new BaseDataCheckRefrenceResult());
        }
        List<DynamicObject> refs = MemoryStore.load("bos_objecttyperef",
                new QFilter[]{new QFilter("frefobjecttypeid", "=", entityType.getName())}, null, 0, -1);
        for (DynamicObject ref : refs) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(ref.getString("fobjecttypeid"));
            for (IDataEntityProperty field : refType.getAllFields().values()) {
                if (field.getParent() != refType) {
                    continue;
                }
                String path;
                String table;
                String col;
                if (field instanceof BasedataProp && entityType.getName().equals(((BasedataProp) field).getBaseEntityId())) {
                    path = field.getName() + ".id";
                    table = field.getParent().getAlias();
                    col = field.getAlias();
                } else if (field instanceof MulBasedataProp && entityType.getName().equals(((MulBasedataProp) field).getBaseEntityId())) {
                    path = field.getName() + ".fbasedataid.id";
                    table = ((MulBasedataProp) field).getItemType().getAlias();
                    col = "fbasedataid";
                } else {
                    continue;
                }
                for (DynamicObject row : MemoryStore.load(refType.getName(), new QFilter[]{new QFilter(path, "in", Arrays.asList(pks))}, null, 0, -1)) {
                    for (Object pk : pks) {
                        BaseDataCheckRefrenceResult result = results.get(pk);
                        if (!result.isRefence() && references(row, field, pk)) {
                            result.setRefenceKey(new BaseDataRefenceKey(refType.getName(), table, col));
                        }
                    }
                }
            }
        }
        return results;
    }

    private static boolean references(DynamicObject row, IDataEntityProperty field, Object pk) {
        Object value = row.get(field.getName());
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue()).equals(String.valueOf(pk));
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                Object ref = ((DynamicObject) item).get("fbasedataid");
                if (ref instanceof DynamicObject && String.valueOf(((DynamicObject) ref).getPkValue()).equals(String.valueOf(pk))) {
                    return true;
                }
            }
        }
        return false;
    }
}
