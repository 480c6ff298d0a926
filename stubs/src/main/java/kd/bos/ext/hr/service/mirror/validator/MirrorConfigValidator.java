/*
 * Stand-in for the HR extension's runtime check of a mirror control's parameter against the
 * metadata. Errors: an unknown source entity, a mirror primary key field, mirror entry or join
 * field that does not resolve. Warnings: mirrored fields that do not resolve or do not belong to
 * the mirror entity (or entry) and the source header; they are left out of the key map.
 */
package kd.bos.ext.hr.service.mirror.validator;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.ext.hr.metadata.plugin.mirror.MetadataUtil;
import kd.bos.ext.hr.util.MirrorControlUtil;
import kd.bos.metadata.entity.EntityMetadata;

public class MirrorConfigValidator {
    public ValidationResult validateRuntime(MirrorFieldParam param, EntityMetadata mirEntityMetadata, String controlKey) {
        ValidationResult result = new ValidationResult();
        String src = param.getSrcEntityNumber();
        if (src == null || !EntityMetadataCache.isDefined(src)) {
            result.errors.add(String.format("Mirror control %s: source entity %s does not exist.", controlKey, src));
            return result;
        }
        EntityMetadata srcEntityMetadata = MetadataUtil.getEntityMetadataByNumber(src);
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(src);
        MainEntityType mirType = EntityMetadataCache.getDataEntityType(mirEntityMetadata.getKey());
        result.mirPkFieldKey = MetadataUtil.resolveFieldKeyById(param.getMirPkFieldId(), mirEntityMetadata);
        if (result.mirPkFieldKey == null) {
            result.errors.add(String.format("Mirror control %s: primary key field %s not found.", controlKey, param.getMirPkFieldId()));
        }
        EntityType mirEntityType = mirType;
        if (param.isMirrorEntry()) {
            result.mirEntryKey = MetadataUtil.resolveEntryKeyById(param.getMirContainerId(), mirEntityMetadata);
            if (result.mirEntryKey == null) {
                result.errors.add(String.format("Mirror control %s: entry %s not found.", controlKey, param.getMirContainerId()));
                return result;
            }
            mirEntityType = mirType.getAllEntities().get(result.mirEntryKey);
        }
        if (mirType.getProperty(param.getLeftJoinField()) == null) {
            result.errors.add(String.format("Mirror control %s: left join field %s not found.", controlKey, param.getLeftJoinField()));
        }
        if (srcType.getProperty(param.getRightJoinField()) == null) {
            result.errors.add(String.format("Mirror control %s: right join field %s not found.", controlKey, param.getRightJoinField()));
        }
        result.mirrorFieldList = MirrorControlUtil.fromJsonString(param.getMirrorFields());
        Map<String, String> raw = MetadataUtil.resolveMirKey2SrcKeyMap(result.mirrorFieldList, mirEntityMetadata, srcEntityMetadata);
        result.mirKey2SrcKeyFiltered = MetadataUtil.filterKeysByEntityType(raw, mirEntityType, srcType);
        for (MirrorField field : result.mirrorFieldList) {
            if (!result.mirKey2SrcKeyFiltered.containsKey(field.getMirFieldId())) {
                result.warnings.add(String.format("Mirror control %s: field %s -> %s skipped.", controlKey,
                        field.getMirFieldId(), field.getSrcFieldId()));
            }
        }
        return result;
    }
}
