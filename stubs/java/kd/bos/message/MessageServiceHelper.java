/*
 * Stand-in for the host platform: the message center. A message sent is kept in the host table
 * t_msg_message (title, content, receivers, time) and printed, so that a run can read it.
 */
package kd.bos.message;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessageServiceHelper {

    public static void sendMessage(String title, String content, List<Long> receiverIds) {
        DB.update(DBRoute.basedata, "INSERT INTO t_msg_message (fid, ftitle, fcontent, freceivers, fsendtime) VALUES (?, ?, ?, ?, ?)",
                new Object[]{DB.genLongId("t_msg_message"), title, content, receiverIds.toString(),
                        new Timestamp(System.currentTimeMillis())});
        System.out.println("message to " + receiverIds + ": " + title + (content == null ? "" : " - " + content));
    }
}
