// The Jira stand-in's ActiveObjects: one per plug-in, backed by a real net.java.ao EntityManager on H2.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.sql.SQLException;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class Ao implements ActiveObjects {
    private final EntityManager manager;

    Ao(EntityManager manager) {
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    void migrate(Class<?>... entities) throws SQLException {
        manager.migrate((Class<? extends RawEntity<?>>[]) entities);
    }

    private static ActiveObjectsException wrap(SQLException e) {
        return new ActiveObjectsException(e);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return manager.find(type);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return manager.find(type, query);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return manager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return manager.create(type, params);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return manager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        try {
            return manager.count(type);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        // The callback runs with no transaction in this stub, so a failure rolls nothing back,
        // unlike ActiveObjects, which runs it inside a database transaction.
        return callback.doInTransaction();
    }
}
