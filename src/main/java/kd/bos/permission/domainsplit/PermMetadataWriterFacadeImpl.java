/*
 * Before the metadata save transaction ends, the permission tables tied to a saved entity are
 * rebuilt from its metadata. beforeEndTransaction reads the form metadata, the entity metadata and
 * an optional FormmetaDaoPlugin owner from the params map. The owner supplies the upgrade strategy
 * and app group, which UpgradeHelper uses to pick the table names and entity types to write. When
 * the entity and form share an id, it replaces function permission points and business object app
 * rows, each in its own new transaction. It then upgrades permission items and finally records the
 * entity scope through saveToPermEnt, returning the interface's default facade result throughout.
 */
package kd.bos.permission.domainsplit;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.metadata.IMetadataWriterFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.dao.FormmetaDaoPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.sod.SODUtils;

public class PermMetadataWriterFacadeImpl implements IMetadataWriterFacade {

    private static final Log logger = LogFactory.getLog(PermMetadataWriterFacadeImpl.class);

    @Override
    public FacadeResult beforeEndTransaction(Map<String, Object> params) {
        // A missing formMeta or entityMeta is replaced by a new empty object, so the later id and
        // key lookups run on those objects rather than on null.
        FormMetadata formMeta = (null == params.get("formMeta")) ? new FormMetadata() : (FormMetadata) params.get("formMeta");
        EntityMetadata entityMeta = (null == params.get("entityMeta")) ? new EntityMetadata() : (EntityMetadata) params.get("entityMeta");
        // Takes the interface's default result, falling back to a new FacadeResult when the
        // default returns null.
        FacadeResult facadeResult = (null == IMetadataWriterFacade.super.beforeEndTransaction(params))
                ? new FacadeResult() : IMetadataWriterFacade.super.beforeEndTransaction(params);

        // The root entity key identifies which permission rows get replaced; with no root entity
        // it is empty and the method returns at once without touching any table.
        String entNum = (null == entityMeta ||
                (null != entityMeta && null == entityMeta.getRootEntity())) ?
                "" : entityMeta.getRootEntity().getKey();
        if (StringUtils.isEmpty(entNum)) {
            return facadeResult;
        }

        Object ownerObj = params.get("owner");
        // 升级策略实例
        UpgradeStrategy upgradeStrategy = null;
        // 应用组团
        String appGroup = "";
        // Without a FormmetaDaoPlugin owner, UpgradeHelper receives a null strategy and an empty
        // app group.
        if (ownerObj instanceof FormmetaDaoPlugin) {
            FormmetaDaoPlugin owner = (FormmetaDaoPlugin) ownerObj;
            upgradeStrategy = owner.getUpgradeStrategy();
            appGroup = owner.getAppGroup();
        }

        // Nothing is written unless the entity metadata and form metadata carry the same id.
        if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
            // t_perm_functionperm
            // 功能权限点初始化
            try (TXHandle txp = TX.requiresNew()) {
                try {
                    // Deleting by entity key before saving makes this a full replace, so
                    // permission points removed from the metadata do not remain in the table.
                    String tPermFunctionperm = UpgradeHelper.getTableName("t_perm_functionperm", upgradeStrategy, appGroup);
                    // 删除原有的数据
                    DB.execute(DBRoute.basedata, "delete from " + tPermFunctionperm + " where fentitytypeid = " +
                              " ? ", new Object[] { entNum });
                    List<PermissionMeta> functionPermList = entityMeta.buildPermissionMetas();
                    // A null list leaves the table with no rows for this entity after the delete.
                    if (null != functionPermList) {
                        IDataEntityType functionPermDET = UpgradeHelper.getDataEntityType(
                                DataEntityType.getDataEntityType(PermissionMeta.class), upgradeStrategy, appGroup);
                        BusinessDataWriter.save(functionPermDET, functionPermList.toArray());
                    }
                } catch (Throwable e) {
                    logger.warn("beforeEndTransaction_error_t_perm_functionperm, entNum:{}", entNum, e);
                    txp.markRollback();
                    throw e;
                }
            }

            // t_perm_bizobjapp
            // 业务对象-数据中心权限初始化
            try (TXHandle txpBizobj = TX.requiresNew()) {
                try {
                    String tPermBizobjapp = UpgradeHelper.getTableName("t_perm_bizobjapp", upgradeStrategy, appGroup);
                    // 删除原有的数据
                    DB.execute(DBRoute.basedata, "delete from " + tPermBizobjapp + " where fbizobjid = " +
                              " ? ", new Object[] { entNum });
                    List<PublishAppMeta> publishAppList = entityMeta.buildPublishAppMetas();
                    if (null != publishAppList) {
                        IDataEntityType publishAppDET = UpgradeHelper.getDataEntityType(
                                DataEntityType.getDataEntityType(PublishAppMeta.class), upgradeStrategy, appGroup);
                        BusinessDataWriter.save(publishAppDET, publishAppList.toArray());
                    }
                } catch (Throwable e) {
                    logger.warn("beforeEndTransaction_error_t_perm_bizobjapp, entNum:{}", entNum, e);
                    txpBizobj.markRollback();
                    throw e;
                }
            }

            // t_perm_permitem
            String entityId = entityMeta.getId();
            // Permission items are upgraded only when the entity id is not blank.
            if (StringUtils.isNotBlank(entityId)) {
                String originAppNumber = entityMeta.getOriginAppNumber();
                SODUtils.permItemUpgrade(true, entityId, originAppNumber);
            }

            // t_perm_ent
            // 实体范围
            saveToPermEnt(entNum, entityMeta, upgradeStrategy, appGroup);

        }
        return facadeResult;
    }

    /**
     * 将变更、新增的实体，保存到权限实体-t_perm_ent
     */
    private void saveToPermEnt(String entNum, EntityMetadata entityMetadata,
                               UpgradeStrategy upgradeStrategy, String appGroup) {
        // Any exception is logged and swallowed, so a failed scope write never breaks the metadata
        // save.
        try {
            // t_perm_ent 是否存在索引，若存在，才更新数据
            Integer IndexCount = getCount("SELECT count(1) num FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_PERM_ENT' AND KSQL_INDNAME = 'IDX_PERM_ENT'");
            if (IndexCount <= 0) {
                return;
            }

            Date curTime = new Date();
            // One timestamp and the current request's user id are passed along with a single-entry
            // map holding this entity.
            long currUserId = RequestContext.get().getCurrUserId();
            
            // 实体范围
            Map<String, EntityMetadata> entMetMap = new HashMap<>(1);
            entMetMap.put(entNum, entityMetadata);
            PermCommonUtil.saveToPermEnt(curTime, currUserId, entMetMap, upgradeStrategy, appGroup);
        } catch (Exception e) {
            // 不影响正常元数据更新
            logger.error("PermMetadataWriterFacadeImpl_saveToPermEnt_error, entNum:{}", entNum, e);
        }
    }

    /**
     * Runs a count query on the basedata route and reads column num from the first row; an empty
     * result gives 0, so the caller never unboxes null.
     */
    private static Integer getCount(String sql) {
        Integer num = DB.query(DBRoute.basedata, sql, rs ->{
            if (rs.next()) {
                return rs.getInt("num");
            }
            return 0;
        });
        return num;
    }

}
