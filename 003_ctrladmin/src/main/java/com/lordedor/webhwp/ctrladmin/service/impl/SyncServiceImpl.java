package com.lordedor.webhwp.ctrladmin.service.impl;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.utils.SyncFailureFileUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.exception.DefaultException;
import com.lordedor.webhwp.ctrladmin.service.AdminInfo;
import com.lordedor.webhwp.ctrladmin.service.IFontService;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.ISyncService;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 웹 서버 동기화 서비스 구현 클래스
 * 
 * <p>웹 서버와의 폰트 동기화 및 설정 동기화 기능을 제공합니다.</p>
 * 
 * @see ISyncService
 * @see SyncFailureFileUtils
 */
@Slf4j
@Service("syncService")
public class SyncServiceImpl implements ISyncService {
    
    private static final String format = "[{}] [{}] [{}]";
    
    private final WebClientUtils webClientUtils;
    private final ISettingService settingService;
    private final IFontService fontService;

    public SyncServiceImpl(WebClientUtils webClientUtils, ISettingService settingService,
            @Lazy IFontService fontService) {
        this.webClientUtils = webClientUtils;
        this.settingService = settingService;
        this.fontService = fontService;
    }

    /**
     * 동기화 실패 목록을 조회하여 serverNo를 key로 하고 true를 value로 가지는 Map을 반환한다.
     * 
     * <p>SyncFailureFileUtils를 통해 동기화 실패 목록을 일괄 조회하고, 
     * 동기화에 실패한 서버들을 빠르게 찾기 위해 Map 형태로 변환하여 반환합니다.
     * -
     * Map 형태: {서버번호: true}</p>
     * 
     * @return 서버번호를 key로 하고 true를 value로 가지는 Map. 동기화 실패가 없으면 빈 Map
     */
    @Override
    public Map<String, Boolean> getSyncStatusMap() {
        // 파일에서 동기화 실패 목록 조회
        List<SyncFailureRecord> allRecords = SyncFailureFileUtils.readAll();
        
        // 실패한 서버번호 추출 (중복 제거)
        Set<String> failedServerNos = allRecords.stream()
                .map(SyncFailureRecord::getServerNo)
                .collect(Collectors.toSet());
        
        // 빠른 조회를 위한 Map 생성 (true 값 사용)
        Map<String, Boolean> statusMap = new HashMap<>();
        // The value is always true. A server with no recorded failure has no key at all.
        for (String serverNo : failedServerNos) {
            statusMap.put(serverNo, true);
        }
        
        return statusMap;
    }

    /**
     * 특정 서버의 동기화 실패 목록을 조회한다.
     * 
     * @param serverNo 서버 번호
     * @return 해당 서버의 동기화 실패 레코드 목록
     */
    @Override
    public List<SyncFailureRecord> getFailuresByServerNo(String serverNo) {
        return SyncFailureFileUtils.getByServerNo(serverNo);
    }

    /**
     * 동기화 실패한 서버의 전체 재동기화를 시도한다.
     * 
     * <p>재동기화는 다음 세 단계를 순차적으로 수행합니다:</p>
     * <ol>
     *   <li><b>폰트 초기화 (1단계)</b>: /customfont/reset API로 CTRL 서버의 폰트 스토리지 초기화</li>
     *   <li><b>폰트 동기화 (2단계)</b>: CTRL-ADMIN의 폰트 파일을 CTRL 서버로 다시 전송 (1단계 성공 시에만 진행)</li>
     *   <li><b>관리자 설정 전달 (3단계)</b>: maxUploadSize, maxFontUploadSize를 CTRL 서버로 전달</li>
     * </ol>
     * 
     * <p>재동기화 시도 결과에 따라 실패 레코드를 관리합니다:</p>
     * <ul>
     *   <li>모든 단계 성공: 해당 서버의 동기화 실패 레코드를 자동 삭제</li>
     *   <li>한 단계 이상 실패: 예외 발생 (레코드 유지)</li>
     * </ul>
     * 
     * @param serverNo 서버 번호
     * @return 해당 서버의 남은 동기화 실패 목록
     * @throws DefaultException 서버 정보가 없거나 한 단계라도 실패한 경우
     */
    @Override
    public List<SyncFailureRecord> retrySync(String serverNo) throws Exception {
        // Returns null when no stored line has this number.
        ServerInfoVO serverInfoVO = settingService.getServerInfo(serverNo);
        if (serverInfoVO == null) {
            throw DefaultException.controllerException(
                ResultCode.SERVER_INFO_NOT_EXIST.getCode(), 
                "서버 정보를 찾을 수 없습니다: " + serverNo);
        }

        List<ServerInfoVO> singleServerList = Collections.singletonList(serverInfoVO);
        List<String> failedSteps = new ArrayList<>();

        // ── 1단계: 폰트 초기화 ──
        try {
            ResponseVO resetResp = webClientUtils.sendRequest(serverInfoVO, HttpMethod.POST, "/customfont/reset", ResponseVO.class);
            // Only an explicit "false" result fails this step. A null response counts as success
            // here.
            if (resetResp != null && "false".equals(resetResp.getResult())) {
                failedSteps.add("글꼴 초기화 실패[" + resetResp.getErrorCode() + "]");
            }
        } catch (Exception ex) {
            // Exceptions are recorded as step failures so that step 3 still runs.
            failedSteps.add("글꼴 초기화 실패: " + ex.getMessage());
        }

        // ── 2단계: 폰트 동기화 (1단계 성공 시에만 진행) ──
        if (failedSteps.isEmpty()) {
            try {
                fontService.syncAllFontsToCtrl(singleServerList, 3);
            } catch (Exception ex) {
                failedSteps.add("글꼴 동기화 실패: " + ex.getMessage());
            }
        }

        // ── 3단계: 관리자 설정 전달 ──
        try {
            Map<String, String> uploadSizeProps = new HashMap<>();
            uploadSizeProps.put("maxUploadSize",
                String.valueOf(AdminInfo.getInstance().getMaxUploadSize()));
            uploadSizeProps.put("maxFontUploadSize",
                String.valueOf(AdminInfo.getInstance().getMaxFontUploadSize()));
            ResponseVO configResp = webClientUtils.sendRequest(serverInfoVO, HttpMethod.POST, "/config/set", uploadSizeProps, ResponseVO.class);
            // Unlike step 1, a null response is a failure here and is reported with code -1.
            if (configResp == null || "false".equals(configResp.getResult())) {
                int errCode = configResp != null ? configResp.getErrorCode() : -1;
                failedSteps.add("관리자 설정 전달 실패[" + errCode + "]");
            }
        } catch (Exception ex) {
            failedSteps.add("관리자 설정 전달 실패: " + ex.getMessage());
        }

        // Records are removed only when every step has succeeded. On any failure they are kept and
        // an exception is thrown.
        if (failedSteps.isEmpty()) {
            // 모든 단계 성공 → 해당 서버 레코드 제거
            SyncFailureFileUtils.removeByServerNo(serverNo);
            log.info(format, "SyncServiceImpl", "retrySync", "전체 동기화 성공: 서버 " + serverNo);
        } else {
            // 한 단계 이상 실패 → 레코드 유지, 에러 응답 반환
            log.error(format, "SyncServiceImpl", "retrySync",
                    "전체 동기화 일부 실패: 서버 " + serverNo + " - " + String.join(", ", failedSteps));
            // The message joins all failed steps with ", ", in the order they ran.
            throw DefaultException.controllerException(
                ResultCode.SYNC_RETRY_FAIL.getCode(), 
                String.join(", ", failedSteps));
        }
        // 남은 레코드 반환
        return SyncFailureFileUtils.getByServerNo(serverNo);
    }

    /**
     * 전체 동기화 실패 목록을 제거한다.
     */
    @Override
    public void clearAllFailures() {
        // Removes the records of every server at once.
        SyncFailureFileUtils.clearAll();
    }

    /**
     * 특정 서버의 동기화 실패 목록을 제거한다.
     * 
     * @param serverNo 실패 내역을 제거할 서버 번호
     */
    @Override
    public void clearFailures(String serverNo) {
        SyncFailureFileUtils.removeByServerNo(serverNo);
    }
}
