/*
 * Runs a cron-scheduled cleanup that deletes old files under the directories listed in
 * FileCleanerPropsConfig. Spring calls init after construction, which builds a
 * ThreadPoolTaskScheduler and schedules one task with a CronTrigger made from the configured cron;
 * destroy shuts the scheduler down. The cron string is read only once, when the task is scheduled.
 * The path lists are read again on every run, so list changes reach the next run but a new cron
 * does not. Each run walks the temp paths recursively and the core dump paths at top level only,
 * each against a cutoff of now minus that entry's retention time.
 */
package com.lordedor.webhwpctrl.file.cleaner.service;

import com.lordedor.webhwpctrl.file.cleaner.config.FileCleanerPropsConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class FileCleanerScheduler {

    private final Logger schedulerLogger = LoggerFactory.getLogger(FileCleanerScheduler.class);
    private static final String format = "[{}] [{}] [{}] [{}]";

    /**
     * Created by startScheduler and used by stopScheduler, so startScheduler must run first.
     */
    private ThreadPoolTaskScheduler scheduler;

    // config
    private final FileCleanerPropsConfig config;

    public FileCleanerScheduler(FileCleanerPropsConfig config) {
        this.config = config;
    }

    public void startScheduler() {
        // first start scheduler
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        scheduler.schedule(getRunnable(), getTrigger());
    }

    public void stopScheduler() {
        // destroy scheduler
        scheduler.shutdown();
    }

    private Runnable getRunnable() {
        return () -> {
            schedulerLogger.info(format, "METHOD", "SCHEDULER", "RUN TIME", new Date().getTime());

            // delete temp files
            for (Map<String, Object> tempFileInfo : config.getTempFilePathMapList()) {
                // An empty dayAfter, which getRemoveAfterMs returns for an empty second field,
                // falls back to the default retention. Otherwise it holds the Long from
                // getRemoveAfterMs, unboxed by the cast.
                deleteTempFiles(new File(String.valueOf(tempFileInfo.get("path"))),
                        ObjectUtils.isEmpty(tempFileInfo.get("dayAfter")) ? config.getDefaultRemoveAfterMs() : (long) tempFileInfo.get("dayAfter"));
            }

            // delete dump files
            for (Map<String, Object> dumpFileInfo : config.getCoreDumpPathMapList()) {
                deleteDumpFile(new File(String.valueOf(dumpFileInfo.get("path"))),
                        ObjectUtils.isEmpty(dumpFileInfo.get("dayAfter")) ? config.getDefaultRemoveAfterMs() : (long) dumpFileInfo.get("dayAfter"));
            }
        };
    }

    private Trigger getTrigger() {
        return new CronTrigger(config.getCleanerCron());
    }

    @PostConstruct
    public void init() {
        startScheduler();
    }

    @PreDestroy
    public void destroy() {
        stopScheduler();
    }

    /**
     * Logs failures instead of throwing, so one undeletable file does not stop the loop over its
     * siblings.
     */
    private void deleteFile(File file) {
        try {
            if (!file.delete()) {
                schedulerLogger.error(format, "DELETE-FAIL", "Temp file", "FILENAME", file.toPath());
            }
        } catch (Exception ex) {
            schedulerLogger.error(format, "DELETE-FAIL", "Temp file", file.toPath(), ex.getMessage());
        }
    }

    public void deleteTempFiles(File tempRootFile, long removeAfterMs) {

        if (!tempRootFile.exists()) {
            schedulerLogger.error(format, "METHOD", "deleteTempFiles", "TempFile Root Folder does not exist", tempRootFile.toPath());
        } else if (!tempRootFile.isDirectory()) {
            schedulerLogger.error(format, "METHOD", "deleteTempFiles", "TempFile Root Path is not directory", tempRootFile.toPath());
        } else {
            // Anything last modified strictly before this moment counts as old. With the 5-day
            // default of 432,000,000 ms, a file changed exactly 5 days before the run is kept
            // until a later run.
            long lastModTimeLte = new Date().getTime() - removeAfterMs;
            // A null from listFiles, as for an unreadable directory, becomes an empty list, so
            // nothing is deleted there.
            List<File> targetFiles = Optional.ofNullable(tempRootFile.listFiles()).map(Arrays::stream).orElseGet(Stream::empty).collect(Collectors.toList());

            for (File file : targetFiles) {

                // delete old temp files when lastModified < 현재시간 - n-day
                if (file.lastModified() < lastModTimeLte) {
                    // An old folder may hold files changed since: its old contents go first, and
                    // the folder itself only when that leaves it empty.
                    if (file.isDirectory()) {
                        deleteTempFiles(file, removeAfterMs);
                        // A null listing here falls through, and the folder is still handed to
                        // deleteDirectory.
                        String[] left = file.list();
                        if (left != null && left.length > 0) {
                            continue;
                        }
                    }
                    try {
                        // If deleteDirectory throws, deleteFile tries a single plain delete and
                        // logs when that fails.
                        FileUtils.deleteDirectory(file);
                    } catch (Exception ex) {
                        deleteFile(file);
                    }
                }
                // check and delete sub directory
                else {
                    // Newer folders are kept, but their old contents are still cleaned. The root
                    // passed in is never deleted itself.
                    if (file.isDirectory()) {
                        deleteTempFiles(file, removeAfterMs);
                    }
                }
            }
        }
    }

    public void deleteDumpFile(File coreDumpRootFile, long removeAfterMs) {

        if (!coreDumpRootFile.exists()) {
            schedulerLogger.error(format, "METHOD", "deleteDumpFile", "Dump EngineFolder does not exist", coreDumpRootFile.toPath());
        } else if (!coreDumpRootFile.isDirectory()) {
            schedulerLogger.error(format, "METHOD", "deleteDumpFile", "Dump EngineFolder Path is not directory", coreDumpRootFile.toPath());
        } else {
            long lastModTimeLte = new Date().getTime() - removeAfterMs;
            // Only direct children are checked, with no descent into subfolders. A child is
            // removed only if its name starts with core. or hs_err_ and it is older than the
            // cutoff.
            List<File> targetFiles = Optional.ofNullable(coreDumpRootFile.listFiles()).map(Arrays::stream).orElseGet(Stream::empty)
                    // delete old dump file (lastModified < 현재시간 - n-day)
                    .filter(file -> file.lastModified() < lastModTimeLte)
                    // delete target core.*, hs_err_*
                    .filter(file -> (file.getName().startsWith("core.") || file.getName().startsWith("hs_err_")))
                    .collect(Collectors.toList());

            for (File file : targetFiles) {
                try {
                    if (!file.delete()) {
                        schedulerLogger.error(format, "DELETE-FAIL", "Dump file", "FILENAME", file.toPath());
                    }
                } catch (Exception e) {
                    schedulerLogger.error(format, "DELETE-FAIL", "Dump file", file.toPath(), e.getMessage());
                }
            }
        }
    }
}
