package com.taltara.common.libs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts S3Mock (target/s3mock.jar, copied there by the build) with the buckets the tests use,
 * unless one already answers, and stops it when the test JVM ends.
 */
public final class S3MockServer {

    public static final String ENDPOINT = "http://127.0.0.1:9090";
    public static final String BUCKET = "test-bucket";
    public static final String OTHER_BUCKET = "other-bucket";

    private S3MockServer() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (answers()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/s3mock.jar")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/s3mock.log"));
        builder.environment().put("COM_ADOBE_TESTING_S3MOCK_STORE_INITIAL_BUCKETS", BUCKET + "," + OTHER_BUCKET);
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 120 && !answers(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("S3Mock stopped, see target/s3mock.log");
            }
            Thread.sleep(500);
        }
        if (!answers()) {
            throw new IllegalStateException("S3Mock did not answer, see target/s3mock.log");
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + "/").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == 200;
        } catch (IOException ex) {
            return false;
        }
    }

}
