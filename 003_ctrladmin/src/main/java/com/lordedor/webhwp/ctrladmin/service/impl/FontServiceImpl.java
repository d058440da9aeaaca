/*
 * Sends custom-font changes from the admin side to lists of webhwpctrl and filter servers over
 * HTTP, and keeps an admin font registry and a store of font files in step with them. Multipart
 * registration, activation, deletion and reset change the registry or stored files through the two
 * admin managers before calling the servers through WebClientUtils. Most server methods try every
 * server, gather per-server failures and then throw one DefaultException. Several webhwpctrl
 * methods also upsert a sync-failure record for a server and target when that server fails, and
 * remove it when the server succeeds. The sync methods rebuild uploads from the registry and the
 * stored file, skip servers that already list the font's key, and reset restores the registry
 * before resyncing fonts to the servers that reset.
 */
package com.lordedor.webhwp.ctrladmin.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.SyncCategory;
import com.lordedor.webhwp.ctrladmin.common.utils.SyncFailureFileUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.exception.DefaultException;
import com.lordedor.webhwp.ctrladmin.service.AdminCustomFontManager;
import com.lordedor.webhwp.ctrladmin.service.AdminFontFileManager;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoStatusDTO;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoVO;
import com.lordedor.webhwp.ctrladmin.service.FontInfoComparator;
import com.lordedor.webhwp.ctrladmin.service.IFontService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring builds this service through a constructor over the final fields below, so every call on
 * the bean shares the same collaborators.
 */
@Slf4j
@Service("fontService")
@RequiredArgsConstructor
public class FontServiceImpl implements IFontService {

	/**
	 * Log pattern used by every log call here; its three placeholders take the class name, the
	 * method name and the message, in that order.
	 */
	private static final String format ="[{}] [{}] [{}]";
    /**
     * WebClientUtils carries every server call, the comparator turns admin fonts plus a server
     * list into status rows, and the two managers hold the admin font registry and the stored font
     * files.
     */
    private final WebClientUtils webClientUtils;
    private final FontInfoComparator fontInfoComparator;
    private final AdminCustomFontManager adminCustomFontManager;
    private final AdminFontFileManager adminFontFileManager;

    /**
     * Asks each filter server in turn for one font by language and name, keeping only the latest
     * response. The loop stops at the first response whose result is null or "false". A null
     * response sets responseVO to null and the loop moves on, so a later server overwrites it.
     * With servers A ("true") and B ("false", code 1413), the loop breaks on B and the check below
     * throws FONT_INFO_NOT_EXIST. An empty list skips the loop, so the freshly built ResponseVO is
     * what gets checked.
     */
    @Override
    public ResponseVO getFontInfo(List<ServerInfoVO> filterserverList, String fontname, String lang) throws Exception{
        ResponseVO responseVO = new ResponseVO();

        try {
            for(ServerInfoVO vo : filterserverList) {
                responseVO = webClientUtils.sendRequest(vo, HttpMethod.GET, "/customfont/" + lang + "/" + fontname, ResponseVO.class);
                if(responseVO != null ) {
                    if(responseVO.getResult() == null || responseVO.getResult().equals("false")) {
                        log.error(format,"FontServiceImpl","getFontInfo", "FILTER SERVER " + vo.getIp() + ":" + vo.getPort() + " failed" );
                        break;
                    }
                }
            }
            // A null here means the last server answered with nothing, and that null goes back to
            // the caller as is.
            if(responseVO != null ) {
                if(responseVO.getErrorCode() == 1413 || responseVO.getErrorCode() == 1416) {//폰트가 없는 경우
                    throw DefaultException.controllerException(ResultCode.FONT_INFO_NOT_EXIST.getCode(), ResultCode.FONT_INFO_NOT_EXIST.getMessage());
                } else {
                    return responseVO;
                }
            } else {
                return responseVO;
            }
        } catch (Exception ex ) {
            log.error(format,"FontServiceImpl","getFontInfo", ex.getMessage());
            throw(ex);
        }
    }

    /**
     * Loads the admin fonts of the given type and passes them with the server list to the
     * comparator; its status rows are returned unchanged.
     */
    @Override
    public List<CustomFontInfoStatusDTO> getFontInfoList(List<ServerInfoVO> webhwpctrlList, String fontType) {
        List<CustomFontInfoVO> adminFonts = adminCustomFontManager.getFontsByType(fontType);
        return fontInfoComparator.compareAndMarkDiff(adminFonts, webhwpctrlList);
    }

    /**
     * Sorts the full list by one of three fixed columns and returns one page of it. Any other
     * orderColumn throws IllegalArgumentException. A null field sorts before non-null values in
     * ascending order. page is zero-based: page 2 with 10 rows per page skips 20 rows and returns
     * rows 21 to 30. Past the end of the list it returns fewer rows, or none.
     */
    @Override
    public List<CustomFontInfoStatusDTO> paginateAndSort(List<CustomFontInfoStatusDTO> fullList, PaginationVO pagination) {
        Comparator<CustomFontInfoStatusDTO> comparator;

        switch(pagination.getOrderColumn()) {
            case "fontname":
                comparator = Comparator.comparing(dto -> dto.getFont().getFontname(),
                        Comparator.nullsFirst(String::compareTo));
                break;
            case "category":
                comparator = Comparator.comparing(dto -> dto.getFont().getCategory(),
                        Comparator.nullsFirst(String::compareTo));
                break;
            case "actions_activate":
                comparator = Comparator.comparing(dto -> dto.getFont().getIsActive(),
                        Comparator.nullsFirst(Boolean::compareTo));
                break;
            default:
                throw new IllegalArgumentException("지원하지 않는 정렬 컬럼 : " + pagination.getOrderColumn());
        }

        // Any orderDir other than exactly "asc" sorts descending; reversing the whole comparator
        // also moves null values from first to last.
        if (!pagination.getOrderDir().equals("asc")) {
            comparator = comparator.reversed();
        }

        // The sort runs on a stream, so the caller's list keeps its order. The cast to long stops
        // page times rowsPerPage from overflowing int before skip.
        return fullList.stream()
                .sorted(comparator)
                .skip((long) pagination.getPage() * pagination.getRowsPerPage())
                .limit(pagination.getRowsPerPage())
                .collect(Collectors.toList());
    }

    /**
     * Posts the font info as a JSON body to every webhwpctrl server and keeps going after a
     * failure. A "false" result or any exception adds the server's name to the failures, while a
     * null response counts as success. Neither the admin registry nor the sync-failure file is
     * touched. After the loop, one exception carries FONT_INFO_REGISTER_FAIL and the failed names
     * joined with commas.
     */
    @Override
    public void registerFontListToCtrl(List<ServerInfoVO> webhwpctrlList, CustomFontInfoVO customFontInfoVO) {
        List<String> failedList = new ArrayList<>();

        for (ServerInfoVO vo : webhwpctrlList) {
            try {
                ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.POST, "/customfont", customFontInfoVO, ResponseVO.class);
                if(responseVO != null) {
                    if(responseVO.getResult().equals("false")) {
                        log.error(format, "FontServiceImpl", "registerFontListToCtrl", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " failed[" +  responseVO.getErrorCode() + "]");
                        failedList.add(vo.getName());
                    }
                }
            } catch (Exception ex) {
                log.error(format,"FontServiceImpl","registerFontListToCtrl", ex.getMessage());
                failedList.add(vo.getName());
            }
        }

        if(!failedList.isEmpty()) {
            throw DefaultException.controllerException(
                    ResultCode.FONT_INFO_REGISTER_FAIL.getCode(),
                    String.join(",", failedList)
            );
        }
    }
    /**
     * Registers a new font with its file. The order is the admin registry first, then the stored
     * file, then each webhwpctrl server, which gets a multipart upload of the file plus the font
     * info as JSON. The registry entry is added before any server is tried, and it stays even when
     * every server fails. Each server's outcome updates the sync-failure file under this font
     * name, and all failures are reported together at the end.
     */
    @Override
    public void registerFontListToCtrl(
            List<ServerInfoVO> webHwpCtrlList,
            CustomFontInfoVO customFontInfoVO,
            MultipartFile fontFile) throws Exception {
        // Serialized once, so every server receives the same JSON part.
        String fontInfoJson = new ObjectMapper().writeValueAsString(customFontInfoVO);
        String fontname = customFontInfoVO.getFontname();
        List<String> failedList = new ArrayList<>();
        // Holds only the code of the first failure; 0 means there has been no failure yet.
        int firstErrorCode = 0;

        // Admin 폰트 레지스트리 등록 + 로컬 파일 저장
        adminCustomFontManager.addFont(customFontInfoVO);
        // A failed save is only logged, so registration still goes on to the servers.
        // syncFontToCtrl and syncAllFontsToCtrl later read the stored file, not this upload.
        try {
            adminFontFileManager.saveFont(customFontInfoVO, fontFile.getBytes());
        } catch (IOException e) {
            log.warn(format, "FontServiceImpl", "registerFontListToCtrl", "로컬 폰트 파일 저장 실패: " + e.getMessage());
        }

        for (ServerInfoVO vo : webHwpCtrlList) {
            String serverInfoStr = "Address:" + vo.getIp() + ":" + vo.getPort();

            try {
                MultipartBodyBuilder builder = new MultipartBodyBuilder();

                // Overriding getFilename sends the upload's original file name as the part's
                // filename; a plain ByteArrayResource reports no filename. fontFile.getBytes() is
                // read again for every server.
                builder.part("fontFile", new ByteArrayResource(fontFile.getBytes()) {
                            @Override
                            public String getFilename() {
                                return fontFile.getOriginalFilename();
                            }
                        })
                        .contentType(MediaType.APPLICATION_OCTET_STREAM);

                builder.part("fontInfo", fontInfoJson);

                ResponseVO responseVO = webClientUtils.sendMultipartRequest(
                        vo,
                        HttpMethod.POST,
                        "/customfont",
                        builder.build(),
                        ResponseVO.class
                );

                // A null response goes to the else branch and counts as success, which clears any
                // earlier failure record for this server and font.
                if (responseVO != null && responseVO.getResult().equals("false")) {
                    int resCode = responseVO.getErrorCode();
                    String resMsg;
                    // Three known server codes each pick a matching ResultCode message, and every
                    // other code gets the update-fail message. The raw code itself is still what
                    // firstErrorCode keeps.
                    if (resCode == 2001) resMsg = ResultCode.FONT_INFO_REGISTER_FAIL_NOT_EXIST_JSON.getMessage();
                    else if (resCode == 2002) resMsg = ResultCode.FONT_INFO_REGISTER_FAIL.getMessage();
                    else if (resCode == 2007) resMsg = ResultCode.FONT_INFO.getMessage();
                    else resMsg = ResultCode.FONT_INFO_UPDATE_FAIL.getMessage();
                    log.error(format, "FontServiceImpl", "registerFontListToCtrl", "[" + serverInfoStr + "]" + resMsg);
                    failedList.add("[" + serverInfoStr + "]" + resMsg);
                    if (firstErrorCode == 0) firstErrorCode = resCode;
                    // Stores a FONT_REGISTER record for this server under the font name, with the
                    // name repeated in its data map.
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                            vo, SyncCategory.FONT_REGISTER, fontname, resMsg,
                            Map.of("fontname", fontname)));
                } else {
                    SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), fontname);
                }
            } catch (Exception ex) {
                log.error(format, "FontServiceImpl", "registerFontListToCtrl", "[" + serverInfoStr + "]" + ex.getMessage());
                failedList.add("[" + serverInfoStr + "]" + ex.getMessage());
                // An exception carries no server code, so FONT_INFO_REGISTER_FAIL is used as the
                // first code.
                if (firstErrorCode == 0) firstErrorCode = ResultCode.FONT_INFO_REGISTER_FAIL.getCode();
                SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                        vo, SyncCategory.FONT_REGISTER, fontname, ex.getMessage(),
                        Map.of("fontname", fontname)));
            }
        }

        if (!failedList.isEmpty()) {
            // With exactly one failure, the caller sees that server's own code: for example 2001
            // when one of three servers answered 2001. With two or more failures, the generic
            // FONT_INFO_REGISTER_FAIL code is used. The message lists every failed server either
            // way.
            int errorCode = (failedList.size() == 1)
                    ? firstErrorCode : ResultCode.FONT_INFO_REGISTER_FAIL.getCode();
            throw DefaultException.controllerException(errorCode, String.join(", ", failedList));
        }
    }

    /**
     * Uploads the font to each filter server in order and stops at the first failure. A "false"
     * result throws a DefaultException carrying the server's own code and message. That exception,
     * like any other, is caught just below, logged and rethrown, so later servers are never tried
     * and earlier ones keep the font. No admin registry or sync-failure record is touched.
     */
    @Override
    public void registerFontListToFilter(List<ServerInfoVO> filterserverList, CustomFontInfoVO customFontInfoVO, MultipartFile fontFile) throws Exception{
        for (ServerInfoVO vo : filterserverList) {
            try {
                // Create multipart request body builder
                MultipartBodyBuilder builder = new MultipartBodyBuilder();

                // Convert CustomFontInfoVO to JSON string
                ObjectMapper objectMapper = new ObjectMapper();
                String fontInfoJson = objectMapper.writeValueAsString(customFontInfoVO);


                // Add the font file
                builder.part("fontFile", new ByteArrayResource(fontFile.getBytes()) {
                            @Override
                            public String getFilename() {
                                return fontFile.getOriginalFilename();
                            }
                        })
                        .contentType(MediaType.APPLICATION_OCTET_STREAM);

                // Add the JSON part
                builder.part("fontInfo", fontInfoJson);

                // Send request with multipart content
                ResponseVO responseVO = webClientUtils.sendMultipartRequest(
                        vo,
                        HttpMethod.POST,
                        "/customfont",
                        builder.build(),
                        ResponseVO.class
                );

                if (responseVO != null && responseVO.getResult().equals("false")) {
                    log.error(format, "FontServiceImpl", "registerFontListToFilter", "FILTER SERVER " + vo.getIp() + ":" + vo.getPort() + " failed");
                    throw DefaultException.controllerException(
                            responseVO.getErrorCode(),
                            responseVO.getErrorMsg()
                    );
                }
            } catch (Exception ex) {
                log.error(format, "FontServiceImpl", "registerFontListToFilter", ex.getMessage());
                throw(ex);
            }
        }
    }

    /**
     * Pushes one font that is already in the admin registry to the given webhwpctrl servers,
     * sending the stored file instead of an upload. A font missing from the registry, or one
     * without a stored file, throws before any server is contacted. Servers that already list the
     * font's key are skipped, and their failure records stay as they are. The rule for one error
     * versus many is the same as in multipart registration, with FONT_INFO_UPDATE_FAIL as the
     * generic code.
     */
    @Override
    public void syncFontToCtrl(List<ServerInfoVO> webhwpctrlList, String fontname) throws Exception {
        CustomFontInfoVO fontInfo = adminCustomFontManager.getFontByName(fontname)
                .orElseThrow(() -> DefaultException.controllerException(
                        ResultCode.FONT_INFO_NOT_EXIST.getCode(), "font not found in admin: " + fontname));

        File localFile = adminFontFileManager.findFontFile(fontInfo)
                .orElseThrow(() -> DefaultException.controllerException(
                        ResultCode.FONT_LOCAL_FILE_NOT_EXIST.getCode(),
                        "로컬 폰트 파일 없음. 폰트를 다시 등록해주세요: " + fontname));

        String fontInfoJson = new ObjectMapper().writeValueAsString(fontInfo);
        // The file is read once and the same bytes go to every server. The part's file name comes
        // from the registry entry, not from the file on disk.
        byte[] fileBytes = FileUtils.readFileToByteArray(localFile);
        String fileName = fontInfo.getFileName();

        List<String> failedList = new ArrayList<>();
        int firstErrorCode = 0;

        for (ServerInfoVO vo : webhwpctrlList) {
            String serverInfoStr = "Address:" + vo.getIp() + ":" + vo.getPort();

            // The check is its own request to the server, so each server that is not skipped costs
            // two calls.
            if (isFontAlreadyOnServer(vo, fontInfo.getFontKey())) {
                log.info(format, "FontServiceImpl", "syncFontToCtrl", "이미 동기화됨: " + fontname + " @ " + serverInfoStr);
                continue;
            }

            try {
                MultipartBodyBuilder builder = new MultipartBodyBuilder();
                builder.part("fontFile", new ByteArrayResource(fileBytes) {
                            @Override public String getFilename() { return fileName; }
                        })
                        .contentType(MediaType.APPLICATION_OCTET_STREAM);
                builder.part("fontInfo", fontInfoJson);

                ResponseVO responseVO = webClientUtils.sendMultipartRequest(
                        vo, HttpMethod.POST, "/customfont", builder.build(), ResponseVO.class);

                // The failure message shows the server's own error text, while the stored record
                // keeps only the code.
                if (responseVO != null && responseVO.getResult().equals("false")) {
                    log.error(format, "FontServiceImpl", "syncFontToCtrl",
                            "[" + serverInfoStr + "] failed[" + responseVO.getErrorCode() + "]");
                    failedList.add("[" + serverInfoStr + "]" + responseVO.getErrorMsg());
                    if (firstErrorCode == 0) firstErrorCode = responseVO.getErrorCode();
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                            vo, SyncCategory.FONT_REGISTER, fontname,
                            "sync failed[" + responseVO.getErrorCode() + "]",
                            Map.of("fontname", fontname)));
                } else {
                    SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), fontname);
                }
            } catch (Exception ex) {
                log.error(format, "FontServiceImpl", "syncFontToCtrl", "[" + serverInfoStr + "] " + ex.getMessage());
                failedList.add("[" + serverInfoStr + "]" + ex.getMessage());
                if (firstErrorCode == 0) firstErrorCode = ResultCode.FONT_INFO_UPDATE_FAIL.getCode();
                SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                        vo, SyncCategory.FONT_REGISTER, fontname, ex.getMessage(),
                        Map.of("fontname", fontname)));
            }
        }

        if (!failedList.isEmpty()) {
            int errorCode = (failedList.size() == 1)
                    ? firstErrorCode : ResultCode.FONT_INFO_UPDATE_FAIL.getCode();
            throw DefaultException.controllerException(errorCode, String.join(", ", failedList));
        }
    }

    /**
     * Resends every registry font to every given server. For each font, the stored file is read
     * once; each server is then checked and, if it lacks the font's key, sent the upload with up
     * to maxRetry attempts. Unlike the single-font sync, a null response counts as a failure. Any
     * failures end in one exception with FONT_INFO_UPDATE_FAIL, however many there are. With 5
     * fonts and 2 servers, up to 10 checks and 10 uploads are made.
     */
    @Override
    public void syncAllFontsToCtrl(List<ServerInfoVO> webhwpctrlList, int maxRetry) throws Exception {
        List<CustomFontInfoVO> allFonts = adminCustomFontManager.getAllFonts();
        // An empty registry returns at once: no server is contacted, no exception is thrown and
        // the failure file does not change.
        if (allFonts.isEmpty()) {
            log.info(format, "FontServiceImpl", "syncAllFontsToCtrl", "등록된 글꼴 없음 — 동기화 건너뜀");
            return;
        }

        List<String> failedList = new ArrayList<>();

        for (CustomFontInfoVO fontInfo : allFonts) {
            File localFile;
            // Any exception from finding the file, not only the missing-file one built here, marks
            // this font as failed and moves on to the next font. No failure record is written,
            // since no server was tried.
            try {
                localFile = adminFontFileManager.findFontFile(fontInfo)
                        .orElseThrow(() -> DefaultException.controllerException(
                                ResultCode.FONT_LOCAL_FILE_NOT_EXIST.getCode(),
                                "로컬 폰트 파일 없음: " + fontInfo.getFontname()));
            } catch (Exception e) {
                log.warn(format, "FontServiceImpl", "syncAllFontsToCtrl",
                        "로컬 파일 없음 — 건너뜀: " + fontInfo.getFontname());
                failedList.add("[" + fontInfo.getFontname() + "] 로컬 파일 없음");
                continue;
            }

            String fontInfoJson = new ObjectMapper().writeValueAsString(fontInfo);
            // An IOException from reading the file is not caught in the loop, so it leaves the
            // method at once and ends the whole pass without the summary exception.
            byte[] fileBytes = FileUtils.readFileToByteArray(localFile);
            String fileName = fontInfo.getFileName();

            for (ServerInfoVO vo : webhwpctrlList) {
                String serverInfoStr = "Address:" + vo.getIp() + ":" + vo.getPort();

                if (isFontAlreadyOnServer(vo, fontInfo.getFontKey())) {
                    log.info(format, "FontServiceImpl", "syncAllFontsToCtrl",
                            "이미 동기화됨: " + fontInfo.getFontname() + " @ " + serverInfoStr);
                    continue;
                }

                // Inside, only exceptions are retried: any answer from the server, even "false",
                // comes back after that attempt.
                ResponseVO responseVO = sendMultipartWithRetry(vo, fontInfoJson, fileBytes, fileName, maxRetry);

                if (responseVO == null || responseVO.getResult().equals("false")) {
                    String errMsg = (responseVO != null) ? responseVO.getErrorMsg() : "응답 없음";
                    log.error(format, "FontServiceImpl", "syncAllFontsToCtrl",
                            "[" + serverInfoStr + "][" + fontInfo.getFontname() + "] " + errMsg);
                    failedList.add("[" + serverInfoStr + "][" + fontInfo.getFontname() + "] " + errMsg);
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                            vo, SyncCategory.FONT_REGISTER, fontInfo.getFontname(), errMsg,
                            Map.of("fontname", fontInfo.getFontname())));
                } else {
                    SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), fontInfo.getFontname());
                }
            }
        }

        if (!failedList.isEmpty()) {
            throw DefaultException.controllerException(
                    ResultCode.FONT_INFO_UPDATE_FAIL.getCode(), String.join(", ", failedList));
        }
    }

    /**
     * Builds a fresh multipart body for each attempt and returns the first response the server
     * gives, whatever its result. Only an exception leads to another try, after a wait of 500 ms
     * times the attempt number. With maxRetry 3, the waits are 500 ms and then 1000 ms, and no
     * wait follows the last attempt. If attempts run out, maxRetry is 0 or less, or the thread is
     * interrupted, it builds and returns a "false" response instead of throwing. That response
     * carries the SERVER_CONNECT code and the last exception message, or "retry exhausted".
     */
    private ResponseVO sendMultipartWithRetry(ServerInfoVO vo, String fontInfoJson,
                                               byte[] fileBytes, String fileName, int maxRetry) {
        int attempt = 0;
        Exception lastException = null;
        while (attempt < maxRetry) {
            attempt++;
            try {
                MultipartBodyBuilder builder = new MultipartBodyBuilder();
                builder.part("fontFile", new ByteArrayResource(fileBytes) {
                            @Override public String getFilename() { return fileName; }
                        })
                        .contentType(MediaType.APPLICATION_OCTET_STREAM);
                builder.part("fontInfo", fontInfoJson);
                ResponseVO responseVO = webClientUtils.sendMultipartRequest(
                        vo, HttpMethod.POST, "/customfont", builder.build(), ResponseVO.class);
                if (responseVO != null && !responseVO.getResult().equals("false")) {
                    return responseVO;
                }
                return responseVO;
            } catch (Exception ex) {
                lastException = ex;
                log.warn(format, "FontServiceImpl", "sendMultipartWithRetry",
                        "attempt " + attempt + "/" + maxRetry + " failed for "
                        + vo.getIp() + ":" + vo.getPort() + " - " + ex.getMessage());
                if (attempt < maxRetry) {
                    try {
                        Thread.sleep(500L * attempt);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so callers can still see it, and stops
                        // retrying at once.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return new ResponseVO("false", ResultCode.SERVER_CONNECT.getCode(),
                lastException != null ? lastException.getMessage() : "retry exhausted");
    }

    /**
     * Fetches the server's font list, blocking for up to 10 seconds, and reports whether any entry
     * has the same fontKey. A null list, a timeout or any other error gives false, so a failed
     * lookup never stops the upload. A null fontKey also reaches the catch through the equals call
     * and gives false.
     */
    private boolean isFontAlreadyOnServer(ServerInfoVO vo, String fontKey) {
        try {
            List<CustomFontInfoVO> serverFonts = webClientUtils.fetchFontInfo(vo)
                    .block(Duration.ofSeconds(10));
            if (serverFonts == null) return false;
            return serverFonts.stream()
                    .anyMatch(f -> fontKey.equals(f.getFontKey()));
        } catch (Exception e) {
            log.warn(format, "FontServiceImpl", "isFontAlreadyOnServer", "조회 실패, 동기화 진행: " + e.getMessage());
            return false;
        }
    }

    /**
     * Posts the given font info string as is to each webhwpctrl server's detail path. Reading the
     * result of a null response throws, so a null response lands in the catch and counts as a
     * failure, just like a "false" result. Every server is tried, and the failed names are joined
     * into one FONT_INFO_UPDATE_FAIL exception. Neither the admin registry nor the sync-failure
     * file changes.
     */
    @Override
    public void updateFontListToCtrl(List<ServerInfoVO> webhwpctrlList, String fontInfo) {
        List<String> failedList = new ArrayList<>();

        for (ServerInfoVO vo : webhwpctrlList) {
            try {
                ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.POST, "/customfont/detail", fontInfo, ResponseVO.class);
                if (responseVO.getResult().equals("false")) {
                    log.error(format, "FontServiceImpl", "updateFontListToCtrl", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " failed[" + responseVO.getErrorCode() + "]");
                    failedList.add(vo.getName());
                }
            } catch (Exception ex) {
                log.error(format,"FontServiceImpl","updateFontListToCtrl", ex.getMessage());
                failedList.add(vo.getName());
            }
        }

        if(!failedList.isEmpty()) {
            throw DefaultException.controllerException(
                    ResultCode.FONT_INFO_UPDATE_FAIL.getCode(),
                    String.join(",", failedList)
            );
        }
    }

    /**
     * Removes a font from the admin side first, then from each webhwpctrl server. The registry
     * entry is read before it is deleted, because the stored file is found through that entry. A
     * name missing from the registry still gets the server deletes, but no file delete. The admin
     * removal is not undone when servers fail.
     */
    @Override
    public void deleteFontListToCtrl(List<ServerInfoVO> webhwpctrlList, String fontName) {
        Optional<CustomFontInfoVO> fontInfoOpt = adminCustomFontManager.getFontByName(fontName);
        adminCustomFontManager.deleteFont(fontName);
        fontInfoOpt.ifPresent(fi -> adminFontFileManager.deleteFont(fi));

        List<String> failedList = new ArrayList<>();
        for (ServerInfoVO vo : webhwpctrlList) {
            try {
                ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.DELETE, "/customfont/" + fontName, ResponseVO.class);
                if (responseVO != null && !responseVO.getResult().equals("false")) {
                    SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), fontName);
                } else {
                    // -1 marks a null response in the log and in the failure record, since there
                    // is no server code to report.
                    int errCode = (responseVO != null) ? responseVO.getErrorCode() : -1;
                    log.error(format, "FontServiceImpl", "deleteFontListToCtrl", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " failed[" + errCode + "]");
                    failedList.add(vo.getName());
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                            vo, SyncCategory.FONT_DELETE, fontName, "delete failed[" + errCode + "]",
                            Map.of("fontName", fontName)));
                }
            } catch (Exception ex) {
                log.error(format, "FontServiceImpl", "deleteFontListToCtrl", ex.getMessage());
                failedList.add(vo.getName());
                SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                        vo, SyncCategory.FONT_DELETE, fontName, ex.getMessage(),
                        Map.of("fontName", fontName)));
            }
        }

        if (!failedList.isEmpty()) {
            throw DefaultException.controllerException(ResultCode.FONT_INFO_DELETE_FAIL.getCode(), String.join(",", failedList));
        }
    }

    /**
     * Sends the font to each filter server as a POST to the font's path and collects the names of
     * servers that fail. Code 1413, which getFontInfo treats as a missing font, is skipped and not
     * counted, so a font that is already absent does not fail the delete. Reading the result of a
     * null response throws, so it counts as a failure. No sync-failure record is written here.
     */
    @Override
    public void deleteFontListToFilter(List<ServerInfoVO> filterserverList, CustomFontInfoVO customFontInfoVO) {
        List<String> failedList = new ArrayList<>();

        for (ServerInfoVO vo : filterserverList) {
            try {
                ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.POST, "/customfont/" + customFontInfoVO.getFontname(), customFontInfoVO, ResponseVO.class);
                if(responseVO.getResult().equals("false")) {
                    if(responseVO.getErrorCode() == 1413) {
                        continue;
                    } else {
                        failedList.add(vo.getName());
                    }
                }
            } catch (Exception ex) {
                log.error(format,"FontServiceImpl","deleteFontListToFilter", ex.getMessage());
                failedList.add(vo.getName());
            }
        }

        if(!failedList.isEmpty()) {
            throw DefaultException.controllerException(
                    ResultCode.FONT_INFO_DELETE_FAIL.getCode(),
                    String.join(",", failedList)
            );
        }
    }

    /**
     * Sets the active flag in the admin registry first, then sends it as an isActive map to each
     * webhwpctrl server's activate path. A "false" result or an exception records a FONT_ACTIVATE
     * failure carrying both the font name and the flag, and a success clears that record. A null
     * response is neither: no name is added and the record is left as it is.
     */
    @Override
    public void updateFontInfoActivate(List<ServerInfoVO> webhwpctrlList, String fontname, Boolean isActive) throws Exception {
        adminCustomFontManager.updateFontActivate(fontname, isActive);
        List<String> failedList = new ArrayList<>();

        for (ServerInfoVO vo : webhwpctrlList) {
            try {
                Map<String, Boolean> reqMap = new HashMap<>();
                reqMap.put("isActive", isActive);

                String REQUEST_URL = "/customfont/" + fontname + "/activate";

                ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.POST, REQUEST_URL, reqMap, ResponseVO.class);

                if(responseVO != null ) {
                    if(responseVO.getResult().equals("false")) {
                        log.error(format, "FontServiceImpl", "updateFontInfoActivate", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " failed[" + responseVO.getErrorCode() + "]");
                        failedList.add(vo.getName());
                        SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                                vo, SyncCategory.FONT_ACTIVATE, fontname,
                                "activate failed[" + responseVO.getErrorCode() + "]",
                                Map.of("fontname", fontname, "isActive", isActive)));
                    } else {
                        SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), fontname);
                    }
                }
            } catch (Exception ex) {
                log.error(format, "FontServiceImpl", "updateFontInfoActivate", ex.getMessage());
                failedList.add(vo.getName());
                SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                        vo, SyncCategory.FONT_ACTIVATE, fontname, ex.getMessage(),
                        Map.of("fontname", fontname, "isActive", isActive)));
            }
        }

        if(!failedList.isEmpty()) {
            throw DefaultException.controllerException(
                    ResultCode.FONT_INFO_UPDATE_FAIL.getCode(),
                    String.join(",",failedList)
            );
        }
    }

    /**
     * Resets fonts on every webhwpctrl server in the list, then resyncs the admin fonts to the
     * servers that reset. Other server types are filtered out first. If none remain, it throws
     * SERVER_INFO_NOT_EXIST before the registry is touched. The registry is restored from its
     * initial state before any server call and is not rolled back if servers fail.
     */
    @Override
    public void resetFromAllCtrl(List<ServerInfoVO> serverInfoVOList) throws Exception{
    	
        String REQUEST_URL = "/customfont/reset" ;

        try {
        	List<ServerInfoVO> webhwpctrlList = serverInfoVOList.stream().filter(info -> "webhwpctrl".equals(info.getType())).collect(Collectors.toList());
            // Optional here serves only as an empty-list check; collect never returns null.
            Optional.of(webhwpctrlList).filter(l -> !l.isEmpty()).orElseThrow(() -> DefaultException.controllerException(
            		ResultCode.SERVER_INFO_NOT_EXIST.getCode(), "webhwpctrl server info not exist..."));

            adminCustomFontManager.restoreFromInitial();

            List<ServerInfoVO> successList = new ArrayList<>();
            List<String> failedList = new ArrayList<>();

            for(ServerInfoVO vo : webhwpctrlList) {
                try {
                    // A null response counts as a successful reset, and the server joins the
                    // resync list.
                    ResponseVO responseVO = webClientUtils.sendRequest(vo, HttpMethod.POST, REQUEST_URL, ResponseVO.class);
                    if(responseVO != null) {
                        if(responseVO.getResult().equals("false")) {
                            log.error(format, "FontServiceImpl", "resetFromAllCtrl", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " reset failed[" + responseVO.getErrorCode() + "]");
                            failedList.add(vo.getName());
                            SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                                    vo, SyncCategory.FONT_RESET, "RESET",
                                    "reset failed[" + responseVO.getErrorCode() + "]", Map.of()));
                            continue;
                        }
                    }
                    successList.add(vo);
                } catch (Exception ex ) {
                    log.error(format,"FontServiceImpl","resetFromAllCtrl", "WEBHWPCTRL SERVER " + vo.getIp() + ":" + vo.getPort() + " " + ex.getMessage());
                    failedList.add(vo.getName());
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
                            vo, SyncCategory.FONT_RESET, "RESET", ex.getMessage(), Map.of()));
                }
            }

            // Only servers that reset are resynced, with 3 attempts per upload. If this sync
            // throws, the exception leaves through the outer catch, and the RESET cleanup and
            // reset-failure exception below are skipped.
            if (!successList.isEmpty()) {
                syncAllFontsToCtrl(successList, 3);
            }

            // RESET records are cleared for every server only when all of them reset. After a
            // partial failure, even servers that succeeded keep any older RESET record.
            if (failedList.isEmpty()) {
                for (ServerInfoVO vo : webhwpctrlList) {
                    SyncFailureFileUtils.removeByServerNoAndTargetKey(vo.getNo(), "RESET");
                }
            }

            if(!failedList.isEmpty()) {
                throw DefaultException.controllerException(
                        ResultCode.FONT_INFO_RESET_FAIL.getCode(),
                        String.join(", ", failedList)
                );
            }

        } catch (Exception ex) {
            log.error(format,"FontServiceImpl","resetFromAllCtrl", ex.getMessage());
            throw(ex);
        }
    }
}
