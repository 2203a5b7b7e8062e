/*
 * Stand-in for the host platform: the management center's API, answered locally with no network.
 * It holds one RSA key pair (made on first use, kept in t_mc_rsakey) and answers:
 *   /kapi/app/mc/generatePublicKey     data.publicKey: the public key (Base64 X.509)
 *   /kapi/app/mc/generateDataKey       opens schemaId with the private key, makes a random data key
 *                                      of keySize bits under a new key id, keeps it sealed with the
 *                                      private key in t_mc_datakey, deploys the keys, and answers
 *                                      data.dataKeyId: the key id sealed with the private key
 *   /kapi/v2/mc/webClient/deployDataKey  deploys the keys
 * Deploying writes the KMS JSON {keyId: sealed data key} as property kms.properties of the
 * configuration center's node <root><cluster>/config/common/prop (t_zk_config).
 * Answers are {success, errorcode "100", description, data}.
 */
package kd.bos.dc.utils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.host.Database;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class MCApiUtil {


    public static synchronized String callMcApiService(String api, String contentType, Map<String, String> headers,
                                                       Map<String, Object> body) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject data = new JSONObject();
        try (Connection connection = Database.open()) {
            String[] keyPair = keyPair(connection);
            switch (api) {
                case "/kapi/app/mc/generatePublicKey":
                    data.put("publicKey", keyPair[0]);
                    break;
                case "/kapi/app/mc/generateDataKey":
                    PrivateKey privateKey = privateKey(keyPair[1]);
                    String schemeId = RSAEncrypterUtil.decrypt(String.valueOf(body.get("schemaId")), privateKey);
                    byte[] dataKey = new byte[Integer.parseInt(String.valueOf(body.get("keySize"))) / 8];
                    new SecureRandom().nextBytes(dataKey);
                    String keyId = UUID.randomUUID().toString().replace("-", "");
                    update(connection, "INSERT INTO t_mc_datakey (fkeyid, ftenantid, fdcid, fschemeid, fversion, fvalue) VALUES (?, ?, ?, ?, ?, ?)",
                            keyId, body.get("tenantId"), String.valueOf(body.get("dcId")), schemeId, body.get("version"),
                            RSAEncrypterUtil.encrypt(Base64.getEncoder().encodeToString(dataKey), privateKey));
                    deploy(connection);
                    data.put("dataKeyId", RSAEncrypterUtil.encrypt(keyId, privateKey));
                    break;
                case "/kapi/v2/mc/webClient/deployDataKey":
                    deploy(connection);
                    break;
                default:
                    throw new IllegalArgumentException("unknown management center api " + api);
            }
        } catch (Exception e) {
            response.put("success", false);
            response.put("errorcode", "500");
            response.put("description", String.valueOf(e.getMessage()));
            return response.toJSONString();
        }
        response.put("success", true);
        response.put("errorcode", "100");
        response.put("description", "");
        response.put("data", data);
        return response.toJSONString();
    }

    /** The key pair {public, private} as Base64, made and kept on first use. */
    private static String[] keyPair(Connection connection) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT fpublickey, fprivatekey FROM t_mc_rsakey");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return new String[]{rs.getString(1), rs.getString(2)};
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String[] keys = {Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())};
        update(connection, "INSERT INTO t_mc_rsakey (fpublickey, fprivatekey) VALUES (?, ?)", (Object[]) keys);
        return keys;
    }

    private static PrivateKey privateKey(String text) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
    }

    private static void deploy(Connection connection) throws Exception {
        JSONObject kms = new JSONObject();
        try (PreparedStatement ps = connection.prepareStatement("SELECT fkeyid, fvalue FROM t_mc_datakey");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                kms.put(rs.getString(1), rs.getString(2));
            }
        }
        String path = ZKFactory.getZkRootPath(SystemProperties.getWithEnv("configUrl")) + Instance.getClusterName() + "/config/common/prop";
        update(connection, "DELETE FROM t_zk_config WHERE fpath = ? AND fkey = ?", path, "kms.properties");
        update(connection, "INSERT INTO t_zk_config (fpath, fkey, fvalue) VALUES (?, ?, ?)", path, "kms.properties", kms.toJSONString());
    }

    private static void update(Connection connection, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
