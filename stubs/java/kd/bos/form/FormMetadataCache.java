/*
 * Stand-in for the host platform: form configurations from the form designs (t_meta_entitydesign,
 * names in t_meta_entitydesign_l); a form's entity is the entity of the same number; null for an
 * unknown form.
 */
package kd.bos.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNumber) {
        return DB.query(DBRoute.meta, "SELECT d.fnumber, l.fname FROM t_meta_entitydesign d LEFT JOIN t_meta_entitydesign_l l"
                + " ON l.fid = d.fid AND l.flocaleid = ? WHERE d.fnumber = ?",
                new Object[]{RequestContext.get().getLang().name(), formNumber},
                rs -> rs.next() ? new FormConfig(rs.getString(1), new LocaleString(rs.getString(2))) : null);
    }
}
