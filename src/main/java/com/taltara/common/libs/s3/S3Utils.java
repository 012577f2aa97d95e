/*
 * Static helpers for Amazon S3 access: they build HTTPS bucket endpoint URIs with or without a
 * region, accept only s3-scheme URIs, and choose static or anonymous credentials. The methods are
 * independent and share only the logger. Failures surface as unchecked RuntimeException.
 */
package com.taltara.common.libs.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3URI;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class S3Utils {
    static final Logger logger = LoggerFactory.getLogger(S3Utils.class);

    public static URI createS3BucketUri(String s3Bucket) {
        try {
            return new URI("https://" + s3Bucket + ".s3.amazonaws.com");
        } catch (URISyntaxException ex) {
            throw new RuntimeException("Invalid S3 bucket=" + s3Bucket);
        }
    }

    public static URI createS3BucketUri(String s3Bucket, String s3Region) {
        try {
            return new URI("https://" + s3Bucket + ".s3-" + s3Region + ".amazonaws.com");
        } catch (URISyntaxException ex) {
            throw new RuntimeException("Invalid S3 region=" + s3Region);
        }
    }

    public static AmazonS3URI parseS3Uri(String uri) {
        AmazonS3URI s3Uri = new AmazonS3URI(uri);
        if (!s3Uri.getURI().getScheme().equals("s3")) {
            logger.warn("Invalid S3 URI scheme=" + s3Uri.getURI().getScheme());
            throw new RuntimeException("Failed to parse S3 URI.");
        }
        return s3Uri;
    }

    public static AWSCredentialsProvider createCredentialsProvider(String accessKeyId, String secretAccessKey) {
        // Both values must be non-blank, since hasText rejects null, empty and whitespace-only
        // strings; otherwise requests go out unsigned.
        if (StringUtils.hasText(accessKeyId) && StringUtils.hasText(secretAccessKey)) {
            return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretAccessKey));
        } else {
            return new AWSStaticCredentialsProvider(new AnonymousAWSCredentials());
        }
    }

}
