/*
 * Tests deploying permission upgrade scripts. Each file is XML holding an id, the number
 * permUpgradePreProcess, a modifyVersion and a JSON array of upgrade requests. Deploy handles
 * files in order and applies each request in turn. It records a finished file's id, version and
 * name in t_perm_upgradedetail, and skips a file whose id or version is already recorded. A
 * failing file stops the deploy, and neither it nor any later file is recorded. Before each test
 * the role permission rows are reset to three known rows.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.permission.TestDb.clear;
import static kd.bos.permission.TestDb.rows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;

class PermUpgradeServiceTest {

    /**
     * The list entry reads [entity, existing item, entity, item to add]: every holder of pur_order
     * VIEW also gets pur_order PRINT.
     */
    private static final String APPEND_PRINT = "{\"enumsPermUpgradeType\":\"APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM\","
            + "\"paramMap\":{\"needAppendPermList\":[[\"pur_order\",\"VIEW\",\"pur_order\",\"PRINT\"]]}}";

    @BeforeEach
    void clean() {
        clear("t_perm_upgradedetail", "t_perm_rolepermdetial", "t_perm_adminschemeentry", "t_perm_adminschemedetail");
        // R1 and R2 hold VIEW in different apps, and R3 holds only EDIT. This shows both the
        // matching and the app the new item lands in.
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) "
                + "values ('R1', 'APP1', 'pur_order', 'VIEW'), ('R2', 'APP2', 'pur_order', 'VIEW'), ('R3', 'APP1', 'pur_order', 'EDIT')");
    }

    /**
     * A null id leaves out the <id> element. With no requests the data is "[]".
     */
    private static MetadataDeployFile file(String name, Object id, long modifyVersion, String... requests) {
        MetadataDeployFile file = new MetadataDeployFile();
        file.setFileName(name);
        file.setContent("<permUpgradeMetaXml>" + (id == null ? "" : "<id>" + id + "</id>")
                + "<number>permUpgradePreProcess</number><modifyVersion>" + modifyVersion + "</modifyVersion><data>["
                + String.join(",", requests) + "]</data></permUpgradeMetaXml>");
        return file;
    }

    private static MetadataDeployResult deploy(MetadataDeployFile... files) {
        return new PermUpgradeService().deploy(List.of(files));
    }

    /**
     * Each row becomes "role:app:item", sorted so the lists compare in a fixed order.
     */
    private static List<String> rolePerms() {
        return rows("select froleid || ':' || fbizappid || ':' || fpermitemid from t_perm_rolepermdetial order by 1");
    }

    @Test
    void deployAppliesAScriptOnceAndRecordsIt() {
        MetadataDeployResult result = deploy(file("a.xml", 1, 11, APPEND_PRINT));

        assertTrue(result.isSuccess());
        // each role holding VIEW gets PRINT in the app it holds VIEW in
        assertEquals(List.of("R1:APP1:PRINT", "R1:APP1:VIEW", "R2:APP2:PRINT", "R2:APP2:VIEW", "R3:APP1:EDIT"), rolePerms());
        // The record holds id 1, modifyVersion 11 and the file name.
        assertEquals(List.of("1:11:a.xml"), rows("select fid || ':' || fmodifyversion || ':' || ffilename from t_perm_upgradedetail"));

        DB.execute(DBRoute.permission, "delete from t_perm_rolepermdetial where fpermitemid = 'PRINT'");
        // The same id and version are already recorded, so the removed PRINT rows are not added
        // again.
        assertTrue(deploy(file("a.xml", 1, 11, APPEND_PRINT)).isSuccess());
        assertEquals(List.of("R1:APP1:VIEW", "R2:APP2:VIEW", "R3:APP1:EDIT"), rolePerms());
    }

    @Test
    void aRecordedIdOrModifyVersionSkipsTheFile() {
        // Only the id and version are seeded; that is enough to skip both files below.
        DB.execute(DBRoute.basedata, "insert into t_perm_upgradedetail (fid, fmodifyversion) values (1, 11)");

        // b.xml has a new id but the recorded version 11, and c.xml has a new version but the
        // recorded id 1. Both are skipped, and the deploy still succeeds.
        assertTrue(deploy(file("b.xml", 2, 11, APPEND_PRINT), file("c.xml", 1, 12, APPEND_PRINT)).isSuccess());

        assertEquals(List.of("R1:APP1:VIEW", "R2:APP2:VIEW", "R3:APP1:EDIT"), rolePerms());
        assertEquals(List.of("1"), rows("select fid from t_perm_upgradedetail"));
    }

    @Test
    void filesRunInOrderAndAFailureStopsTheRestUnrecorded() {
        String illegal = "{\"enumsPermUpgradeType\":\"NO_SUCH_TYPE\",\"paramMap\":{}}";
        // The same append, but with EDIT as the item to match, so only R3 gains PRINT.
        String appendToEdit = APPEND_PRINT.replace("VIEW", "EDIT");

        MetadataDeployResult result = deploy(file("a.xml", 1, 11, APPEND_PRINT),
                file("b.xml", 2, 12, appendToEdit, illegal), file("c.xml", 3, 13, appendToEdit));

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("fileName=b.xml"), result.getErrorInfo());
        // b.xml's first request ran before its illegal one; c.xml never ran
        assertEquals(List.of("R1:APP1:PRINT", "R1:APP1:VIEW", "R2:APP2:PRINT", "R2:APP2:VIEW", "R3:APP1:EDIT", "R3:APP1:PRINT"),
                rolePerms());
        // Only a.xml is recorded. b.xml's first request is not undone, and b.xml is not recorded
        // either.
        assertEquals(List.of("1"), rows("select fid from t_perm_upgradedetail"));
    }

    @Test
    void malformedScriptsFailAndEmptyOnesStayUnrecorded() {
        MetadataDeployFile blank = file("blank.xml", 1, 1);
        blank.setContent(" ");
        MetadataDeployFile doctype = file("doctype.xml", 1, 1);
        // A DOCTYPE that declares an entity is put ahead of the script, and the deploy refuses it.
        doctype.setContent("<!DOCTYPE x [<!ENTITY e \"v\">]>" + doctype.getContent());
        MetadataDeployFile otherNumber = file("other.xml", 1, 1);
        // Any number other than permUpgradePreProcess gives the unrecognised-content error.
        otherNumber.setContent(otherNumber.getContent().replace(">permUpgradePreProcess<", ">other<"));

        assertTrue(deploy(blank).getErrorInfo().contains("文件内容为空，fileName=blank.xml"));
        assertFalse(deploy(doctype).isSuccess());
        assertTrue(deploy(otherNumber).getErrorInfo().contains("未识别的文件内容，fileName=other.xml"));
        assertTrue(deploy(file("noid.xml", null, 1)).getErrorInfo().contains("非法的id或modifyVersion"));
        // A modifyVersion of 0 is refused just like a missing id.
        assertTrue(deploy(file("v0.xml", 1, 0)).getErrorInfo().contains("非法的id或modifyVersion"));
        // This type needs needAppendPermList. The error names the type in the form shown.
        assertTrue(deploy(file("nolist.xml", 1, 1, "{\"enumsPermUpgradeType\":\"APPENDPERMITEM_APP2ORIAPP\",\"paramMap\":{}}"))
                .getErrorInfo().contains("enumsPermUpgradeType=2"));
        // A well-formed file with an empty request array succeeds.
        assertTrue(deploy(file("empty.xml", 1, 1)).isSuccess());

        // Not one file in this test is recorded, the empty successful one included.
        assertEquals(List.of(), rows("select fid from t_perm_upgradedetail"));
    }

    @Test
    void adminAppendKeepsRowsOfThreeForEntriesOfSplitSchemes() {
        // scheme 1 has two admin types; scheme 2 is one big admin
        DB.execute(DBRoute.permission, "insert into t_perm_adminschemeentry (fentryid, fid, fadmintype) values "
                + "(11, 1, 100), (12, 1, 200), (21, 2, 100)");
        // One entry has three parts and one has two. justPreSet3Power is false.
        String byAdmin = "{\"enumsPermUpgradeType\":\"APPENDPERMITEM_BYADMIN\",\"paramMap\":{\"justPreSet3Power\":false,"
                + "\"needAppendPermList\":[[\"APP1\",\"pur_order\",\"VIEW\"],[\"APP1\",\"pur_order\"]]}}";

        assertTrue(deploy(file("admin.xml", 1, 1, byAdmin)).isSuccess());

        // Only the three-part entry produces rows, and only for entries 11 and 12 of the split
        // scheme 1. Entry 21 of scheme 2 gets none.
        assertEquals(List.of("11:APP1:pur_order:VIEW", "12:APP1:pur_order:VIEW"), rows("select fentryid || ':' || fbizappid "
                + "|| ':' || fentitynum || ':' || fpermitemid from t_perm_adminschemedetail order by 1"));
    }
}
