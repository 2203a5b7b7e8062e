/*
 * Compresses text to GZIP bytes carried as Base64 and reverses it, both in UTF-8, and turns
 * objects into JSON text with fastjson.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;

/**
 * 字符串工具
 */
public class StrUtil {

    /**
     * 压缩文本（GZIP 后 Base64），用于日志差异内容、快照等存储
     */
    public static String compress(String text) {
        if (text == null || text.isEmpty()) {
            // Null and empty text come back unchanged, so uncompress returns them unchanged as
            // well.
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIP stream must be closed before reading the bytes, since closing writes the
        // trailer; reading inside the try would give a truncated stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O errors are wrapped as unchecked exceptions.
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * compress 的逆过程
     */
    public static String uncompress(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which is
        // not wrapped.
        byte[] bytes = Base64.getDecoder().decode(compressed);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes that are not a GZIP stream raise an IOException, which is rethrown as
            // IllegalStateException.
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 对象的 JSON 文本，用于日志
     */
    public static String fast2JsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
