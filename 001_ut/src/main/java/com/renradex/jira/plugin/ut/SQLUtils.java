/*
 * Helpers for raw SQL against Jira's database. SqlTableData gets a connection through the entity
 * engine's "default" group helper, runs one query and returns the first column of every row as
 * strings. sqlAuthor builds a fragment filtering on cg.AUTHOR, so the query it is appended to must
 * name a table cg and already hold a WHERE clause for the leading "and".
 */
package com.renradex.jira.plugin.ut;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLUtils {
    private static final Logger logger = LoggerFactory.getLogger(SQLUtils.class);

    public static List<String> SqlTableData(String sqlString)throws SQLException, GenericEntityException{
        List<String> rows = new ArrayList<String>();
        DelegatorInterface delegator = ComponentAccessor.getComponentOfType(DelegatorInterface.class);
        String helperName = delegator.getGroupHelperName("default");
        // Try-with-resources closes the result set, statement and connection even when the query
        // fails. A SQLException is logged with the query text and rethrown to the caller.
        try(Connection connection = ConnectionFactory.getConnection(helperName);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sqlString)){
            while (rs.next()) {rows.add(rs.getString(1));}
        }
        catch (SQLException e) {
            logger.error("[PAP.SQLUtils.SqlTableData] SQL EXCEPTION:"+sqlString);
            e.printStackTrace();
            throw e;
        }
        return rows;
    }

    public static String sqlAuthor(String strAuthor){
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String currentUserId = currentUser.getKey();
        String sqlAuthor = "";
        // "*" yields an empty fragment, meaning no author filter. "currentUser" compares against
        // the logged-in user's key with single quotes doubled. Any other text is lower-cased and
        // handed to CharUtils.split to fill the IN list.
        if(!strAuthor.equals("*")){
            if(strAuthor.equals("currentUser")){
                sqlAuthor = " and cg.AUTHOR ='"+ currentUserId.replace("'", "''") +"'";
            }
            else{
                CharUtils charUtils = new CharUtils();
                sqlAuthor = " and cg.AUTHOR in ("+charUtils.split(strAuthor.toLowerCase())+")";
            }
        }
        return sqlAuthor;
    }
}
