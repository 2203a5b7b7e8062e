/*
 * Orders dot-separated numeric versions segment by segment, treating missing segments as zero, so
 * "1.2" equals "1.2.0" and "1.10" sorts after "1.9".
 */
package kd.bos.permission.util;

import java.util.Comparator;

public class SchemeVersionComparator implements Comparator<String> {

    @Override
    public int compare(String version1, String version2) {
        String[] v1Splits = version1.split("\\.");
        String[] v2Splits = version2.split("\\.");
        int maxLength = Math.max(v1Splits.length, v2Splits.length);
        for (int i = 0; i < maxLength; i++){
            // A non-numeric segment makes Integer.parseInt throw NumberFormatException.
            int v1Split = i < v1Splits.length ? Integer.parseInt(v1Splits[i]) : 0;
            int v2Split = i < v2Splits.length? Integer.parseInt(v2Splits[i]) : 0;
            if (v1Split != v2Split){
                return v1Split - v2Split;
            }
        }
        return 0;
    }
}
