/*
 * Spring bean that owns one static FileCleanerScheduler built from the FileCleanerInfo singleton.
 * After construction it starts that scheduler only when the configuration enables it.
 * processInitExecutor runs a single pass over the configured temp-file paths and then the
 * core-dump paths, giving each path and its age limit to the scheduler's delete methods. On
 * shutdown it stops the scheduler.
 */
package com.lordedor.webhwp.ctrladmin.service.scheduler;

import com.lordedor.webhwp.ctrladmin.service.FileCleanerInfo;
import com.lordedor.webhwpctrl.file.cleaner.service.FileCleanerScheduler;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
@Slf4j
public class FileCleanerService {

    /**
     * Static, so all instances of this bean share it; stop() calls stopScheduler even when init()
     * skipped starting it.
     */
    private static final FileCleanerScheduler fileCleanScheduler = new FileCleanerScheduler(FileCleanerInfo.getInstance());

    @PostConstruct
    public void init(){
        if(FileCleanerInfo.getInstance().isUseFileCleanerScheduler()){
            fileCleanScheduler.init();
        }
    }

    public void processInitExecutor() {
        for (Map<String, Object> tmpPathMap : FileCleanerInfo.getInstance().getTempFilePathMapList()) {
            // A missing or empty "dayAfter" falls back to the configured default, and any other
            // value must be a Long or the cast throws; a missing "path" becomes the string "null".
            fileCleanScheduler.deleteTempFiles(new File(String.valueOf(tmpPathMap.get("path"))),
                ObjectUtils.isEmpty(tmpPathMap.get("dayAfter")) ? FileCleanerInfo.getInstance().getDefaultRemoveAfterMs() : (Long) tmpPathMap.get("dayAfter")
            );
        }

        for (Map<String, Object> coreDumpsPathMap : FileCleanerInfo.getInstance().getCoreDumpPathMapList()) {
            fileCleanScheduler.deleteDumpFile(new File(String.valueOf(coreDumpsPathMap.get("path"))),
                ObjectUtils.isEmpty(coreDumpsPathMap.get("dayAfter")) ? FileCleanerInfo.getInstance().getDefaultRemoveAfterMs() : (Long) coreDumpsPathMap.get("dayAfter")
            );
        }
    }

    @PreDestroy
    public void stop() {
        fileCleanScheduler.stopScheduler();
    }
}
