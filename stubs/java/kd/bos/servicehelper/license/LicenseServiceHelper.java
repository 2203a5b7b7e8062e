/*
 * Stand-in for the host platform: the licence server. It always refuses: no licence group is
 * granted to anyone.
 */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {

    /** Grants nothing and answers false (refused). */
    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appToEntityNumbers) {
        return false;
    }

    /** Grants nothing and answers false (refused). */
    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appIdToEntityNumbers) {
        return false;
    }
}
