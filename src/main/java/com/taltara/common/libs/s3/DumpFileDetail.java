/*
 * Extends the stored-file record with a row count. build lifts an existing FileDetail into one by
 * copying each of its fields and adding the count.
 */
package com.taltara.common.libs.s3;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DumpFileDetail extends FileDetail {

    protected long numberOfRows;
    
    public DumpFileDetail(String bucket, String path, long contentLength, long numberOfRows, String md5, String originalFilename, String contentType) {
        super(bucket, path, contentLength, md5, originalFilename, contentType);
        this.numberOfRows = numberOfRows;
    }
    
    /**
     * Path and content type are turned back into strings because the parent constructor parses
     * them again, so a path of "a/b.csv" comes out as an equal Path.
     */
    public static DumpFileDetail build(FileDetail fileDetail, long numberOfRows) {
        return new DumpFileDetail(fileDetail.getBucket(), fileDetail.getPath().toString(), fileDetail.getContentLength(),
                numberOfRows, fileDetail.getMd5(), fileDetail.getOriginalFilename(), fileDetail.getContentType().toString());
    }
    
    public long getNumberOfRows() {
        return numberOfRows;
    }
    
    public void setNumberOfRows(long numberOfRows) {
        this.numberOfRows = numberOfRows;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
