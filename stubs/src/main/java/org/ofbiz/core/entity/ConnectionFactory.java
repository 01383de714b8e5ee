// Jira stand-in: ofbiz's connection factory; hands out connections to the stand-in's H2 database.
package org.ofbiz.core.entity;

import java.sql.Connection;
import java.sql.SQLException;
import standin.Host;

public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    /** A connection to the stand-in's database (there is one helper). */
    public static Connection getConnection(String helperName) throws SQLException, GenericEntityException {
        return Host.get().db.connection();
    }
}
