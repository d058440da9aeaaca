/*
 * Makes sure the admin's local font store holds font files when the application starts, without
 * blocking startup. A background daemon thread first copies the fonts bundled on the classpath
 * under font/TTF and font/HFT that are not yet stored locally. If no bundled font is found, it
 * asks the registered "webhwpctrl" servers for font info, picks the first one that answers within
 * 5 seconds, and downloads each admin font record whose file is missing. Either success path seeds
 * the initial font records and marks FontResourceStatus available; if both paths fail it marks it
 * unavailable. Errors are logged and never thrown.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(10)
@RequiredArgsConstructor
public class FontSyncInitializer implements ApplicationRunner {

    /**
     * Log pattern with three placeholders, filled as class name, method name, message.
     */
    private static final String format = "[{}] [{}] [{}]";

    private final ISettingService settingService;
    private final AdminCustomFontManager adminCustomFontManager;
    private final AdminFontFileManager adminFontFileManager;
    private final WebClientUtils webClientUtils;
    private final ResourcePatternResolver resourcePatternResolver;
    private final FontResourceStatus fontResourceStatus;

    @Override
    public void run(ApplicationArguments args) {
        // The sync does file and network I/O, so it runs off the startup thread; as a daemon it
        // does not keep the JVM alive on shutdown.
        Thread thread = new Thread(this::downloadMissingFontFiles, "font-sync-init");
        thread.setDaemon(true);
        thread.start();
    }

    private void downloadMissingFontFiles() {
        log.info(format, "FontSyncInitializer", "downloadMissingFontFiles", "시작: admin 로컬 폰트 파일 동기화");
        // 1차: classpath(font/TTF, font/HFT) 기본 폰트를 admin 로컬로 복사 (기안기 불필요)
        if (copyMissingFontsFromClasspath()) {
            log.info(format, "FontSyncInitializer", "downloadMissingFontFiles", "classpath 폰트 복사 성공 → 글꼴 관리 사용 가능");
            // Initial font records are seeded only after files are in place, and before the status
            // is reported available.
            adminCustomFontManager.saveInitialIfNotExist();
            fontResourceStatus.markAvailable();
            return;
        }
        // 2차: classpath에 폰트 없음 → 기안기 서버에서 다운로드 시도
        log.info(format, "FontSyncInitializer", "downloadMissingFontFiles", "classpath 폰트 없음 → 기안기 서버에서 다운로드 시도");
        if (downloadFontsFromServer()) {
            log.info(format, "FontSyncInitializer", "downloadMissingFontFiles", "기안기 서버 다운로드 성공 → 글꼴 관리 사용 가능");
            adminCustomFontManager.saveInitialIfNotExist();
            fontResourceStatus.markAvailable();
            return;
        }
        log.error(format, "FontSyncInitializer", "downloadMissingFontFiles", "classpath 폰트 없음, 기안기 서버 다운로드 실패 → 글꼴 관리 사용 불가");
        // Reached only when the classpath path found nothing and the server path reported no
        // success.
        fontResourceStatus.markUnavailable();
    }

    /**
     * Returns true as soon as at least one readable bundled font exists, even if every one was
     * skipped as already present or every copy failed. For example, 3 found, 3 skipped, 0 copied
     * gives true, so the server download is never tried.
     */
    private boolean copyMissingFontsFromClasspath() {
        log.info(format, "FontSyncInitializer", "copyMissingFontsFromClasspath", "classpath 기본 폰트 복사 시작");
        int totalFound = 0;
        int copied = 0;
        int skipped = 0;
        // The two types are scanned in turn; a failure listing one type is logged and the other is
        // still scanned.
        for (String fontType : new String[]{"TTF", "HFT"}) {
            try {
                Resource[] resources = resourcePatternResolver.getResources("classpath:font/" + fontType + "/*");
                for (Resource resource : resources) {
                    String fileName = resource.getFilename();
                    // Resources with no file name or not readable are not counted in totalFound.
                    if (fileName == null || !resource.isReadable()) continue;
                    totalFound++;
                    CustomFontInfoVO fontInfo = new CustomFontInfoVO();
                    fontInfo.setFontType(fontType);
                    fontInfo.setFileName(fileName);
                    // An existing file with the same type and name is left as is and never
                    // overwritten.
                    if (adminFontFileManager.findFontFile(fontInfo).isPresent()) {
                        skipped++;
                        continue;
                    }
                    // The whole file is read into memory. A failed copy is only logged, and the
                    // remaining resources are still processed.
                    try (InputStream in = resource.getInputStream()) {
                        adminFontFileManager.saveFont(fontInfo, in.readAllBytes());
                        log.info(format, "FontSyncInitializer", "copyMissingFontsFromClasspath", "복사 완료: font/" + fontType + "/" + fileName);
                        copied++;
                    } catch (Exception e) {
                        log.warn(format, "FontSyncInitializer", "copyMissingFontsFromClasspath", "복사 실패: font/" + fontType + "/" + fileName + " - " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                log.warn(format, "FontSyncInitializer", "copyMissingFontsFromClasspath", "classpath 탐색 실패: font/" + fontType + " - " + e.getMessage());
            }
        }
        log.info(format, "FontSyncInitializer", "copyMissingFontsFromClasspath", "완료: 발견=" + totalFound + " 복사=" + copied + " 건너뜀=" + skipped);
        return totalFound > 0;
    }

    /**
     * Returns false when the server list cannot be read, is empty, or no server answers. Otherwise
     * it is true if the admin has font records and at least one was already present or was
     * downloaded. For example, 4 records with 1 skipped and 3 failed downloads gives true, while 4
     * records with 0 skipped and 0 downloaded gives false.
     */
    private boolean downloadFontsFromServer() {
        List<ServerInfoVO> servers;
        try {
            servers = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
        } catch (Exception e) {
            log.warn(format, "FontSyncInitializer", "downloadFontsFromServer", "서버 목록 조회 실패: " + e.getMessage());
            return false;
        }
        if (servers == null || servers.isEmpty()) {
            log.info(format, "FontSyncInitializer", "downloadFontsFromServer", "등록된 기안기 서버 없음");
            return false;
        }
        // A single responsive server is the source for every font; others are not tried if a
        // download from it fails.
        ServerInfoVO sourceServer = findAvailableServer(servers);
        if (sourceServer == null) {
            log.warn(format, "FontSyncInitializer", "downloadFontsFromServer", "응답 가능한 기안기 서버 없음");
            return false;
        }
        log.info(format, "FontSyncInitializer", "downloadFontsFromServer", "다운로드 소스 서버: " + sourceServer.getIp() + ":" + sourceServer.getPort());
        // The work list comes from the admin's own font records, so only files for fonts the admin
        // already knows are fetched.
        List<CustomFontInfoVO> adminFonts = adminCustomFontManager.getAllFonts();
        int downloaded = 0;
        int skipped = 0;
        for (CustomFontInfoVO fontInfo : adminFonts) {
            if (adminFontFileManager.findFontFile(fontInfo).isPresent()) {
                skipped++;
                continue;
            }
            if (downloadFontFilesForFont(sourceServer, fontInfo)) {
                downloaded++;
            }
        }
        log.info(format, "FontSyncInitializer", "downloadFontsFromServer", "완료: 다운로드=" + downloaded + " 건너뜀=" + skipped + " 전체=" + adminFonts.size());
        return !adminFonts.isEmpty() && (downloaded + skipped) > 0;
    }

    /**
     * Needs a non-empty fontKey. It tries file indexes 0 to n-1, where n is the size of
     * filePathList, or 1 when that list is null or empty. It stops at the first index that both
     * downloads and saves, so at most one file per font is stored. Example: with 3 paths, index 0
     * fails and index 1 succeeds, so it returns true and index 2 is never requested.
     */
    private boolean downloadFontFilesForFont(ServerInfoVO server, CustomFontInfoVO fontInfo) {
        if (fontInfo.getFontKey() == null || fontInfo.getFontKey().isEmpty()) {
            log.warn(format, "FontSyncInitializer", "downloadFontFilesForFont", "fontKey 없음, 건너뜀: " + fontInfo.getFontname());
            return false;
        }
        int fileCount = (fontInfo.getFilePathList() != null && !fontInfo.getFilePathList().isEmpty())
                ? fontInfo.getFilePathList().size() : 1;
        for (int i = 0; i < fileCount; i++) {
            Optional<byte[]> fileBytes = webClientUtils.downloadFontFile(server, fontInfo.getFontKey(), i);
            if (fileBytes.isPresent()) {
                try {
                    adminFontFileManager.saveFont(fontInfo, fileBytes.get());
                    log.info(format, "FontSyncInitializer", "downloadFontFilesForFont", "다운로드 완료: fontKey=" + fontInfo.getFontKey() + " index=" + i + " file=" + fontInfo.getFileName());
                    return true;
                } catch (Exception e) {
                    log.error(format, "FontSyncInitializer", "downloadFontFilesForFont", "파일 저장 실패: fontKey=" + fontInfo.getFontKey() + " - " + e.getMessage());
                }
            } else {
                log.warn(format, "FontSyncInitializer", "downloadFontFilesForFont", "다운로드 실패: fontKey=" + fontInfo.getFontKey() + " index=" + i);
            }
        }
        return false;
    }

    /**
     * Returns the first server whose font-info call yields a non-null list within 5 seconds, an
     * empty list included. A timeout or error on block is swallowed and the next server is tried.
     * Returns null if none answer.
     */
    private ServerInfoVO findAvailableServer(List<ServerInfoVO> servers) {
        for (ServerInfoVO server : servers) {
            try {
                List<CustomFontInfoVO> fonts = webClientUtils.fetchFontInfo(server)
                        .block(Duration.ofSeconds(5));
                if (fonts != null) return server;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
