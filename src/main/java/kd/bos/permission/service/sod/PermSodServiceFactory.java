/*
 * Maps an entity type to the built-in segregation-of-duties service that analyses it, and
 * separately loads extension services registered as IPermSodService plugins; both methods return a
 * new list.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.IPermSodService;

/**
 * 职责分离分析服务获取工厂<br>
 *
 */
public class PermSodServiceFactory {

	public static List<IPermSodService> getServices(String entityType, PermSodTaskProgressHandler progressHandler) {
		List<IPermSodService> services = new ArrayList<>(16);
		// A null or unrecognised entity type yields an empty list rather than an error.
		if (entityType == null) {
			return services;
		}

		switch (entityType) {
		case "perm_functionpermquery":
			services.add(new PermSodPermItemService(progressHandler));
			break;
		case "perm_role":
			services.add(new PermSodRoleService(progressHandler));
			break;
		case "perm_busirole":
			services.add(new PermSodBizRoleService(progressHandler));
			break;
		}
		return services;
	}

	public static List<IPermSodService> getExtendServices() {
		List<IPermSodService> services = new ArrayList<>(16);
		// Any failure while loading plugins is ignored and yields an empty list, so callers only
		// see fewer services.
		try {
			// 扩展服务
			PluginProxy<IPermSodService> pluginProxy = PluginProxy.create(IPermSodService.class, "kd.bos.permission.service.sod.IPermSodService");
			List<IPermSodService> extendServices = pluginProxy.getPlugins();
			if (!CollectionUtils.isEmpty(extendServices)) {
				services.addAll(extendServices);
			}
		} catch (Exception ignored) {
		}
		return services;
	}
}
