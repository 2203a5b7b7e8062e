/*
 * Manages encryption schemes stored in t_perm_encryptionscheme and the keys behind them, then uses
 * those keys to encrypt, decrypt and sign business data. Scheme rows are loaded into local memory
 * caches, one per data center account, through getLocalMemoryCache. Signing runs
 * generateSignature, then signatureValidate, then getPublicKey (cache, then database, then an MC
 * API call), then getSchemeKey when the scheme has no key yet, then getWorkKey (work key cache,
 * KMS JSON cache, the kms.key setting, then ZooKeeper after asking MC to deploy data keys). Every
 * cache is keyed by the current account id, so these calls need an account in the request context.
 * Most results come back as a JSONObject with success, description and data entries.
 */
package kd.bos.permission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.PublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.crypto.AlgorithmDesc;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.model.SchemeHistoryVersion;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.task.scheme.DataProcessingTask;
import kd.bos.permission.task.scheme.TaskContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * Static helper with no instance state. Shared state lives only in the executor used by list
 * dataProcessing and in the per-account local memory caches.
 */
public class SchemeUtil {

    private static final Log LOG = LogFactory.getLog(SchemeUtil.class);

    /** 并行处理线程默认10个 */
    private static final int DEF_THREAD_COUNT = 10;

    /** 并行处理线程最大1000个 */
    private static final int MAX_THREAD_COUNT = 1000;

    /** 并行处理线程池 */
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("EncryptionSchemeDataProcessingPool", DEF_THREAD_COUNT, MAX_THREAD_COUNT);

    /** 缓存键值 */
    private static final String CACHE_KMS_KEY = "kms_key";

    /** 缓存键值 */
    private static final String CACHE_PUBLIC_KEY = "public_key";

    /** 缓存键值 */
    private static final String CACHE_WORK_KEY = "work_key";

    /** 缓存键值 */
    private static final String CACHE_ENCRYPTION_SCHEME = "encryptionScheme";

    /** 缓存键值 */
    private static final String CACHE_KMS_CONFIGURATION = "kms_configuration";

    /** 请求成功的返回码 */
    private static final String CODE_SUCCESS = "100";

    /** ResManager取值的key */
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * 判断拿到的加密方案是否有效
     *
     * @param schemeId 加密方案id
     * @return boolean
     */
    public static boolean checkSchemeEnable(long schemeId) {
        // Both id and an enable value of "1" must match. An unknown id and a disabled scheme both
        // make loadSingleFromCache find nothing, so both return false.
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("enable", "=", "1");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme", "id", filter.toArray());
        return scheme != null;
    }

    /**
     * 新增加密方案
     *
     * @param schemeNumber 编码
     * @param schemeName   名称
     * @param algorithm    算法
     * @param length       长度
     * @return schemeId
     */
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        // A scheme is looked up by number first. When one exists, its id is returned unchanged and
        // the given name, algorithm and length are ignored.
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";

        // The handler yields 0 when no row matches, and the caller below treats 0 as "not found".
        Long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });

        if (schemeId != 0) {
            return schemeId;
        }

        // The column order here must match the order in which params are added below, nine values
        // in total.
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        // The new primary key comes from DB.genLongId for this table rather than from the database
        // on insert.
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        // Fixed values follow: FENABLE "1" (the value checkSchemeEnable and getSchemeCommonFilter
        // treat as enabled), creator id 1, the creation time from TimeServiceHelper, and FISSYSTEM
        // "1".
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    /**
     * JSONObject 格式返回, 失败
     *
     * @param result  JSONObject
     * @param message 失败返回字段
     */
    public static void error(JSONObject result, String message) {
        // Always writes all three keys so callers can read success, description and data without
        // null checks on the keys. Data becomes an empty string rather than null.
        result.put("success", false);
        result.put("description", message);
        result.put("data", "");
    }

    /**
     * JSONObject 格式返回, 成功
     *
     * @param result  JSONObject
     * @param message 提示消息
     * @param data    数据
     */
    public static void success(JSONObject result, String message, Object data) {
        // Counterpart of error. The data value is stored as given, which may be a string, map or
        // JSONObject depending on the caller.
        result.put("success", true);
        result.put("description", message);
        result.put("data", data);
    }

    /**
     * SchemeDataProcessingResult 格式返回, 失败
     *
     * @param result  SchemeDataProcessingResult
     * @param message 失败返回字段
     */
    public static void error(SchemeDataProcessingResult result, String message) {
        // Unlike the JSONObject variant, data is cleared to null here.
        result.setSuccess(false);
        result.setDescription(message);
        result.setData(null);
    }

    /**
     * SchemeDataProcessingResult 格式返回, 成功
     *
     * @param result  SchemeDataProcessingResult
     * @param message 提示消息
     * @param data    数据
     */
    public static void success(SchemeDataProcessingResult result, String message, Map<String, List<PrivacyDataModel>> data) {
        result.setSuccess(true);
        result.setDescription(message);
        result.setData(data);
    }

    /**
     * 获取加密方案
     * 获取可用的、非文件加密的加密方案，返回 ID, 编码，名称
     *
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getSchemes() {
        // The common filter keeps enabled schemes and drops the LICENCE-SIGNATURE scheme.
        // Excluding usage "1" leaves exactly the rows that getFileEncryptionSchemes does not
        // return, so the two methods split the enabled schemes between them.
        QFilter filter = getSchemeCommonFilter();
        filter.and("usage", "!=", "1");
        // loadFromCache returns a map keyed by primary key. Only its values are kept, in whatever
        // order the map yields them.
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme", "id, number, name", filter.toArray());
        return new ArrayList<>(data.values());
    }

    /**
     * 获取文件加密方案
     * 获取可用的加密方案，返回 ID, 编码，名称
     *
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getFileEncryptionSchemes() {
        QFilter filter = getSchemeCommonFilter();
        // Same filter as getSchemes but restricted to usage "1".
        filter.and("usage", "=", "1");
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme", "id, number, name", filter.toArray());
        return new ArrayList<>(data.values());
    }

    /**
     * 获取所有支持的算法
     *
     * @return Map<String, List<Integer>>
     */
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        // Keyed by the algorithm's transformation string. If two descriptors share a
        // transformation, the later one overwrites the earlier.
        Map<String, List<Integer>> supports = new HashMap<>(0);
        List<AlgorithmDesc> algorithms = MultiEncrypters.getAllAlgorithm();

        // Each entry maps a transformation to the integer list reported by getSupport for that
        // algorithm.
        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }

    /**
     * 获取所有支持的文件加密算法
     *
     * @return Map<String, List<Integer>>
     */
    public static Map<String, List<Integer>> getSupportFileAlgorithms() {
        Map<String, List<Integer>> supports = new HashMap<>(0);
        // Same shape as getSupportAlgorithms, but built from MultiEncrypters.getFileEncryptAlgo.
        List<AlgorithmDesc> algorithms = MultiEncrypters.getFileEncryptAlgo();

        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }


    /**
     * 根据Id获取加密方案
     *
     * @param schemeId 加密方案Id
     * @return EncryptionScheme
     */
    public static EncryptionScheme getEncryptionScheme(long schemeId) {
        // The scheme cache holds entries under both id strings and scheme numbers. That is why
        // updateSchemeCache evicts both keys.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        String strSchemeId = String.valueOf(schemeId);

        if (cache.contains(strSchemeId)) {
            return (EncryptionScheme) cache.get(strSchemeId);
        }

        // This query reads fversion, so schemes loaded by id carry a version. That version becomes
        // part of the work key cache key in signatureValidate.
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey, fversion from t_perm_encryptionscheme where fid = ? ";

        try (DataSet data = DB.queryDataSet("getEncryptionSchemeById", DBRoute.base, sql, new Object[]{schemeId})) {
            // A missing row returns null and nothing is cached, so every lookup of an unknown id
            // queries the database again.
            if (data == null || data.isEmpty()) {
                return null;
            }

            // Only the first row is read; fid is the primary key.
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            // flength is read as a string and parsed. A null or non-numeric value throws
            // NumberFormatException out of this method before anything is cached.
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            scheme.setVersion(row.getString("fversion"));
            // History versions come from t_perm_scheme_versions rows with the same id, keyed by
            // version string.
            Map<String, SchemeHistoryVersion> historyVersions = getHistoryVersions(schemeId);
            scheme.setHistoryVersions(historyVersions);
            // The scheme is cached only after it is fully built, so the cache never holds a
            // partially filled object.
            cache.put(strSchemeId, scheme);
            return scheme;
        }
    }

    /**
     * 根据编码获取加密方案
     *
     * @param schemeNumber 加密方案编码
     * @return EncryptionScheme
     */
    public static EncryptionScheme getEncryptionScheme(String schemeNumber) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);

        // Shares the cache used by the id lookup, but keys entries by scheme number.
        if (cache.contains(schemeNumber)) {
            return (EncryptionScheme) cache.get(schemeNumber);
        }

        // This query also reads fversion, so schemes loaded by number carry a version, as those
        // loaded by id do.
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey, fversion from t_perm_encryptionscheme where fnumber = ?";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeByNumber", DBRoute.base, sql, new Object[]{schemeNumber})) {
            if (data == null || data.isEmpty()) {
                return null;
            }

            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            // The boxed id from this row is passed to getHistoryVersions, because the number is
            // not the key of the history table.
            Long schemeId = row.getLong("fid");
            scheme.setPkId(schemeId);
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            scheme.setVersion(row.getString("fversion"));
            Map<String, SchemeHistoryVersion> historyVersions = getHistoryVersions(schemeId);
            scheme.setHistoryVersions(historyVersions);
            cache.put(schemeNumber, scheme);
            return scheme;
        }
    }

    /**
     * 更新对应加密方案缓存
     *
     * @param schemeId     加密方案Id
     * @param schemeNumber 加密方案编码
     */
    public static void updateSchemeCache(String schemeId, String schemeNumber) {
        // Eviction only touches the current account's cache. The next getEncryptionScheme call by
        // id or by number reloads from the database.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        cache.remove(schemeId);
        cache.remove(schemeNumber);
    }

    /**
     * 加密方案缓存更新，已过期
     *
     * @param schemeId     加密方案Id
     * @param schemeNumber 加密方案编码
     * @param schemeKey    schemeKey
     */
    @Deprecated
    public static void updateSchemeCache(String schemeId, String schemeNumber, String schemeKey) {
        // The schemeKey argument is ignored; only the two cache entries are evicted.
        updateSchemeCache(schemeId, schemeNumber);
    }

    /**
     * 重置公钥缓存
     */
    public static void resetPublicKeyCache() {
        // Only the in-memory copy is dropped. The key saved through PermCommonUtil stays, so the
        // next getPublicKey(true) reloads it from the database. Call resetPublicKeyIntoDb as well
        // to force a fresh MC request.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        cache.remove(CACHE_PUBLIC_KEY);
    }

    /**
     * 数据加解密
     *
     * @param workKey    工作秘钥
     * @param algorithm  算法
     * @param length     密钥长度
     * @param bizData    业务数据
     * @param isEncrypt  是否加密，true 加密， false 解密
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject dataProcessing(String workKey, String algorithm, int length, String bizData, boolean isEncrypt) {
        // Never throws for encryption failures. A blank work key, or any exception from
        // MultiEncrypters, becomes an error result whose description is the localized text or the
        // exception message.
        JSONObject result = new JSONObject();

        try {
            // The encrypter is not called with a blank key. The caller gets the same message that
            // signatureValidate uses when no work key is found.
            if (StringUtils.isBlank(workKey)) {
                error(result, ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0", KEY_SYSTEM_TYPE));
                return result;
            }

            String data;
            String message;

            if (isEncrypt) {
                // 加密
                data = MultiEncrypters.encrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("加密成功", "SchemeUtil_1", KEY_SYSTEM_TYPE);
            } else {
                // 解密
                data = MultiEncrypters.decrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("解密成功", "SchemeUtil_2", KEY_SYSTEM_TYPE);
            }

            success(result, message, data);
        } catch (Exception ex) {
            // Only the log title depends on the direction. The stack trace goes to the log and
            // only the message reaches the result.
            String title = isEncrypt ? "Encrypt error" : "Decrypt error";
            LOG.warn(title, ex);
            error(result, ex.getMessage());
        }
        return result;
    }

    /**
     * 列表数据加解密
     *
     * @param workKeys   工作秘钥
     * @param algorithm  算法
     * @param length     密钥长度
     * @param bizData    业务数据
     * @param isEncrypt  是否加密，true 加密， false 解密
     */
    public static void dataProcessing(TreeMap<String, String> workKeys, String algorithm, int length, List<PrivacyDataModel> bizData, boolean isEncrypt) {
        // Unlike the single-value variant, this one reports failures by throwing. The TreeMap
        // holds every work key available to the tasks, so an empty map is rejected up front.
        if (workKeys == null || workKeys.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0", KEY_SYSTEM_TYPE));
        }
        // 提示信息
        String tag = isEncrypt ? ResManager.loadKDString("加密", "SchemeUtil_3", KEY_SYSTEM_TYPE) : ResManager.loadKDString("解密", "SchemeUtil_4", KEY_SYSTEM_TYPE);
        // 任务上下文
        TaskContext context = new TaskContext(algorithm, length, workKeys, isEncrypt);
        // 总数据行数
        int dataCount = bizData.size();
        // 线程数量
        int threadCount = DEF_THREAD_COUNT;
        // 每个线程处理的数据大小
        int threadSize = dataCount / threadCount + 1;

        // 多线程并发下，list要用并发包
        List<PrivacyDataModel> data = Collections.synchronizedList(bizData);
        // 异步操作结果
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // Rows are split into at most 10 chunks of dataCount / 10 + 1 rows. For 25 rows the chunk
        // size is 3: tasks cover 0-3, 3-6, and so on, and the ninth task's end of 27 is clamped to
        // 25 and stops the loop. The +1 keeps the chunk size at least 1, so 10 chunks always reach
        // past the last row.
        boolean isEnd = false;
        for (int i = 0; i < threadCount && !isEnd; i++) {
            int start = threadSize * i;
            int end = threadSize * (i + 1);
            // The last chunk is clamped to dataCount and isEnd stops further tasks. With an empty
            // list, a single task runs with start and end both 0.
            if (end == 0 || end >= dataCount) {
                // 0、最后一个或超出列表索引
                end = dataCount;
                isEnd = true;
            }
            // 创建任务
            DataProcessingTask task = new DataProcessingTask(context, data, start, end);
            // A cipher is fetched from MultiEncrypters once for each task, not once for the whole
            // call.
            task.setCipher(MultiEncrypters.getCipher(context.getAlgorithm()));
            // 创建异步任务，不返回结果
            CompletableFuture<Void> future = CompletableFuture.runAsync(task::process, EXECUTOR_SERVICE);
            futures.add(future);
        }

        // 等待所有任务完成
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        allFutures.whenComplete((res, ex) -> {
            if (ex != null) {
                LOG.warn("EncryptionSchemeDataProcessing error", ex);
                throw new RuntimeException(String.format(ResManager.loadKDString("%s失败，详情请查看日志", "SchemeUtil_5", KEY_SYSTEM_TYPE), tag));
            }
        }).join();
    }

    /**
     * 字符串方式数据加解密，已过期
     *
     * @param workKey    工作秘钥
     * @param algorithm  算法
     * @param length     密钥长度
     * @param bizData    业务数据
     * @param isEncrypt  是否加密，true 加密， false 解密
     */
    @Deprecated
    public static void dataProcessing(String workKey, String algorithm, int length, List<PrivacyDataModel> bizData, boolean isEncrypt) {
    	// Always throws. Callers must move to the TreeMap overload, which takes one work key map
    	// instead of a single key string.
    	throw new RuntimeException(ResManager.loadKDString("该方法已废弃，请使用dataProcessing(TreeMap, String, int, List, boolean)替代。", "SchemeUtil_28", KEY_SYSTEM_TYPE));
    }

    /**
     * 数据签名，按加密方案ID签名
     *
     * @param data          业务数据
     * @param schemeId      加密方案Id
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(String data, long schemeId) {
        // Id-based signing calls getPublicKey(false): neither the database read nor the database
        // write of the public key happens, only the cache and MC.
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme, false);
    }

    /**
     * 根据加密方案编码签名 schemeCode
     *
     * @param data          业务数据
     * @param schemeNumber  加密方案编码
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(String data, String schemeNumber) {
        // Number-based signing allows the public key to be read from and saved to the database.
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme, true);
    }

    /**
     * 数据签名，按租户、数据中心签名
     *
     * @param data          业务数据
     * @param tenantId      租户Id
     * @param accountId     数据中心Id
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(String data, String tenantId, String accountId) {
        // 获取公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        // This variant skips the scheme cache and signatureValidate. It asks MC for the public
        // key, reads the LICENCE-SIGNATURE scheme key from the tenant's own database, and throws
        // KDException instead of returning an error result.
        if (StringUtils.isBlank(publicK)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                new Object[]{ResManager.loadKDString("公钥获取失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE)});
        }
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                new Object[]{ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE)});
        }
        // The RSA decrypt, ZooKeeper lookup and key lookup share one catch. Any failure is logged
        // with its cause and rethrown as a single generic work key failure.
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            // The KMS JSON is fetched from ZooKeeper on every call here, and the resulting work
            // key is not cached.
            String property = getPropertyFromZk(tenantId, accountId);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            // Writes the SHA-256 signature, or a failure message, into a fresh result object.
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
            LOG.warn(ResManager.loadKDString("工作密钥获取失败", "SchemeUtil_27", KEY_SYSTEM_TYPE), ex);
            throw new KDException(BosErrorCode.findPropertyFailed,
                    new Object[]{ResManager.loadKDString("工作密钥获取失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE)});
        }
    }

    /**
     * 批量数据签名，按加密方案ID签名
     *
     * @param data          业务数据
     * @param schemeId      加密方案Id
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        // Batch form of id-based signing, again with database lookup of the public key disabled.
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme, false);
    }

    /**
     * 批量数据签名，按加密方案编码签名
     *
     * @param data          业务数据
     * @param schemeNumber  加密方案编码
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        // Batch form of number-based signing, with database lookup of the public key enabled.
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme, true);
    }

    /**
     * 批量数据签名，按租户、数据中心签名
     *
     * @param data          业务数据
     * @param tenantId      租户Id
     * @param accountId     数据中心Id
     * @return {success:true, description:'描述', data: xxx }
     */
    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        // 获取公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        // Same key chain as the single-string tenant variant. Only the final signing step differs,
        // producing one signature per map entry.
        if (StringUtils.isBlank(publicK)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                new Object[]{ResManager.loadKDString("公钥获取失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE)});
        }
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
            throw new KDException(BosErrorCode.findPropertyFailed,
                new Object[]{ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE)});
        }
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            // Fetched fresh from ZooKeeper, deploying data keys through MC first if the property
            // is blank.
            String property = getPropertyFromZk(tenantId, accountId);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
            LOG.warn(ResManager.loadKDString("工作密钥获取失败", "SchemeUtil_27", KEY_SYSTEM_TYPE), ex);
            throw new KDException(BosErrorCode.findPropertyFailed,
                    new Object[]{ResManager.loadKDString("工作密钥获取失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE)});
        }
    }

    /**
     * 更新加密方案的schemeKey
     *
     * @param schemeId  schemeId
     * @param schemeKey schemeKey
     */
    public static void updateSchemeKey(long schemeId, String schemeKey) {
        // requiresNew runs the update in its own transaction, separate from any transaction of the
        // caller. On failure the transaction is marked for rollback and the error is only logged,
        // never thrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "update t_perm_encryptionscheme set fschemekey = ? where fid = ?;";
                DB.execute(DBRoute.base, sql, new Object[]{schemeKey, schemeId});

            } catch (Exception ex) {
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("更新加密方案【%1$s】schemeKey失败，原因：%2$s", "SchemeUtil_9", KEY_SYSTEM_TYPE),
                        schemeId, ExceptionUtils.getExceptionStackTraceMessage(ex));
                LOG.warn(msg);
            }
        }
    }

    /**
     * 获取公钥
     *
     * @return publicKey
     */
    public static String getPublicKey() {
        // Defaults to allowing the database as a source and as a place to store the key.
        return getPublicKey(true);
    }

    /**
     * 获取公钥
     *
     * @param isSelectFromDb 是否从库中查询获取，true查询；false不查询
     * @return publicKey
     */
    public static String getPublicKey(boolean isSelectFromDb) {
        // The public key is cached in its own per-account cache under the single key public_key.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);

        if (cache.contains(CACHE_PUBLIC_KEY)) {
            // A cached but blank value is treated as a miss and falls through to the other
            // sources.
            String publicKey = String.valueOf((Object) cache.get(CACHE_PUBLIC_KEY));
            if (StringUtils.isNotBlank(publicKey)) {
                return publicKey;
            }
        }

        // Lookup order is cache, then database (when allowed), then MC using the current request's
        // tenant and account. Each hit is cached. A key obtained from MC is also written to the
        // database when isSelectFromDb is true.
        if (isSelectFromDb) {
            String publicKey = getPublicKeyFromDb();

            if (StringUtils.isNotBlank(publicKey)) {
                cache.put(CACHE_PUBLIC_KEY, publicKey);
                return publicKey;
            }
        }

        RequestContext context = RequestContext.get();
        String publicKey = getPublicKeyFromMC(context.getTenantId(), context.getAccountId());

        if (StringUtils.isNotBlank(publicKey)) {
            cache.put(CACHE_PUBLIC_KEY, publicKey);
            if (isSelectFromDb) {
                insertPublicKeyIntoDb(publicKey);
            }
            return publicKey;
        }

        // An empty string means every source failed; signatureValidate turns this into an error
        // result.
        return "";
    }

    /**
     * 通过MC API获取公钥
     *
     * @param tenantId   租户id
     * @param accountId  租户accountId
     * @return publicKey
     */
    public static String getPublicKeyFromMC(String tenantId, String accountId) {
        // postMc already unwraps MC's response, so the key sits at data.publicKey of the returned
        // object. Any failure or missing data yields an empty string.
        Map<String, Object> params = createPostParams(tenantId, accountId);
        String api = "/kapi/app/mc/generatePublicKey";
        JSONObject result = postMc(api, params);
        boolean isSuccess = result.getBooleanValue("success");
        if (isSuccess) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                return data.getString("publicKey");
            }
        }
        return "";
    }

    /**
     * 从数据库中获取公钥
     *
     * @return publicKey
     */
    public static String getPublicKeyFromDb() {
        // Reads the KMS public key kept by PermCommonUtil; a blank value makes getPublicKey move
        // on to MC.
        return PermCommonUtil.getKmsPublicKey();
    }

    /**
     * 重置数据库中存放的公钥
     */
    public static void resetPublicKeyIntoDb() {
        // Stores an empty string, which getPublicKey treats as absent, so the next call with
        // database lookup fetches from MC and saves again.
        PermCommonUtil.saveKmsPublicKey("");
    }

    /**
     * 向数据库中保存公钥
     *
     * @param publicKey 公钥
     */
    private static void insertPublicKeyIntoDb(String publicKey) {
        // Called only after MC returned a non-blank key and database storage was allowed.
        PermCommonUtil.saveKmsPublicKey(publicKey);
    }

    /**
     * 发布密钥
     * @param tenantId 租户id
     * @param dcId     数据中心id
     */
    public static void deployDataKeyByMC(String tenantId, long dcId) {
        // 参数
        JSONObject params = new JSONObject();
        // The request body carries dcId as a number, unlike createPostParams, which sends the
        // account id as a string.
        params.put("tenantId", tenantId);
        params.put("dcId", dcId);

        String suffix = "/kapi/v2/mc/webClient/deployDataKey";
        // The outcome is only logged. Callers such as getPropertyFromZk read ZooKeeper again
        // afterwards regardless.
        JSONObject result = postMc(suffix, params);
        boolean status = result.getBooleanValue("success");
        if (!status) {
            LOG.warn("发布密钥异常：{}", result.getString("description"));
        }
    }

    /**
     * 获取数据密钥
     *
     * @param scheme    加密方案
     * @param publicKey 公钥
     * @return {success:true, description:'描述', data: 数据密钥id }
     */
    public static JSONObject getSchemeKey(EncryptionScheme scheme, String publicKey) {
        // Produces a new scheme key: the scheme id is RSA-encrypted with the public key and sent
        // to MC, and MC's dataKeyId is returned as data. Every failure, including a blank public
        // key, becomes an error result with a generic message; the detail goes only to the log.
        JSONObject result = new JSONObject();
        try {
            if (StringUtils.isBlank(publicKey)) {
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE)));
            }
            String schemeId = String.valueOf(scheme.getPkId());
            // The id is sent encrypted as schemaId in the MC request built by the private
            // getSchemeKey.
            String encryptSchemeId = RSAEncrypterUtil.encrypt(schemeId, RSAEncrypterUtil.getPublicKey(publicKey));

            JSONObject info = getSchemeKey(encryptSchemeId, scheme);
            boolean isSuccess = info.getBoolean("success");

            if (isSuccess) {
                JSONObject data = info.getJSONObject("data");
                // The returned dataKeyId is what signatureValidate stores as the scheme's
                // fschemekey.
                success(result, "", data.getString("dataKeyId"));
            } else {
                error(result, info.getString("description"));
            }
        } catch (Exception ex) {
            LOG.warn(String.format(ResManager.loadKDString("获取工作密钥加密id失败，原因：%1$s", "SchemeUtil_19", KEY_SYSTEM_TYPE), ExceptionUtils.getExceptionStackTraceMessage(ex)));
            error(result, ResManager.loadKDString("获取工作密钥id失败，请检查日志", "SchemeUtil_11", KEY_SYSTEM_TYPE));
        }
        return result;
    }

    /**
     * 获取加密签名方案 FschemeKey
     *
     * @param accountId 数据中心id
     * @param tenantId  租户id
     * @return schemeKey
     */
    public static String getCorrectSchemeKey(String accountId, String tenantId) {
        // Starts as an empty string, so a database without a LICENCE-SIGNATURE row returns "". The
        // callers then reject that as a scheme key failure.
        String schemeKey = "";
        // 取得正确的数据中心
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        // 构建数据中心连接所需的配置Properties
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            // 建立连接
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            String sql = "select fschemekey from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE'";
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if (rs.next()) {
                schemeKey = rs.getString("fschemekey");
            }
        } catch (Exception ex) {
            // Any connection or query failure is logged and rethrown as a KDException with the
            // sQLConnection error code.
            LOG.warn(ex);
            throw new KDException(ex, BosErrorCode.sQLConnection,
                new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + ex.getMessage()});
        } finally {
            // Runs on success and on failure, so the result set, statement and connection are
            // always released.
            SQLUtils.cleanup(rs, statement, conn);
        }
        return schemeKey;
    }

    /**
     * 获取工作密钥 version
     *
     * @param schemeId  加密方案id
     * @param publicK   公钥
     * @param schemeKey schemeKey
     * @param version   version
     * @return workKey
     */
    public static String getWorkKey(long schemeId, String publicK, String schemeKey, String version) {
        // The cache key includes scheme id and version. Scheme 42 at version "2" uses
        // "work_key_42_2", and a scheme with no version uses "work_key_42_null". So each version
        // of a scheme has its own work key entry.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId + "_" + version;

        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));

            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }

        // Everything after the cache check is inside one try. A blank public key, a failed RSA
        // decrypt or a ZooKeeper failure is logged, and "" is returned instead of an exception.
        try {
            if (StringUtils.isBlank(publicK)) {
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE)));
            }

            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            // Decrypting the scheme key gives the work key id, which is the property name looked
            // up in the KMS JSON.
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);

            // The KMS cache holds the whole JSON text under one key per account. It is tried
            // first, so an id missing from it falls through to the sources below.
            if (kmsCache.contains(CACHE_KMS_KEY)) {
                String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
                String workKey = getWorkKey(property, workKeyId, publicKey);

                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }

            // A non-null kms.key setting is cached even when it lacks this id. Later lookups then
            // try it first before reaching ZooKeeper again.
            String property = ConfigurationUtil.getString("kms.key");

            if (property != null) {
                kmsCache.put(CACHE_KMS_KEY, property);
                String workKey = getWorkKey(property, workKeyId, publicKey);

                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }

            // The last source uses the current request's tenant and account, not anything stored
            // on the scheme. Its result replaces the cached KMS JSON even when blank.
            RequestContext context = RequestContext.get();
            property = getPropertyFromZk(context.getTenantId(), context.getAccountId());
            kmsCache.put(CACHE_KMS_KEY, property);

            String workKey = getWorkKey(property, workKeyId, publicKey);

            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
            }

            // May be "" if the id is absent from every source. Blank work keys are never cached,
            // so the next call searches again.
            return workKey;
        } catch (Exception ex) {
            LOG.warn(String.format(ResManager.loadKDString("工作密钥获取失败，原因：%1$s", "SchemeUtil_20", KEY_SYSTEM_TYPE), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }

        return "";
    }

    /**
     * 获取工作密钥，已过期
     *
     * @param schemeId  加密方案id
     * @param publicK   公钥
     * @param schemeKey schemeKey
     * @return workKey
     */
    @Deprecated
    public static String getWorkKey(long schemeId, String publicK, String schemeKey) {
        // Deprecated form whose cache key has no version, for example "work_key_42". It never
        // shares entries with the versioned overloads.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId;

        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));

            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }

        try {
            if (StringUtils.isBlank(publicK)) {
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE)));
            }

            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);

            if (kmsCache.contains(CACHE_KMS_KEY)) {
                String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
                String workKey = getWorkKey(property, workKeyId, publicKey);

                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }

            String property = ConfigurationUtil.getString("kms.key");

            if (property != null) {
                kmsCache.put(CACHE_KMS_KEY, property);
                String workKey = getWorkKey(property, workKeyId, publicKey);

                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }

            RequestContext context = RequestContext.get();
            property = getPropertyFromZk(context.getTenantId(), context.getAccountId());
            kmsCache.put(CACHE_KMS_KEY, property);

            String workKey = getWorkKey(property, workKeyId, publicKey);

            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
            }

            return workKey;
        } catch (Exception ex) {
            LOG.warn(String.format(ResManager.loadKDString("工作密钥获取失败，原因：%1$s", "SchemeUtil_20", KEY_SYSTEM_TYPE), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }

        return "";
    }

    /**
     * 通过json格式字符串获取 Key
     *
     * @param property    json格式字符串
     * @param workKeyId   工作密钥id，即schemekey的解密串
     * @param publicKey   RSA公钥
     * @return  工作密钥
     */
    private static String getWorkKey(String property, String workKeyId, PublicKey publicKey) {
        // Looks up workKeyId in the KMS JSON. The stored value is RSA-decrypted with the public
        // key, and if decryption throws, the stored value itself is used as the work key. A null
        // parse result, a missing id or a blank value all give "".
        String workKey = "";

        JSONObject data = JSON.parseObject(property);

        if (data != null && data.containsKey(workKeyId)) {
            String key = data.getString(workKeyId);

            if (StringUtils.isNotBlank(key)) {
                try {
                    workKey = RSAEncrypterUtil.decrypt(key, publicKey);
                } catch (Exception ex) {
                    workKey = key;
                }
            }
        }
        return workKey;
    }

    /**
     * 获取工作密钥
     *
     * @param schemeId    加密方案id
     * @param version     version
     * @param workKeyId   已解密的工作密钥id
     * @param publicKey   公钥
     * @return workKey
     */
    public static String getWorkKey(long schemeId, String version, String workKeyId, PublicKey publicKey) {
        // Takes an already decrypted work key id and a parsed PublicKey, and walks the same cache,
        // kms.key and ZooKeeper chain. There is no catch here, so parse and lookup exceptions
        // reach the caller.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId + "_" + version;

        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));

            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }

        LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);

        if (kmsCache.contains(CACHE_KMS_KEY)) {
            String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
            String workKey = getWorkKey(property, workKeyId, publicKey);

            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
                return workKey;
            }
        }

        String property = ConfigurationUtil.getString("kms.key");

        if (property != null) {
            kmsCache.put(CACHE_KMS_KEY, property);
            String workKey = getWorkKey(property, workKeyId, publicKey);

            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
                return workKey;
            }
        }

        RequestContext context = RequestContext.get();
        property = getPropertyFromZk(context.getTenantId(), context.getAccountId());
        kmsCache.put(CACHE_KMS_KEY, property);

        String workKey = getWorkKey(property, workKeyId, publicKey);

        if (StringUtils.isNotBlank(workKey)) {
            cache.put(cacheKey, workKey);
        }

        return workKey;
    }

    /**
     * 获取工作密钥，已过期
     *
     * @param schemeId    加密方案id
     * @param workKeyId   已解密的工作密钥id
     * @param publicKey   公钥
     * @return workKey
     */
    @Deprecated
    public static String getWorkKey(long schemeId, String workKeyId, PublicKey publicKey) {
        // Deprecated, versionless form of the overload above; its cache key is "work_key_" plus
        // the scheme id only.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId;

        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));

            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }

        LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);

        if (kmsCache.contains(CACHE_KMS_KEY)) {
            String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
            String workKey = getWorkKey(property, workKeyId, publicKey);
            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
                return workKey;
            }
        }

        String property = ConfigurationUtil.getString("kms.key");
        if (property != null) {
            kmsCache.put(CACHE_KMS_KEY, property);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
                return workKey;
            }
        }

        RequestContext context = RequestContext.get();
        property = getPropertyFromZk(context.getTenantId(), context.getAccountId());
        kmsCache.put(CACHE_KMS_KEY, property);

        String workKey = getWorkKey(property, workKeyId, publicKey);

        if (StringUtils.isNotBlank(workKey)) {
            cache.put(cacheKey, workKey);
        }

        return workKey;
    }

    /**
     * 获取通用公钥
     *
     * @return publicKey
     */
    public static String getGeneralPublicKey() {
        // Reads the kms.puk setting directly, with no caching and no fallback.
        return ConfigurationUtil.getString("kms.puk");
    }

    /**
     * 获取缓存
     *
     * @param typePrefix 类型前缀
     * @return LocalMemoryCache
     */
    private static LocalMemoryCache getLocalMemoryCache(String typePrefix) {
        // The type is the prefix plus "_result_" plus the account id, inside the
        // perm_encryptionscheme region. Each account therefore gets separate scheme, key and
        // configuration caches.
        String type = getType(typePrefix);
        CacheConfigInfo config = new CacheConfigInfo();
        // Entries use a timeout of 24*60*60 = 86400 and each cache holds at most 500 items. Cached
        // schemes and keys therefore refresh on their own only after that timeout, unless evicted
        // earlier.
        config.setTimeout(24 * 60 * 60);
        config.setMaxItemSize(500);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme", type, config);
    }

    /**
     * 构建 post 参数
     *
     * @return Map<String, Object>
     */
    private static Map<String, Object> createPostParams() {
        // Takes the ids from the current request context. Used when asking MC for a data key for
        // the caller's own account.
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        return createPostParams(tenantId, accountId);
    }

    /**
     * 构建 post 参数
     *
     * @param tenantId  租户id
     * @param accountId accountId
     * @return Map<String, Object>
     */
    private static Map<String, Object> createPostParams(String tenantId, String accountId) {
        Map<String, Object> params = new HashMap<>();
        // MC expects the account id under the name dcId.
        params.put("dcId", accountId);
        params.put("tenantId", tenantId);
        return params;
    }

    /**
     * 数据签名
     *
     * @param data          业务数据
     * @param scheme        加密方案
     * @param isSelectFromDb 是否从数据库中查询公钥
     * @return {success:true, description:'描述', data: xxx }
     */
    private static JSONObject generateSignature(String data, EncryptionScheme scheme, boolean isSelectFromDb) {
        JSONObject result = new JSONObject();
        // Only null data is rejected here; an empty string is still signed.
        if (data == null) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE));
            return result;
        }

        // signatureValidate writes its own error into result. A blank return means the result
        // already explains the failure and can be returned as is.
        String workKey = signatureValidate(isSelectFromDb, scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    /**
     * 数据签名
     *
     * @param data          业务数据
     * @param scheme        加密方案
     * @param isSelectFromDb 是否从数据库中查询公钥
     * @return {success:true, description:'描述', data: xxx }
     */
    private static JSONObject generateSignature(Map<String, String> data, EncryptionScheme scheme, boolean isSelectFromDb) {
        JSONObject result = new JSONObject();
        // Null and empty maps are both rejected, since a batch with no entries would produce no
        // signatures.
        if (data == null || data.isEmpty()) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE));
            return result;
        }

        String workKey = signatureValidate(isSelectFromDb, scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    private static void generateSignature(String data, JSONObject result, String workKey) {
        // The signature is the SHA-256 of the data with "&key=" and the work key appended; data
        // "a=1" signs "a=1&key=" followed by the key. A blank hash is reported as a failure.
        String sign = SHAUtils.getSHA256StrJava(data + "&key=" + workKey);
        if (StringUtils.isNotBlank(sign)) {
            success(result, ResManager.loadKDString("签名成功", "SchemeUtil_13", KEY_SYSTEM_TYPE), sign);
        } else {
            error(result, ResManager.loadKDString("签名失败", "SchemeUtil_14", KEY_SYSTEM_TYPE));
        }
    }

    private static void generateSignature(Map<String, String> data, JSONObject result, String workKey) {
        // Each entry is signed on its own as "group=<key>&value=<value>&key=<workKey>", so a value
        // is bound to its entry key. The result map keeps the caller's keys.
        Map<String, String> info = new HashMap<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null value gets an empty string instead of a signature, and the batch still
            // reports success.
            if (value == null) {
                info.put(key, "");
                continue;
            }
            String sign = SHAUtils.getSHA256StrJava("group=" + key + "&value=" + value + "&key=" + workKey);
            info.put(key, sign);
        }
        // Always a success result, even when some values were null and left unsigned.
        success(result, ResManager.loadKDString("签名完成", "SchemeUtil_15", KEY_SYSTEM_TYPE), info);
    }

    /**
     * Starts empty and stays empty when the response is blank, unparseable or the call throws.
     * Callers reading success get false or null rather than an exception from here.
     */
    private static JSONObject postMc(String api, Map<String, Object> params) {
        JSONObject result = new JSONObject();
        try {
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-type", "application/json;charset=UTF-8");
            header.put("api", "true");
            LOG.debug(String.format("scheme header:%s", JSON.toJSONString(header)));

            // 日志中不输出托管的数据密钥
            Map<String, Object> logParams = new HashMap<>(params);
            if (logParams.containsKey("trustDataKey")) {
                logParams.put("trustDataKey", "******");
            }
            String param = JSON.toJSONString(logParams);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s参数：%2$s", "SchemeUtil_23", KEY_SYSTEM_TYPE), api, param));
            String response = MCApiUtil.callMcApiService(api, "application/json", header, params);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s返参：%2$s", "SchemeUtil_24", KEY_SYSTEM_TYPE), api, response));

            if (StringUtils.isNotBlank(response)) {
                JSONObject returnResult = JSON.parseObject(response);

                if (returnResult != null) {
                    boolean isSuccess = returnResult.getBoolean("success");
                    String errorCode = returnResult.getString("errorcode");

                    // A call counts as successful only when MC reports success true and errorcode
                    // "100". The data object MC returns becomes this result's data.
                    if (isSuccess && StringUtils.equals(errorCode, CODE_SUCCESS)) {
                        JSONObject data = returnResult.getJSONObject("data");
                        success(result, "", data);
                    } else {
                        // MC's own description is passed through as the error text.
                        String description = returnResult.getString("description");
                        error(result, description);
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn(String.format(ResManager.loadKDString("加密方案请求%1$s失败，原因：%2$s", "SchemeUtil_21", KEY_SYSTEM_TYPE), api, e.getMessage()));
        }
        return result;
    }

    /**
     * 签名校验和前置工作，构建签名需要的工作密钥
     *
     * @param scheme         加密方案
     * @param result         结果集
     * @param isSelectFromDb 是否从数据库中查询公钥
     * @return workKey       工作密钥
     */
    private static String signatureValidate(boolean isSelectFromDb, EncryptionScheme scheme, JSONObject result) {
        // Each step that fails writes an error into result and returns "". The generateSignature
        // callers rely on this and return the result without adding their own message.
        if (scheme == null) {
            error(result, ResManager.loadKDString("未找到对应的加密方案", "SchemeUtil_16", KEY_SYSTEM_TYPE));
            return "";
        }

        String publicKey = getPublicKey(isSelectFromDb);
        if (StringUtils.isBlank(publicKey)) {
            error(result, ResManager.loadKDString("获取公钥失败，请检查日志", "SchemeUtil_17", KEY_SYSTEM_TYPE));
            return "";
        }

        long schemeId = scheme.getPkId();
        String schemeKey = scheme.getSchemeKey();
        // A scheme without a key gets one generated through MC on first use.
        if (StringUtils.isBlank(schemeKey)) {
            JSONObject info = getSchemeKey(scheme, publicKey);
            boolean isSuccess = info.getBoolean("success");

            if (!isSuccess) {
                error(result, info.getString("description"));
                return "";
            }

            schemeKey = info.getString("data");
            // The new key is saved in its own transaction, then both cache entries are evicted so
            // later loads see it. This call goes on with the new key directly.
            updateSchemeKey(schemeId, schemeKey);
            updateSchemeCache(String.valueOf(schemeId), scheme.getNumber());
        }

        // The scheme's version selects the work key cache entry. Schemes without a version share
        // the "_null" entry.
        String workKey = getWorkKey(schemeId, publicKey, schemeKey, scheme.getVersion());
        if (StringUtils.isBlank(workKey)) {
            error(result, ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0", KEY_SYSTEM_TYPE));
            return "";
        }

        return workKey;
    }

    private static String getPropertyFromZk(String tenantId, String accountId) {
        // ZooKeeper is read first. Only when its value is blank does MC get asked to deploy data
        // keys for the tenant and account, followed by a second read.
        String property = getPropertyFromZk();

        if (StringUtils.isNotBlank(property)) {
            return property;
        }

        try {
            // The account id must parse as a long. A parse failure or a failed deploy is caught
            // and logged, and "" is returned.
            deployDataKeyByMC(tenantId, Long.parseLong(accountId));
            return getPropertyFromZk();
        } catch (Exception ex) {
            LOG.warn("deployDataKeyByMC failed", ex);
        }

        return "";
    }

    private static String getPropertyFromZk() {
        String url = SystemProperties.getWithEnv("configUrl");
        // The node path joins the ZooKeeper root for the configUrl setting, the cluster name and
        // "/config/common/prop".
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop";
        LocalMemoryCache configurationCache = getLocalMemoryCache(CACHE_KMS_CONFIGURATION);
        // The Configuration object is cached per account by path, but kms.properties is read from
        // it on every call.
        Configuration configuration = (Configuration) configurationCache.get(path);

        if (!Objects.isNull(configuration)) {
            configuration.keys();
            String property = configuration.getProperty("kms.properties");
            // Everything before the first "{" is dropped so the text parses as a JSON object;
            // "prefix{...}" becomes "{...}".
            int start = property == null ? -1 : property.indexOf("{");
            return start < 0 ? "" : property.substring(start);
        } else {
            configuration = ConfigurationFactory.getConfigurationByPath(path);
            configurationCache.put(path, configuration);
            configuration.keys();
            String property = configuration.getProperty("kms.properties");
            int start = property == null ? -1 : property.indexOf("{");
            return start < 0 ? "" : property.substring(start);
        }
    }

    /**
     * 获取密钥
     *
     * @param encryptSchemeId 加密方案Id
     * @param scheme          加密方案
     * @return JSONObject
     */
    private static JSONObject getSchemeKey(String encryptSchemeId, EncryptionScheme scheme) {
        Map<String, Object> params = createPostParams();
        params.put("schemaId", encryptSchemeId);
        // Any algorithm name starting with "SM4" is sent as "SM4"; every other name is sent as
        // "AES".
        params.put("algorithm", scheme.getAlgorithm().startsWith("SM4") ? "SM4" : "AES");
        params.put("keySize", scheme.getLength());
        String source = scheme.getSource();

        // Any source other than "0" marks the request as trusted and adds the scheme's trust data
        // key. postMc masks that key in its logs.
        if (!StringUtils.equals(source, "0")) {
            params.put("isTrust", true);
            params.put("trustDataKey", scheme.getTrustDataKey());
        }

        // source and version are sent for every scheme, trusted or not.
        params.put("source", source);
        params.put("version", scheme.getVersion());
        String api = "/kapi/app/mc/generateDataKey";
        return postMc(api, params);
    }

    /**
     * 获取类型
     *
     * @param typePrefix 前缀
     * @return String 具体类型
     */
    private static String getType(String typePrefix) {
        // A blank account id throws. Every cached lookup in this class goes through here, so all
        // of them need an account in context.
        String accountId = CacheKeyUtil.getAcctId();

        if (StringUtils.isBlank(accountId)) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "SchemeUtil_18", KEY_SYSTEM_TYPE));
        }

        // Prefix "work_key" with account "1001" gives "work_key_result_1001".
        return typePrefix + "_result_" + accountId;
    }

    /**
     * 获取公共filter
     *
     * @return QFilter
     */
    private static QFilter getSchemeCommonFilter() {
        // Excludes disabled schemes and the LICENCE-SIGNATURE scheme, whose key
        // getCorrectSchemeKey reads straight from the tenant database.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("number", "!=", "LICENCE-SIGNATURE");
        return filter;
    }

    /**
     * 获取加密方案历史版本
     *
     * @param schemeId 加密方案id
     * @return 版本号与历史版本的映射
     */
    private static Map<String, SchemeHistoryVersion> getHistoryVersions(Long schemeId) {
        // Returns an empty map when there is no history. A repeated version keeps the last row
        // read.
        Map<String, SchemeHistoryVersion> histories = new HashMap<>();
        String sql = "select fversion, fschemekey, ftime from t_perm_scheme_versions where fid = ? ";

        try (DataSet info = DB.queryDataSet("getEncryptionSchemeHistoryById", DBRoute.base, sql, new Object[]{schemeId})) {
            if (info == null || info.isEmpty()) {
                return histories;
            }
            for (Row item : info) {
                String version = item.getString("fversion");
                String schemeKey = item.getString("fschemekey");
                Date time = item.getDate("ftime");
                SchemeHistoryVersion history = new SchemeHistoryVersion(version, schemeKey, time);
                histories.put(version, history);
            }
            return histories;
        }
    }


    /**
     * 计算轮换截止时间
     * 规则：轮换周期-1天
     * @param date                   起始日期
     * @param cycleIntervalLimit     轮换周期
     * @param cycleIntervalLimitUnit 周期单位，1 月，2 周，其他 年
     * @return 轮换截止日期
     */
    public static Date calculateNextRotateDate(Date date, int cycleIntervalLimit, String cycleIntervalLimitUnit) {
        LocalDate localDate;

        // Unit "1" adds months, "2" adds weeks, and anything else adds years. A null unit makes
        // the string switch throw NullPointerException.
        switch (cycleIntervalLimitUnit) {
            case "1":
                localDate = DateUtil.toLocalDate(date).plusMonths(cycleIntervalLimit);
                break;
            case "2":
                localDate = DateUtil.toLocalDate(date).plusWeeks(cycleIntervalLimit);
                break;
            default:
                localDate = DateUtil.toLocalDate(date).plusYears(cycleIntervalLimit);
        }

        // One day is subtracted after adding the cycle. A cycle of 2 with unit "2" adds 14 days,
        // so the result is 13 days after the start date.
        return DateUtil.toDate(localDate.minusDays(1));
    }
}
