/*
 * Stand-in for the host platform: the id service, drawing on the database's id sequence.
 */
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    public static long[] genLongIds(int count) {
        return DB.genLongIds("ID", count);
    }
}
