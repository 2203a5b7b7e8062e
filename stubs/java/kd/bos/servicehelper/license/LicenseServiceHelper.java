/*
 * Stand-in for the host platform: the licence server. It always refuses: no licence group is
 * granted to anyone, and the refusal is logged.
 */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {

    private static final Log log = LogFactory.getLog(LicenseServiceHelper.class);

    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appIdToEntityNumbers) {
        log.warn("licence server stand-in: refused licence groups for users " + userIds + " on " + appIdToEntityNumbers);
        return false;
    }

    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appIdToEntityNumbers) {
        log.warn("licence server stand-in: refused licence groups for user " + userId + " on " + appIdToEntityNumbers);
        return false;
    }
}
