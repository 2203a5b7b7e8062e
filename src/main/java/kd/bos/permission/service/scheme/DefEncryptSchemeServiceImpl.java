/*
 * Implements the encryption-scheme service by passing the public key from SchemeUtil into its key
 * lookups, and by encrypting or decrypting batches of privacy data grouped by scheme id. For each
 * scheme in a batch, a task on a shared pool loads the scheme and builds a version-keyed map of
 * work keys for the current and every history version. It then hands that map and the scheme's
 * data list to SchemeUtil.dataProcessing. The caller blocks until every task has finished, and one
 * shared result object is then marked as an error or as a success.
 */
package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.model.SchemeHistoryVersion;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.permission.util.SchemeVersionComparator;
import kd.bos.threads.ThreadPools;

public class DefEncryptSchemeServiceImpl implements EncryptSchemeService {
    private static final Log LOG = LogFactory.getLog(DefEncryptSchemeServiceImpl.class);

    /**
     * Static, so every instance and every dataProcessing call submits its per-scheme tasks to this
     * one pool.
     */
    private static ExecutorService EXECUTOR_SERVICE =ThreadPools.newCachedExecutorService("DefEncryptSchemeServicePool", 1, 1000);

    @Override
    public String getPublicKey() {
        return SchemeUtil.getPublicKey();
    }

    @Override
    public String getSchemeKey(EncryptionScheme scheme) {
        // Returns "" rather than null on either failure path, and logs the reason;
        // getEncryptionScheme treats that blank value as a failure and throws.
        String publicKey = getPublicKey();
        JSONObject schemeKeyResult = SchemeUtil.getSchemeKey(scheme, publicKey);
        boolean isSuccess = schemeKeyResult.getBoolean("success");
        if (!isSuccess) {
            String description = schemeKeyResult.getString("description");
            LOG.error(String.format(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：%1$s", "DefEncryptSchemeServiceImpl_5", "bos-mservice-permission", new Object[0]),description));
            return "";
        }
        String schemeKey = schemeKeyResult.getString("data");
        if (StringUtils.isBlank(schemeKey)) {
            LOG.error(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：SchemeKey为空。", "DefEncryptSchemeServiceImpl_6", "bos-mservice-permission", new Object[0]));
            return "";
        }
        return schemeKey;
    }

    @Override
    @Deprecated
    public String getWorkKey(long schemeId, String schemeKey) {
        // Deprecated overload: no version is passed, so SchemeUtil's three-argument getWorkKey
        // decides the key without one.
        String publicKey = getPublicKey();
        return SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey);
    }

    @Override
    public String getWorkKey(long schemeId, String version, String schemeKey) {
        String publicKey = getPublicKey();
        return SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey, version);
    }

    @Override
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>>bizData, boolean isEncrypt) {
        SchemeDataProcessingResult result = new SchemeDataProcessingResult();
        // A null or empty map counts as success, and the input itself is echoed back as the data.
        if (bizData == null || bizData.isEmpty()) {
            SchemeUtil.success(result, ResManager.loadKDString("数据集为空", "DefEncryptSchemeServiceImpl_0", "bos-mservice-permission", new Object[0]), bizData);
            return result;
        }
        /* 采用并行计算 */
        List<CompletableFuture<Void>> futures = new ArrayList<>(bizData.size());
        for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
            // Keys must parse as long scheme ids. A bad key throws here on the calling thread,
            // after any earlier tasks were already submitted.
            long schemeId = Long.parseLong(entry.getKey());
            // One task per scheme. On success the result carries the same bizData map that was
            // passed in, so processed values reach the caller only through changes to the entries
            // of these lists.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                // Throws for an unknown id or a version 1.0 scheme whose key cannot be obtained;
                // the exception completes this task's future exceptionally.
                EncryptionScheme scheme = getEncryptionScheme(schemeId);
                String algorithm = scheme.getAlgorithm();
                int length = scheme.getLength();
                /* 获取主版本和历史版本的工作密钥 */
                TreeMap<String, String> workKeys = getWorkKeys(scheme, schemeId);
                /* 对当前方案下的数据进行加解密 */
                List<PrivacyDataModel> data = entry.getValue();
                SchemeUtil.dataProcessing(workKeys, algorithm, length, data, isEncrypt);
            }, EXECUTOR_SERVICE);
            futures.add(future);
        }
        String tag = isEncrypt ? ResManager.loadKDString("加密", "DefEncryptSchemeServiceImpl_1", "bos-mservice-permission", new Object[0]) : ResManager.loadKDString("解密", "DefEncryptSchemeServiceImpl_2", "bos-mservice-permission", new Object[0]);
        // allOf completes only after every task has completed, and it completes exceptionally if
        // any single task failed.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // The callback fills the shared result; join keeps the caller waiting until it has run.
        // A failed task is reported in the result, not rethrown.
        allFutures.handle((res, ex) -> {
            if (ex != null) {
                LOG.error("EncryptionSchemeDataProcessing error", ex);
                /* 未捕获的异常视为方案处理失败 */
                SchemeUtil.error(result, String.format(ResManager.loadKDString("%s失败，详情请查看日志", "DefEncryptSchemeServiceImpl_3", "bos-mservice-permission", new Object[0]), tag));
            } else {
                SchemeUtil.success(result, tag + ResManager.loadKDString("成功", "DefEncryptSchemeServiceImpl_4", "bos-mservice-permission", new Object[0]), bizData);
            }
            return null;
        }).join();
        /* 并行处理完毕 */
        return result;
    }

    @Override
    public String getWorkKeyId(String schemeKey) {
        // Decrypts the scheme key with the RSA public key parsed from getPublicKey. Any parsing or
        // decryption failure is logged and yields "".
        String publicKey = getPublicKey();
        try {
            PublicKey pk = RSAEncrypterUtil.getPublicKey(publicKey);
            return RSAEncrypterUtil.decrypt(schemeKey, pk);
        } catch (Exception ex) {
            LOG.error("getWorkKeyId error", ex);
        }
        return "";
    }

    private TreeMap<String, String> getWorkKeys(EncryptionScheme scheme, long schemeId) {
        // Entries are ordered by SchemeVersionComparator. A history entry whose version the
        // comparator treats as equal to the current one replaces the current key.
        TreeMap<String, String> workKeys = new TreeMap<>(new SchemeVersionComparator());
        /* 当前版本密钥 */
        String workKey = getWorkKey(schemeId, scheme.getVersion(), scheme.getSchemeKey());
        workKeys.put(scheme.getVersion(), workKey);
        /* 获取历史版本密钥 */
        Map<String, SchemeHistoryVersion> historyVersions = scheme.getHistoryVersions();
        if (historyVersions == null || historyVersions.isEmpty()) {
            return workKeys;
        }
        // The history map's own keys are ignored; each entry's getVersion is used as the key
        // instead.
        for (Map.Entry<String, SchemeHistoryVersion> entry : historyVersions.entrySet()) {
            SchemeHistoryVersion historyVersion = entry.getValue();
            String historyWorkKey = getWorkKey(schemeId, historyVersion.getVersion(), historyVersion.getSchemeKey());
            workKeys.put(historyVersion.getVersion(), historyWorkKey);
        }
        return workKeys;
    }
}
