/*
 * Tests the user direct-permission service over PermData's example data: reading grants, forbids
 * and field rights of a user, governance limits on who may read, copying a user's permissions,
 * assigning and unassigning by request, and the import, after-save and after-delete hooks. Each
 * test reloads the data, which sets the current user to 1. Tests that need another caller switch
 * the request context's user before calling the service.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserDirectPermServiceTest {

    /**
     * Permission item id stored in the example rows and in the expected key strings.
     */
    private static final String VIEW = "47150e89000000ac";

    /**
     * JUnit builds a new test instance per test, so each test gets its own service object; the
     * nested classes use the enclosing one.
     */
    private final UserDirectPermService service = new UserDirectPermService();

    @BeforeEach
    void data() {
        PermData.load();
    }

    /**
     * Builds the minimal request the read and copy calls take: only the target user id is set.
     */
    private static UserDirectPermReq user(long userId) {
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(userId);
        return req;
    }

    @Nested
    class Read {

        /**
         * Collectors.toMap would throw on a repeated dimension id, so the test also requires one
         * entry per dimension object.
         */
        @Test
        void grantsAndForbidsComeByDimensionObjectWithTheirNames() {
            List<UserFuncPerm> perms = service.getUserFunctionPerm(user(7)).getFuncPerms();
            Map<Long, Set<String>> byDim = perms.stream().collect(Collectors.toMap(UserFuncPerm::getDimId,
                    p -> p.getFuncPermSet().stream().map(PermItem::getPermItemName).collect(Collectors.toSet())));
            // User 7 holds View on org 100 and Modify on org 200.
            assertEquals(Map.of(100L, Set.of("View"), 200L, Set.of("Modify")), byDim);
            // User 7's forbid sits on org 102.
            assertEquals(102L, service.getUserDisFunctionPerm(user(7)).getFuncPerms().get(0).getDimId());
            assertEquals(Set.of("price", "name"), service.getUserFieldPerm(user(7)).getFieldPerms().get(0).getFieldPermSet().stream()
                    .map(f -> f.getFieldName()).collect(Collectors.toSet()));
        }

        /**
         * The current user decides what may be read: user 8 governs user 7 but not user 9, and
         * user 9 governs nobody.
         */
        @Test
        void anAdministratorReadsOnlyTheUsersHeGoverns() {
            RequestContext.get().setUserId("8");
            assertEquals(2, service.getUserFunctionPerm(user(7)).getFuncPerms().size());
            // The refusal for a user outside the caller's governance comes as a RuntimeException
            // with this message.
            assertEquals("该用户不在您的人员管辖范围内。", assertThrows(RuntimeException.class,
                    () -> service.getUserFunctionPerm(user(9))).getMessage());
            RequestContext.get().setUserId("9");
            assertThrows(KDBizException.class, () -> service.getUserFunctionPerm(user(7)));
        }

        @Test
        void allDirectPermissionsComeInOneResponse() {
            // One call fills every list: two grants, one forbid, one field row and no data rule
            // rows for user 7.
            GetUserAllPermResp all = service.getUserAllPerm(user(7));
            assertEquals(2, all.getFuncPerms().size());
            assertEquals(1, all.getDisFuncPerms().size());
            assertEquals(1, all.getFieldPerms().size());
            assertTrue(all.getDrPerms().isEmpty());
        }

        /**
         * Rows are selected by user and permission item numbers rather than ids; return type 1
         * asks for the map keyed by "user|app|entity|item|dim type|dim id".
         */
        @Test
        void storedRowsAreFoundByNumbers() {
            GetUserFuncDimReq req = new GetUserFuncDimReq();
            req.setReturnType(1);
            req.setUserNumberSet(Set.of("u7"));
            req.setPermItemNumSet(Set.of("view"));
            Map<String, UserFuncDim> rows = UserDirectPermService.getUserFuncDimMap(req);
            assertEquals(Set.of("7|APP1|bd_material|" + VIEW + "|bos_org|100"), rows.keySet());
        }
    }

    @Nested
    class Copy {

        /**
         * Sets both copy flags from one argument, so false means nothing is chosen to copy.
         */
        private UserPermCopyReq copy(List<Long> targets, boolean userPerm) {
            UserPermCopyReq req = new UserPermCopyReq();
            req.setSourceUserId(7L);
            req.setTargetUserIds(targets);
            req.setCopyUserPerm(userPerm);
            req.setCopyDisFuncPerm(userPerm);
            return req;
        }

        @Test
        void theTargetGetsTheSourcesGrantsAndForbids() {
            // After copying, user 9 reads the same two grants and the forbid on org 102 that user
            // 7 has.
            assertTrue(service.copyUserPerm(copy(List.of(9L), true)).isOk());
            assertEquals(2, service.getUserFunctionPerm(user(9)).getFuncPerms().size());
            assertEquals(102L, service.getUserDisFunctionPerm(user(9)).getFuncPerms().get(0).getDimId());
        }

        @Test
        void tooManyTargetsOrNothingToCopyIsRefused() {
            // Eleven targets, ids 10 through 20, one more than the ten the message allows.
            List<Long> eleven = new ArrayList<>();
            for (long i = 10; i < 21; i++) {
                eleven.add(i);
            }
            assertEquals("目标用户数量不可超过10。", assertThrows(RuntimeException.class,
                    () -> service.copyUserPerm(copy(eleven, true))).getMessage());
            // Both copy flags false is refused before anything is written.
            assertEquals("请选择需要复制的权限。", assertThrows(RuntimeException.class,
                    () -> service.copyUserPerm(copy(List.of(9L), false))).getMessage());
        }
    }

    @Nested
    class Assign {

        /**
         * Builds one request for user 9 on org 200 without subordinates; add puts the item on the
         * add list, otherwise it goes on the delete list.
         */
        private UserDirectAssignReq assign(boolean add) {
            DimFuncPermReq perm = new DimFuncPermReq();
            perm.setDimId(200L);
            perm.setAppId("APP1");
            perm.setEntityNumber("bd_material");
            perm.setPermItemId("4715a0df000000ac");
            perm.setIncludeSub(false);
            UserDirectAssignPermReq one = new UserDirectAssignPermReq();
            one.setUserId(9L);
            one.setDimType("bos_org");
            if (add) {
                one.setAddList(List.of(perm));
            } else {
                one.setDelList(List.of(perm));
            }
            UserDirectAssignReq req = new UserDirectAssignReq();
            req.setReqList(List.of(one));
            // Skipping the caller's own function-permission check lets the request pass under the
            // current user 1.
            req.setSkipCheckFunPermission(true);
            return req;
        }

        @Test
        void anAssignedPermissionIsHeldUntilItIsUnassigned() {
            assertTrue(UserDirectPermService.userDirectAssignPerm(assign(true)).isOk());
            // The function check in view "15" returns 1 once the item is assigned and 0 after it
            // is removed.
            assertEquals(1, FunctionPermission.check(9, "15", "DIM_ORG", 200, "APP1", "bd_material", "4715a0df000000ac"));
            assertTrue(UserDirectPermService.userDirectAssignPerm(assign(false)).isOk());
            assertEquals(0, FunctionPermission.check(9, "15", "DIM_ORG", 200, "APP1", "bd_material", "4715a0df000000ac"));
        }
    }

    @Nested
    class Hooks {

        /**
         * Builds one import row whose line number keys the check's result maps; only the user and
         * item numbers vary.
         */
        private UserDirectPermImportBean row(int line, String userNumber, String permItemNumber) {
            UserDirectPermImportBean bean = new UserDirectPermImportBean();
            bean.setLineNum(line);
            bean.setNumber("r" + line);
            bean.setUserNumber(userNumber);
            bean.setDimType("bos_org");
            bean.setDimNum("WEST");
            bean.setDimTypeBig("DIM_ORG");
            bean.setIncludeSub(false);
            bean.setAppNumber("app1");
            bean.setEntityNumber("bd_material");
            bean.setPermItemNumber(permItemNumber);
            return bean;
        }

        /**
         * Row 1 passes; row 2 names a user number that does not exist; row 3 repeats data already
         * stored. One failed row makes the whole check fail.
         */
        @Test
        void importRowsFailOnTheirOwnMistakesAndOnDuplicates() {
            PermBeforeSaveCheckReq<UserDirectPermImportBean> req = new PermBeforeSaveCheckReq<>();
            req.setEnumsImportType(EnumsImportType.NEW);
            req.setCheckNeedParamMap(new HashMap<>());
            req.setNeedCheckBeanList(List.of(row(1, "u8", "view"), row(2, "nobody", "view"), row(3, "u7", "modify")));
            PermCheckResp resp = service.beforeSaveCheck(req);
            assertFalse(resp.isPass());
            assertEquals(Set.of(1), resp.getPassedMap().keySet());
            assertEquals(List.of("工号“nobody”不存在。"), resp.getFailedErrorMap().get(2));
            assertEquals(List.of("数据已存在。"), resp.getFailedErrorMap().get(3));
        }

        /**
         * Turns on the permission log and empties the log table so the count below is exact; user
         * 8 also gets a shown-form row that the save must drop.
         */
        @Test
        void aSaveIsLoggedPerUserWhenThePermissionLogIsOnAndDropsTheUsersShownForms() {
            DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enablepermlog', 'true')");
            DB.execute(DBRoute.basedata, "delete from t_bd_log");
            DB.execute(DBRoute.permission, "insert into t_perm_userformshow (fuserid, fappid, fentitynum) values (8, 'APP1', 'bd_material')");
            UserFuncDim added = new UserFuncDim();
            added.setUserId(8L);
            added.setAppId("APP1");
            added.setEntityNumber("bd_material");
            added.setPermItemId(VIEW);
            added.setDimType("bos_org");
            added.setDimId(200L);
            added.setIncludeSub(false);
            UserDirectPermAfterSaveReq req = new UserDirectPermAfterSaveReq();
            req.setAddUserUFDMap(Map.of(8L, Set.of(added)));
            PermLogReq log = new PermLogReq();
            log.setFormIdentity("perm_userpermdetail");
            log.setAppId("APP1");
            log.setOp("save");
            req.setPermLogReq(log);
            assertTrue(service.afterMainEntitySave(req).isOk());
            // One perm log row for the one user in the add map.
            assertEquals(1, PermData.count("select count(*) from t_bd_log where flogtype = 'perm'"));
            assertEquals(0, PermData.count("select count(*) from t_perm_userformshow where fuserid = 8"));
        }

        /**
         * Deleting user 7's VIEW row at org 101 is expected to take all of user 7's field rule
         * rows with it.
         */
        @Test
        void deletingTheLastFunctionRowDropsTheFieldRulesOfThatObject() {
            UserFuncDim deleted = new UserFuncDim();
            deleted.setUserId(7L);
            deleted.setAppId("APP1");
            deleted.setEntityNumber("bd_material");
            deleted.setPermItemId(VIEW);
            deleted.setDimType("bos_org");
            deleted.setDimId(101L);
            deleted.setIncludeSub(true);
            UserDirectPermAfterDelReq req = new UserDirectPermAfterDelReq();
            req.setDelUserUFDMap(Map.of(7L, Set.of(deleted)));
            assertTrue(service.afterDel(req).isOk());
            assertEquals(0, PermData.count("select count(*) from t_perm_userfieldperm where fuserid = 7"));
        }
    }
}
