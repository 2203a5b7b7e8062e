package kd.bos.permission.cache.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串工具
 */
public class StrUtil {

    // step 5: compress

    /**
     * gzip 压缩后 Base64 编码
     */
    public static String compress(String text) throws IOException {
        if (null == text || text.isEmpty()) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
