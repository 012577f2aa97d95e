package com.taltara.common.libs.s3;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.s3.AmazonS3URI;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class S3UtilsTest {

    @Test
    void createS3BucketUriWithAndWithoutRegion() {
        assertEquals(URI.create("https://some-bucket.s3.amazonaws.com"), S3Utils.createS3BucketUri("some-bucket"));
        assertEquals(URI.create("https://some-bucket.s3-eu-west-1.amazonaws.com"), S3Utils.createS3BucketUri("some-bucket", "eu-west-1"));
    }

    @Test
    void parseS3UriTakesOnlyTheS3Scheme() {
        AmazonS3URI s3Uri = S3Utils.parseS3Uri("s3://some-bucket/dir/file.csv");
        assertEquals("some-bucket", s3Uri.getBucket());
        assertEquals("dir/file.csv", s3Uri.getKey());

        assertThrows(RuntimeException.class, () -> S3Utils.parseS3Uri("https://some-bucket.s3.amazonaws.com/dir/file.csv"));
    }

    @Test
    void createCredentialsProviderIsAnonymousUnlessBothKeysHaveText() {
        assertEquals("AKID", S3Utils.createCredentialsProvider("AKID", "SECRET").getCredentials().getAWSAccessKeyId());
        assertInstanceOf(AnonymousAWSCredentials.class, S3Utils.createCredentialsProvider("AKID", "").getCredentials());
        assertInstanceOf(AnonymousAWSCredentials.class, S3Utils.createCredentialsProvider(null, "SECRET").getCredentials());
    }

}
