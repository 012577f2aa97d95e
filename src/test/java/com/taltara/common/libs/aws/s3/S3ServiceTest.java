package com.taltara.common.libs.aws.s3;

import com.taltara.common.exception.StartupCheckException;
import com.taltara.common.libs.S3MockServer;
import com.taltara.common.libs.s3.FileDetail;
import com.taltara.common.libs.s3.FileStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.MimeType;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.S3Utilities;
import software.amazon.awssdk.services.s3.model.CompletedPart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3ServiceTest {

    private static final String STARTUP_CHECK_PROPERTY = "can.service.health.startupCheck.enabled";
    private static final MimeType CSV = MimeType.valueOf("text/csv");
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static S3Service s3Service;

    @TempDir
    static Path tempDir;

    @BeforeAll
    static void startS3Mock() throws Exception {
        S3MockServer.start();
        s3Service = newService(S3MockServer.BUCKET);
    }

    static S3Service newService(String bucket) {
        return new S3Service(S3Utils.createCredentialsProvider("key", "secret"), "eu-west-1", bucket,
                S3MockServer.ENDPOINT, true);
    }

    @Configuration
    static class S3Config {
        @Bean
        S3Service s3Service(@Value("${s3.bucket}") String bucket) {
            return newService(bucket);
        }
    }

    private static AnnotationConfigApplicationContext startContext(Map<String, Object> properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(S3Config.class);
        context.refresh();
        return context;
    }

    @Test
    void startupCheckRunsOnlyWhenEnabledAndFailsForMissingBucket() {
        startContext(Map.of("s3.bucket", S3MockServer.BUCKET, STARTUP_CHECK_PROPERTY, "true")).close();
        startContext(Map.of("s3.bucket", "missing-bucket")).close();

        BeanCreationException ex = assertThrows(BeanCreationException.class,
                () -> startContext(Map.of("s3.bucket", "missing-bucket", STARTUP_CHECK_PROPERTY, "true")));
        assertInstanceOf(StartupCheckException.class, ex.getCause());
    }

    @Test
    void putFileStoresContentWithMd5AndGetFileReadsItBack() throws IOException {
        byte[] content = "id,name\n1,one\n".getBytes(StandardCharsets.UTF_8);

        FileDetail detail = s3Service.putFile(write("data.csv", content), "exports", "data.csv", CSV);

        assertEquals(S3MockServer.BUCKET, detail.getBucket());
        assertTrue(detail.getPath().toString().matches("exports/[A-Za-z0-9]{32}"), detail.getPath().toString());
        assertEquals(content.length, detail.getContentLength());
        assertEquals(DigestUtils.md5Hex(content), detail.getMd5());
        assertEquals("data.csv", detail.getOriginalFilename());
        assertEquals(CSV, detail.getContentType());

        FileStream stream = s3Service.getFile(detail.getPath().toString());
        assertArrayEquals(content, read(stream));
        assertEquals(content.length, stream.getContentLength());
        assertEquals("text/csv", stream.getContentType());
        assertEquals(DigestUtils.md5Hex(content), stream.getMd5());
    }

    @Test
    void putFileOverMultipartLimitUploadsInPartsAndReadsBackWhole() throws IOException {
        byte[] content = new byte[S3Service.MULTIPART_SIZE_LIMIT + 1];
        new Random(1).nextBytes(content);

        FileDetail detail = s3Service.putFile(write("big.bin", content), "big", "big.bin", CSV);

        assertEquals(DigestUtils.md5Hex(content), detail.getMd5());
        FileStream stream = s3Service.getFile(detail.getPath().toString());
        // No check of the content type: S3Mock keeps the source's type on a copy, where S3 replaces it.
        assertEquals(content.length, stream.getContentLength());
        assertEquals(detail.getMd5(), stream.getMd5());
        try (InputStream inputStream = stream.getInputStream()) {
            assertEquals(detail.getMd5(), DigestUtils.md5Hex(inputStream));
        }
    }

    @Test
    void putGzippedFileIsReadBackGunzippedWithCallerMd5() throws IOException {
        byte[] content = "gzipped content\n".getBytes(StandardCharsets.UTF_8);
        File gzipped = tempDir.resolve("data.csv.gz").toFile();
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzipped.toPath()))) {
            out.write(content);
        }

        FileDetail detail = s3Service.putGzippedFile(gzipped, "gz", "data.csv.gz", CSV, "caller-md5");

        assertEquals(gzipped.length(), detail.getContentLength());
        FileStream stream = s3Service.getFile(detail.getPath().toString());
        assertArrayEquals(content, read(stream));
        assertEquals("caller-md5", stream.getMd5());
        assertEquals(gzipped.length(), stream.getContentLength());
    }

    @Test
    void getFileInfoGivesSizeAndContentType() throws IOException {
        FileDetail stored = s3Service.putFile(write("info.csv", new byte[]{1, 2, 3}), "info", "info.csv", CSV);

        FileDetail info = s3Service.getFileInfo(stored.getPath().toString());

        assertEquals(3, info.getContentLength());
        assertEquals(CSV, info.getContentType());
        assertNull(info.getMd5());
        assertNull(info.getOriginalFilename());
    }

    @Test
    void getFileFromS3UriReadsTheBucketTheUriNames() throws IOException {
        byte[] content = "in the other bucket".getBytes(StandardCharsets.UTF_8);
        FileDetail stored = newService(S3MockServer.OTHER_BUCKET).putFile(write("one.txt", content), "k", "one.txt", CSV);

        S3Uri s3Uri = S3Utils.parseS3Uri("s3://" + S3MockServer.OTHER_BUCKET + "/" + stored.getPath());
        assertArrayEquals(content, read(s3Service.getFileFromS3Uri(s3Uri)));

        S3Uri withoutKey = S3Utilities.builder().region(Region.EU_WEST_1).build().parseUri(URI.create("s3://other-bucket"));
        assertThrows(IllegalArgumentException.class, () -> s3Service.getFileFromS3Uri(withoutKey));
    }

    @Test
    void signedUrisUploadAndDownloadObjects() throws Exception {
        S3UriSigner signer = s3Service.getS3UriSigner();
        byte[] content = "signed upload".getBytes(StandardCharsets.UTF_8);

        assertEquals(200, send(HttpRequest.newBuilder(signer.signS3Upload("signed/one.txt"))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(content))).statusCode());
        assertArrayEquals(content, download(signer.signS3Download("signed/one.txt")));
    }

    @Test
    void signedPartUrisBuildAMultipartUpload() throws Exception {
        S3UriSigner signer = s3Service.getS3UriSigner();
        String path = "signed/parts.bin";
        byte[] first = new byte[S3Service.PART_SIZE];
        new Random(2).nextBytes(first);
        byte[] second = "last part".getBytes(StandardCharsets.UTF_8);

        String uploadId = s3Service.initMultipartUpload(path, "application/octet-stream").uploadId();
        List<CompletedPart> parts = List.of(uploadPart(signer, path, uploadId, 1, first),
                uploadPart(signer, path, uploadId, 2, second));
        s3Service.completeMultipartUpload(path, uploadId, parts);

        byte[] stored = download(signer.signS3Download(path));
        assertEquals(first.length + second.length, stored.length);
        assertArrayEquals(first, Arrays.copyOfRange(stored, 0, first.length));
        assertArrayEquals(second, Arrays.copyOfRange(stored, first.length, stored.length));
    }

    @Test
    void staticSignS3DownloadSignsTheUriWithTheGivenRegionAndKeys() throws Exception {
        URI uri = S3UriSigner.signS3Download("s3://some-bucket/dir/file.csv", Region.EU_WEST_1, "AKID", "SECRET");

        assertEquals("some-bucket.s3.eu-west-1.amazonaws.com", uri.getHost());
        assertEquals("/dir/file.csv", uri.getPath());
        assertTrue(uri.getQuery().contains("X-Amz-Credential=AKID/"), uri.getQuery());
        assertTrue(uri.getQuery().contains("/eu-west-1/s3/aws4_request"), uri.getQuery());
        assertTrue(uri.getQuery().contains("X-Amz-Expires=86400"), uri.getQuery());
        assertTrue(uri.getQuery().contains("X-Amz-Signature="), uri.getQuery());
    }

    private static CompletedPart uploadPart(S3UriSigner signer, String path, String uploadId, int partNumber, byte[] part)
            throws Exception {
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(signer.signS3UploadPart(path, uploadId, partNumber))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(part)));
        assertEquals(200, response.statusCode());
        return CompletedPart.builder().partNumber(partNumber).eTag(response.headers().firstValue("ETag").orElseThrow()).build();
    }

    private static byte[] download(URI uri) throws Exception {
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(uri).GET());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static File write(String name, byte[] content) throws IOException {
        return Files.write(tempDir.resolve(name), content).toFile();
    }

    private static byte[] read(FileStream stream) throws IOException {
        try (InputStream inputStream = stream.getInputStream()) {
            return inputStream.readAllBytes();
        }
    }

}
