/*
 * Stand-in for the host platform: the stream a file cipher gives back to the file service, with
 * its size when known (-1 otherwise).
 */
package kd.bos.fileservice.encrypter;

import java.io.InputStream;

public class StreamCipherResult {

    private final InputStream inputStream;
    private final long size;

    public StreamCipherResult(InputStream inputStream, long size) {
        this.inputStream = inputStream;
        this.size = size;
    }

    public StreamCipherResult(InputStream inputStream) {
        this(inputStream, -1);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getSize() {
        return size;
    }
}
