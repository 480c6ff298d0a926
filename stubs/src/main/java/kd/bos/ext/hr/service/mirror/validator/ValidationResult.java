/* Stand-in for the HR extension's mirror configuration check result: errors, warnings and the keys it resolved. */
package kd.bos.ext.hr.service.mirror.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;

public class ValidationResult {
    final List<String> errors = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();
    List<MirrorField> mirrorFieldList = new ArrayList<>();
    String mirPkFieldKey;
    String mirEntryKey;
    Map<String, String> mirKey2SrcKeyFiltered = new LinkedHashMap<>();

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<MirrorField> getMirrorFieldList() {
        return mirrorFieldList;
    }

    public String getMirPkFieldKey() {
        return mirPkFieldKey;
    }

    public String getMirEntryKey() {
        return mirEntryKey;
    }

    public Map<String, String> getMirKey2SrcKeyFiltered() {
        return mirKey2SrcKeyFiltered;
    }
}
