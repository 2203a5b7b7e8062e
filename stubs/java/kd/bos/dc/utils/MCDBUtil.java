/*
 * Stand-in for the host platform: plain JDBC connections to an account's database.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class MCDBUtil {

    public static Connection getConnection(Account account, Properties properties) throws Exception {
        return DriverManager.getConnection(properties.getProperty("url"), properties);
    }
}
