package com.taltara.common.libs.aws.s3;

import com.taltara.common.libs.s3.FileDetail;
import com.taltara.common.libs.s3.FileStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.MimeType;

/**
 * Example: a Spring context creates S3Service as a bean, as a calling service does, and runs its
 * startup check; then the file named on the command line is uploaded and read back. The
 * properties s3.accessKey, s3.secretKey, s3.region, s3.bucket, s3.endpoint and s3.pathStyle may
 * be given as system properties; their defaults point at a local S3Mock.
 */
public class S3ServiceExample {

    @Configuration
    static class S3Config {
        @Bean
        S3Service s3Service(@Value("${s3.accessKey:key}") String accessKey,
                            @Value("${s3.secretKey:secret}") String secretKey,
                            @Value("${s3.region:eu-west-1}") String region,
                            @Value("${s3.bucket:test-bucket}") String bucket,
                            @Value("${s3.endpoint:http://127.0.0.1:9090}") String endpoint,
                            @Value("${s3.pathStyle:true}") boolean pathStyle) {
            return new S3Service(S3Utils.createCredentialsProvider(accessKey, secretKey), region, bucket, endpoint, pathStyle);
        }
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args[0]);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("example", Map.of("can.service.health.startupCheck.enabled", "true")));
            context.register(S3Config.class);
            context.refresh();
            S3Service s3Service = context.getBean(S3Service.class);

            FileDetail detail = s3Service.putFile(file, "example", file.getName(), MimeType.valueOf("text/plain"));
            System.out.println("Stored: " + detail);

            FileStream stream = s3Service.getFile(detail.getPath().toString());
            try (InputStream inputStream = stream.getInputStream()) {
                System.out.println("Read back " + inputStream.readAllBytes().length + " bytes, MD5 " + stream.getMd5());
            }
            System.out.println("Download URI: " + s3Service.getS3UriSigner().signS3Download(detail.getPath().toString()));
        }
    }

}
