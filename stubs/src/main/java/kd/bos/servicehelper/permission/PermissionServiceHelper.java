/*
 * Stand-in for the host's permission helper: a user's permitted orgs for an app, entity and
 * permission item are the rows of perm_userorgperm in the store; a row with allorg grants all.
 */
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /**
     * orgViewType and includeDisabled are ignored here, so rows count alike for every view and for
     * disabled orgs.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId, boolean includeDisabled) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNumber)
                .and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorgperm", "allorg,org.id", new QFilter[]{filter})) {
            if (row.getBoolean("allorg")) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgIds.add(row.getLong("org.id"));
        }
        return new HasPermOrgResult(false, orgIds);
    }

    private static byte[] run(int mode, long schemeId, byte[] input) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(schemeId).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher.doFinal(input);
    }
    private static JSONObject reply(boolean success, String data, String description) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("data", data);
        result.put("description", description);
        return result;
    }
    public static JSONObject encryptData(long schemeId, String plain) {
        try {
            return reply(true, Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, schemeId,
                    plain.getBytes(StandardCharsets.UTF_8))), null);
        } catch (GeneralSecurityException e) {
            return reply(false, null, e.getMessage());
        }
    }
    public static JSONObject decryptData(long schemeId, String cipherText) {
        try {
            return reply(true, new String(run(Cipher.DECRYPT_MODE, schemeId, Base64.getDecoder().decode(cipherText)),
                    StandardCharsets.UTF_8), null);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return reply(false, null, e.getMessage());
        }
    }
}
