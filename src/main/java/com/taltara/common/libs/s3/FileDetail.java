/*
 * Holds what is known about one stored object: its bucket, its key as a Path, its byte length, its
 * MD5 text, the name the caller gave it and its media type. S3Service builds these after an
 * upload, and DumpFileDetail extends the record with a row count.
 */
package com.taltara.common.libs.s3;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.util.MimeType;

public class FileDetail {

    protected String bucket;
    protected Path path;
    protected long contentLength;
    protected String md5;
    protected String originalFilename;
    protected MimeType contentType;

    public FileDetail(String bucket, String path, long contentLength, String md5, String originalFilename, String contentType) {
        this.bucket = bucket;
        this.path = new File(path).toPath();
        this.contentLength = contentLength;
        this.md5 = md5;
        this.originalFilename = originalFilename;
        // MimeType.valueOf parses the text, so a malformed content type fails here with Spring's
        // InvalidMimeTypeException rather than later.
        this.contentType = MimeType.valueOf(contentType);
    }

    public String getBucket() {
        return bucket;
    }

    public Path getPath() {
        return path;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getMd5() {
        return md5;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public MimeType getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
