/*
 * Exposes the stored sync-failure records for inspection and cleanup: a status summary, a
 * per-server failure list, a manual retry, and clearing for one server or for all. All work is
 * passed to ISyncService. Each handler catches exceptions and reports resultCode and messageId in
 * the base result map rather than as an HTTP error.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.exception.ControllerException;
import com.lordedor.webhwp.ctrladmin.service.ISyncService;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Function     : 동기화 작업 상태 및 관리 컨트롤러
 */
@Slf4j
@RequestMapping("/api/sync")
@RestController
@RequiredArgsConstructor
public class SyncController extends BaseController
{
    /**
     * SLF4J pattern filled with the class name, the method name and the exception message.
     */
    private static final String format = "[{}] [{}] [{}]";
    private final ISyncService syncService;

    /** 서버별 동기화 상태 조회 */
    @GetMapping("/status")
    public Map<String, Object> getSyncStatus()
    {
        Map<String, Object> result = getManagingResult();
        try
        {
            // Passes the service map through as value without changing it.
            result.put("value", syncService.getSyncStatusMap());
        }
        catch (Exception e)
        {
            log.error(format, "SyncController", "getSyncStatus", e.getMessage());
            result.put("resultCode", ResultCode.SYNC_FAILURE_GET_FAIL.getCode());
            result.put("messageId", ResultCode.SYNC_FAILURE_GET_FAIL.getMessage());
        }
        return result;
    }

    /** 특정 서버의 실패 레코드 목록 */
    @GetMapping("/failures/{serverNo}")
    public Map<String, Object> getFailures(@PathVariable("serverNo") String serverNo)
    {
        Map<String, Object> result = getManagingResult();
        try
        {
            // The serverNo path text is passed to the service unparsed.
            result.put("value", syncService.getFailuresByServerNo(serverNo));
        }
        catch (Exception e)
        {
            log.error(format, "SyncController", "getFailures", e.getMessage());
            result.put("resultCode", ResultCode.SYNC_FAILURE_GET_FAIL.getCode());
            result.put("messageId", ResultCode.SYNC_FAILURE_GET_FAIL.getMessage());
        }
        return result;
    }

    /** 특정 서버 수동 재시도 */
    @PostMapping("/retry/{serverNo}")
    public Map<String, Object> retrySync(@PathVariable("serverNo") String serverNo)
    {
        Map<String, Object> result = getManagingResult();
        try
        {
            // The list the service returns after the retry is placed in value as is.
            List<SyncFailureRecord> remaining = syncService.retrySync(serverNo);
            result.put("value", remaining);
        }
        catch (ControllerException e)
        {
            // Keeps the exception's own error code. Java requires this specific catch to come
            // before the generic one below.
            log.error(format, "SyncController", "retrySync", e.getMessage());
            result.put("resultCode", e.getErrorCode());
            result.put("messageId", e.getMessage());
        }
        catch (Exception e)
        {
            log.error(format, "SyncController", "retrySync", e.getMessage());
            // Other failures get SYNC_RETRY_FAIL but still carry the raw exception message.
            result.put("resultCode", ResultCode.SYNC_RETRY_FAIL.getCode());
            result.put("messageId", e.getMessage());
        }
        return result;
    }

    /** 특정 서버 실패 레코드 삭제 */
    @DeleteMapping("/clear/{serverNo}")
    public Map<String, Object> clearFailures(@PathVariable("serverNo") String serverNo)
    {
        Map<String, Object> result = getManagingResult();
        try
        {
            // On success the base result is returned with no value added.
            syncService.clearFailures(serverNo);
        }
        catch (Exception e)
        {
            log.error(format, "SyncController", "clearFailures", e.getMessage());
            // Reports SYNC_FAILURE_GET_FAIL together with the exception text.
            result.put("resultCode", ResultCode.SYNC_FAILURE_GET_FAIL.getCode());
            result.put("messageId", e.getMessage());
        }
        return result;
    }

    /** 전체 실패 레코드 삭제 */
    @DeleteMapping("/clear")
    public Map<String, Object> clearAllFailures()
    {
        Map<String, Object> result = getManagingResult();
        try
        {
            // Affects every server's records, not one server's.
            syncService.clearAllFailures();
        }
        catch (Exception e)
        {
            log.error(format, "SyncController", "clearAllFailures", e.getMessage());
            result.put("resultCode", ResultCode.SYNC_FAILURE_GET_FAIL.getCode());
            result.put("messageId", e.getMessage());
        }
        return result;
    }
}
