/*
 * Serves a REST API under /customfont that manages a JSON registry of custom fonts and the font
 * files stored beside it under the user's home directory. The listing, lookup, update, activate,
 * register and delete handlers each read the whole file at CustomFontInfo.getFontInfoPath() into a
 * map whose "localFont" entry holds the font list. The mutating handlers change that list and
 * write the whole map back. The file download handler instead reads a static in-memory cache keyed
 * by lowercased font key, which loadFontInfo rebuilds only when the file's modification time is
 * newer than the last load. getFontFile turns a stored file name into a file on disk and rejects
 * names that resolve outside the chosen base directory.
 */
package com.lordedor.hwpsdkweb.control.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lordedor.hwpsdkweb.control.CustomFontException;
import com.lordedor.hwpsdkweb.control.CustomFontInfo;
import com.lordedor.hwpsdkweb.control.ErrorCode;
import com.lordedor.hwpsdkweb.control.ServerInfo;

import filters.StartupInitializer;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping(value = "/customfont")
@RestController
public class CustomFontController {
    private static final Logger LOG = LoggerFactory.getLogger(CustomFontController.class);
    /**
     * Shared by every request and instance; keys are getFontKey() lowercased, so download lookups
     * ignore case. Only loadFontInfo writes it.
     */
    private static final ConcurrentHashMap<String, CustomFontInfo> fontInfoCache = new ConcurrentHashMap<>();
    /**
     * Modification time of customfont.json at the last successful cache load. Starting at -1 makes
     * the first check reload whenever the file exists, since File.lastModified never returns a
     * negative value.
     */
    private static long lastLoadedTime = -1;
    /**
     * Only the reload path takes this lock; readers use the concurrent map without it.
     */
    private static final Object lock = new Object(); // 캐시 갱신 동기화용

    /**
     * customfont.json 파일의 변경 사항을 감시하고, 변경된 경우에만 캐시를 갱신합니다.
     */
    private boolean loadFontInfo() {
        // Returns false when the JSON file is missing or reading or parsing throws. It returns
        // true otherwise, including when no reload was needed and when the file has no "localFont"
        // key, in which case the cache is left as it was.
        try {
            File jsonFile = CustomFontInfo.getFontInfoPath().toFile();
            if (!jsonFile.exists()) return false;

            long currentFileModifiedTime = jsonFile.lastModified();
            
            // 1. 파일 수정 시간(lastModified)이 마지막 로드 시점보다 최신일 때만 JSON 파일 파싱
            if (currentFileModifiedTime > lastLoadedTime) {    
                // Double-checked: the outer comparison keeps most calls off the lock, and the
                // re-check inside it stops a thread that waited from parsing again right after
                // another thread finished the reload.
                synchronized (lock) {
                    if (jsonFile.lastModified() > lastLoadedTime) {
                        LOG.info("JSON 변경 감지. 캐시를 갱신합니다...");
                        
                        ObjectMapper objectMapper = new ObjectMapper();
                        HashMap<String, List<CustomFontInfo>> data = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
                        List<CustomFontInfo> localFonts = data.get("localFont");
                        
                        if (localFonts != null) {
                            // CustomFontInfo의 getFontKey() 기반으로 캐시 구성
                            // 비우지 않고 새 항목을 넣은 뒤 없어진 키만 지워, 갱신 중 조회가 빈 캐시를 보지 않게 한다.
                            Map<String, CustomFontInfo> loaded = new HashMap<>();
                            for (CustomFontInfo info : localFonts) {
                                // A null font key throws here, before the cache is touched, so a
                                // failed load leaves the previous cache intact. Keys that differ
                                // only by case collapse to one entry, and the later one in the
                                // list wins.
                                loaded.put(info.getFontKey().toLowerCase(), info);
                            }
                            fontInfoCache.putAll(loaded);
                            // Example: the cache held a and b and the file now lists b and c.
                            // putAll gives a, b, c, and retainAll then drops a, leaving b and c.
                            fontInfoCache.keySet().retainAll(loaded.keySet());
                            // Stores the time read before the lock, so if the file changed again
                            // between the two reads, the next call sees a newer time and reloads
                            // again. Without a "localFont" list this is never reached, and the
                            // file is re-parsed on every call.
                            lastLoadedTime = currentFileModifiedTime;
                            LOG.info("{}개의 폰트 정보 갱신 완료.", fontInfoCache.size());
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOG.error("캐시 갱신 중 오류 발생: {}", e.getMessage());
            return false;
        }
    }

    @PostConstruct
    public void init() {
        // Warms the cache at startup. The boolean is ignored, so a missing or broken file does not
        // stop the controller from starting.
        loadFontInfo();
    }

    /**
     * Three paths share one handler, which picks the shape of its output from substrings of the
     * request URI. /all/downloadinfo gives a trimmed field set for every font, active or not. /all
     * gives full entries for active fonts only. /admin/all gives the parsed map as stored.
     */
    @GetMapping({"/all", "/admin/all", "/all/downloadinfo"})
    public void getCustomFontInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        int statusCode = HttpServletResponse.SC_OK;
        ObjectMapper objectMapper = new ObjectMapper();

        Path path = CustomFontInfo.getFontInfoPath();
        File jsonFile = new File(String.valueOf(path));

        // When the registry is missing it is created with an empty "localFont" list and then read
        // back, so the body is an empty list while statusCode carries ERROR_JSONFILE_NOT_FOUND.
        if(!jsonFile.exists()) {
            Map<String,Object> newData = new HashMap<>();
            newData.put("localFont", new ArrayList<CustomFontInfo>());
            objectMapper.writeValue(jsonFile, newData);
            statusCode = ErrorCode.ERROR_JSONFILE_NOT_FOUND; // 파일이 없었으므로 빈 결과 반환
        }

        HashMap<String, List<CustomFontInfo>> localFont = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
        String requestURI = request.getRequestURI();
        Object resultData = null;

        // "/downloadinfo" is tested first; /all/downloadinfo contains no "/admin", so this order
        // decides which branch it takes.
        if (requestURI.contains("/downloadinfo")) {
            List<CustomFontInfo> fontList = localFont.get("localFont");
            resultData = Map.of("localFont", fontList.stream().map(font -> {
                Map<String, Object> filtered = new HashMap<>();
                filtered.put("fontname", font.getFontname());
                filtered.put("lang", font.getLang());
                filtered.put("fontKey", font.getFontKey());
                filtered.put("isActive", font.getIsActive());
                filtered.put("fontType", font.getFontType());
                filtered.put("filePathList", font.getFilePathList());
                return filtered;
            }).collect(Collectors.toList()));
        } else if (!requestURI.contains("/admin")) {
            List<CustomFontInfo> fontList = localFont.get("localFont");
            // Keeps only entries whose getIsActive is true.
            List<CustomFontInfo> localFonts = fontList.stream().filter(CustomFontInfo::getIsActive).collect(Collectors.toList());
            resultData = Map.of("localFont", localFonts);
        } else {
            resultData = localFont;
        }

        String jsonString = objectMapper.writeValueAsString(resultData);

        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // The stream is closed by try-with-resources. statusCode switches to 500 only when writing
        // the body throws.
        try (OutputStream outputStream = response.getOutputStream()) {
            outputStream.write(jsonString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            LOG.error("Failed to write font info response", e);
        }

        // The status is applied only after the body has been written.
        response.setStatus(statusCode);
    }

    @PostMapping(value = "/detail")
    public ResponseEntity<Map<String, Object>> updateFont(HttpServletRequest request) throws IOException {
        // Any nonzero code, including ERROR_JSONFILE_NOT_FOUND, 400 or 500, becomes a
        // CustomFontException; only code 0 reaches the success body.
        int statusCode = updateFontInfo(request);
        if(statusCode != 0) {
            throw CustomFontException.controllerException(statusCode, "font info update Failed...");
        }
        return getResponseEntityMap(statusCode);
    }

    /**
     * Multipart upload: fontFile holds the font bytes and fontInfo holds one CustomFontInfo as
     * JSON text.
     */
    @PostMapping
    public ResponseEntity<?> registerCustomFontList(
            @RequestPart("fontFile") MultipartFile fontFile,
            @RequestPart("fontInfo") String fontInfo) throws IOException {
        Map<String, Object> resMap = new HashMap<>();
        boolean result = true;
        int errorCode = 0;

        errorCode = registerFontInfo(fontInfo, fontFile);

        if( 0 != errorCode) {
            result = false;
        }

        resMap.put("result", result);
        resMap.put("errorCode", errorCode);

        // The HTTP status is 500 only when the returned code equals 500 numerically. Every other
        // nonzero code still goes out as 200, with result false and the code in errorCode.
        return new ResponseEntity<>(resMap, new HttpHeaders(),
                errorCode == HttpStatus.INTERNAL_SERVER_ERROR.value() ?
                HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK);

    }

    @DeleteMapping(value="/{fontName}")
    public ResponseEntity<Map<String, Object>> deleteFont(@PathVariable("fontName") String fontName ) {
        // fontName must match getFontname exactly, case included. An unknown name still returns
        // success.
        int statusCode = deleteFontInfo(fontName);
        return getResponseEntityMap(statusCode);
    }

    @PostMapping(value="/{fontName}/activate")
    public ResponseEntity<Map<String, Object>> updateFontActivate(@PathVariable("fontName") String fontName, HttpServletRequest request) throws IOException {
        int statusCode = updateFontInfoActivate(fontName, request);
        return getResponseEntityMap(statusCode);
    }

    /**
     * fontKey is matched without regard to case, and index picks one entry from that font's
     * filePathList.
     */
    @GetMapping(value="/get/{fontKey}/{index}")
    public void getFontFileDownload(@PathVariable("fontKey") String fontKey, @PathVariable("index") int index, HttpServletRequest request, HttpServletResponse response) {
        try {
            String fontName = null;
            // 1. 캐시 정보 갱신 필요 여부 확인
            if (!loadFontInfo()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Font information not found");
                return;
            }

            // 2. CustomFontInfo 선조회: key -> 소문자
            CustomFontInfo targetInfo = fontInfoCache.get(fontKey.toLowerCase());

            // index must lie within the list. Example: with two paths, index 1 is the last valid
            // value, and index 2 or -1 leaves fontName null and yields 404.
            if (targetInfo != null && targetInfo.getFilePathList() != null && index >= 0 && index < targetInfo.getFilePathList().size()) {
                fontName = targetInfo.getFilePathList().get(index);
            }

            if (targetInfo == null || fontName == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Font file name not found");
                return;
            }

            // 3. 파일 경로 확보 및 방어 로직 (Fallback)
            File fontFile = getFontFile(fontName, targetInfo.getFontType(), true);

            if (fontFile == null || !fontFile.exists()) {
                // On a miss, StartupInitializer.copyFontDirectory() is called once and the lookup
                // is retried; a second miss ends in 404.
                StartupInitializer.copyFontDirectory();
                fontFile = getFontFile(fontName, targetInfo.getFontType(), true);
            }

            if (fontFile == null || !fontFile.exists()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "font file not found");
                return;
            }

            // 4. 파일 전송
            response.setContentType("font/ttf");
            // The length is set from the file before streaming so the client knows the full size
            // in advance.
            response.setContentLengthLong(fontFile.length());

            // A 64 KiB buffer feeds transferTo, which copies the file to the response until end of
            // file.
            try (InputStream is = new BufferedInputStream(new FileInputStream(fontFile), 65536)) {
                is.transferTo(response.getOutputStream());
            }

            response.setStatus(HttpServletResponse.SC_OK);
            response.flushBuffer();

        } catch (Exception e) {
            LOG.error("Failed to download font file", e);
            // Once bytes have been sent the status can no longer change, so a failure mid-transfer
            // only gets logged. Before that point the buffer is cleared and a bare 500 is sent.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

     @GetMapping(value = "/{lang}/{fontname}")
     public ResponseEntity<?> getCustomFontInfo(@PathVariable("lang") String lang, @PathVariable("fontname") String fontname) {
        Map<String, Object> resMap = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
         
        try {
            File jsonFile = CustomFontInfo.getFontInfoPath().toFile();
            if(!jsonFile.exists()) {
                return buildErrorResponse(ErrorCode.ERROR_JSONFILE_NOT_FOUND);
            }

            // 1. JSON 데이터 로드 (TypeReference로 감싸서 형변환 에러 방지)
            HashMap<String, List<CustomFontInfo>> localFontData = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
            // A file without a "localFont" key makes the stream call below throw, which the catch
            // turns into a 500 response.
            List<CustomFontInfo> localFonts = localFontData.get("localFont");

            // 2. 조건 확인
            CustomFontInfo targetInfo = localFonts.stream()
                                            .filter(f -> f.getFontname().equalsIgnoreCase(fontname))
                                            .findFirst().orElse(null);

            if (targetInfo == null) {
                return buildErrorResponse(ErrorCode.ERROR_FONT_INVALID);
            }

            List<String> filePaths = targetInfo.getFilePathList();
            if (filePaths == null || filePaths.isEmpty()) {
                return buildErrorResponse(ErrorCode.ERROR_FONT_GET_FAILED);
            }

            // 3. 폰트 파일 존재 확인
            String fileName = filePaths.get(0);

            File fontFile = getFontFile(fileName, targetInfo.getFontType(), true);

            if (fontFile == null || !fontFile.exists()) {
                return buildErrorResponse(ErrorCode.ERROR_FONT_GET_FAILED);
            }

            // targetInfo is serialized to a string, so "result" carries JSON text nested inside
            // the JSON body rather than an object.
            resMap.put("result", objectMapper.writeValueAsString(targetInfo));
            resMap.put("errorCode", 0);
            return new ResponseEntity<>(resMap, new HttpHeaders(), HttpStatus.OK);

        } catch (Exception e) {
            // Unexpected failures are the only case here that uses HTTP 500, and the exception
            // message goes back in errorMsg.
            LOG.error("Failed to get font info", e);

            resMap.put("result" , null);
            resMap.put("errorCode", 500);
            resMap.put("errorMsg", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(resMap);
        }
    }

    /**
     * Every failure built here goes out as HTTP 200 with a null result, so clients must tell
     * failure apart by errorCode.
     */
    private ResponseEntity<Map<String, Object>> buildErrorResponse(int errorCode) {
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("result", null);
        resMap.put("errorCode", errorCode);
        return ResponseEntity.ok(resMap);
    }

    /**
     * fontType must be non-null. "HFT" in any case selects the HFT folder, and every other value
     * selects TTF. Returns null when the name escapes the chosen base directory; otherwise it
     * returns a File that may not exist, so callers check exists().
     */
    public static File getFontFile(String fontName, String fontType, boolean searchFallback) {
        String home = System.getProperty("user.home");
        String fontdir = "";

        if (fontType.compareToIgnoreCase("HFT") == 0) {
            fontdir = ".webhwpctrl_v3/customfont/font/HFT/";
        } else {
            fontdir = ".webhwpctrl_v3/customfont/font/TTF/";
        }

        File fontFile = new File(home, fontdir + fontName);
        // Example: a fontName of "../../x" canonicalizes to a file outside the font folder, so
        // null is returned instead of a path elsewhere under home.
        if (!isInsideDirectory(new File(home, fontdir), fontFile)) {
            return null;
        }

        // The register and delete paths pass false, so they only ever touch the copy under the
        // home directory.
        if(searchFallback){
            if (!fontFile.exists()) {
                // Replacing the prefix turns ".webhwpctrl_v3/customfont/font/TTF/" into
                // "/etc/webhwpctrl/customfont/font/TTF/", an absolute path, and the containment
                // check is repeated against that base.
                String fallbackDir = fontdir.replace(".webhwpctrl_v3", "/etc/webhwpctrl");
                fontFile = new File(fallbackDir, fontName); 
                if (!isInsideDirectory(new File(fallbackDir, ""), fontFile)) {
                    return null;
                }
            }

            if (!fontFile.exists()) {
                // The last location is the server's configured font path. Its result is returned
                // even if the file is still missing.
                fontFile = new File(ServerInfo.getInstance().getFontPath(), fontName);
                if (!isInsideDirectory(new File(ServerInfo.getInstance().getFontPath(), ""), fontFile)) {
                    return null;
                }
            }
        }

        return fontFile;
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
            // elements, so "/a/TTF2/x" does not count as inside "/a/TTF". An IOException counts as
            // outside.
            return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
     
    @PostMapping(value = "/reset")
    public ResponseEntity<Map<String, Object>> resetFontList() throws IOException {
        String CUSTOM_FONT_FILE = "customfont.json";
        String home = System.getProperty("user.home");
        // customfont.json 복사
        ClassPathResource resource = new ClassPathResource(CUSTOM_FONT_FILE);
        File fontFile = new File(home, ".webhwpctrl_v3/customfont/" + CUSTOM_FONT_FILE);
        Files.createDirectories(fontFile.getParentFile().toPath());
        // new File(URI) and getFile() both need the classpath entries to exist as plain files on
        // disk; resources packed inside an archive make these calls throw.
        FileUtils.copyFile(new File(resource.getURI()), fontFile);

        // font 디렉토리 전체 복사
        String FONT_DIRECTORY = "font/";
        ClassPathResource resourcefont = new ClassPathResource(FONT_DIRECTORY);
        File srcDir = resourcefont.getFile();

        if (srcDir.exists()) {
            File destDir = new File(home, ".webhwpctrl_v3/customfont/font/");
            // Deleting first ensures that fonts added by users, which are absent from the bundle,
            // do not survive the reset.
            if (destDir.exists()) {
                // 대상 디렉토리가 이미 있으면 삭제 후 재생성
                FileUtils.deleteDirectory(destDir);
            }
            FileUtils.copyDirectory(srcDir, destDir);
        }

        // 결과 전달
        Map<String, Object> resBody = new HashMap<>();
        // Here result is the string "true", whereas the other handlers send a boolean.
        resBody.put("result", "true");
        resBody.put("errorCode", 0);
        resBody.put("errorMsg", "success");

        return new ResponseEntity<Map<String, Object>>(resBody, HttpStatus.OK);
    }

    /**
     * Parses the new entry and loads the registry. It drops any entry with the same font family,
     * deleting that entry's files. If a file was uploaded, it saves the file under a checked name
     * and appends the entry with a backup-and-rollback write. The JSON file is rewritten only
     * inside the upload branch. Returns 0 or an ErrorCode value and never throws.
     */
    private int registerFontInfo(String fontInfo, MultipartFile fontFile) {
        ObjectMapper objectMapper = new ObjectMapper();
        int errorCode = 0;
        try {
            CustomFontInfo newFontInfo = objectMapper.readValue(fontInfo, CustomFontInfo.class);
            Path path = CustomFontInfo.getFontInfoPath();
            File jsonFile = (path != null) ? path.toFile() : null;

            if (jsonFile != null && jsonFile.exists()) {
                HashMap<String, List<CustomFontInfo>> localFont = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
                List<CustomFontInfo> localFonts = localFont.get("localFont");
                if (localFonts == null) {
                    LOG.info("customfont.json has no 'localFont' key");
                    errorCode = ErrorCode.ERROR_JSONFILE_NOT_FOUND;
                } else {
                    // Check for existing font by family
                    CustomFontInfo existingInfo = localFonts.stream()
                    .filter(n -> newFontInfo.getFontFamily() != null && newFontInfo.getFontFamily().equals(n.getFontFamily()))
                    .findFirst().orElse(null);

                    // Delete existing font file and entry if present
                    if (existingInfo != null) {
                        if (existingInfo.getFilePathList() != null) {
                            for (String fp : existingInfo.getFilePathList()) {
                                // Resolve file location by font type
                                File oldFile = getFontFile(fp, existingInfo.getFontType(), false);
                                if (oldFile != null && oldFile.exists()) {
                                    boolean deleted = oldFile.delete();
                                    if (!deleted) {
                                        LOG.warn("Failed to delete existing font file: {}", oldFile.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        localFonts.remove(existingInfo);
                        LOG.info("Replacing existing font: {}", existingInfo.getFontFamily());
                    }

                    // Save new file if provided
                    if (fontFile != null && !fontFile.isEmpty()) {
                        String fontType = newFontInfo.getFontType();
                        // A null fontType falls back to TTF here rather than throwing as it would
                        // in getFontFile.
                        String fontSubDir = (fontType != null && fontType.compareToIgnoreCase("HFT") == 0) ? "HFT" : "TTF";
                        File fontDir = new File(System.getProperty("user.home"),
                            StringUtils.join(new String[] {".webhwpctrl_v3", File.separator, "customfont", File.separator, "font", File.separator, fontSubDir}));
                        Files.createDirectories(fontDir.toPath());

                        // 폰트 파일명 결정
                        String orgName = FilenameUtils.getName(fontFile.getOriginalFilename());
                        if (orgName == null || orgName.isEmpty()) 
                            throw new IOException("Invalid font filename: " + fontFile.getOriginalFilename());
                        String ext = FilenameUtils.getExtension(orgName);
                        
                        // 파일명이 안전한지 확인 (ASCII 검증 포함)
                        boolean isSafeName = orgName.chars().allMatch(c -> c >= 32 && c < 127)
                                           && !orgName.contains("/")
                                           && !orgName.contains("\0");
                        
                        String candidateName;
                        if (isSafeName) {
                            // Only the base name is kept here; the original extension is
                            // re-attached below even when a fallback name is chosen.
                            candidateName = FilenameUtils.getBaseName(orgName);
                        } else {
                            // 안전하지 않은 경우 fontFamily나 랜덤 ID 사용
                            String fontFamilyName = newFontInfo.getFontFamily();
                            boolean isFontFamilySafe = fontFamilyName != null 
                                                     && fontFamilyName.chars().allMatch(c -> c >= 32 && c < 127)
                                                     && !fontFamilyName.contains("/")
                                                     && !fontFamilyName.contains("\0");
                            if (isFontFamilySafe) {
                                candidateName = fontFamilyName;
                                LOG.info("Font filename is unsafe, fallback to fontFamily: {}", candidateName);
                            } else {
                                // 그래도 안 되면 랜덤 UUID 사용
                                candidateName = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                                LOG.info("Both filename and fontFamily are unsafe, fallback to UUID: {}", candidateName);
                            }
                        }
                        
                        // Ensure unique safeName
                        String finalBaseName = candidateName;
                        final String candidateFileName = candidateName + (ext.isEmpty() ? "" : ("." + ext));

                        // 동일한 파일명이 이미 존재하는지 엄격 체크
                        boolean isDuplicateFile = localFonts.stream()
                            .anyMatch(n -> n.getFileName() != null && candidateFileName.equals(n.getFileName()));
                        if (isDuplicateFile) {
                            finalBaseName = candidateName + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
                            LOG.info("Font filename conflict, renamed to: {}", finalBaseName);
                        }
                        String safeName = finalBaseName + (ext.isEmpty() ? "" : ("." + ext));
                        newFontInfo.setFileName(safeName); // fileName
                        newFontInfo.setFilePathList(Collections.singletonList(safeName)); // filePathList

                        LOG.info("Font file will be saved as: {} (original: {})", safeName, orgName);

                        // customfont.json.bak is written next to the registry before anything
                        // changes on disk. path is non-null here because jsonFile existed.
                        Path backupPath = path.resolveSibling(jsonFile.getName() + ".bak");
                        Files.copy(path, backupPath, StandardCopyOption.REPLACE_EXISTING);
                        
                        Path destPath = fontDir.toPath().resolve(safeName);
                        try (var is = fontFile.getInputStream()) {
                            // REPLACE_EXISTING overwrites a same-named file already on disk that
                            // the registry does not list.
                            Files.copy(is, destPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            Files.deleteIfExists(destPath); // 파일 저장 실패 시 찌꺼기 삭제
                            Files.deleteIfExists(backupPath); // 백업도 삭제
                            throw e; // 예외를 밖으로 던져서 전체 트랜잭션 중단
                        }

                        try {
                            localFonts.add(newFontInfo);
                            localFont.put("localFont", localFonts);
                            
                            // JSON 업데이트
                            ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
                            writer.writeValue(jsonFile, localFont);

                        } catch (IOException e) {
                            // Rollback order: remove the newly copied font, then restore the
                            // registry from the backup. The finally block removes the backup
                            // whether or not the write succeeded.
                            LOG.info("Failed to update customfont.json, rolling back font file and restoring JSON backup");

                            // 롤백: 폰트 파일 삭제
                            Files.deleteIfExists(destPath);

                            // JSON 원상복구
                            Files.copy(backupPath, path, StandardCopyOption.REPLACE_EXISTING);

                            throw e;
                        } finally {
                            // 백업 삭제
                            Files.deleteIfExists(backupPath);
                        }
                    }
                }
            } else {
                errorCode = ErrorCode.ERROR_JSONFILE_NOT_FOUND;
            }
        } catch (JsonParseException e) {
            LOG.info("Failed to parse customfont.json file. reason: " + e.getMessage());
            errorCode = ErrorCode.ERROR_JSONFILE_INVALID;
        } catch (Exception e) {
            LOG.info("Failed to register font. reason: " + e.getMessage());
            errorCode = ErrorCode.ERROR_FONT_REGISTER_FAILED;
        }
        
        return errorCode;
    }

    /**
     * Reads the request body as one CustomFontInfo in UTF-8 and finds the registry entry with
     * exactly the same font name. It copies the metrics, file list and font type onto that entry;
     * other fields such as isActive and fontKey keep their stored values. Returns 0, 400 for
     * unparsable JSON, ERROR_JSONFILE_NOT_FOUND, or 500 for anything else, including an unknown
     * name.
     */
    private int updateFontInfo(HttpServletRequest request) throws IOException {
        ServletInputStream inputStream = request.getInputStream();
        String configJson = StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        int statusCode = 0;

        try {
            CustomFontInfo customFontInfo = objectMapper.readValue(configJson, CustomFontInfo.class);
            Path path = CustomFontInfo.getFontInfoPath();
            File jsonFile = new File(String.valueOf(path));

            if(!jsonFile.exists()) {
                return ErrorCode.ERROR_JSONFILE_NOT_FOUND;
            }

            HashMap<String, List<CustomFontInfo>> localFont = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
            List<CustomFontInfo> localFonts = localFont.get("localFont");
            // orElseThrow sends an unknown name to the generic catch, which reports 500.
            CustomFontInfo targetInfo = localFonts.stream()
                                            .filter(f -> f.getFontname().equals(customFontInfo.getFontname()))
                                            .findFirst()
                                            .orElseThrow(() -> new NoSuchElementException("Failed to search font name in customfont.json.."));

            if(targetInfo != null) {
                // Removing and re-adding moves the edited entry to the end of the saved list.
                localFonts.remove(targetInfo);
                targetInfo.setHeight(customFontInfo.getHeight());
                targetInfo.setWidth(customFontInfo.getWidth());
                targetInfo.setCharset(customFontInfo.getCharset());
                targetInfo.setEmsquare(customFontInfo.getEmsquare());
                targetInfo.setCellheight(customFontInfo.getCellheight());
                targetInfo.setAscent(customFontInfo.getAscent());
                targetInfo.setDescent(customFontInfo.getDescent());
                targetInfo.setExternalLeading(customFontInfo.getExternalLeading());
                targetInfo.setFlag(customFontInfo.getFlag());
                // The path list is replaced wholesale; files on disk are neither copied nor
                // deleted by this update.
                targetInfo.setFilePathList(customFontInfo.getFilePathList());
                targetInfo.setFontType(customFontInfo.getFontType());
                localFonts.add(targetInfo);
                localFont.put("localFont", localFonts);

                ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
                writer.writeValue(new File(String.valueOf(path)), localFont);
            }

        } catch (JsonParseException e) {
            LOG.info("Failed to save config. reason: " + e.getMessage());
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
        } catch (Exception e) {
            LOG.info("Failed to save config. reason: " + e.getMessage());
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        return statusCode;
    }

    /**
     * The body is a JSON object such as {"isActive": true}. The named entry must match exactly,
     * and its flag is set from the "isActive" key.
     */
    private int updateFontInfoActivate(String fontname, HttpServletRequest request) throws IOException {
        ServletInputStream inputStream = request.getInputStream();
        String isActiveJson = StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        int statusCode = 0;

        try {
            // Values must be JSON booleans; anything that does not parse or map ends in 400 or 500
            // through the catches below.
            Map<String, Boolean> isActiveMap = objectMapper.readValue(isActiveJson, new TypeReference<Map<String, Boolean>>() {});
            Path path = CustomFontInfo.getFontInfoPath();
            File jsonFile = new File(String.valueOf(path));

            if(!jsonFile.exists()) {
                return ErrorCode.ERROR_JSONFILE_NOT_FOUND;
            }
            HashMap<String, List<CustomFontInfo>> localFont = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
            List<CustomFontInfo> localFonts = localFont.get("localFont");
            CustomFontInfo targetInfo = localFonts.stream()
                                            .filter(f -> f.getFontname().equals(fontname))
                                            .findFirst()
                                            .orElseThrow(() -> new NoSuchElementException("Failed to search font name in customfont.json.."));

            if(targetInfo != null) {
                // As in updateFontInfo, the entry is moved to the end of the list when the file is
                // rewritten.
                localFonts.remove(targetInfo);

                targetInfo.setIsActive(isActiveMap.get("isActive"));
                localFonts.add(targetInfo);
                localFont.put("localFont", localFonts);
                ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
                writer.writeValue(new File(String.valueOf(path)), localFont);
            }

        } catch (JsonParseException e) {
            LOG.info("Failed to update font info activate. reason: " + e.getMessage());
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
        } catch (Exception e) {
            LOG.info("Failed to update font info activate. reason: " + e.getMessage());
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        return statusCode;
    }

    /**
     * Removes the entry with exactly this font name and its files under the home folder. An
     * unknown name changes nothing and returns 0. Every failure, a missing "localFont" list
     * included, maps to ERROR_FONT_DELETE_FAILED, except a missing registry, which returns
     * ERROR_JSONFILE_NOT_FOUND.
     */
    private int deleteFontInfo(String fontName) {
        ObjectMapper objectMapper = new ObjectMapper();
        int errorCode = 0;

        try {
            Path path = CustomFontInfo.getFontInfoPath();
            File jsonFile = new File(String.valueOf(path));
            if (!jsonFile.exists()) {
                return ErrorCode.ERROR_JSONFILE_NOT_FOUND;
            }

            HashMap<String, List<CustomFontInfo>> localFont = objectMapper.readValue(jsonFile, new TypeReference<HashMap<String, List<CustomFontInfo>>>() {});
            List<CustomFontInfo> localFonts = localFont.get("localFont");
            CustomFontInfo targetInfo = localFonts.stream()
                                                .filter(f -> f.getFontname().equals(fontName))
                                                .findFirst()
                                                .orElse(null);

            if (targetInfo != null) {
                // Delete the font file(s) from disk, using correct folder based on fontType
                if (targetInfo.getFilePathList() != null) {
                    for (String filePath : targetInfo.getFilePathList()) {
                        // The fallback search is off, so only the home-directory copy of each file
                        // is deleted.
                        File fontFile = getFontFile(filePath, targetInfo.getFontType(), false); 
                        if (fontFile != null && fontFile.exists()) {

                            // A failed delete is only logged; the entry is still removed and the
                            // registry saved.
                            if (!fontFile.delete()) {
                                LOG.warn("Failed to delete font file: {}", fontFile.getAbsolutePath());
                            }
                        }
                    }
                }

                // Remove font entry from list and save JSON
                localFonts.remove(targetInfo);

                localFont.put("localFont", localFonts);
                ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
                writer.writeValue(new File(String.valueOf(path)), localFont);
            }
        } catch (JsonParseException e) {
            LOG.info("Failed to parsing customfont.json file. reason: " + e.getMessage());
            errorCode = ErrorCode.ERROR_FONT_DELETE_FAILED;
        } catch (Exception e) {
            LOG.info("Failed to save config. reason: " + e.getMessage());
            errorCode = ErrorCode.ERROR_FONT_DELETE_FAILED;
        }
        return errorCode;
    }

    /**
     * Always answers HTTP 200. result is true and errorMsg "success" only when the code is 0;
     * otherwise the code is passed through in errorCode.
     */
    private ResponseEntity<Map<String, Object>> getResponseEntityMap(int statusCode) {
        Map<String, Object> resBody = new HashMap<>();
        boolean isSuccess = statusCode == 0;

        resBody.put("result", isSuccess);
        resBody.put("errorCode", statusCode);
        resBody.put("errorMsg", isSuccess ? "success" : "failed");
        
        return new ResponseEntity<Map<String, Object>>(resBody, HttpStatus.OK);
    }
}
