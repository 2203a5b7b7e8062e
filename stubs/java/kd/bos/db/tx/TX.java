/*
 * Stand-in for the host platform: transaction scopes bound to the current thread. DB calls made
 * inside a scope run on its connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Database;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = SCOPES.get().peek();
        if (current == null) {
            return requiresNew();
        }
        TXHandle joined = new TXHandle(current.isOwner() ? current : ownerOf(current));
        SCOPES.get().push(joined);
        return joined;
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = Database.open();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            SCOPES.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TXHandle ownerOf(TXHandle joined) {
        for (TXHandle handle : SCOPES.get()) {
            if (handle.isOwner() && handle.connection() == joined.connection()) {
                return handle;
            }
        }
        throw new IllegalStateException("transaction scope without owner");
    }

    /** The connection of the innermost open scope of this thread, or null outside one. */
    public static Connection current() {
        TXHandle handle = SCOPES.get().peek();
        return handle == null ? null : handle.connection();
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
