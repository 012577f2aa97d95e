package com.taltara.common.libs.s3;

import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.SdkClock;
import com.amazonaws.http.HttpMethodName;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3FileSignerTest {

    /**
     * AWS's published example of a presigned GET. The signer signs 60 s before its clock, so the
     * clock reads one minute after the example's signing time.
     */
    @Test
    void signQueryParamsReproducesAwsPresignedGetExample() {
        String query = signer().signQueryParams(getRequest(),
                new BasicAWSCredentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"));

        assertEquals("X-Amz-Algorithm=AWS4-HMAC-SHA256"
                + "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"
                + "&X-Amz-Date=20130524T000000Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host"
                + "&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404", query);
    }

    /**
     * The server URL-decodes the query before it checks the signature, so a session token with
     * '+', '/' or '=' must travel encoded to match the token that was signed.
     */
    @Test
    void signQueryParamsUrlEncodesTheSessionToken() {
        String query = signer().signQueryParams(getRequest(), new BasicSessionCredentials("AKID", "SECRET", "Fw+tok/en=="));

        assertTrue(query.contains("&X-Amz-Security-Token=Fw%2Btok%2Fen%3D%3D&"), query);
    }

    private static S3FileSigner signer() {
        S3FileSigner signer = new S3FileSigner(new SdkClock.MockClock(Date.from(Instant.parse("2013-05-24T00:01:00Z"))));
        signer.setRegionName("us-east-1");
        signer.setServiceName("s3");
        return signer;
    }

    private static Request<Void> getRequest() {
        Request<Void> request = new DefaultRequest<>("s3");
        request.setHttpMethod(HttpMethodName.GET);
        request.setEndpoint(URI.create("https://examplebucket.s3.amazonaws.com"));
        request.setResourcePath("test.txt");
        return request;
    }

}
