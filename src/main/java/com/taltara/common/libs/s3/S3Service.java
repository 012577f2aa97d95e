/*
 * Stores and fetches objects in one S3 bucket and issues presigned URLs for it. An upload writes a
 * local file to a randomly named key under the given prefix. Files up to MULTIPART_SIZE_LIMIT
 * bytes go in a single put and larger ones go in PART_SIZE parts; the object is then copied onto
 * itself so that its metadata gains the MD5. Reads open the object, look up the original-filename
 * tag and wrap the body in a FileStream, unzipping it when the encoding is gzip. The signing
 * methods build an unsent request against the bucket URI, and S3FileSigner turns it into a URL
 * valid for 24 hours.
 */
package com.taltara.common.libs.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.SdkClock;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.util.BinaryUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;
import org.springframework.util.MimeType;

public class S3Service {

    static final Logger logger = LoggerFactory.getLogger(S3Service.class);

    public static final String ORIGINAL_FILENAME_TAG = "originalfilename";
    public static final String S3_METADATA_CONTENT_MD5_KEY = "content-md5";

    private final AmazonS3 s3client;
    private final AWSCredentialsProvider awsCredentialsProvider;
    private final String s3Bucket;
    private final URI s3BucketUri;

    /**
     * Not final so that the clock-taking constructor can swap it.
     */
    private S3FileSigner s3UploadSigner;

    public static final int BUFFER_SIZE = 4096;
    /**
     * 4096 × 1280 = 5,242,880 bytes, which is also the smallest size S3 accepts for any part but
     * the last.
     */
    public static final int PART_SIZE = BUFFER_SIZE * 1280; // 5 MB
    /**
     * 52,428,800 bytes; a file must be strictly larger than this to go multipart, so a file of
     * exactly 52,428,800 bytes is still sent with one put.
     */
    public static final int MULTIPART_SIZE_LIMIT = PART_SIZE * 10; // 50 MB

    public S3Service(AWSCredentialsProvider awsCredentialsProvider, String s3Region, String s3Bucket) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        this.s3Bucket = s3Bucket;

        this.s3UploadSigner = new S3FileSigner();
        s3UploadSigner.setRegionName(s3Region);
        s3UploadSigner.setServiceName("s3");

        this.s3client = AmazonS3ClientBuilder.standard().withCredentials(awsCredentialsProvider).withRegion(s3Region).build();

        this.s3BucketUri = S3Utils.createS3BucketUri(s3Bucket, s3Region);
    }

    // Uses a signer driven by the given clock
    protected S3Service(AWSCredentialsProvider awsCredentialsProvider, String region, String s3Bucket, SdkClock clock) {
        this(awsCredentialsProvider, region, s3Bucket);
        // The delegated constructor already made a default signer. This one replaces it, and
        // because a new signer carries no region or service, both are set again.
        this.s3UploadSigner = new S3FileSigner(clock);
        s3UploadSigner.setRegionName(region);
        s3UploadSigner.setServiceName("s3");
    }

    public AmazonS3 getS3client() {
        return s3client;
    }

    public FileDetail putFile(File file, String path, String originalFilename, MimeType mimeType) throws IOException {
        Assert.notNull(file, "Parameter file cannot be null.");
        Assert.hasText(path, "Parameter path is cannot be empty.");
        Assert.hasText(originalFilename, "Parameter originalFilename cannot be empty.");
        Assert.notNull(mimeType, "Parameter mimeType cannot be null.");

        MessageDigest md5 = getMdInstance();

        // The key ignores originalFilename: prefix "reports" gives "reports/" plus 32 random
        // letters and digits, and the name itself is kept only in a tag.
        String s3Path = generateS3Path(path);

        // The encoding is recorded as UTF-8, not gzip, so getFile later returns these bytes
        // without unzipping them.
        ObjectMetadata metadata = createObjectMetadata(file.length(), mimeType, "UTF-8");

        // Every byte the upload reads passes through the digest, so the MD5 covers exactly the
        // content sent without a second pass over the file.
        try (DigestInputStream digestStream = new DigestInputStream(new FileInputStream(file), md5)) {
            // The name is the Base64 of its bytes in the platform charset, which
            // getTagValueForS3Object reverses with the same charset.
            Tag tag = new Tag(ORIGINAL_FILENAME_TAG, Base64Utils.encodeToString(originalFilename.getBytes()));

            if (file.length() > MULTIPART_SIZE_LIMIT) {
                logger.debug("Uploading file name={} using multipart upload.", originalFilename);
                // initMultipartUpload marks the object as gzip here, but the copy below replaces
                // that metadata with this method's own.
                InitiateMultipartUploadResult initResult = initMultipartUpload(s3Path, mimeType.getType(), tag);

                try {
                    List<PartETag> partETags = uploadInParts(digestStream, s3Path, initResult.getUploadId());

                    completeMultipartUpload(s3Path, initResult.getUploadId(), partETags);
                } catch (IOException | RuntimeException ex) {
                    // Parts already sent stay stored until the upload is aborted.
                    s3client.abortMultipartUpload(new AbortMultipartUploadRequest(s3Bucket, s3Path, initResult.getUploadId()));
                    throw ex;
                }
            } else {
                logger.debug("Uploading file name={} using regular upload.", originalFilename);
                // With the length set in the metadata, the SDK streams the body instead of
                // buffering it to count the bytes.
                s3client.putObject(new PutObjectRequest(s3Bucket, s3Path, new BufferedInputStream(digestStream), metadata)
                        .withTagging(new ObjectTagging(Collections.singletonList(tag))));
            }
            String fileMd5value = Hex.encodeHexString(md5.digest());

            // This is a second request; if it fails, the object already written stays in the
            // bucket without the MD5 metadata, and the caller gets the IOException below.
            copyObjectOnItself(s3Path, fileMd5value, metadata);

            logger.debug("File successfully uploaded to S3 bucket={} path={}.", s3Bucket, s3Path);

            return new FileDetail(s3Bucket, s3Path, file.length(), fileMd5value, originalFilename, mimeType.toString());
        } catch (AmazonClientException ex) {
            logger.warn("Failed to upload file to S3 bucket={} path={}.", s3Bucket, s3Path, ex);
            // Only SDK errors are translated here, and their cause is logged but not attached;
            // IOExceptions from reading the file propagate unchanged.
            throw new IOException("Cannot put file to S3 bucket.");
        }
    }
    
    private MessageDigest getMdInstance() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Cannot find algorithm MD5", ex);
        }
    }

    /**
     * For a file that is already gzip-compressed. The hex MD5 comes from the caller and is not
     * computed here. The recorded length is the compressed size.
     */
    public FileDetail putGzippedFile(File file, String path, String originalFilename, MimeType mimeType, String fileMd5Value) throws IOException {
        Assert.notNull(file, "Parameter file cannot be null.");
        Assert.hasText(path, "Parameter path is cannot be empty.");
        Assert.hasText(originalFilename, "Parameter originalFilename cannot be empty.");
        Assert.notNull(mimeType, "Parameter mimeType cannot be null.");
        Assert.notNull(fileMd5Value, "Parameter fileMd5Value cannot be empty.");

        String s3Path = generateS3Path(path);

        ObjectMetadata metadata = createObjectMetadata(file.length(), mimeType, "gzip");

        // There is no digest stream here, because the caller's MD5 is written as given; it must be
        // hex, since copyObjectOnItself parses it.
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            Tag tag = new Tag(ORIGINAL_FILENAME_TAG, Base64Utils.encodeToString(originalFilename.getBytes()));
            if (file.length() > MULTIPART_SIZE_LIMIT) {
                logger.debug("Uploading gzipped file name={} using multipart upload.", originalFilename);

                InitiateMultipartUploadResult initResult = initMultipartUpload(s3Path, mimeType.getType(), tag);

                try {
                    List<PartETag> partETags = uploadInParts(inputStream, s3Path, initResult.getUploadId());

                    completeMultipartUpload(s3Path, initResult.getUploadId(), partETags);
                } catch (IOException | RuntimeException ex) {
                    s3client.abortMultipartUpload(new AbortMultipartUploadRequest(s3Bucket, s3Path, initResult.getUploadId()));
                    throw ex;
                }
            } else {
                logger.debug("Uploading gzipped file name={} using regular upload.", originalFilename);
                s3client.putObject(new PutObjectRequest(s3Bucket, s3Path, new BufferedInputStream(inputStream), metadata)
                        .withTagging(new ObjectTagging(Collections.singletonList(tag))));
            }

            copyObjectOnItself(s3Path, fileMd5Value, metadata);

            logger.debug("File successfully uploaded to S3 bucket={} path={}.", s3Bucket, s3Path);

            return new FileDetail(s3Bucket, s3Path, file.length(), fileMd5Value, originalFilename, mimeType.toString());
        } catch (AmazonClientException ex) {
            logger.warn("Failed to upload file to S3 bucket={} path={}.", s3Bucket, s3Path, ex);
            throw new IOException("Cannot put file to S3 bucket.");
        }
    }

    /**
     * Sends the stream as numbered parts starting at 1 and collects the ETags in part order for
     * completeMultipartUpload. The single PART_SIZE buffer can be reused because each uploadPart
     * call has consumed its part before the next read.
     */
    private List<PartETag> uploadInParts(InputStream inputStream, String path, String uploadId) throws IOException {
        List<PartETag> partETags = new ArrayList<>();

        byte[] buffer = new byte[PART_SIZE];

        int part = 1;
        int bytesRead;
        do {
            // IOUtils.read fills the buffer unless the stream ends, so only the last chunk is
            // short: a 12,582,912-byte stream gives 5,242,880, 5,242,880 and 2,097,152 bytes. At
            // an exact multiple of PART_SIZE, the final read returns 0 and a zero-length part is
            // still sent.
            bytesRead = IOUtils.read(inputStream, buffer);
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, 0, bytesRead)) {
                UploadPartRequest uploadRequest = createUploadPartRequest(path, uploadId, byteStream, part, bytesRead);

                UploadPartResult uploadResult = s3client.uploadPart(uploadRequest);

                partETags.add(uploadResult.getPartETag());

                part++;
            }
        } while (bytesRead == buffer.length);

        return partETags;
    }

    private UploadPartRequest createUploadPartRequest(String s3path, String uploadId, InputStream part, int partNumber, long partSize) {
        return new UploadPartRequest()
                .withBucketName(s3Bucket)
                .withKey(s3path)
                .withUploadId(uploadId)
                .withInputStream(part)
                .withPartNumber(partNumber)
                .withPartSize(partSize);
    }

    private ObjectMetadata createObjectMetadata(long contentLength, MimeType mimeType, String contentEncoding) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(contentLength);
        metadata.setContentType(mimeType.toString());
        metadata.setContentEncoding(contentEncoding);
        return metadata;
    }

    /**
     * Copies the object onto its own key with replacement metadata, since S3 metadata cannot be
     * edited in place; the caller's metadata object gains two MD5 entries first.
     */
    private void copyObjectOnItself(String s3Path, String fileMd5Value, ObjectMetadata metadata) {
        // add md5 hash to object metadata
        metadata.addUserMetadata(S3_METADATA_CONTENT_MD5_KEY, fileMd5Value);
        // Content-MD5 takes the Base64 of the raw digest, not its hex form.
        metadata.setContentMD5(BinaryUtils.toBase64(BinaryUtils.fromHex(fileMd5Value)));

        // The user metadata is sent as the x-amz-meta-content-md5 header, and createFileStream
        // reads it back; a 16-byte digest is 32 hex characters and 24 Base64 characters.
        CopyObjectRequest request = new CopyObjectRequest(s3Bucket, s3Path, s3Bucket, s3Path).withNewObjectMetadata(metadata);
        s3client.copyObject(request);
    }

    /**
     * path is the full key, as in FileDetail.getPath, not the prefix given to an upload. The
     * method makes two requests: one for the object and one for its tags.
     */
    public FileStream getFile(String path) throws IOException {
        Assert.hasText(path, "S3 file path parameter must be specified.");

        try {
            S3Object s3Object = s3client.getObject(new GetObjectRequest(s3Bucket, path));

            try {
                // This is null when the object has no originalfilename tag.
                String originalFilename = getTagValueForS3Object(path, ORIGINAL_FILENAME_TAG, true);

                return createFileStream(s3Object, originalFilename);
            } catch (IOException | RuntimeException ex) {
                // The opened object holds a pooled HTTP connection until it is closed.
                s3Object.close();
                throw ex;
            }
        } catch (AmazonClientException ex) {
            logger.warn("Failed to read file from S3 bucket={} path={}", s3Bucket, path, ex);
            throw new IOException("Cannot read file from S3 bucket");
        }
    }

    /**
     * Reads from whatever bucket the URI names, which need not be this service's bucket. It skips
     * the tag lookup, so the FileStream has no original filename.
     */
    public FileStream getFileFromS3Uri(AmazonS3URI s3Uri) throws IOException {
        Assert.notNull(s3Uri, "S3 URI parameter must not be null.");

        try {
            S3Object s3Object = s3client.getObject(new GetObjectRequest(s3Uri.getBucket(), s3Uri.getKey()));

            try {
                return createFileStream(s3Object);
            } catch (IOException ex) {
                s3Object.close();
                throw ex;
            }
        } catch (AmazonClientException ex) {
            logger.warn("Failed to read file from S3 bucket={} path={}", s3Uri.getBucket(), s3Uri.getKey(), ex);
            throw new IOException("Cannot read file from S3 bucket");
        }
    }

    /**
     * For gzip encoding the body is unzipped on the fly, but the length passed on is still the
     * stored, compressed Content-Length. The GZIPInputStream constructor reads the gzip header at
     * once, which is why this method can throw IOException.
     */
    private FileStream createFileStream(S3Object s3Object, String originalFilename) throws IOException {
        String encoding = s3Object.getObjectMetadata().getContentEncoding();
        if (encoding != null && encoding.equals("gzip"))
            return new FileStream(new GZIPInputStream(new BufferedInputStream(s3Object.getObjectContent(), BUFFER_SIZE)),
                    s3Object.getObjectMetadata().getContentLength(), originalFilename,
                    s3Object.getObjectMetadata().getContentType(), s3Object.getObjectMetadata().getUserMetaDataOf(S3_METADATA_CONTENT_MD5_KEY));
        else
            return new FileStream(s3Object.getObjectContent(),
                    s3Object.getObjectMetadata().getContentLength(), originalFilename,
                    s3Object.getObjectMetadata().getContentType(), s3Object.getObjectMetadata().getUserMetaDataOf(S3_METADATA_CONTENT_MD5_KEY));
    }

    private FileStream createFileStream(S3Object s3Object) throws IOException {
        return createFileStream(s3Object, null);
    }

    /**
     * Returns the value of the first tag with the given key, Base64-decoded in the platform
     * charset when asked, or null if no tag matches.
     */
    private String getTagValueForS3Object(String path, String tagKey, boolean base64decode) {
        Assert.hasText(tagKey, "tag key cannot be empty");

        GetObjectTaggingResult tags = s3client.getObjectTagging(new GetObjectTaggingRequest(s3Bucket, path));
        for (Tag tag : tags.getTagSet()) {
            if (tagKey.equals(tag.getKey())) {
                if (base64decode) {
                    byte[] decoded = Base64.decodeBase64(tag.getValue());
                    return new String(decoded, Charset.defaultCharset());
                } else {
                    return tag.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns a full URL that lets its holder PUT to this key for 24 hours without credentials.
     * The credentials are fetched from the provider on each call, so refreshed session credentials
     * are picked up.
     */
    public String signS3Upload(String path) {
        Request<Void> request = new DefaultRequest<Void>("s3");
        request.setHttpMethod(HttpMethodName.PUT);
        request.setEndpoint(s3BucketUri);
        request.setResourcePath(path);

        String queryParams = s3UploadSigner.signQueryParams(request, awsCredentialsProvider.getCredentials());

        logger.trace("Signed query params for path={}", path);

        return s3BucketUri + "/" + path + "?" + queryParams;
    }

    /**
     * Signs one part of an upload begun with initMultipartUpload; the ETags the uploader gets back
     * from each part go to completeMultipartUpload.
     */
    public String signS3MultipartUpload(String path, String uploadId, int partNumber) {
        Request<Void> request = new DefaultRequest<Void>("s3");
        request.setHttpMethod(HttpMethodName.PUT);
        request.setEndpoint(s3BucketUri);
        request.setResourcePath(path);
        // These are added before signing, so uploadId and partNumber are both signed and written
        // into the returned query string.
        request.addParameter("uploadId", uploadId);
        request.addParameter("partNumber", String.valueOf(partNumber));

        String queryParams = s3UploadSigner.signQueryParams(request, awsCredentialsProvider.getCredentials());

        logger.trace("Signed multipart query params for path={}", path);

        return s3BucketUri + "/" + path + "?" + queryParams;
    }

    /**
     * Uses the same construction with GET, giving a URL from which the object can be read for 24
     * hours.
     */
    public String signS3Download(String path) {
        Request<Void> request = new DefaultRequest<Void>("s3");
        request.setHttpMethod(HttpMethodName.GET);
        request.setEndpoint(s3BucketUri);
        request.setResourcePath(path);

        String queryParams = s3UploadSigner.signQueryParams(request, awsCredentialsProvider.getCredentials());

        logger.trace("Signed query params for path={}", path);

        return s3BucketUri + "/" + path + "?" + queryParams;
    }

    /**
     * The prefix is used as given, so a prefix with a trailing slash yields a double slash before
     * the random name.
     */
    private String generateS3Path(String path) {
        String randomFilename = RandomStringUtils.randomAlphanumeric(32);
        return path + "/" + randomFilename;
    }

    /**
     * Public so that callers can run a multipart upload themselves: initiate it here, sign each
     * part with signS3MultipartUpload, then call completeMultipartUpload. The encoding is always
     * set to gzip, whatever the content.
     */
    public InitiateMultipartUploadResult initMultipartUpload(String path, String mimeType, Tag tag) {
        // init request
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(mimeType);
        metadata.setContentEncoding("gzip");
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(s3Bucket, path, metadata);
        if (tag != null)
            initRequest.setTagging(new ObjectTagging(Collections.singletonList(tag)));

        InitiateMultipartUploadResult initResult = s3client.initiateMultipartUpload(initRequest);

        logger.debug("Initiated multipart upload={}", initResult);

        return initResult;
    }

    /**
     * partETags needs one entry per uploaded part of this uploadId, in ascending part-number
     * order, as uploadInParts produces them.
     */
    public CompleteMultipartUploadResult completeMultipartUpload(String path, String uploadId, List<PartETag> partETags) {
        // complete request
        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(s3Bucket, path, uploadId, partETags);
        return s3client.completeMultipartUpload(compRequest);
    }

}
