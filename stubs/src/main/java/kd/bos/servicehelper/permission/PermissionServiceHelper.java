/*
 * Stand-in for the host's permission service, its encryption part: an encryption scheme (a
 * perm_encryptionscheme row) encrypts with AES under a key derived from the scheme's id. The reply
 * is {"success": bool, "data": text, "description": message}.
 */
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

public class PermissionServiceHelper {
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
