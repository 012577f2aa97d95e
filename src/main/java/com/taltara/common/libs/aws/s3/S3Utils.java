/*
 * Parses and validates S3 URIs, and builds an AWS credentials provider from an optional key pair;
 * the two static helpers are independent of each other. Parsing goes through one shared
 * S3Utilities instance. Each failed check logs a warning and throws the same generic
 * RuntimeException, so the log holds the actual reason.
 */
package com.taltara.common.libs.aws.s3;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.S3Utilities;

public final class S3Utils {
    private static final Logger logger = LoggerFactory.getLogger(S3Utils.class);

    /**
     * The fixed region only configures this parser; the instance is built once at class load and
     * shared by every call.
     */
    private static final S3Utilities s3Utilities = S3Utilities.builder().region(Region.EU_WEST_1).build();

    /**
     * Malformed text makes URI.create throw IllegalArgumentException before any check below runs.
     */
    public static S3Uri parseS3Uri(String s3UriString) throws RuntimeException {
        S3Uri s3Uri = s3Utilities.parseUri(URI.create(s3UriString));

        if (!s3Uri.uri().getScheme().equals("s3")) {
            logger.warn("Invalid S3 URI scheme=" + s3Uri.uri().getScheme());
            throw new RuntimeException("Failed to parse S3 URI.");
        }

        // bucket() and key() are Optionals, so empty means that part could not be found in the
        // URI.
        if (s3Uri.bucket().isEmpty()) {
            logger.warn("Missing bucket in S3 URI=" + s3UriString);
            throw new RuntimeException("Failed to parse S3 URI.");
        }

        //the key part of URI is required
        if (s3Uri.key().isEmpty()) {
            logger.warn("Missing key in S3 URI=" + s3UriString);
            throw new RuntimeException("Failed to parse S3 URI.");
        }

        return s3Uri;
    }

    //Unless both the access key and the secret key have text, anonymous credentials are used.
    public static AwsCredentialsProvider createCredentialsProvider(String accessKeyId, String secretAccessKey){
        // hasText also treats whitespace-only values as missing, so a key of "  " leads to
        // anonymous credentials.
        if (StringUtils.hasText(accessKeyId) && StringUtils.hasText(secretAccessKey)) {
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey));
        } else {
            return AnonymousCredentialsProvider.create();
        }
    }

}
