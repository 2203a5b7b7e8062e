/*
 * Applies permission upgrade scripts that arrive as metadata deploy files. Each file's XML is
 * parsed into a PermUpgradeMetaXml and checked against the t_perm_upgradedetail table, and its
 * JSON data is expanded into requests. Each request goes to a handler chosen by
 * EnumsPermUpgradeType. deploy adapts the platform's file list into PermUpgradePreProcessFile
 * objects and reports the outcome, while upgradePreProcess walks the files in order and stops at
 * the first failure. A file runs at most once: once all its requests succeed, its id and
 * modifyVersion are inserted into t_perm_upgradedetail, and a later file carrying either value is
 * skipped.
 */
package kd.bos.permission.servicehelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil;
import kd.bos.permission.enums.EnumsPermUpgradeType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessReq;
import kd.bos.permission.model.perm.req.upgrade.xml.PermUpgradeMetaXml;
import kd.bos.permission.servicehelper.upgrade.AdminPswStrategyUpgradeService;
import kd.bos.permission.servicehelper.upgrade.IPermUpgrade;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

import org.w3c.dom.Document;

/**
 * Registered as an IMetadataDeployService so the metadata deploy flow hands it files; it keeps no
 * instance state, and all work happens in static methods.
 */
public class PermUpgradeService implements IMetadataDeployService {
	private static final Log logger = LogFactory.getLog(PermUpgradeService.class);

	/**
	 * Copies only file name and content from each deploy file. Any exception, including a
	 * KDBizException raised for one file, is caught here and turned into a failed result whose
	 * error info and log carry the exception message, so callers receive a result rather than an
	 * exception. Files before the failing one have already been applied and recorded.
	 */
	public MetadataDeployResult deploy(List<MetadataDeployFile> fileList) {
		MetadataDeployResult result = new MetadataDeployResult();
		try {
			// The capacity of 1 is only an initial size; the list grows to hold every file.
			List<PermUpgradePreProcessFile> permFileList = new ArrayList<>(1);
			PermUpgradePreProcessFile file = null;
			for (MetadataDeployFile metadataDeployFile : fileList) {
				file = new PermUpgradePreProcessFile();
				file.setFileName(metadataDeployFile.getFileName());
				file.setContent(metadataDeployFile.getContent());
				permFileList.add(file);
			}
			// Success mirrors PermResult.isOk(); upgradePreProcess throws rather than returning a
			// failed result, so a returned result is always ok here.
			PermResult permResult = upgradePreProcess(permFileList);
			result.setSuccess(permResult.isOk());
			result.setLog(permResult.getMsg());
		} catch (Exception e) {
			logger.error("PermUpgradeService_deploy_error.", e);
			result.setSuccess(false);
			result.setEl("error");
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
		}
		return result;
	}

	/**
	 * 权限的升级预处理
	 */
	public static PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
		// An empty list is not an error: it returns an ok result whose message fileList_is_empty
		// is copied by deploy into the log.
		if (CollectionUtils.isEmpty(fileList)) {
			return PermResult.ok(new StringBuilder("fileList_is_empty"));
		}
		// Files run in list order and the first exception propagates out, leaving later files
		// unprocessed while earlier ones stay applied and recorded.
		for (PermUpgradePreProcessFile file : fileList) {
			upgradePreProcessForSingleFile(file);
		}
		return PermResult.ok();
	}

	/**
	 * 单个脚本文件的执行
	 */
	private static void upgradePreProcessForSingleFile(PermUpgradePreProcessFile file) {
		String fileName = file.getFileName();
		String content = file.getContent();
		// Blank content is rejected with message key PermUpgradeService_0 before any parsing is
		// attempted.
		if (StringUtils.isBlank(content)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"权限的升级预处理，文件内容为空，fileName=%1$s。", "PermUpgradeService_0",
							"bos-mservice-permission", new Object[0]), new Object[] { fileName }));
		}
		try {
			// JAXB is given a DOM Document instead of the raw bytes so that parsing goes through
			// the factory configured below.
			JAXBContext context = JAXBContext.newInstance(PermUpgradeMetaXml.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// This feature makes the parser reject any document containing a DOCTYPE declaration,
			// so no entity definitions are processed; a script with a DOCTYPE fails to parse and
			// is rethrown by the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			Object baseXml = unmarshaller.unmarshal(document);
			// A root that does not map to PermUpgradeMetaXml and a number other than
			// permUpgradePreProcess are both reported with the same key PermUpgradeService_1.
			if (!(baseXml instanceof PermUpgradeMetaXml)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"权限的升级预处理，未识别的文件内容，fileName=%1$s。", "PermUpgradeService_1",
						"bos-mservice-permission", new Object[0]), new Object[] { fileName }));
			}
			PermUpgradeMetaXml permUpgradeMetaXml = (PermUpgradeMetaXml) baseXml;
			String number = permUpgradeMetaXml.getNumber();
			if (!Objects.equals("permUpgradePreProcess", number)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"权限的升级预处理，未识别的文件内容，fileName=%1$s。", "PermUpgradeService_1",
						"bos-mservice-permission", new Object[0]), new Object[] { fileName }));
			}
			// A false result means the id or modifyVersion is already recorded, so the file was
			// handled before and is skipped with only an error log.
			if (!checkModifyVersion(fileName, permUpgradeMetaXml)) {
				return;
			}

			// Empty data or an empty request list ends processing without recording the file, so
			// the same file is evaluated again on the next deploy.
			String data = permUpgradeMetaXml.getData();
			if (StringUtils.isEmpty(data)) {
				logger.debug(
						"PermUpgradeService.upgradePreProcessForSingleFile, data is empty, number:{}, fileName:{}",
						number, fileName);
				return;
			}

			// data is a JSON array; each element becomes one PermUpgradePreProcessReq carrying its
			// upgrade type and parameter map.
			List<PermUpgradePreProcessReq> reqList = SerializationUtils.fromJsonStringToList(data,
					PermUpgradePreProcessReq.class);
			if (null == reqList || reqList.isEmpty()) {
				logger.debug(
						"PermUpgradeService.upgradePreProcessForSingleFile, reqList is empty, number:{}, fileName:{}",
						number, fileName);
				return;
			}
			// Requests run in order and any failure aborts the file before the insert below, so a
			// partly applied file is not recorded and will be run again.
			for (PermUpgradePreProcessReq req : reqList) {
				upgradePreProcessForSingleReq(req, number, fileName);
			}
			/** 执行完后，需要保存 modifyversion，这样下次再执行这个元数据，就不执行处理方法了，因为已经执行过。 **/
			Long id = permUpgradeMetaXml.getId();
			// Repeats the existence checks from checkModifyVersion just before inserting, so a row
			// matching this id or modifyVersion is never inserted a second time.
			if (idExists(id)) {
				return;
			}
			long modifyVersion = permUpgradeMetaXml.getModifyVersion();
			if (modifyVersionExists(modifyVersion)) {
				return;
			}
			// The row stores the file's id, number, modifyVersion and name, plus the current user
			// and time; its presence is what checkModifyVersion tests on later runs.
			String sql = "insert into t_perm_upgradedetail(fid, fnumber, fmodifyversion, ffilename, fcreatorid, fcreatetime) values(?, ?, ?, ?, ?, ?)";
			DB.execute(DBRoute.basedata, sql, new Object[] { permUpgradeMetaXml.getId(), number,
					permUpgradeMetaXml.getModifyVersion(), fileName, RequestContext.get().getCurrUserId(), new Date() });
		} catch (Exception e) {
			logger.error("PermUpgradeService_upgradePreProcessForSingleFile_error.", e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Returns true only when the file may run. A null id or a modifyVersion of 0 throws with key
	 * PermUpgradeService_7. An id or modifyVersion already in t_perm_upgradedetail logs an error
	 * and returns false. For example, a file with id 5 and modifyVersion 9 is skipped if any
	 * earlier row has fid 5 or fmodifyversion 9, even when the other value differs.
	 */
	private static boolean checkModifyVersion(String fileName, PermUpgradeMetaXml permUpgradeMetaXml) {
		Long id = permUpgradeMetaXml.getId();
		long modifyVersion = permUpgradeMetaXml.getModifyVersion();
		// Objects.equals boxes modifyVersion to a Long, so this matches exactly the value 0.
		if (null == id || Objects.equals(0L, modifyVersion)) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"权限的升级预处理，非法的id或modifyVersion，fileName=%1$s，id=%2$s，modifyVersion=%3$s。",
					"PermUpgradeService_7", "bos-mservice-permission", new Object[0]), new Object[] { fileName, id,
							modifyVersion }));
		}
		if (idExists(id)) {
			logger.error(String.format(
					ResManager.loadKDString("权限的升级预处理，id已存在，fileName=%1$s，id=%2$s。", "PermUpgradeService_5",
							"bos-mservice-permission", new Object[0]),
					new Object[] { fileName, id }));
			return false;
		}
		if (modifyVersionExists(modifyVersion)) {
			logger.error(String.format(ResManager.loadKDString(
					"权限的升级预处理，modifyVersion已存在，fileName=%1$s，modifyVersion=%2$s。",
					"PermUpgradeService_6", "bos-mservice-permission", new Object[0]),
					new Object[] { fileName, modifyVersion }));
			return false;
		}
		return true;
	}

	/**
	 * Looks up t_perm_upgradedetail on the basedata route; any matching row counts, and
	 * try-with-resources closes the DataSet on every path.
	 */
	private static boolean modifyVersionExists(long modifyVersion) {
		try (DataSet ds = DB.queryDataSet(PermUpgradeService.class.getSimpleName() + ".modifyVersionExists",
				DBRoute.basedata, "select fid from t_perm_upgradedetail where fmodifyversion = ?",
				new Object[] { modifyVersion });) {
			return ds.hasNext() ? true : false;
		}
	}

	/**
	 * Same lookup as modifyVersionExists, keyed by fid instead.
	 */
	private static boolean idExists(Long id) {
		try (DataSet ds = DB.queryDataSet(PermUpgradeService.class.getSimpleName() + ".idExists", DBRoute.basedata,
				"select fid from t_perm_upgradedetail where fid = ?", new Object[] { id });) {
			return ds.hasNext() ? true : false;
		}
	}

	/**
	 * The handler named by the enum is resolved through TypesContainer as a singleton. Append
	 * types are consumed by appendPermItem; only when it returns false does this method choose
	 * among the remaining branches. Each branch first checks that the resolved instance has the
	 * expected type, failing with key PermUpgradeService_4 otherwise.
	 */
	private static void upgradePreProcessForSingleReq(PermUpgradePreProcessReq req, String number, String fileName)
			throws Exception {
		EnumsPermUpgradeType enumsPermUpgradeType = req.getEnumsPermUpgradeType();
		// An illegal enum value stops the whole file with key PermUpgradeService_2, before any
		// handler is resolved.
		if (enumsPermUpgradeType.illegal()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString(
							"权限的升级预处理，非法的权限升级类型枚举，number=%1$s， fileName=%2$s。",
							"PermUpgradeService_2", "bos-mservice-permission", new Object[0]),
					new Object[] { number, fileName }));
		}
		String type = enumsPermUpgradeType.getType();
		String handler = enumsPermUpgradeType.getHandler();
		Object obj = TypesContainer.getOrRegisterSingletonInstance(handler);
		Map<String, Object> paramMap = req.getParamMap();
		boolean appendOk = appendPermItem(number, fileName, enumsPermUpgradeType, obj, paramMap);
		if (appendOk) {
			return;
		}
		// In this branch and the next, the resolved instance serves only for the type check; the
		// work itself is done by static methods.
		if (EnumsPermUpgradeType.COMROLE_DATARULE_MODEL_UPGRADE == enumsPermUpgradeType) {
			if (!(obj instanceof UpgradeRoleDataRuleNewModelUtil)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			PermResult upgrade = UpgradeRoleDataRuleNewModelUtil.upgrade(1);
			// A result that is not ok becomes an exception, so the file is not recorded and runs
			// again later.
			if (!upgrade.isOk()) {
				throw new KDBizException(upgrade.getMsg());
			}
		} else if (EnumsPermUpgradeType.ADMINPWDSCHEME_UPPER == enumsPermUpgradeType) {
			if (!(obj instanceof AdminPswStrategyUpgradeService)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			AdminPswStrategyUpgradeService.upgrade();
		} else {
			// Any other legal type must resolve to an IPermUpgrade, whose upgrade method is called
			// on the resolved instance itself.
			if (!(obj instanceof IPermUpgrade)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			((IPermUpgrade) obj).upgrade();
		}
	}

	/**
	 * 处理权限项的增加类型
	 */
	private static boolean appendPermItem(String number, String fileName,
			EnumsPermUpgradeType enumsPermUpgradeType, Object obj, Map<String, Object> paramMap) {
		// Returns true whenever the type is one of the five append types, whether or not rows were
		// appended, so the caller skips its other branches; false means the type is not an append
		// type. Four types share one pattern: check the handler class, read needAppendPermList,
		// convert each inner list to an Object[] and pass the rows to the matching util's static
		// upgrade with null as the second argument.
		String type = enumsPermUpgradeType.getType();
		String handler = enumsPermUpgradeType.getHandler();
		List<Object[]> list;
		if (EnumsPermUpgradeType.APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM == enumsPermUpgradeType) {
			if (!(obj instanceof AppendPermItemAuthUpgradeUtil)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type,
					paramMap);
			// A null from the common check means nothing to append, which still counts as handled.
			if (null == needAppendPermList) {
				return true;
			}
			list = ListUtil.listListObj2ListObjArr(needAppendPermList);
			AppendPermItemAuthUpgradeUtil.upgrade(list, null);
			return true;
		} else if (EnumsPermUpgradeType.APPENDPERMITEM_APP2ORIAPP == enumsPermUpgradeType) {
			if (!(obj instanceof AppendPermItemAuthByAppUpgradeUtil)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type,
					paramMap);
			if (null == needAppendPermList) {
				return true;
			}
			list = ListUtil.listListObj2ListObjArr(needAppendPermList);
			AppendPermItemAuthByAppUpgradeUtil.upgrade(list, null);
			return true;
		} else if (EnumsPermUpgradeType.APPENDPERMITEM_APPENT2APPENT == enumsPermUpgradeType) {
			if (!(obj instanceof AppendPermByAppEntNumMapAuthorizeUtil)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type,
					paramMap);
			if (null == needAppendPermList) {
				return true;
			}
			list = ListUtil.listListObj2ListObjArr(needAppendPermList);
			AppendPermByAppEntNumMapAuthorizeUtil.upgrade(list, null);
			return true;
		} else if (EnumsPermUpgradeType.APPENDPERMITEM_BYADMIN == enumsPermUpgradeType) {
			// The admin type does its own key checks and row shaping in appendPermItemByAdmin.
			appendPermItemByAdmin(number, fileName, type, handler, obj, paramMap);
			return true;
		} else if (EnumsPermUpgradeType.APPENDPERMITEM_SUREAPPENTPERMITEM == enumsPermUpgradeType) {
			if (!(obj instanceof AppendPermBySureAppEntPermItemUtil)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString(
								"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
								"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
						new Object[] { number, fileName, type, handler }));
			}
			List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type,
					paramMap);
			if (null == needAppendPermList) {
				return true;
			}
			list = ListUtil.listListObj2ListObjArr(needAppendPermList);
			AppendPermBySureAppEntPermItemUtil.upgrade(list, null);
			return true;
		}
		return false;
	}

	/**
	 * 增加权限项的通用检查
	 */
	private static List<List<Object>> appendPermItemSomeCheck(String number, String fileName, String type,
			Map<String, Object> paramMap) {
		// A missing needAppendPermList key is a malformed request and throws with key
		// PermUpgradeService_3. A key present with a null or empty list returns null, so the
		// caller appends nothing. The cast is unchecked: each inner list is expected to be one row
		// of values.
		if (!paramMap.containsKey("needAppendPermList")) {
			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"权限的升级预处理，未识别的文件内容，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s。",
							"PermUpgradeService_3", "bos-mservice-permission", new Object[0]),
							new Object[] { number, fileName, type }));
		}
		List<List<Object>> needAppendPermList = (List<List<Object>>) paramMap.get("needAppendPermList");
		if (null == needAppendPermList || needAppendPermList.isEmpty()) {
			return null;
		}
		return needAppendPermList;
	}

	/**
	 * 处理apm中的appendpermitem增加byadmin的类型
	 */
	private static void appendPermItemByAdmin(String number, String fileName, String type, String handler, Object obj,
			Map<String, Object> paramMap) {
		// Both keys must be present even when the list turns out empty; this check runs before the
		// handler type check, unlike the other append types.
		if (!paramMap.containsKey("needAppendPermList") || !paramMap.containsKey("justPreSet3Power")) {
			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"权限的升级预处理，未识别的文件内容，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s。",
							"PermUpgradeService_3", "bos-mservice-permission", new Object[0]),
							new Object[] { number, fileName, type }));
		}
		if (!(obj instanceof AppendPermByAdminUpgradeUtil)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString(
							"权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
							"PermUpgradeService_4", "bos-mservice-permission", new Object[0]),
					new Object[] { number, fileName, type, handler }));
		}
		List<List<Object>> needAppendPermList = (List<List<Object>>) paramMap.get("needAppendPermList");
		if (null == needAppendPermList || needAppendPermList.isEmpty()) {
			return;
		}
		// The flag is unboxed from a Boolean, so a null or non-Boolean value throws here and is
		// rethrown from upgradePreProcessForSingleFile as a KDBizException.
		boolean justPreSet3Power = ((Boolean) paramMap.get("justPreSet3Power")).booleanValue();
		// When true, rows are passed on unchanged, without any scheme entry ids.
		if (justPreSet3Power) {
			List<Object[]> list = ListUtil.listListObj2ListObjArr(needAppendPermList);
			AppendPermByAdminUpgradeUtil.upgrade(list, null);
			return;
		}
		// justPreSet3Power为false，则需要把 fidentryid加入进来，也就是需要根据管理员的自适应的策略确定规则
		Set<Long> fentryIdSet = AdminSchemeHelper.getNotOneBigSchemeEntryIdSet();
		// A null or empty entry id set means no rows are appended at all.
		if (null == fentryIdSet || fentryIdSet.isEmpty()) {
			return;
		}
		Long[] threeStrategyEntryIdArr = (Long[]) fentryIdSet.toArray(new Long[fentryIdSet.size()]);
		List<Object[]> list = new ArrayList<>(10);
		// Only rows of exactly three values are kept, and each gets the same entry id array as a
		// fourth element. For example, the row [a, b, c] with entry ids {11, 12} becomes {a, b, c,
		// [11, 12]}, while a row of two values is dropped.
		for (List<Object> one : needAppendPermList) {
			if (null != one && one.size() == 3) {
				list.add(new Object[] { one.get(0), one.get(1), one.get(2), threeStrategyEntryIdArr });
			}
		}
		AppendPermByAdminUpgradeUtil.upgrade(list, null);
	}

	/**
	 * Writes an application operation log from the current RequestContext: user, org, client type
	 * and login IP, with the time taken from TimeServiceHelper.now(). procInfo becomes the
	 * description and opName the operation name.
	 */
	public static void addOperLog(String procInfo, String opName) {
		AppLogInfo appLogInfo = new AppLogInfo();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		appLogInfo.setUserID(userId);
		appLogInfo.setOrgID(RequestContext.get().getOrgId());
		appLogInfo.setOpTime(TimeServiceHelper.now());
		appLogInfo.setOpName(opName);
		appLogInfo.setOpDescription(procInfo);
		appLogInfo.setClientType(RequestContext.get().getClient());
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());

		LogServiceHelper.addLog(appLogInfo);
	}

	/**
	 * Builds a text form of the exception. String.valueOf turns a null message into the text null.
	 * That text is followed by one class.method(file:line) entry per stack frame, each ending in a
	 * newline.
	 */
	protected String printMyStatckTrace(Exception e) {
		StackTraceElement[] stackElements = e.getStackTrace();
		StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
		if (null != stackElements) {
			for (int i = 0; i < stackElements.length; i++) {
				sb.append(stackElements[i].getClassName());
				sb.append('.').append(stackElements[i].getMethodName());
				sb.append("(").append(stackElements[i].getFileName()).append(':');
				sb.append(stackElements[i].getLineNumber());
				sb.append(")\n");
			}
		}
		return sb.toString();
	}
}
