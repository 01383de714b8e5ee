// The Jira stand-in's database: one H2 file under the data folder. It holds the plug-ins' ActiveObjects
// tables and the host's own tables; TransactionTemplate runs the callback as it is.
package standin;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import net.java.ao.EntityManager;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class Db implements TransactionTemplate {
    public final String url;

    Db(File dataDir) throws SQLException {
        this.url = "jdbc:h2:file:" + new File(dataDir, "jira").getAbsolutePath() + ";DB_CLOSE_DELAY=-1";
        update("create table if not exists standin_property (entity varchar(255), name varchar(255), val varchar, primary key (entity, name))");
    }

    public Connection connection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    public int update(String sql, Object... params) throws SQLException {
        try (Connection c = connection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            return s.executeUpdate();
        }
    }

    public List<Object[]> query(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Connection c = connection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                int n = r.getMetaData().getColumnCount();
                while (r.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = r.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A stored text value of the host (plug-in settings, user properties, ...), or null. */
    public String property(String entity, String name) {
        try {
            List<Object[]> rows = query("select val from standin_property where entity = ? and name = ?", entity, name);
            return rows.isEmpty() ? null : (String) rows.get(0)[0];
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProperty(String entity, String name, String value) {
        try {
            update("delete from standin_property where entity = ? and name = ?", entity, name);
            if (value != null) {
                update("insert into standin_property (entity, name, val) values (?, ?, ?)", entity, name, value);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> propertyNames(String entity) {
        List<String> names = new ArrayList<String>();
        try {
            for (Object[] row : query("select name from standin_property where entity = ? order by name", entity)) {
                names.add((String) row[0]);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** An ActiveObjects entity manager whose tables are named AO_<hash of the plug-in key>_<ENTITY>, as in Jira. */
    EntityManager entityManager(String pluginKey) {
        final String prefix = "AO_" + hash(pluginKey) + "_";
        return EntityManagerBuilder.url(url).username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .schemaConfiguration(new SchemaConfiguration() {
                    public boolean shouldManageTable(String table, boolean caseSensitive) {
                        return table.toUpperCase().startsWith(prefix);
                    }
                })
                .build();
    }

    static String hash(String pluginKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, digest));
            return hex.substring(hex.length() - 6).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        // No transaction is opened here, so nothing rolls back on failure, unlike SAL's
        // TransactionTemplate, which runs the callback in one transaction.
        return action.doInTransaction();
    }
}
