/*
 * Serves the admin REST endpoints under /api/manage. They page through and register managed
 * servers, parse an uploaded server-list file, delete servers, health-check one or all servers,
 * and read or save the admin and file-cleaner settings. Every handler except the sample download
 * starts from the map built by getManagingResult and puts its payload under value. On failure it
 * overwrites resultCode and messageId, so failures come back in the body rather than as HTTP error
 * statuses. Server records go through ISettingService and calls to managed servers through
 * WebClientUtils. Settings are held by the AdminInfo and FileCleanerInfo singletons, where each
 * save is followed by init on the same file before new values are read.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.SyncCategory;
import com.lordedor.webhwp.ctrladmin.common.utils.FileRWUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.IpUtil;
import com.lordedor.webhwp.ctrladmin.common.utils.SyncFailureFileUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.service.AdminCustomFontManager;
import com.lordedor.webhwp.ctrladmin.service.AdminInfo;
import com.lordedor.webhwp.ctrladmin.service.ApiResponse;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoVO;
import com.lordedor.webhwp.ctrladmin.service.FileCleanerInfo;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RequestMapping("/api/manage")
@RestController
@RequiredArgsConstructor
public class AdminManageController extends BaseController {

    /**
     * SLF4J pattern with three placeholders, filled in each log.error call below as class name,
     * method name and message.
     */
    private static final String format = "[{}] [{}] [{}]";
    /**
     * The final fields are injected through the Lombok-generated constructor; the service supplies
     * the server records that the handlers list, register and delete.
     */
    private final ISettingService settingService;
    private final WebClientUtils webClientUtils;
    private final AdminCustomFontManager adminCustomFontManager;

    // ========================================================= [ 관리 서버 정보 조회 ] ==========================================
    @PostMapping("/servers/{type}")
    public Map<String, Object> getServerInfos(@PathVariable("type") String type, @RequestBody PaginationVO paginationVO) {

        Map<String, Object> managingResult = getManagingResult();

        try {
            // An empty type falls back to "all", the same key that healthcheckAll passes to fetch
            // every server.
            type = ObjectUtils.isEmpty(type) ? "all" : type;
            List<ServerInfoVO> serverInfoVOS = settingService.getServerInfoList(type, paginationVO);

            // The full list size becomes the total count before calculateRange derives the page
            // bounds from it, so these two calls must stay in this order; the mutated paginationVO
            // is sent back so the client sees the total.
            paginationVO.setTotalCnt(serverInfoVOS.size());
            paginationVO.calculateRange();

            ApiResponse<ServerInfoVO> res = new ApiResponse<>();
            // subList takes the two values as start index (inclusive) and end index (exclusive)
            // and returns a view of the full list; a bound outside 0..size throws and lands in one
            // of the catches below.
            res.setList(serverInfoVOS.subList(paginationVO.getPagingStart(), paginationVO.getPagingLength()));
            res.setPagination(paginationVO);

            managingResult.put("value", res);
        } catch (IllegalArgumentException e) {
            log.error(format, "AdminManageController", "getServerInfos", e.getMessage());
            // IllegalArgumentException maps to the invalid-format code; every other exception,
            // including an IndexOutOfBoundsException from subList, falls to the generic
            // SERVER_INFO code.
            managingResult.put("resultCode", ResultCode.SERVER_INFO_FILE_NOT_VALID_FORMAT.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_FILE_NOT_VALID_FORMAT.getMessage());
        } catch (Exception e) {
            log.error(format, "AdminManageController", "getServerInfos", e.getMessage());
            managingResult.put("resultCode", ResultCode.SERVER_INFO.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO.getMessage());
        }
        return managingResult;
    }

    // ========================================================= [ 관리 서버 목록 download ] ==========================================
    private static final String SAMPLE_FILE_NAME = "server.list";

    /**
     * 관리 서버 목록 양식 download
     */
    @GetMapping("/download/sample")
    public ResponseEntity<Resource> download() {
        // The template is looked up on the classpath rather than on disk, and inline disposition
        // lets the browser show the plain text; a missing resource yields 404 instead of the usual
        // result map.
        ClassPathResource resource = new ClassPathResource(SAMPLE_FILE_NAME);

        if (resource.exists()) {
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline().filename(SAMPLE_FILE_NAME).build().toString()).body(resource);
        }

        return ResponseEntity.notFound().build();
    }

    /**
     * 관리 서버 목록 파일 upload
     */
    @PostMapping("/upload")
    public Map<String, Object> upload(@RequestParam("batchFile") MultipartFile batchFile) {

        Map<String, Object> managingResult = getManagingResult();

        try {
            // The setting is in megabytes and the long literals keep the product in long
            // arithmetic, e.g. 10 becomes 10 * 1024 * 1024 = 10,485,760 bytes.
            long maxSize = AdminInfo.getInstance().getMaxUploadSize() * 1024L * 1024L;
            // Checked before parsing so an oversized file is never read; a file of exactly maxSize
            // passes.
            if (batchFile.getSize() > maxSize) {
                managingResult.put("resultCode", ResultCode.FILE_MAX_FILE_SIZE_EXCEED.getCode());
                managingResult.put("messageId", ResultCode.FILE_MAX_FILE_SIZE_EXCEED.getMessage());
                return managingResult;
            }

            // The parsed rows are only returned to the client and nothing is registered here; any
            // read or parse error becomes the generic FILE code.
            List<ServerInfoVO> serverInfoVOS = FileRWUtils.readFromFile(batchFile);
            managingResult.put("value", serverInfoVOS);
        } catch (Exception e) {
            log.error(format, "AdminManageController", "upload", e.getMessage());

            managingResult.put("resultCode", ResultCode.FILE.getCode());
            managingResult.put("messageId", ResultCode.FILE.getMessage());
        }

        return managingResult;

    }


    // ========================================================= [ 등록 서버 ] =====================================================

    /**
     * 서버 추가
     */
    @PostMapping("/server")
    public Map<String, Object> register(@RequestBody ServerInfoVO[] serverInfos) {

        Map<String, Object> managingResult = getManagingResult();

        try {
            List<ServerInfoVO> registeredServerInfoVOS = settingService.registerServerInfo(Arrays.asList(serverInfos));
            // A null return means registration failed; value is still set to null so the map keeps
            // its shape, and the font check below is skipped.
            if (registeredServerInfoVOS == null) {
                managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_FAIL.getCode());
                managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_FAIL.getMessage());
            }
            managingResult.put("value", registeredServerInfoVOS);

            // 서버 등록/배치 성공 후 customfont 검증
            if (registeredServerInfoVOS != null) {
                // The admin's fonts are reduced to a set of keys, so the comparison below ignores
                // order and duplicates.
                Set<String> adminFontKeys = adminCustomFontManager.getAllFonts().stream()
                        .map(CustomFontInfoVO::getFontKey)
                        .collect(Collectors.toSet());
                List<String> mismatchedServers = new ArrayList<>();

                for (ServerInfoVO server : registeredServerInfoVOS) {
                    // Only servers whose type is exactly webhwpctrl are compared; other types
                    // never enter the mismatch list.
                    if (!"webhwpctrl".equals(server.getType())) continue;
                    try {
                        // block() waits on each server in turn, so the request takes as long as
                        // all font fetches added together.
                        List<CustomFontInfoVO> serverFonts = webClientUtils.fetchFontInfo(server).block();
                        // A null reply counts as no fonts, so it matches only when the admin has
                        // none either; e.g. admin keys {A,B} against server keys {A} is a
                        // mismatch.
                        Set<String> serverFontKeys = (serverFonts == null) ? Collections.emptySet()
                                : serverFonts.stream()
                                        .map(CustomFontInfoVO::getFontKey)
                                        .collect(Collectors.toSet());

                        if (!adminFontKeys.equals(serverFontKeys)) {
                            mismatchedServers.add(server.getName());
                        }
                    } catch (Exception ex) {
                        log.warn(format, "AdminManageController", "register",
                                "customfont 비교 실패 - " + server.getName() + ": " + ex.getMessage());
                        // A failed fetch counts as a mismatch, so an unreachable server is
                        // reported rather than passing silently.
                        mismatchedServers.add(server.getName());
                    }
                }

                // Mismatches go under an extra key and leave resultCode as success; nothing here
                // undoes the registration.
                if (!mismatchedServers.isEmpty()) {
                    managingResult.put("customfontMismatch", mismatchedServers);
                    log.info(format, "AdminManageController", "register",
                            "customfont mismatch servers: " + mismatchedServers);
                }
            }

        } catch (IllegalArgumentException e) {
            log.error(format, "AdminManageController", "register", e.getMessage());
            // IllegalArgumentException maps to the name-exists code and IllegalStateException to
            // the info-exists code; in both cases the exception message replaces value.
            managingResult.put("resultCode", ResultCode.SERVER_NAME_REGISTER_EXIST.getCode());
            managingResult.put("messageId", ResultCode.SERVER_NAME_REGISTER_EXIST.getMessage());
            managingResult.put("value", e.getMessage());
        } catch (IllegalStateException e) {
            log.error(format, "AdminManageController", "register", e.getMessage());
            managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_EXIST.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_EXIST.getMessage());
            managingResult.put("value", e.getMessage());
        } catch (Exception e) {
            log.error(format, "AdminManageController", "register", e.getMessage());
            managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_FAIL.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_FAIL.getMessage());
        }

        return managingResult;
    }

    /**
     * 서버 삭제
     *
     * @param no 삭제할 서버 번호
     */
    @DeleteMapping("/server/{no}")
    public Map<String, Object> delete(@PathVariable("no") String no) {

        Map<String, Object> managingResult = getManagingResult();
        try {
            // The server number is passed through as the path string. A false return and an
            // exception both yield DELETE_FAIL, while success returns the untouched default map.
            boolean isDeleted = settingService.deleteServerInfo(no);
            if (isDeleted) return managingResult;

            managingResult.put("resultCode", ResultCode.SERVER_INFO_DELETE_FAIL.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_DELETE_FAIL.getMessage());
        } catch (Exception e) {

            log.error(format, "AdminManageController", "delete", e.getMessage());

            managingResult.put("resultCode", ResultCode.SERVER_INFO_DELETE_FAIL.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_DELETE_FAIL.getMessage());
        }

        return managingResult;
    }

    // ========================================================= [ 서버 헬스 체크 ] =====================================================

    /**
     * 입력 된 ServerInfo 로 health checking
     */
    @PostMapping("/healthcheck")
    public Map<String, Object> serverStatus(@RequestBody ServerInfoVO serverInfoVO) {

        Map<String, Object> managingResult = getManagingResult();

        try {
            // Any status other than 200, including other 2xx codes, counts as a failed connection.
            int resCode = webClientUtils.connTest(serverInfoVO);
            if (resCode != HttpStatus.OK.value()) {
                managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getCode());
                managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getMessage());
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            // Only 412 and 500 are logged here; other HTTP error statuses give the same failure
            // code without a log line.
            if (e.getStatusCode().equals(HttpStatus.PRECONDITION_FAILED)) {
                log.error(format, "AdminManageController", "serverStatus", e.getMessage());
            }
            if (e.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                log.error(format, "AdminManageController", "serverStatus", e.getMessage());
            }

            managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getMessage());
        } catch (Exception e) {
            log.error(format, "AdminManageController", "serverStatus", e.getMessage());

            managingResult.put("resultCode", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO_REGISTER_CON_CHECK_FAIL.getMessage());
        }

        return managingResult;
    }

    @GetMapping("/healthcheck/all")
    public Map<String, Object> healthcheckAll() {

        Map<String, Object> managingResult = getManagingResult();

        try {

            // A fresh PaginationVO is passed with type all, and unlike getServerInfos the list is
            // not sliced afterwards.
            List<ServerInfoVO> allServers = settingService.getServerInfoList("all", new PaginationVO());
            Map<String, CompletableFuture<Boolean>> futureMap = new LinkedHashMap<>();

            for (ServerInfoVO server : allServers) {
                // supplyAsync without an executor runs on the common ForkJoinPool. All futures
                // start before any is joined, so total time is near the slowest check: checks of 2
                // s, 5 s and 1 s finish in about 5 s when three threads are free.
                futureMap.put(server.getNo(), CompletableFuture.supplyAsync(() -> {
                    // Every exception inside the task becomes false, so join below does not throw
                    // for a failed server.
                    try {
                        return webClientUtils.connTest(server) == HttpStatus.OK.value();
                    } catch (Exception e) {
                        return false;
                    }
                }));
            }

            // LinkedHashMap keeps the server-list order in the response; servers sharing a number
            // overwrite each other's entry.
            Map<String, Boolean> statusMap = new LinkedHashMap<>();
            for (Map.Entry<String, CompletableFuture<Boolean>> entry : futureMap.entrySet()) {
                statusMap.put(entry.getKey(), entry.getValue().join());
            }

            managingResult.put("value", statusMap);
        } catch (Exception e) {
            log.error(format, "AdminManageController", "healthcheckAll", e.getMessage());
            managingResult.put("resultCode", ResultCode.SERVER_INFO.getCode());
            managingResult.put("messageId", ResultCode.SERVER_INFO.getMessage());
        }

        return managingResult;
    }


    // ========================================================= [ admin ] =====================================================
    @GetMapping("/admin")
    public Map<String, Object> getAdminInfo() {
        Map<String, Object> managingResult = getManagingResult();

        try {
            Map<String, Object> serverInfo = AdminInfo.getInstance().toMap();

            managingResult.put("value", serverInfo);
        } catch (Exception e) {
            log.error(format, "AdminManageController", "getAdminInfo", e.getMessage());

            managingResult.put("resultCode", ResultCode.ADMIN_INFO_GET_FAIL.getCode());
            managingResult.put("messageId", ResultCode.ADMIN_INFO_GET_FAIL.getMessage());
        }

        return managingResult;
    }

    @PostMapping("/admin")
    public Map<String, Object> setAdminInfo(@RequestBody Map<String, Object> adminInfo) {
        Map<String, Object> managingResult = getManagingResult();

        try {
            // 1. 먼저 로컬에 설정 파일 저장
            AdminInfo.getInstance().save("webhwpctrl_admin.properties", adminInfo);
            // The getters below are read only after both save and init have run on this file, so
            // the values sent to servers are taken after the new settings were stored.
            AdminInfo.getInstance().init("webhwpctrl_admin.properties");

            // 2. 모든 webhwpctrl 서버에 업로드 용량 설정 전달
            Map<String, String> uploadSizeProps = new HashMap<>();
            // Values are sent as strings, and the same three-key map is stored in each failure
            // record.
            uploadSizeProps.put("maxUploadSize", String.valueOf(AdminInfo.getInstance().getMaxUploadSize()));
            uploadSizeProps.put("maxFontUploadSize", String.valueOf(AdminInfo.getInstance().getMaxFontUploadSize()));
            uploadSizeProps.put("downloadTokenExpireMinutes", String.valueOf(AdminInfo.getInstance().getDownloadTokenExpireMinutes()));

            // Only webhwpctrl servers receive these settings.
            List<ServerInfoVO> ctrlServers = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
            List<String> failedList = new ArrayList<>();

            for (ServerInfoVO server : ctrlServers) {
                try {
                    ResponseVO responseVO = webClientUtils.sendRequest(server, HttpMethod.POST, "/config/set", uploadSizeProps, ResponseVO.class);
                    // A missing response or a result of "false" is a failure; a null result field
                    // throws here and the catch below also treats it as a failure.
                    if (responseVO == null || responseVO.getResult().equals("false")) {
                        // -1 marks the case where no response came back.
                        int errCode = (responseVO != null) ? responseVO.getErrorCode() : -1;
                        log.warn("[AdminManageController] [setAdminInfo] {} 서버 업로드 용량 설정 전달 실패[{}]", server.getName(), errCode);
                        failedList.add(server.getName());
                        // The failure is recorded under target key ADMIN_UPLOAD_SIZE together with
                        // the props, and the success branch removes the record for the same server
                        // number and key.
                        SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(server, SyncCategory.CONFIG_BATCH_UPDATE, "ADMIN_UPLOAD_SIZE", "upload size config set failed[" + errCode + "]", Map.of("props", uploadSizeProps)));
                    } else {
                        SyncFailureFileUtils.removeByServerNoAndTargetKey(server.getNo(), "ADMIN_UPLOAD_SIZE");
                    }
                } catch (Exception ex) {
                    log.warn("[AdminManageController] [setAdminInfo] {} 서버 업로드 용량 설정 전달 실패: {}", server.getName(), ex.getMessage());
                    failedList.add(server.getName());
                    SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(server, SyncCategory.CONFIG_BATCH_UPDATE, "ADMIN_UPLOAD_SIZE", ex.getMessage(), Map.of("props", uploadSizeProps)));
                }
            }

            // Local settings stay saved even when servers fail. messageId then holds literal text
            // with the failed names joined by comma and space, e.g. ending in "A, B", rather than
            // a ResultCode message.
            if (!failedList.isEmpty()) {
                managingResult.put("resultCode", ResultCode.SYNC_RETRY_PARTIAL_FAIL.getCode());
                managingResult.put("messageId", "업로드 용량 설정 전달 실패 서버: " + String.join(", ", failedList));
            }
        } catch (Exception e) {
            log.error(format, "AdminManageController", "setAdminInfo", e.getMessage());

            // Only errors outside the loop, such as save, init or the server lookup failing, land
            // here; per-server errors are absorbed by the inner catch.
            managingResult.put("resultCode", ResultCode.ADMIN_INFO_SET_FAIL.getCode());
            managingResult.put("messageId", ResultCode.ADMIN_INFO_SET_FAIL.getMessage());
        }

        return managingResult;
    }

    @GetMapping("/admin/checkip")
    public Map<String, Object> checkAdminIp(HttpServletRequest request) {
        Map<String, Object> managingResult = getManagingResult();
        // There is no try block: the result code always stays success, and checkIP carries whether
        // IpUtil allows the address.
        String remoteAddr = IpUtil.getClientIp(request);

        managingResult.put("remoteAddr", remoteAddr);
        managingResult.put("checkIP", IpUtil.isIpAllowed(remoteAddr));

        log.info("[CLIENT_IP] checkAdminIp =========> IP : {}", remoteAddr);

        return managingResult;
    }

    @GetMapping("/scheduler")
    public Map<String, Object> getSchedulerInfo() {
        Map<String, Object> managingResult = getManagingResult();

        try {
            Map<String, Object> fileCleanerInfo = FileCleanerInfo.getInstance().toMap();

            managingResult.put("value", fileCleanerInfo);
        } catch (Exception e) {
            log.error(format, "AdminManageController", "getSchedulerInfo", e.getMessage());

            managingResult.put("resultCode", ResultCode.FILE_CLEANER_INFO_GET_FAIL.getCode());
            managingResult.put("messageId", ResultCode.FILE_CLEANER_INFO_GET_FAIL.getMessage());
        }

        return managingResult;
    }

    @PostMapping("/scheduler")
    public Map<String, Object> setSchedulerInfo(@RequestBody FileCleanerInfo fileCleanerInfo) throws IOException {
        Map<String, Object> managingResult = getManagingResult();
        // A new ObjectMapper per request converts the bound bean into a plain map, the same shape
        // that setAdminInfo hands to save.
        ObjectMapper configMapper = new ObjectMapper();

        boolean result;
        int errorCode = 0;
        try {
            Map<String, Object> jsonMap = configMapper.convertValue(fileCleanerInfo, new TypeReference<Map<String, Object>>() {
            });
            // This writes the same properties file as setAdminInfo, then runs init and the service
            // call; result is true only when all three complete and the service returns true.
            FileCleanerInfo.getInstance().save("webhwpctrl_admin.properties", jsonMap);
            FileCleanerInfo.getInstance().init("webhwpctrl_admin.properties");
            result = settingService.setFileCleanerInfo(fileCleanerInfo);
        } catch (JsonParseException e) {
            log.info("Failed to save config. reason: " + e.getMessage());
            result = false;
            // JsonParseException maps to 400 and anything else to 500; these HTTP status numbers,
            // not ResultCode codes, go into resultCode.
            errorCode = HttpStatus.BAD_REQUEST.value();
        } catch (Exception e) {
            log.info("Failed to save config. reason: " + e.getMessage());
            result = false;
            errorCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }

        // When the service returns false without throwing, errorCode is still 0, so resultCode
        // becomes 0 while messageId reports the failure.
        if (!result) {
            managingResult.put("resultCode", errorCode);
            managingResult.put("messageId", ResultCode.ADMIN_INFO_SET_FAIL.getMessage());
        }

        return managingResult;
    }
}
