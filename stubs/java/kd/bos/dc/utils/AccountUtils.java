/*
 * Stand-in for the host platform: account look-ups of the management center. Every tenant's data
 * center is the runner's one database.
 */
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.host.Database;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    /** JDBC settings of the account's database: url, user, password. */
    public static Properties getTenantDBInfo(Account account) {
        Properties properties = new Properties();
        properties.setProperty("url", Database.url());
        properties.setProperty("user", "sa");
        properties.setProperty("password", "");
        return properties;
    }
}
