package com.taltara.common.libs.s3;

import java.io.InputStream;

/**
 * A stored object read back: its content, stored size in bytes, the name the caller gave, the
 * content type and the MD5 as hex. The caller must close the input stream.
 */
public class FileStream {

    protected InputStream inputStream;
    protected long contentLength;
    protected String originalFilename;
    protected String contentType;
    protected String md5;

    public FileStream(InputStream inputStream, long contentLength, String originalFilename, String contentType, String md5) {
        this.inputStream = inputStream;
        this.contentLength = contentLength;
        this.originalFilename = originalFilename;
        this.contentType = contentType;
        this.md5 = md5;
    }

    public FileStream(InputStream inputStream, long contentLength, String contentType, String md5) {
        this(inputStream, contentLength, null, contentType, md5);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMd5() {
        return md5;
    }

}
