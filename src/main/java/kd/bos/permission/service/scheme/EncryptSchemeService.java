/*
 * Declares the encryption-scheme service and builds default single-value encryption and decryption
 * on top of it. encrypt loads the scheme, derives the work key for the current version only, and
 * prefixes any non-blank ciphertext with "version#". decrypt splits that prefix off to choose the
 * matching version's scheme key; unprefixed data falls back to the version "1.0" scheme key.
 * Both catch any exception and return an error JSONObject instead of throwing.
 * getEncryptionScheme lazily fetches, saves and re-caches a missing scheme key for version 1.0
 * schemes, so getSchemeKey must work before such schemes can be used.
 */
package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;

/**
 * @description: 加密方案服务定义
 */
public interface EncryptSchemeService {
	/**
	 * 获取公钥
	 * @return 公钥
	 */
	String getPublicKey();
	/**
	 * 获取加密方案的密钥
	 * @param scheme 加密方案
	 * @return  如果获取失败，则返回空串""，不为null
	 */
	String getSchemeKey(EncryptionScheme scheme);
	/**
	 * 获取作为加解密的工作密钥
	 * @param schemeId 加密方案id
	 * @param schemeKey 方案密钥
	 * @return 工作密钥
	 */
	@Deprecated
	String getWorkKey(long schemeId, String schemeKey);

	/**
	 * 获取作为加解密的工作密钥
	 * @param schemeId 加密方案id
	 * @param schemeKey 方案密钥
	 * @param version 方案版本
	 * @return 工作密钥
	 */
	String getWorkKey(long schemeId, String version, String schemeKey);

	/**
	 * 按加密方案对数据集进行加解密。
	 *
	 * @param bizData 不同的加密方案下的数据集
	 * @param isEncrypt 加解密标识
	 * @return 结果包含是否处理成功、提示信息及处理后的数据集。
	 */
	SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt);

	/**
	 * 获取workKeyId(schemeKey的解密值)
	 * @param schemeKey 加密方案密钥
	 * @return 工作密钥id，默认返回空串
	 */
	default String getWorkKeyId(String schemeKey){
		// Default yields "", so implementations must override this to get a real id.
		return "";
	}

	/**
	 * 解密
	 *
	 * @param schemeId 加密方案id
	 * @param bizData 格式为 version#data，无版本前缀时按1.0版本处理
	 * @return 返回解密结果
	 */
	default JSONObject decrypt(long schemeId, String bizData) {
		try {
			// The scheme is loaded before the blank check, so blank input still returns an error
			// for an unknown scheme id.
			EncryptionScheme scheme = getEncryptionScheme(schemeId);
			/* 采用指定加密算法 */
			String algorithm = scheme.getAlgorithm();
			/* 采用指定密钥长度 */
			int length = scheme.getLength();
			if (StringUtils.isBlank(bizData)) {
				JSONObject result = new JSONObject();
				String message = ResManager.loadKDString("解密成功", "EncryptSchemeService_2", "bos-mservice-permission", new Object[0]);
				SchemeUtil.success(result, message, bizData);
				return result;
			}
			// "2.0#abc" splits into version "2.0" and data "abc". Only the second segment is kept,
			// so text after a further '#' is not decrypted. A trailing '#' alone leaves one
			// segment and takes the unprefixed path.
			String[] split = bizData.split("#");
			String workKey;
			if (split.length > 1) {
				/* 适配 历史版本密钥的解密 */
				String version = split[0];
				bizData = split[1];
				// Looks up the scheme key recorded for the version named in the prefix.
				String schemeKey = scheme.getSchemeKey(version);
				workKey = getWorkKey(schemeId, version, schemeKey);
			} else {
				// Unprefixed data uses the scheme key recorded for version "1.0", with version "1.0"
				// passed to getWorkKey.
				String schemeKey = scheme.getSchemeKey("1.0");
				/* 无版本前缀的数据按1.0版本处理 */
				workKey = getWorkKey(schemeId, "1.0", schemeKey);
			}
			return decrypt(workKey, algorithm, length, bizData);
		} catch (Exception ex) {
			JSONObject result = new JSONObject();
			SchemeUtil.error(result, ex.getMessage());
			return result;
		}
	}

	/**
	 * These four-argument overloads are the single points where SchemeUtil.dataProcessing is
	 * called, with isEncrypt false here and true in the encrypt counterpart.
	 */
	default JSONObject decrypt(String workKey, String algorithm, int length, String bizData) {
		return SchemeUtil.dataProcessing(workKey, algorithm, length, bizData, false);
	}

	/**
	 * 加密
	 *
	 * @param schemeId 加密方案id
	 * @param bizData 加密数据
	 * @return 返回加密结果
	 */
	default JSONObject encrypt(long schemeId, String bizData) {
		try {
			EncryptionScheme scheme = getEncryptionScheme(schemeId);
			/* 采用指定加密算法 */
			String algorithm = scheme.getAlgorithm();
			/* 采用指定密钥长度 */
			int length = scheme.getLength();
			/* 只用当前版本去加密 */
			String currentVersion = scheme.getVersion();
			String schemeKey = scheme.getSchemeKey();
			String workKey = getWorkKey(schemeId, currentVersion, schemeKey);
			JSONObject encrypt = encrypt(workKey, algorithm, length, bizData);
			String encryptData = encrypt.getString("data");
			// Blank ciphertext is left without a prefix, so a later decrypt hits the blank branch.
			// With version "2.0" and ciphertext "Xy", the stored data becomes "2.0#Xy".
			if (StringUtils.isBlank(encryptData)) {
				encrypt.put("data", encryptData);
			} else {
				/* 标记加密密钥的版本 */
				encrypt.put("data", currentVersion + "#" + encryptData);
			}
			return encrypt;
		} catch (Exception ex) {
			JSONObject result = new JSONObject();
			SchemeUtil.error(result, ex.getMessage());
			return result;
		}
	}

	default JSONObject encrypt(String workKey, String algorithm, int length, String bizData) {
		return SchemeUtil.dataProcessing(workKey, algorithm, length, bizData, true);
	}

	/**
	 * 获取加密方案
	 * @param schemeId 加密方案id
	 * @return 加密方案
	 */
	default EncryptionScheme getEncryptionScheme(long schemeId) {
		EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeId);
		if (scheme == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("未找到加密方案\"%s\"", "EncryptSchemeService_0", "bos-mservice-permission", new Object[0]), schemeId));
		}
		/* 1.0版本方案缺少SchemeKey时先获取并保存 */
		String schemeKey = scheme.getSchemeKey();
		// Only version 1.0 schemes with a blank key are repaired; schemes of any other version are
		// returned as they are.
		if (StringUtils.isBlank(schemeKey) && StringUtils.equals(scheme.getVersion(), "1.0")) {
			schemeKey = getSchemeKey(scheme);
			if (StringUtils.isBlank(schemeKey)) {
				throw new RuntimeException(ResManager.loadKDString("加密方案获取SchemeKey失败，详情请查看日志。", "EncryptSchemeService_1", "bos-mservice-permission", new Object[0]));
			}
			// Set on the loaded object first, so this call can use the key right away. It is then
			// saved and the cache entry for this id and number is refreshed.
			scheme.setSchemeKey(schemeKey);
			/* 保存SchemeKey并刷新方案缓存 */
			SchemeUtil.updateSchemeKey(schemeId, schemeKey);
			SchemeUtil.updateSchemeCache(String.valueOf(schemeId), scheme.getNumber());
		}
		return scheme;
	}

	/**
	 * Same flow as the id variant but looked up by number; the id needed for saving comes from
	 * getPkId.
	 */
	default EncryptionScheme getEncryptionScheme(String schemeNumber) {
		EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeNumber);
		if (scheme == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("未找到加密方案\"%s\"", "EncryptSchemeService_0", "bos-mservice-permission", new Object[0]), schemeNumber));
		}
		/* 1.0版本方案缺少SchemeKey时先获取并保存 */
		String schemeKey = scheme.getSchemeKey();
		if (StringUtils.isBlank(schemeKey) && StringUtils.equals(scheme.getVersion(), "1.0")) {
			schemeKey = getSchemeKey(scheme);
			if (StringUtils.isBlank(schemeKey)) {
				throw new RuntimeException(ResManager.loadKDString("加密方案获取SchemeKey失败，详情请查看日志。", "EncryptSchemeService_1", "bos-mservice-permission", new Object[0]));
			}
			scheme.setSchemeKey(schemeKey);
			long schemeId = scheme.getPkId();
			/* 保存SchemeKey并刷新方案缓存 */
			SchemeUtil.updateSchemeKey(schemeId, schemeKey);
			SchemeUtil.updateSchemeCache(String.valueOf(schemeId), scheme.getNumber());
		}
		return scheme;
	}

}
