package com.lordedor.webhwp.ctrladmin.service.impl;

import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.service.ILogService;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * 로그 파일 서비스 구현 클래스.
 * 
 * <p>이 서비스는 CTRL 서버(webhwpctrl)의 로그 파일 관리 기능을 구현합니다.
 * CTRL-ADMIN에서 각 CTRL 서버의 로그 파일 목록 조회 및 다운로드를 요청합니다.</p>
 * 
 * <p>주요 기능:</p>
 * <ul>
 *   <li><b>로그 조회</b>: 로그 파일 목록 조회</li>
 *   <li><b>로그 다운로드</b>: 선택된 로그 파일들을 하나의 ZIP 파일로 묶어서 다운로드</li>
 *   <li><b>파일명 중복 처리</b>: ZIP 파일 내에서 같은 이름의 파일이 있을 경우 자동으로 (1), (2), ... 같은 형식으로 번호를 붙임</li>
 * </ul>
 * 
 * @see com.lordedor.webhwp.ctrladmin.service.ILogService
 */
@Slf4j
@Service("LogService")
@RequiredArgsConstructor
public class LogServiceImpl implements ILogService {
    

    private final WebClientUtils webClientUtils;

    /**
     * 로그 파일 목록을 조회합니다.
     * 
     * <p>CTRL 서버에서 로그 파일 목록을 조회합니다.</p>
     * 
     * <p>반환되는 Map에는 다음 정보가 포함됩니다:</p>
     * - status: 파일이 있으면 "success", 그 외에는 "error"
     * - files: 로그 파일 목록 (없으면 빈 목록)
     * - message: 파일이 없을 경우 "조회된 파일이 없습니다.", 응답이 없을 경우 "서버 연결 실패 (404 또는 에러)",
     *   예외 발생 시 "서버 연결 실패: [예외메시지]"
     * 
     * @param serverInfoVO 서버 정보
     * @return 로그 파일 목록 (status, files, message 포함)
     */
    @Override
    public Map<String, Object> getLogFiles(ServerInfoVO serverInfoVO) throws Exception {
        Map<String, Object> resultMap = new HashMap<>();
        
        try {
            // The raw response is read as a Map, so only the presence and type of the "files" key
            // decide the result.
            Map<String, Object> response = webClientUtils.sendRequest(serverInfoVO, HttpMethod.GET, "/log/files", Map.class);
            
            if (response != null && response.containsKey("files")) {
                Object filesObj = response.get("files");
                int fileCount = 0;
                // Only a List counts as files. Any other value under "files" leaves the count at 0
                // and takes the empty-result branch.
                if (filesObj instanceof List) {
                    fileCount = ((List<?>) filesObj).size();
                }
                
                if (fileCount > 0) {
                    log.info("로그 파일 목록 조회 성공 - 파일 개수: {}", fileCount);
                    resultMap.put("status", "success");
                    resultMap.put("files", filesObj);
                } else {
                    log.info("로그 파일 목록 조회 성공 - 파일 개수: 0");
                    // A successful call with zero files still reports status "error". Only the
                    // message tells it apart from a connection failure.
                    resultMap.put("status", "error");
                    resultMap.put("files", new ArrayList<>());
                    resultMap.put("message", "조회된 파일이 없습니다.");
                }
            } else {
                log.warn("응답이 null이거나 files 필드 없음: {}", response);
                resultMap.put("status", "error");
                resultMap.put("files", new ArrayList<>());
                // A null response is reported as a connection failure. A response without "files"
                // is reported as having no files.
                resultMap.put("message", response == null ? 
                        "서버 연결 실패 (404 또는 에러)" : "조회된 파일이 없습니다.");
            }
        } catch (Exception e) {
            log.error("로그 파일 목록 조회 중 예외 발생", e);
            resultMap.put("status", "error");
            resultMap.put("files", new ArrayList<>());
            resultMap.put("message", "서버 연결 실패: " + e.getMessage());
        }
        
        return resultMap;
    }


    /**
     * 로그 파일을 다운로드합니다.
     * 
     * <p>선택된 로그 파일들을 하나의 ZIP 파일로 묶어서 다운로드합니다.
     * 내용을 받지 못한 파일은 건너뜁니다.</p>
     * 
     * <p>동일한 파일명이 여러 개 있을 경우 자동으로 번호를 붙여서 구분합니다.
     * 예: "log.txt", "log(1).txt", "log(2).txt" 같은 형식으로 저장됩니다.</p>
     * 
     * @param serverInfoVO 서버 정보
     * @param selectedFilePaths 다운로드할 로그 파일 경로 목록
     * @return 로그 파일들이 포함된 ZIP 파일
     */
    @Override
    public ResponseEntity<byte[]> downloadLogFiles(ServerInfoVO serverInfoVO, List<String> selectedFilePaths) {
        // The whole ZIP is built in memory, so every fetched file is held in baos until the
        // response body is created. Only IOException is caught here.
        try {
            // 로그 파일들을 ZIP 파일로 압축하여 다운로드
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ZipOutputStream zos = new ZipOutputStream(baos)) {
                
                // 이미 사용된 파일명을 추적하여 중복 방지
                Set<String> entryNames = new HashSet<>();
                
                // 선택된 각 로그 파일을 ZIP에 추가
                for (String fullPath : selectedFilePaths) {
                    // Each file is fetched by its own request. Null or empty content is skipped,
                    // so empty files never appear in the archive. If every file is skipped, the
                    // ZIP has no entries.
                    byte[] fileContent = fetchLogContent(serverInfoVO, fullPath);
                    if (fileContent == null || fileContent.length == 0) {
                        // 해당 파일을 읽지 못하면 다음 파일로 진행
                        continue;
                    }
                    
                    // 파일명만 추출 (경로 제거)
                    String fileNameOnly = extractFileName(fullPath);
                    
                    // 파일명 중복 처리
                    String entryName = getUniqueEntryName(entryNames, fileNameOnly);
                    // Recording the chosen name makes a later file with the same name get the next
                    // number.
                    entryNames.add(entryName);
                    
                    ZipEntry entry = new ZipEntry(entryName);
                    zos.putNextEntry(entry);
                    zos.write(fileContent);
                    zos.closeEntry();
                }
                
                // finish writes the ZIP's closing directory before baos is read. Without it,
                // toByteArray would return an incomplete archive, because zos is closed only after
                // the return expression runs.
                zos.finish();
                
                // ZIP 파일 이름 설정
                String filename = "logs.zip";
                
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(baos.toByteArray());
            }
        } catch (IOException e) {
            // The 500 response has no body and no error detail.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    private byte[] fetchLogContent(ServerInfoVO serverInfoVO, String fileName) {
        String requestUrl = String.format("/log/download?file=%s", fileName);
        return webClientUtils.sendRequest(serverInfoVO, HttpMethod.GET, requestUrl, byte[].class);
    }
    
    private String extractFileName(String fullPath) {
        // Directory parts are dropped using the platform separator, so files in different
        // directories can end up with the same name.
        return new File(fullPath).getName();
    }
    
    /**
     * The suffix goes before the last dot and the counter restarts at 1 on each call. For example,
     * "app.log" becomes "app(1).log" and then "app(2).log". "a.tar.gz" becomes "a.tar(1).gz", and
     * ".env" becomes "(1).env".
     */
    private String getUniqueEntryName(Set<String> entryNames, String baseName) {
        String name = baseName;
        int counter = 1;
        while (entryNames.contains(name)) {
            int dotIndex = baseName.lastIndexOf(".");
            if (dotIndex != -1) {
                name = baseName.substring(0, dotIndex) + "(" + counter + ")" + baseName.substring(dotIndex);
            } else {
                name = baseName + "(" + counter + ")";
            }
            counter++;
        }
        return name;
    }
}
