/*
 * Stand-in for the host platform: the configuration center's paths. The root is the path part of
 * the configUrl setting ("host:port/root" gives "/root/"), or "/" without one.
 */
package kd.bos.zk;

public class ZKFactory {

    public static String getZkRootPath(String url) {
        if (url == null || url.indexOf('/') < 0) {
            return "/";
        }
        String root = url.substring(url.indexOf('/')).split("\\?")[0];
        return root.endsWith("/") ? root : root + "/";
    }
}
