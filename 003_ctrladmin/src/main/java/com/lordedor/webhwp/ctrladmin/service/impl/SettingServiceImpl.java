package com.lordedor.webhwp.ctrladmin.service.impl;

import com.lordedor.webhwp.ctrladmin.common.utils.FileRWUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.SyncFailureFileUtils;
import com.lordedor.webhwp.ctrladmin.service.FileCleanerInfo;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwp.ctrladmin.service.scheduler.FileCleanerService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 웹 서버 정보/설정용 API 서비스 구현 클래스
 *
 * @see ISettingService
 * @see FileRWUtils
 */
@Slf4j
@Service("settingService")
@RequiredArgsConstructor
public class SettingServiceImpl implements ISettingService {
    
    private static final String format = "[{}] [{}] [{}]";
    
    private final FileCleanerService fileCleanerService;

    /**
     * 정렬된 웹 서버 목록을 조회한다.
     * 
     * @param type 조회할 서버 유형 ("all"이면 전체)
     * @param pagination 정렬 정보 (정렬 컬럼, 정렬 방향)
     * @return 정렬된 서버 정보 목록
     * @throws IllegalArgumentException 지원하지 않는 정렬 컬럼인 경우
     */
    @Override
    public List<ServerInfoVO> getServerInfoList(String type, PaginationVO pagination) {

        // The server list is read from file on every call, so the result always reflects the
        // stored state.
        List<ServerInfoVO> serverInfoVOS = FileRWUtils.readFromFile();
        // type must be non-null. "all" skips filtering, and any other value must equal an entry's
        // type exactly.
        if (!type.equals("all") && !serverInfoVOS.isEmpty()) {
            serverInfoVOS = serverInfoVOS.stream()
                    .filter(serverInfo -> serverInfo.getType().equals(type))
                    .collect(Collectors.toList());
        }

        // 비교자 선택
        Comparator<ServerInfoVO> comparator;
        // Column names match case-sensitively. Any other value, including an empty one, throws
        // instead of falling back to a default order.
        switch (pagination.getOrderColumn()) {
            case "no":
                // Numbers compare as integers, so "9" comes before "10".
                comparator = Comparator.comparing(ServerInfoVO::getNo, Comparator.nullsFirst(Comparator.comparingInt(Integer::parseInt)));
                break;
            case "name":
                comparator = Comparator.comparing(ServerInfoVO::getName, Comparator.nullsFirst(String::compareTo));
                break;
            case "type":
                comparator = Comparator.comparing(ServerInfoVO::getType, Comparator.nullsFirst(String::compareTo));
                break;
            case "ip":
                comparator = Comparator.comparing(ServerInfoVO::getIp, Comparator.nullsFirst(String::compareTo));
                break;
            case "port":
                comparator = Comparator.comparing(ServerInfoVO::getPort, Comparator.nullsFirst(String::compareTo));
                break;
            default:
                throw new IllegalArgumentException("지원하지 않는 정렬 컬럼 : " + pagination.getOrderColumn());
        }
        // asc가 아니면 역순
        if (!pagination.getOrderDir().equals("asc")) {
            // Any orderDir other than exactly "asc", "ASC" included, sorts descending. Reversing
            // also moves null keys to the end.
            comparator = comparator.reversed();
        }

        // Comparator를 적용하여 리스트를 정렬
        return serverInfoVOS.stream()
                .sorted(comparator)
                .collect(Collectors.toList());
    }

    /**
     * 단일 서버 정보를 조회한다.
     * 
     * @param no 조회할 서버의 번호
     * @return 요청한 번호의 서버 정보. 존재하지 않으면 {@code null}
     * @throws Exception 서버 정보 조회 중 오류가 발생한 경우
     */
    @Override
    public ServerInfoVO getServerInfo(String no) throws Exception {
        ServerInfoVO serverInfoVO = null;
        try {
            // The first comma-separated field is the server number. It is matched exactly, and the
            // first matching line wins.
            List<String> lines = Files.readAllLines(ServerInfoVO.getServerInfoPath());

            for (String line : lines) {
                String[] serverInfo = line.split(",");
                if (serverInfo[0].equals(no)) {
                    serverInfoVO = new ServerInfoVO(line);
                    break; // 일치하는 서버 정보를 찾았으므로 루프 종료
                }
            }
        } catch (Exception ex) {
            log.error(format, "SettingServiceImpl", "getServerInfo", ex.getMessage());
            // Rethrown after logging, so the caller sees the original exception.
            throw ex;
        }
        return serverInfoVO;
    }

    /**
     * 새로운 웹 서버 정보를 등록한다.
     * 
     * <p>이 메소드는 다음과 같은 검증을 수행합니다:</p>
     * <ul>
     *   <li>서버 이름 중복 검사: 이미 등록된 이름이 있으면 예외 발생</li>
     *   <li>IP+Port 조합 중복 검사: 이미 등록된 IP+Port 조합이 있으면 예외 발생</li>
     *   <li>등록하려는 목록 내 IP+Port 중복 검사: 중복이 있으면 예외 발생</li>
     * </ul>
     * 
     * @param serverInfoVOS 등록할 서버 정보 목록. 각 항목에 기존 최대 번호 다음부터 번호가 할당됨
     * @return 등록 후의 전체 서버 정보 목록
     * @throws IllegalArgumentException 이미 등록된 서버 이름인 경우
     * @throws IllegalStateException 이미 등록된 서버 IP+Port이거나 등록하려는 목록 내에서 중복되는 경우
     */
    @Override
    public synchronized List<ServerInfoVO> registerServerInfo(List<ServerInfoVO> serverInfoVOS) {
        try {
            // This list is extended and written back, so it holds both the stored and the new
            // entries.
            List<ServerInfoVO> existingList = FileRWUtils.readFromFile();
            // 1. 서버 이름 중복 검사
            Set<String> existingNames = existingList.stream()
                    .map(ServerInfoVO::getName)
                    .collect(Collectors.toSet());
            // Names are compared only against stored entries, not against each other within the
            // batch.
            List<String> duplicateNames = serverInfoVOS.stream()
                    .map(ServerInfoVO::getName)
                    .filter(existingNames::contains)
                    .collect(Collectors.toList());
            if (!duplicateNames.isEmpty()) {
                throw new IllegalArgumentException("이미 등록된 서버 이름입니다: "+ String.join(", ", duplicateNames));
            }
            // 2. IP+Port 중복 검사
            Set<String> existingIpPorts = existingList.stream()
                    .map(vo -> vo.getIp() + ":" + vo.getPort())
                    .collect(Collectors.toSet()); 
            // The key has the form "ip:port", for example "host:8080". A null part becomes the
            // text "null".
            List<String> duplicateIpPorts = serverInfoVOS.stream()
                    .map(vo -> vo.getIp() + ":" + vo.getPort())
                    .filter(existingIpPorts::contains)
                    .collect(Collectors.toList());
            if (!duplicateIpPorts.isEmpty()) {
                throw new IllegalStateException("이미 등록된 서버 IP+Port입니다: " + String.join(", ", duplicateIpPorts));
            }
            // 2-1. 등록하려는 서버 목록 자체 내 IP+Port 중복 검사
            Set<String> seen = new HashSet<>();
            List<String> internalDuplicates = new ArrayList<>();
            for (ServerInfoVO vo : serverInfoVOS) {
                String ipPort = vo.getIp() + ":" + vo.getPort();
                // add returns false from the second occurrence on, so a key that appears three
                // times is listed twice.
                if (!seen.add(ipPort)) {
                    internalDuplicates.add(ipPort);
                }
            }
            if (!internalDuplicates.isEmpty()) {
                throw new IllegalStateException("등록하려는 서버 중 IP+Port가 중복됩니다: " + String.join(", ", internalDuplicates));
            }
            // 3. no 컬럼 증가(int형)
            int maxNo = existingList.stream()
                    .map(vo -> {
                        try {
                            return Integer.parseInt(vo.getNo());
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    })
                    .max(Comparator.naturalOrder())
                    .orElse(0);
            // Numbers are assigned in list order and set on the caller's objects.
            for (ServerInfoVO vo : serverInfoVOS) {
                maxNo++;
                vo.setNo(String.valueOf(maxNo));
                existingList.add(vo);
            }
            // Every check runs before this write, so a rejected batch leaves the file unchanged.
            FileRWUtils.saveToFile(existingList);
            return existingList;
        } catch (Exception ex) {
            log.error(format, "SettingServiceImpl", "registerServerInfo", ex.getMessage());
            // Validation exceptions are rethrown as they are, after logging.
            throw ex;
        }
    }

    /**
     * 등록된 웹 서버 정보를 삭제한다.
     * 
     * <p>삭제 작업은 다음 순서로 수행됩니다:</p>
     * <ol>
     *   <li>파일에서 해당 서버 정보 제거</li>
     *   <li>SyncFailureFileUtils를 사용하여 동기화 실패 목록에서도 자동 삭제</li>
     *   <li>삭제 성공 여부 반환</li>
     * </ol>
     * 
     * @param no 삭제할 서버의 번호
     * @return 삭제 성공 시 {@code true}, 실패 시 {@code false}
     */
    @Override
    public synchronized boolean deleteServerInfo(String no) {
        try {
            // Keeps every entry whose number differs, ignoring case. An unknown number removes
            // nothing, yet the file is still rewritten and true is returned.
            List<ServerInfoVO> serverList = FileRWUtils.readFromFile()
            .stream()
            .filter(serverInfoVO -> !serverInfoVO.getNo()
                    .equalsIgnoreCase(no)
            )
            .collect(Collectors.toList());
            // The list is saved before the sync-failure records are cleared. If clearing throws,
            // the deletion is already saved but false is returned.
            FileRWUtils.saveToFile(serverList);

            // 동기화 실패 목록에서도 해당 서버 데이터 자동 삭제
            SyncFailureFileUtils.removeByServerNo(no);
            
            return true;
        } catch (Exception ex) {
            log.error(format, "SettingServiceImpl", "deleteServerInfo", ex.getMessage());
            return false;
        }
    }

    /**
     * FileCleaner 스케줄러 설정을 적용한다.
     * 
     * <p>스케줄러와 초기 실행이 모두 활성화된 경우 파일 정리 초기 작업을 실행합니다.</p>
     * 
     * @param fileCleanerInfo FileCleaner 설정 정보
     * @return 항상 {@code true}
     */
    @Override
    public boolean setFileCleanerInfo(FileCleanerInfo fileCleanerInfo) {
        // 스케줄러가 활성화되어 있고 initExecutor가 true이면 즉시 실행
        if (fileCleanerInfo.isUseFileCleanerScheduler() && fileCleanerInfo.isUseInitExecutor()) {
            // Both flags are required. Otherwise nothing runs, and true is still returned.
            processInitExecutor();
        }

        return true;
    }

    /**
     * FileCleanerService의 processInitExecutor를 실행하고 실행 시간을 기록하는 내부 메서드.
     */
    @Async
    protected void processInitExecutor() {
            long startTime = System.nanoTime();
            // The start is logged as epoch milliseconds. The duration below uses nanoTime, which
            // does not follow clock changes.
            log.info("[{}] [{}] [{}]", "processInitExecutor-Start", "Start TIME", (new Date()).getTime());

            fileCleanerService.processInitExecutor();

            long endTime = System.nanoTime();
            // Converts nanoseconds to whole milliseconds. For example, 1,250,000,000 ns becomes
            // 1250.
            long executeTime = (endTime - startTime) / 1000000;
            log.info("processInitExecutor: ExecuteTime: {}", executeTime);
    }
}
