/*
 * Produces the query string of an AWS Signature Version 4 presigned URL, reusing the parent
 * signer's steps for the canonical request, the string-to-sign and key derivation. signQueryParams
 * first writes the X-Amz-* parameters and the host header into the request it is given, so that
 * request is changed. It then signs the request and appends the hex signature. S3Service sets the
 * region and service name before use and joins the result to its bucket URI.
 */
package com.taltara.common.libs.s3;

import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWS4UnsignedPayloadSigner;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.SdkClock;
import com.amazonaws.auth.internal.AWS4SignerRequestParams;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.SdkHttpUtils;

import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FileSigner extends AWS4UnsignedPayloadSigner {

    static final Logger logger = LoggerFactory.getLogger(S3FileSigner.class);

    // 24 hours expiration
    protected final int expiration = 24 * 60 * 60;

    /**
     * Source of the signing time; the protected constructor lets a fixed clock be injected, so the
     * same request always yields the same signature.
     */
    private final SdkClock clock;

    public S3FileSigner() {
        this.clock = SdkClock.STANDARD;
    }

    protected S3FileSigner(SdkClock clock) {
        this.clock = clock;
    }

    public String signQueryParams(SignableRequest<?> request, AWSCredentials credentials) {
        AWSCredentials sanitizedCredentials = sanitizeCredentials(credentials);

        // The signing time is one minute before the clock reading: with the clock at 12:00:00, the
        // URL carries an X-Amz-Date of 11:59:00 and, with 86400 seconds of validity, stops working
        // at 11:59:00 the next day.
        AWS4SignerRequestParams signerParams = new AWS4SignerRequestParams(request, new Date(this.clock.currentTimeMillis() - 60000L), this.regionName, this.serviceName, "AWS4-HMAC-SHA256", "");

        // The parameters and the host header must be in the request before the canonical request
        // is built, because both are part of what gets signed.
        this.addQueryStringParameters(request, sanitizedCredentials, signerParams);
        this.addHostHeader(request);

        String contentSha256 = this.calculateContentHash(request);
        String canonicalRequest = this.createCanonicalRequest(request, contentSha256);
        String stringToSign = this.createStringToSign(canonicalRequest, signerParams);
        byte[] signingKey = this.deriveSigningKey(sanitizedCredentials, signerParams);
        byte[] signature = this.computeSignature(stringToSign, signingKey, signerParams);

        return this.buildQueryString(request, signature);
    }

    private byte[] deriveSigningKey(AWSCredentials credentials, AWS4SignerRequestParams signerRequestParams) {
        return this.newSigningKey(credentials, signerRequestParams.getFormattedSigningDate(), signerRequestParams.getRegionName(), signerRequestParams.getServiceName());
    }

    /**
     * Uses only the first value of each parameter and URL-encodes values as the canonical request
     * does, so a server decodes what was signed. The signature always goes last, as hex.
     */
    private String buildQueryString(SignableRequest<?> request, byte[] signature) {
        String query = request.getParameters().entrySet().stream()
                .map(param -> param.getKey() + "=" + SdkHttpUtils.urlEncode(param.getValue().get(0), false))
                .collect(Collectors.joining("&"));
        query += "&X-Amz-Signature=" + BinaryUtils.toHex(signature);
        return query;
    }

    /**
     * X-Amz-SignedHeaders names only host, which matches the single header addHostHeader adds, so
     * no other header a caller sends is covered by the signature.
     */
    private void addQueryStringParameters(SignableRequest<?> request, AWSCredentials credentials, AWS4SignerRequestParams signerParams) {
        request.addParameter("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
        request.addParameter("X-Amz-Credential", credentials.getAWSAccessKeyId() + "/" + signerParams.getScope());
        request.addParameter("X-Amz-Date", signerParams.getFormattedSigningDateTime());
        request.addParameter("X-Amz-Expires", expiration+"");

        if (credentials instanceof AWSSessionCredentials) {
            String sessionToken = ((AWSSessionCredentials) credentials).getSessionToken();
            request.addParameter("X-Amz-Security-Token", sessionToken + "");
        }

        request.addParameter("X-Amz-SignedHeaders", "host");
    }

}
