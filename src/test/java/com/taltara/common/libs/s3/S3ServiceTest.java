package com.taltara.common.libs.s3;

import com.amazonaws.auth.SdkClock;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.taltara.common.libs.S3MockServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.MimeType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK 1 client reaches S3Mock over HTTPS through the region file and the certificate setting
 * that the pom gives the test JVM.
 */
class S3ServiceTest {

    private static final MimeType CSV = MimeType.valueOf("text/csv");
    // S3Mock keeps the tag value URL-encoded, so a Base64 value ending in '=' would come back with
    // "%3D". A name of 9 bytes has a Base64 form without padding.
    private static final String ORIGINAL_FILENAME = "data1.csv";

    private static S3Service s3Service;

    @TempDir
    static Path tempDir;

    @BeforeAll
    static void startS3Mock() throws Exception {
        S3MockServer.start();
        s3Service = newService(S3MockServer.BUCKET);
    }

    private static S3Service newService(String bucket) {
        return new S3Service(S3Utils.createCredentialsProvider("key", "secret"), "eu-west-1", bucket);
    }

    @Test
    void putFileStoresContentMd5AndNameAndGetFileReadsThemBack() throws IOException {
        byte[] content = "id,name\n1,one\n".getBytes(StandardCharsets.UTF_8);

        FileDetail detail = s3Service.putFile(write(content), "exports", ORIGINAL_FILENAME, CSV);

        assertEquals(S3MockServer.BUCKET, detail.getBucket());
        assertTrue(detail.getPath().toString().matches("exports/[A-Za-z0-9]{32}"), detail.getPath().toString());
        assertEquals(content.length, detail.getContentLength());
        assertEquals(DigestUtils.md5Hex(content), detail.getMd5());
        assertEquals(CSV, detail.getContentType());

        FileStream stream = s3Service.getFile(detail.getPath().toString());
        assertArrayEquals(content, read(stream));
        assertEquals(content.length, stream.getContentLength());
        assertEquals("text/csv", stream.getContentType());
        assertEquals(DigestUtils.md5Hex(content), stream.getMd5());
        assertEquals(ORIGINAL_FILENAME, stream.getOriginalFilename());
    }

    @Test
    void putFileOverMultipartLimitUploadsInPartsAndReadsBackWhole() throws IOException {
        byte[] content = new byte[S3Service.MULTIPART_SIZE_LIMIT + 1];
        new Random(1).nextBytes(content);

        FileDetail detail = s3Service.putFile(write(content), "big", ORIGINAL_FILENAME, CSV);

        assertEquals(DigestUtils.md5Hex(content), detail.getMd5());
        FileStream stream = s3Service.getFile(detail.getPath().toString());
        assertEquals(content.length, stream.getContentLength());
        assertEquals(detail.getMd5(), stream.getMd5());
        assertEquals(ORIGINAL_FILENAME, stream.getOriginalFilename());
        try (InputStream inputStream = stream.getInputStream()) {
            assertEquals(detail.getMd5(), DigestUtils.md5Hex(inputStream));
        }
    }

    @Test
    void putGzippedFileIsReadBackGunzippedWithCallerMd5AndName() throws IOException {
        byte[] content = "gzipped content\n".getBytes(StandardCharsets.UTF_8);
        byte[] gzipped = gzip(content);

        FileDetail detail = s3Service.putGzippedFile(write(gzipped), "gz", ORIGINAL_FILENAME, CSV, DigestUtils.md5Hex(content));

        assertEquals(gzipped.length, detail.getContentLength());
        FileStream stream = s3Service.getFile(detail.getPath().toString());
        assertArrayEquals(content, read(stream));
        assertEquals(DigestUtils.md5Hex(content), stream.getMd5());
        assertEquals(ORIGINAL_FILENAME, stream.getOriginalFilename());
    }

    @Test
    void getFileFromS3UriReadsTheBucketTheUriNames() throws IOException {
        byte[] content = "in the other bucket".getBytes(StandardCharsets.UTF_8);
        FileDetail stored = newService(S3MockServer.OTHER_BUCKET).putFile(write(content), "k", ORIGINAL_FILENAME, CSV);

        FileStream stream = s3Service.getFileFromS3Uri(S3Utils.parseS3Uri("s3://" + S3MockServer.OTHER_BUCKET + "/" + stored.getPath()));

        assertArrayEquals(content, read(stream));
        assertNull(stream.getOriginalFilename());
    }

    @Test
    void multipartUploadWithPartsSentElsewhereIsCompleted() throws IOException {
        String path = "parts/upload.csv";
        byte[] content = "sent elsewhere\n".getBytes(StandardCharsets.UTF_8);
        byte[] gzipped = gzip(content);

        // S3Mock answers an empty body for the tags of an untagged object, which SDK 1 cannot parse.
        Tag tag = new Tag(S3Service.ORIGINAL_FILENAME_TAG, Base64.getEncoder().encodeToString(ORIGINAL_FILENAME.getBytes()));
        InitiateMultipartUploadResult init = s3Service.initMultipartUpload(path, "text/csv", tag);
        PartETag partETag = s3Service.getS3client().uploadPart(new UploadPartRequest()
                .withBucketName(S3MockServer.BUCKET).withKey(path).withUploadId(init.getUploadId())
                .withPartNumber(1).withInputStream(new ByteArrayInputStream(gzipped)).withPartSize(gzipped.length))
                .getPartETag();
        s3Service.completeMultipartUpload(path, init.getUploadId(), List.of(partETag));

        // initMultipartUpload gives every upload the encoding gzip, so getFile gunzips it.
        FileStream stream = s3Service.getFile(path);
        assertArrayEquals(content, read(stream));
        assertEquals(ORIGINAL_FILENAME, stream.getOriginalFilename());
    }

    @Test
    void signedUrlsPointAtTheBucketAndSignUploadIdAndPartNumber() {
        SdkClock clock = new SdkClock.MockClock(new Date(1_700_000_000_000L));
        S3Service service = new S3Service(S3Utils.createCredentialsProvider("AKID", "SECRET"), "eu-west-1", "some-bucket", clock);
        String prefix = "https://some-bucket.s3-eu-west-1.amazonaws.com/dir/file.csv?";

        String upload = service.signS3Upload("dir/file.csv");
        String part = service.signS3MultipartUpload("dir/file.csv", "upload-1", 3);
        String download = service.signS3Download("dir/file.csv");

        for (String url : List.of(upload, part, download)) {
            assertTrue(url.startsWith(prefix), url);
            assertTrue(url.contains("X-Amz-Expires=86400"), url);
            assertTrue(url.contains("X-Amz-Credential=AKID%2F20231114%2Feu-west-1%2Fs3%2Faws4_request"), url);
        }
        assertTrue(part.contains("uploadId=upload-1") && part.contains("partNumber=3"), part);
        assertNotEquals(signature(upload), signature(part));
        assertNotEquals(signature(upload), signature(download));
    }

    @Test
    void dumpFileDetailAddsRowCountToFileDetail() {
        FileDetail detail = new FileDetail("bucket", "dir/key", 10, "md5", "name.csv", "text/csv");

        DumpFileDetail dump = DumpFileDetail.build(detail, 42);

        assertEquals(42, dump.getNumberOfRows());
        assertEquals(detail.getPath(), dump.getPath());
        assertEquals(detail.getContentType(), dump.getContentType());
        assertEquals("md5", dump.getMd5());
        assertEquals("name.csv", dump.getOriginalFilename());
    }

    private static String signature(String url) {
        return url.substring(url.indexOf("X-Amz-Signature="));
    }

    private static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }

    private static File write(byte[] content) throws IOException {
        return Files.write(Files.createTempFile(tempDir, "upload", ".bin"), content).toFile();
    }

    private static byte[] read(FileStream stream) throws IOException {
        try (InputStream inputStream = stream.getInputStream()) {
            return inputStream.readAllBytes();
        }
    }

}
