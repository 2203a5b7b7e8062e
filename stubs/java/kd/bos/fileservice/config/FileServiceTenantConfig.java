/*
 * Stand-in for the host platform: the file service's tenant settings, read from the system
 * properties named below, else their defaults (temp dir: none; survival of temp files: 10 minutes,
 * in milliseconds).
 */
package kd.bos.fileservice.config;

public enum FileServiceTenantConfig {
    FILE_SECURITY_TEMP_FILE_DIR("fileserver.security.tempdir", ""),
    FILE_SECURITY_DECRYPT_SURVIVAL("fileserver.security.survival", "600000");

    private final String key;
    private final String defaultValue;

    FileServiceTenantConfig(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getStringTenant() {
        return System.getProperty(key, defaultValue);
    }

    public long getLongTenant() {
        return Long.parseLong(getStringTenant());
    }
}
