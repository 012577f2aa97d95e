package com.taltara.common.libs.aws.s3;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.services.s3.S3Uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class S3UtilsTest {

    @Test
    void parseS3UriTakesBucketAndKeyAndRefusesOtherUris() {
        S3Uri s3Uri = S3Utils.parseS3Uri("s3://some-bucket/dir/file.csv");
        assertEquals("some-bucket", s3Uri.bucket().orElseThrow());
        assertEquals("dir/file.csv", s3Uri.key().orElseThrow());

        assertThrows(RuntimeException.class, () -> S3Utils.parseS3Uri("https://some-bucket.s3.eu-west-1.amazonaws.com/dir/file.csv"));
        assertThrows(RuntimeException.class, () -> S3Utils.parseS3Uri("s3:///dir/file.csv"));
        assertThrows(RuntimeException.class, () -> S3Utils.parseS3Uri("s3://some-bucket"));
    }

    @Test
    void createCredentialsProviderIsAnonymousUnlessBothKeysHaveText() {
        AwsCredentials credentials = S3Utils.createCredentialsProvider("AKID", "SECRET").resolveCredentials();
        assertEquals("AKID", credentials.accessKeyId());
        assertEquals("SECRET", credentials.secretAccessKey());

        assertInstanceOf(AnonymousCredentialsProvider.class, S3Utils.createCredentialsProvider("AKID", " "));
        assertInstanceOf(AnonymousCredentialsProvider.class, S3Utils.createCredentialsProvider(null, "SECRET"));
    }

}
