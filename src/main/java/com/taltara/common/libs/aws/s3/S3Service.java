/*
 * Uploads local files to one fixed S3 bucket under random keys, reads objects back as streams, and
 * reports object size and type. putFile and putGzippedFile each choose a single putObject or, for
 * files over 50 MiB, the sequence initMultipartUpload, uploadInParts, completeMultipartUpload,
 * aborting the upload if any step throws. After either path, copyFileToItself rewrites the
 * object's metadata so it carries an MD5 value. getFile and getFileFromS3Uri share
 * createFileStream, which unwraps gzip-encoded bodies and hands the stored MD5 back to the caller.
 * The client, bucket and URI signer are fixed at construction, and the optional bucket check runs
 * once after injection.
 */
package com.taltara.common.libs.aws.s3;

import com.taltara.common.exception.StartupCheckException;
import com.taltara.common.health.StartupCheck;
import com.taltara.common.libs.s3.FileDetail;
import com.taltara.common.libs.s3.FileStream;
import com.taltara.common.logging.LogConstants;

import jakarta.annotation.PostConstruct;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.hc.client5.http.utils.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LoggingEventBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.MetadataDirective;
import software.amazon.awssdk.services.s3.model.Part;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

public class S3Service implements StartupCheck {
   static final Logger logger = LoggerFactory.getLogger(S3Service.class);

   @Value("${can.service.health.startupCheck.enabled:false}")
   private boolean startupCheck;

   /**
    * The same user-metadata key is written by copyFileToItself and read by createFileStream, so
    * both sides agree only while this one constant is used.
    */
   public static final String S3_METADATA_CONTENT_MD5_KEY = "content-md5";
   private final S3Client s3Client;
   private final String s3Bucket;
   private final S3UriSigner s3UriSigner;

   /**
    * Used only to buffer the compressed body that a GZIPInputStream reads from.
    */
   public static final int BUFFER_SIZE = 4096;

   /**
    * 5 MiB = 5,242,880 bytes is S3's minimum size for every part except the last, and
    * uploadInParts allocates one buffer of this size per multipart upload.
    */
   public static final int PART_SIZE = 5 * 1024 * 1024;

   /**
    * 50 MiB = 52,428,800 bytes; only files strictly larger go multipart, so a 60 MiB file becomes
    * twelve 5 MiB parts while a file of exactly 50 MiB is sent with one putObject.
    */
   public static final int MULTIPART_SIZE_LIMIT = 50 * 1024 * 1024;

   public S3Service(AwsCredentialsProvider awsCredentialsProvider, String s3Region, String s3Bucket, String endpointOverride, boolean forcePathStyle) {
      S3ClientBuilder s3ClientBuilder = S3Client.builder()
              .credentialsProvider(awsCredentialsProvider)
              .region(Region.of(s3Region))
              .forcePathStyle(forcePathStyle);

      // A null or blank override keeps the endpoint the SDK derives from the region.
      if (StringUtils.hasText(endpointOverride)) {
         s3ClientBuilder.endpointOverride(URI.create(endpointOverride));
      }
      this.s3Client = s3ClientBuilder.build();
      this.s3Bucket = s3Bucket;
      // The signer gets the same credentials, region, endpoint and path style, so the URIs it
      // signs point at the same bucket this client writes to.
      this.s3UriSigner = new S3UriSigner(awsCredentialsProvider, s3Region, s3Bucket, endpointOverride, forcePathStyle);
   }

   @PostConstruct
   public void startupCheck() {
      if (startupCheck) {
         try {
            HeadBucketResponse response = s3Client.headBucket(requestBuilder -> requestBuilder.bucket(s3Bucket));
            if (!response.sdkHttpResponse().isSuccessful()) {
               throw new StartupCheckException("S3Service startup check failed, bucket does not exists.");
            }
         } catch (Exception ex) {
            // Every failure, including SDK errors from headBucket, leaves this @PostConstruct
            // method as a StartupCheckException, which stops the bean from being created.
            throw new StartupCheckException("S3Service startup check failed on error=" + ex.getMessage(), ex);
         }
      }
   }

   /**
    * Method to return S3 URI signer object.
    * @return {@link S3UriSigner}
    */
   public S3UriSigner getS3UriSigner() {
      return s3UriSigner;
   }


   /**
    * Method to put the file to the AWS S3 bucket.
    *
    * @param file             Instance of the file which is uploaded to S3.
    * @param path             Path to the folder in which object is stored.
    * @param originalFilename Original filename of uploaded file.
    * @param mimeType         Content type of file.
    * @return {@link FileDetail} Details of the file.
    * @throws IOException If S3 bucket operation fails
    */
   public FileDetail putFile(File file,
                             String path,
                             String originalFilename,
                             MimeType mimeType) throws IOException {

      // Each failed assertion throws IllegalArgumentException before any S3 call is made.
      Assert.notNull(file, "Parameter file cannot be null.");
      Assert.hasText(path, "Parameter path is cannot be empty.");
      Assert.hasText(originalFilename, "Parameter originalFilename cannot be empty.");
      Assert.notNull(mimeType, "Parameter mimeType cannot be null.");

      // The digest is fed by the DigestInputStream below, so the MD5 is computed in the same pass
      // that uploads the bytes and the file is read only once.
      MessageDigest md5 = getMdInstance();
      // The key is the given folder plus 32 random characters; originalFilename never reaches S3
      // and survives only in the returned FileDetail.
      String s3Path = generateS3Path(path);
      long contentLength = file.length();
      // A Content-Encoding other than "gzip" makes createFileStream return the body unchanged on
      // read.
      String contentEncoding = "UTF-8";
      String fileMd5value;

      try (DigestInputStream digestStream = new DigestInputStream(new FileInputStream(file), md5)) {

         if (file.length() > MULTIPART_SIZE_LIMIT) {
            logger.debug("Uploading file name={} using multipart upload.", originalFilename);
            // Only the primary type is passed here (for example "text" from "text/plain"), and the
            // upload starts with gzip encoding; copyFileToItself later replaces both with the full
            // MIME type and "UTF-8".
            CreateMultipartUploadResponse initUploadResponse = initMultipartUpload(s3Path, mimeType.getType());
            try {
               // Reading through digestStream rather than the raw file is what lets the digest
               // cover every uploaded byte.
               List<CompletedPart> completedParts = uploadInParts(digestStream, s3Path, initUploadResponse.uploadId());
               completeMultipartUpload(s3Path, initUploadResponse.uploadId(), completedParts);
            } catch (IOException | RuntimeException ex) {
               // Parts already sent stay stored until the upload is aborted.
               s3Client.abortMultipartUpload(requestBuilder -> requestBuilder
                       .bucket(s3Bucket).key(s3Path).uploadId(initUploadResponse.uploadId()));
               // If the abort call itself throws, that exception propagates instead of the
               // original one.
               throw ex;
            }
         } else {
            logger.debug("Uploading file name={} using regular upload.", originalFilename);
            s3Client.putObject(
                    requestBuilder -> requestBuilder.bucket(s3Bucket)
                            .key(s3Path)
                            .contentLength(contentLength)
                            .contentType(mimeType.toString())
                            .contentEncoding(contentEncoding),
                    RequestBody.fromInputStream(new BufferedInputStream(digestStream), contentLength)
            );
         }

         // This must follow the upload because the digest is complete only once the stream has
         // been read to the end; an MD5 is 16 bytes, so the hex string is 32 characters.
         fileMd5value = Hex.encodeHexString(md5.digest());
         // The MD5 is known only after upload, and S3 metadata cannot be edited in place, so the
         // object is copied onto its own key with new metadata.
         copyFileToItself(s3Path, fileMd5value, mimeType, contentEncoding);

         logger.debug("File successfully uploaded to S3 bucket={} path={}.", s3Bucket, s3Path);
      } catch (SdkClientException ex) {
         logger.warn("Failed to upload file to S3 bucket={} path={}.", s3Bucket, s3Path, ex);
         throw new IOException("Cannot put file to S3 bucket.");
      }

      return new FileDetail(s3Bucket, s3Path, file.length(), fileMd5value, originalFilename, mimeType.toString());
   }

   /**
    * Every Java platform must provide MD5, so the checked exception is turned into an unchecked
    * one rather than declared.
    */
   private MessageDigest getMdInstance() {
      try {
         return MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException ex) {
         throw new RuntimeException("Cannot find algorithm MD5", ex);
      }
   }

   /**
    * Method to put the gzipped file to the AWS S3 bucket.
    *
    * @param file             Instance of the file which is uploaded to S3.
    * @param path             Path to the folder in which object is stored.
    * @param originalFilename Original filename of uploaded file.
    * @param mimeType         Content type of file.
    * @param fileMd5Value     MD5 checksum stored in the object metadata.
    * @return {@link FileDetail} Details of the file.
    * @throws IOException If S3 bucket operation fails
    */
   public FileDetail putGzippedFile(File file,
                                    String path,
                                    String originalFilename,
                                    MimeType mimeType,
                                    String fileMd5Value) throws IOException {

      Assert.notNull(file, "Parameter file cannot be null.");
      Assert.hasText(path, "Parameter path is cannot be empty.");
      Assert.hasText(originalFilename, "Parameter originalFilename cannot be empty.");
      Assert.notNull(mimeType, "Parameter mimeType cannot be null.");
      // No digest is computed for this upload; the caller's value is stored as the object's MD5
      // metadata exactly as given.
      Assert.notNull(fileMd5Value, "Parameter fileMd5Value cannot be empty.");

      String s3Path = generateS3Path(path);
      long contentLength = file.length();
      // Marking the object as gzip makes createFileStream wrap it in a GZIPInputStream when it is
      // read back.
      String contentEncoding = "gzip";

      try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
         if (file.length() > MULTIPART_SIZE_LIMIT) {
            logger.debug("Uploading gzipped file name={} using multipart upload with file_length={}",
                    originalFilename, file.length());
            // Here the gzip encoding set when the upload starts matches the encoding
            // copyFileToItself applies afterwards.
            CreateMultipartUploadResponse initUploadResponse = initMultipartUpload(s3Path, mimeType.getType());
            try {
               List<CompletedPart> completedParts = uploadInParts(inputStream, s3Path, initUploadResponse.uploadId());
               completeMultipartUpload(s3Path, initUploadResponse.uploadId(), completedParts);
            } catch (IOException | RuntimeException ex) {
               s3Client.abortMultipartUpload(requestBuilder -> requestBuilder
                       .bucket(s3Bucket).key(s3Path).uploadId(initUploadResponse.uploadId()));
               throw ex;
            }
         } else {
            logger.debug("Uploading gzipped file name={} using regular upload with file_length={}",
                    originalFilename, file.length());
            s3Client.putObject(requestBuilder -> requestBuilder.bucket(s3Bucket)
                            .key(s3Path)
                            .contentLength(contentLength)
                            .contentType(mimeType.toString())
                            .contentEncoding(contentEncoding),
                    RequestBody.fromInputStream(new BufferedInputStream(inputStream), contentLength)
            );
         }

         // The multipart path relies on this copy to replace the primary-type-only content type
         // set in initMultipartUpload with the full MIME type.
         copyFileToItself(s3Path, fileMd5Value, mimeType, contentEncoding);

         logger.debug("File successfully uploaded to S3 bucket={} path={}.", s3Bucket, s3Path);
      } catch (SdkClientException ex) {
         logger.warn("Failed to upload file to S3 bucket={} path={}.", s3Bucket, s3Path, ex);
         throw new IOException("Cannot put file to S3 bucket.");
      }

      return new FileDetail(s3Bucket, s3Path, file.length(), fileMd5Value, originalFilename, mimeType.toString());
   }

   /**
    * Part numbers start at 1, and the returned list holds one entry per part in the order sent.
    */
   private List<CompletedPart> uploadInParts(InputStream inputStream, String path, String uploadId) throws IOException {
      List<CompletedPart> completedParts = new ArrayList<>();
      // The single buffer is reused for every part; each synchronous uploadPart call has sent its
      // bytes before the next read overwrites them.
      byte[] buffer = new byte[PART_SIZE];
      int partNumber = 1;
      int bytesRead;

      do {
         // IOUtils.read keeps reading until the buffer is full or the stream ends, so every part
         // but the last is exactly PART_SIZE.
         bytesRead = IOUtils.read(inputStream, buffer);
         try (ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, 0, bytesRead)) {
            UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
                    .bucket(s3Bucket)
                    .key(path)
                    .uploadId(uploadId)
                    .partNumber(partNumber)
                    .build();
            UploadPartResponse response = s3Client.uploadPart(uploadPartRequest,
                    RequestBody.fromInputStream(byteStream, bytesRead));
            // The part number and ETag recorded here are what completeMultipartUpload sends to S3
            // to assemble the object.
            completedParts.add(
                    CompletedPart.builder().partNumber(partNumber).eTag(response.eTag()).build());
            partNumber++;
         }
      } while (bytesRead == buffer.length);

      return completedParts;
   }

   /**
    * Method to get the file metadata
    *
    * @param path S3 file path
    * @return file metadata
    * @throws IOException If file metadata cannot be retrieved.
    */
   public FileDetail getFileInfo(String path) throws IOException {
      // Here path is the full object key, such as the path in a FileDetail returned by an upload,
      // not the folder passed to putFile.
      Assert.hasText(path, "S3 file path parameter must be specified.");

      try {
         HeadObjectResponse headObjectResponse = s3Client.headObject(requestBuilder ->
                 requestBuilder.bucket(s3Bucket).key(path)
         );

         // headObject fetches no body, and the MD5 metadata is not read, so the checksum and
         // original filename come back as null.
         return new FileDetail(
                 this.s3Bucket,
                 path,
                 headObjectResponse.contentLength(),
                 null,
                 null,
                 headObjectResponse.contentType()
         );

      } catch (SdkClientException ex) {
         logger.warn("Failed to retrieve file info from S3 bucket={} path={}", s3Bucket, path, ex);
         throw new IOException("Cannot retrieve file info from S3 bucket");
      }
   }

   private void copyFileToItself(String s3Path,
                                 String fileMd5Value,
                                 MimeType mimeType,
                                 String contentEncoding) {

      // Store file MD5 sum used to check integrity of the file, when it is retrieved.
      Map<String, String> metadataMap = new HashMap<>();
      metadataMap.put(S3_METADATA_CONTENT_MD5_KEY, fileMd5Value);
      // Copying an object onto itself is accepted only when something changes; REPLACE swaps in
      // this map, content type and encoding, dropping any user metadata the object had before.
      s3Client.copyObject(requestBuilder -> requestBuilder
              .metadata(metadataMap).metadataDirective(MetadataDirective.REPLACE)
              .contentType(mimeType.toString())
              .contentEncoding(contentEncoding)
              .sourceBucket(s3Bucket)
              .destinationBucket(s3Bucket)
              .sourceKey(s3Path)
              .destinationKey(s3Path)
      );
   }

   /**
    * Method to get the object from the AWS S3 bucket. If required it decompresses the object.
    *
    * @param path S3 file path.
    * @return {@link FileStream} Instance of the retrieved file.
    * @throws IOException If S3 bucket operation fails
    */
   public FileStream getFile(String path) throws IOException {
      // As in getFileInfo, the argument is the complete key under the configured bucket.
      Assert.hasText(path, "S3 file path parameter must be specified.");

      try {
         ResponseInputStream<GetObjectResponse> responseInputStream = s3Client.getObject(
                 requestBuilder -> requestBuilder.bucket(s3Bucket).key(path)
         );
         // The returned stream holds the HTTP connection open, so the caller owns it and must
         // close it.
         return createFileStream(responseInputStream);
      } catch (SdkClientException ex) {
         logger.warn("Failed to read file from S3 bucket={} path={}", s3Bucket, path, ex);
         throw new IOException("Cannot read file from S3 bucket");
      }
   }

   /**
    * Method to get the object from the AWS S3 bucket. If required it decompresses the object.
    *
    * @param s3Uri S3 URI object
    * @return {@link FileStream} Instance of the retrieved file.
    * @throws IOException If S3 bucket operation fails
    */
   public FileStream getFileFromS3Uri(S3Uri s3Uri) throws IOException {
      // The bucket comes from the URI, not from the configured bucket, and bucket().get() throws
      // NoSuchElementException when the URI names no bucket.
      if (s3Uri == null || s3Uri.key().isEmpty()) {
         throw new IllegalArgumentException("S3 URI parameter must not be null and must contain 'key' attribute.");
      }

      try {
         ResponseInputStream<GetObjectResponse> responseInputStream = s3Client.getObject(
                 requestBuilder -> requestBuilder.bucket(s3Uri.bucket().get()).key(s3Uri.key().get())
         );
         return createFileStream(responseInputStream);
      } catch (SdkClientException ex) {
         logger.warn("Failed to read file from S3 bucket={} path={}", s3Uri.bucket(), s3Uri.key().get(), ex);
         throw new IOException("Cannot read file from S3 bucket");
      }
   }

   private FileStream createFileStream(ResponseInputStream<GetObjectResponse> getObjectResponseInputStream)
           throws IOException {
      GetObjectResponse getObjectResponse = getObjectResponseInputStream.response();

      InputStream contentInputStream;
      // Only the exact value "gzip" triggers decompression; objects written by putFile carry
      // "UTF-8" and are returned raw.
      if ("gzip".equals(getObjectResponse.contentEncoding())) {
         try {
            // GZIPInputStream reads the gzip header in its constructor, so a body that is not
            // valid gzip fails here rather than on a later read.
            contentInputStream = new GZIPInputStream(new BufferedInputStream(getObjectResponseInputStream, BUFFER_SIZE));
         } catch (IOException ex) {
            // The response holds an HTTP connection until it is closed.
            getObjectResponseInputStream.close();
            throw ex;
         }
      } else {
         contentInputStream = getObjectResponseInputStream;
      }

      // The length is the stored byte count, which for gzip objects is the compressed size, and
      // the MD5 is null for objects without that metadata key.
      return new FileStream(
              contentInputStream,
              getObjectResponse.contentLength(),
              getObjectResponse.contentType(),
              getObjectResponse.metadata().get(S3_METADATA_CONTENT_MD5_KEY)
      );
   }

   /**
    * For example "reports" becomes "reports/" plus 32 random letters and digits; existing keys are
    * not checked, and a path ending in "/" yields a double slash.
    */
   private String generateS3Path(String path) {
      String randomFilename = RandomStringUtils.randomAlphanumeric(32);
      return path + "/" + randomFilename;
   }


   /**
    * Initiates a multipart upload and returns an upload ID.
    *
    * @param path     The key under which to store the object.
    * @param mimeType Content type of the object's data.
    * @return Details of the initiated multipart upload, including the upload ID.
    */
   public CreateMultipartUploadResponse initMultipartUpload(String path, String mimeType) {
      // Content encoding is always gzip here, whatever the caller is uploading.
      CreateMultipartUploadRequest.Builder createMultipartUploadRequestBuilder = CreateMultipartUploadRequest
              .builder()
              .bucket(s3Bucket)
              .key(path)
              .contentType(mimeType)
              .contentEncoding("gzip");

      CreateMultipartUploadResponse response = s3Client.createMultipartUpload(
              createMultipartUploadRequestBuilder.build()
      );
      logger.debug("Initiated multipart upload={}", response);
      return response;
   }

   /**
    * Complete a multipart upload.
    *
    * @param path           The key under which to store the object.
    * @param uploadId       The upload ID associated with the multipart upload.
    * @param completedParts The list of completed parts for the upload.
    * @return Response of the completed multipart upload.
    */
   public CompleteMultipartUploadResponse completeMultipartUpload(String path, String uploadId,
                                                                   List<CompletedPart> completedParts) {
      // The parts S3 has recorded are listed only to compare their count with the local list; a
      // mismatch raises the log level to warn, but completion still goes ahead.
      ListPartsResponse listPartsResponse = s3Client.listParts(
              requestBuilder -> requestBuilder.bucket(s3Bucket).key(path).uploadId(uploadId)
      );

      List<Part> parts = listPartsResponse.parts();
      LoggingEventBuilder loggingEventBuilder;
      if (parts.size() != completedParts.size()) {
         loggingEventBuilder = logger.atWarn();
      } else {
         loggingEventBuilder = logger.atDebug();
      }

      loggingEventBuilder
              .addKeyValue(LogConstants.LOG_KEY_ACTION, "dwh_upload_multipart_list_parts_total")
              .log("total_parts={} expected_parts={}", parts.size(), completedParts.size());

      // These per-part logs are built only at debug level and do not affect the upload.
      for (Part part : parts) {
         logger.atDebug()
                 .addKeyValue(LogConstants.LOG_KEY_ACTION, "dwh_upload_multipart_list_parts")
                 .log("part_number={} part_size={} part_checksum_SHA256={}",
                  part.partNumber(), part.size(), part.checksumSHA256());
      }

      // Completion uses the caller's list of part numbers and ETags, not the listed parts, to
      // assemble the final object.
      return s3Client.completeMultipartUpload(requestBuilder -> requestBuilder
              .bucket(s3Bucket)
              .key(path)
              .uploadId(uploadId)
              .multipartUpload(
                      CompletedMultipartUpload.builder().parts(completedParts).build()
              )
      );
   }
}
