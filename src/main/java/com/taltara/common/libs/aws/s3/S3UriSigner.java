package com.taltara.common.libs.aws.s3;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedUploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.UploadPartPresignRequest;

/**
 * Provides method to create pre-signed URI for manipulation with S3 bucket.
 * Signed URI will be time-limited, all operations with the URI must be completed
 * within signature duration.
 */
public class S3UriSigner {
    /**
     * 86400 seconds. Every presigned URI from this class expires one day after signing.
     */
    private static final Duration SIGNATURE_DURATION = Duration.ofSeconds(60 * 60 * 24); // 1 day
    private final S3Presigner s3Presigner;
    private final String s3Bucket;

    /**
     * Initializes S3Presigner.
     */
    public S3UriSigner(AwsCredentialsProvider awsCredentialsProvider, String s3Region, String s3Bucket,
                       String endpointOverride, boolean forcePathStyle) {
        // Built with the same region, endpoint and path style as the S3Service client, so signed
        // URIs point where that client reads and writes.
        final S3Presigner.Builder s3PresignerBuilder = S3Presigner
                .builder()
                .region(Region.of(s3Region))
                .credentialsProvider(awsCredentialsProvider);
        if (StringUtils.hasText(endpointOverride)) {
            s3PresignerBuilder.endpointOverride(URI.create(endpointOverride));
        }
        // The presigner takes path-style access through S3Configuration instead of a
        // forcePathStyle builder method.
        this.s3Presigner = s3PresignerBuilder.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(forcePathStyle).build()).build();
        this.s3Bucket = s3Bucket;
    }

    /**
     * Signs S3 bucket object with provided path for PUT (upload) operation purpose.
     * Could respond with "403 Signature" if the request URI and headers don't match.
     * Validation is applied on the request URI and any headers beginning with "X-Amz",
     * so PUT request upload must provide identical headers(all headers starting with
     * "X-Amz").
     */
    public URI signS3Upload(String path) {
        PutObjectRequest putObjectRequest = PutObjectRequest.builder()
                .bucket(s3Bucket)
                .key(path).build();

        PutObjectPresignRequest putObjectPresignRequest = PutObjectPresignRequest.builder()
                .putObjectRequest(putObjectRequest)
                .signatureDuration(SIGNATURE_DURATION)
                .build();

        PresignedPutObjectRequest presignedPutObjectRequest = s3Presigner.presignPutObject(putObjectPresignRequest);
        // Only the URI is returned. Any signed headers the client must repeat are not passed back.
        return presignedPutObjectRequest.httpRequest().getUri();
    }

    /**
     * Signs a single part of a multipart upload. uploadId must come from initMultipartUpload for
     * the same key, and partNumber follows the S3 range of 1 to 10000.
     */
    public URI signS3UploadPart(String path, String uploadId, int partNumber) {
        UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
                .bucket(s3Bucket)
                .uploadId(uploadId)
                .key(path)
                .partNumber(partNumber)
                .build();

        UploadPartPresignRequest uploadPartPresignRequest = UploadPartPresignRequest.builder()
                .uploadPartRequest(uploadPartRequest)
                .signatureDuration(SIGNATURE_DURATION)
                .build();

        PresignedUploadPartRequest presignedUploadPartRequest = s3Presigner.presignUploadPart(uploadPartPresignRequest);
        return presignedUploadPartRequest.httpRequest().getUri();
    }

    /**
     * Signs S3 bucket object with provided path for GET (download) operation purpose.
     */
    public URI signS3Download(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(s3Bucket).key(path).build();
        GetObjectPresignRequest getObjectPresignRequest = GetObjectPresignRequest.builder()
                .getObjectRequest(getObjectRequest)
                .signatureDuration(SIGNATURE_DURATION)
                .build();

        PresignedGetObjectRequest presignedGetObjectRequest = s3Presigner.presignGetObject(getObjectPresignRequest);
        return presignedGetObjectRequest.httpRequest().getUri();
    }

    /**
     * Signs arbitrary S3 object URI for GET (download) operation purpose, all required
     * credentials must be provided.
     *
     * @return signed S3 URI
     */
    public static URI signS3Download(String s3UriString, Region s3Region, String s3AccessKeyId, String s3SecretAccessKey) throws URISyntaxException, RuntimeException {
        AwsCredentialsProvider credentialsProvider = S3Utils.createCredentialsProvider(s3AccessKeyId, s3SecretAccessKey);
        S3Uri s3Uri = S3Utils.parseS3Uri(s3UriString);
        // A URI without a bucket or key leaves these null, and the presigner then fails.
        String s3Bucket = s3Uri.bucket().orElse(null);
        String s3FileKey = s3Uri.key().orElse(null);
        // A short-lived presigner per call, closed by try-with-resources because its credentials
        // differ from the instance's.
        try (S3Presigner s3Presigner = S3Presigner
                .builder()
                .credentialsProvider(credentialsProvider)
                .region(s3Region)
                .build()) {
            PresignedGetObjectRequest presignedGetObjectRequest = s3Presigner.presignGetObject(getObjectPresignRequest ->
                    getObjectPresignRequest.getObjectRequest(getObjectRequestBuilder ->
                                    getObjectRequestBuilder
                                            .bucket(s3Bucket)
                                            .key(s3FileKey))
                            .signatureDuration(SIGNATURE_DURATION));

            return presignedGetObjectRequest.url().toURI();
        }
    }
}
