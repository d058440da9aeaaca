/*
 * Stores each uploaded file in its own random directory and returns an encrypted, time-stamped
 * token in a response header. A file is served back only to a request presenting a matching,
 * unexpired token. The token plaintext is uniqueId + fileName + upload time in milliseconds;
 * download decrypts it, checks that prefix, and parses the rest as the timestamp. A scheduled job
 * deletes upload directories older than the token lifetime, so download expiry and cleanup read
 * the same ServerInfo minutes setting. Each of the three paths finds its base directory through
 * getFilesBasePath.
 */
package com.lordedor.hwpsdkweb.control.controller;

import com.lordedor.hwpsdkweb.control.ServerInfo;
import com.lordedor.hwpsdkweb.utils.AuthToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/file")
@RestController
public class FileController {
    private static final Logger LOG = LoggerFactory.getLogger(FileController.class);
    /**
     * The same value is passed to AuthToken.AES both when issuing a token and when checking one.
     */
    private static final String PASS_PHRASE = "PASS_PHRASE_PLACEHOLDER";

    /**
     * Reads the setting on every call, so a changed path takes effect at once. Null or empty falls
     * back to a folder under the home directory. A leading ~ is replaced by user.home, so "~/data"
     * becomes user.home + "/data".
     */
    private Path getFilesBasePath() {
        String path = ServerInfo.getInstance().getTempFileSavePath();
        if (path == null || path.isEmpty()) {
            path = "~/.webhwpctrl_v3/files/";
        }
        if (path.startsWith("~")) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        return Paths.get(path);
    }

    @PostMapping("/upload")
    public ResponseEntity<Map<String, Object>> uploadFile(@RequestPart("file") MultipartFile file,
                                                          @RequestParam("fileName") String fileName) {
        Map<String, Object> resMap = new HashMap<>();
        try {
            // A fresh UUID directory per upload keeps two uploads with the same file name apart.
            String uniqueId = UUID.randomUUID().toString();
            Path dirPath = getFilesBasePath().resolve(uniqueId);
            Files.createDirectories(dirPath);

            // A name such as "../x" normalizes to a path outside dirPath and is refused by the
            // check below.
            Path filePath = dirPath.resolve(fileName);
            // keep the upload inside its own directory
            if (!filePath.normalize().startsWith(dirPath.normalize())) {
                throw new IllegalArgumentException("Invalid file name");
            }
            try (InputStream is = file.getInputStream()) {
                Files.copy(is, filePath, StandardCopyOption.REPLACE_EXISTING);
            }

            // Upload time in epoch milliseconds forms the token's tail, which download parses back
            // to check expiry.
            long reqTime = new Date().getTime();
            String token = AuthToken.AES(uniqueId + fileName + reqTime, PASS_PHRASE, Cipher.ENCRYPT_MODE);
            // URL-encoded so the token can be placed in the token query parameter that download
            // reads.
            token = URLEncoder.encode(token, "UTF-8");

            resMap.put("result", true);
            resMap.put("uniqueId", uniqueId);
            resMap.put("fileName", fileName);
            resMap.put("size", file.getSize());

            HttpHeaders headers = new HttpHeaders();
            // The token is sent only in this custom header, not in the JSON body.
            headers.set("Webhwpctrl-Auth-Token", token);

            LOG.info("File uploaded: {}/{}, size={}", uniqueId, fileName, file.getSize());
            return new ResponseEntity<>(resMap, headers, HttpStatus.OK);
        } catch (Exception e) {
            LOG.error("File upload failed", e);
            resMap.put("result", false);
            resMap.put("errorMessage", e.getMessage());
            // Any failure returns 500 with result false and the exception message.
            return new ResponseEntity<>(resMap, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/{uniqueId}/{fileName}")
    public void downloadFile(@PathVariable("uniqueId") String uniqueId,
                             @PathVariable("fileName") String fileName,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        try {
            String reqToken = request.getParameter("token");
            if (reqToken == null || reqToken.isEmpty()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Token is required");
                return;
            }

            // The decrypted text must begin with uniqueId + fileName taken from the path. For id
            // "abc" and name "a.hwp", "abca.hwp5000" passes, and "5000" is read as the timestamp.
            String decryptToken = AuthToken.AES(reqToken, PASS_PHRASE, Cipher.DECRYPT_MODE);
            String validToken = uniqueId + fileName;
            if (decryptToken == null || !decryptToken.startsWith(validToken)) {
                LOG.warn("Token validation failed for {}/{}", uniqueId, fileName);
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid token");
                return;
            }

            String timestampStr = decryptToken.substring(validToken.length());
            // A non-numeric tail throws NumberFormatException, which the outer catch turns into a
            // 500 rather than a 403.
            long tokenTime = Long.parseLong(timestampStr);
            long expireMinutes = ServerInfo.getInstance().getDownloadTokenExpireMinutes();
            // Age is counted in whole minutes, truncated. With a 30-minute lifetime, a token 29
            // min 59 s old is still accepted, and one exactly 30 min old is refused.
            long elapsedMinutes = (System.currentTimeMillis() - tokenTime) / (60L * 1000);
            if (elapsedMinutes >= expireMinutes) {
                LOG.warn("Token expired for {}/{}, elapsed={}min, expire={}min", uniqueId, fileName, elapsedMinutes, expireMinutes);
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Token expired");
                return;
            }

            // Rebuilds base/uniqueId/fileName, the same layout the upload wrote.
            Path filePath = getFilesBasePath().resolve(uniqueId).resolve(fileName);
            File file = filePath.toFile();
            if (!file.exists()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
                return;
            }

            response.setContentType("application/octet-stream");
            response.setContentLengthLong(file.length());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

            // Streams the file through a 64 KiB buffer instead of loading it into memory.
            try (InputStream is = new BufferedInputStream(new FileInputStream(file), 65536)) {
                is.transferTo(response.getOutputStream());
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.flushBuffer();
        } catch (Exception e) {
            LOG.error("File download failed for {}/{}", uniqueId, fileName, e);
            // Once bytes have been sent the status can no longer change, so reset and 500 apply
            // only before the response is committed.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Runs every 600000 ms, that is, every 10 minutes.
     */
    @Scheduled(fixedRate = 600000)
    public void cleanupExpiredFiles() {
        Path basePath = getFilesBasePath();
        if (!Files.exists(basePath)) {
            return;
        }

        long expireMinutes = ServerInfo.getInstance().getDownloadTokenExpireMinutes();
        // Converts minutes to milliseconds; for example, 30 gives 1,800,000.
        long expireMillis = expireMinutes * 60L * 1000L;
        long now = System.currentTimeMillis();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(basePath)) {
            for (Path dirPath : stream) {
                // Loose files in the base folder are skipped; only upload directories are aged and
                // removed.
                if (!Files.isDirectory(dirPath)) {
                    continue;
                }
                try {
                    BasicFileAttributes attrs = Files.readAttributes(dirPath, BasicFileAttributes.class);
                    // Age is measured from the directory's creation time; where the file system
                    // has none, the reported value may be the last-modified time.
                    long fileAge = now - attrs.creationTime().toMillis();
                    // A directory is removed at the first run after its age passes the lifetime,
                    // so files can remain up to 10 minutes past token expiry.
                    if (fileAge > expireMillis) {
                        deleteDirectory(dirPath);
                        LOG.info("Cleaned up expired file directory: {}", dirPath.getFileName());
                    }
                } catch (IOException e) {
                    LOG.warn("Failed to check directory: {}", dirPath, e);
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to scan files directory for cleanup", e);
        }
    }

    /**
     * Deletes depth-first: each file is deleted when visited, and each directory after its
     * contents, because Files.delete fails on a non-empty directory. Any IOException stops the
     * walk and reaches the caller's per-directory catch.
     */
    private void deleteDirectory(Path dirPath) throws IOException {
        Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
