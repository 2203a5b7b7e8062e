/*
 * Stand-in for the host platform: the handle of a transaction scope. Closing the handle that
 * started the transaction commits it, or rolls it back when any handle of it was marked.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.owner = null;
        this.connection = connection;
    }

    TXHandle(TXHandle owner) {
        this.owner = owner;
        this.connection = owner.connection;
    }

    Connection connection() {
        return connection;
    }

    boolean isOwner() {
        return owner == null;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is gone already
            }
        }
    }
}
