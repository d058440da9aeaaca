/*
 * Keeps a JSON array of SyncFailureRecord entries in sync-failures.json and lets callers read,
 * filter, upsert, remove or clear them. Each public method holds one static lock while it reads
 * the whole file, changes the list in memory and writes the whole file back, so concurrent calls
 * in this JVM do not overwrite each other's changes. The file location is worked out again on
 * every access, with the user's home directory tried first. Read and write errors are logged, not
 * thrown.
 */
package com.lordedor.webhwp.ctrladmin.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * <pre>
 *  - 설명 : sync-failures.json 파일 I/O 공통 유틸리티.
 *
 * <pre/>
 *
 */
@Slf4j
public class SyncFailureFileUtils {

    private static final String FILE_NAME = "sync-failures.json";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This lock orders calls only inside this JVM; it does not coordinate separate processes.
     */
    private static final Object lock = new Object();
    private static final String format = "[{}] [{}] [{}]";

    private SyncFailureFileUtils() {
    }

    /**
     * Picks ~/.hwpsdkweb/conf/sync-failures.json when that file exists or its directory is
     * writable, and otherwise /etc/hwpsdkweb/conf/sync-failures.json. The result of mkdirs is not
     * checked, so a directory that cannot be created simply leads to the fallback.
     */
    private static Path resolveFilePath() {
        // 1. 사용자 홈 경로를 우선적으로 시도
        String home = System.getProperty("user.home");
        File primaryFile = new File(home, ".hwpsdkweb/conf/" + FILE_NAME);

        if (!primaryFile.getParentFile().exists()) {
            primaryFile.getParentFile().mkdirs();
        }

        // An existing file is used even when its directory is not writable, so records written
        // earlier can still be found.
        if (primaryFile.exists() || primaryFile.getParentFile().canWrite()) {
            return primaryFile.toPath();
        }

        // 2. 권한 부족 시, /etc/ 경로로 폴백
        File fallbackFile = new File("/etc/hwpsdkweb/conf/", FILE_NAME);

        if (!fallbackFile.getParentFile().exists()) {
            fallbackFile.getParentFile().mkdirs();
        }
        // The path is returned even if its directory could not be created; a read then finds no
        // file, and a write logs its IOException.
        return fallbackFile.toPath();
    }

    public static List<SyncFailureRecord> readAll() {
        synchronized (lock) {
            return readAllInternal();
        }
    }

    /**
     * Uses serverNo.equals, so records whose server number is null never match.
     */
    public static List<SyncFailureRecord> getByServerNo(String serverNo) {
        synchronized (lock) {
            return readAllInternal().stream()
                    .filter(r -> serverNo.equals(r.getServerNo()))
                    .collect(Collectors.toList());
        }
    }

    public static void save(List<SyncFailureRecord> records) {
        synchronized (lock) {
            saveInternal(records);
        }
    }

    /**
     * Records are keyed by server number plus target key: any old entry with the same pair is
     * dropped and the new one is added at the end, so each pair appears only once.
     */
    public static void upsertFailure(SyncFailureRecord record) {
        synchronized (lock) {
            List<SyncFailureRecord> records = readAllInternal();
            records.removeIf(r -> r.getServerNo().equals(record.getServerNo()) && r.getTargetKey().equals(record.getTargetKey()));
            records.add(record);
            saveInternal(records);
        }
    }

    /**
     * Each new record is applied in turn, so if the batch repeats a key, the last record wins.
     */
    public static void upsertFailures(List<SyncFailureRecord> newRecords) {
        synchronized (lock) {
            List<SyncFailureRecord> records = readAllInternal();
            for (SyncFailureRecord newRecord : newRecords) {
                records.removeIf(r -> r.getServerNo().equals(newRecord.getServerNo()) && r.getTargetKey().equals(newRecord.getTargetKey()));
                records.add(newRecord);
            }
            saveInternal(records);
        }
    }

    public static void removeByServerNoAndTargetKey(String serverNo, String targetKey) {
        synchronized (lock) {
            List<SyncFailureRecord> records = readAllInternal();
            // The file is rewritten only when a record was actually removed.
            boolean removed = records.removeIf(r -> serverNo.equals(r.getServerNo()) && targetKey.equals(r.getTargetKey()));
            if (removed) {
                saveInternal(records);
            }
        }
    }

    public static void removeByServerNo(String serverNo) {
        synchronized (lock) {
            List<SyncFailureRecord> records = readAllInternal();
            boolean removed = records.removeIf(r -> serverNo.equals(r.getServerNo()));
            if (removed) {
                saveInternal(records);
            }
        }
    }

    public static void removeByTargetKey(String targetKey) {
        synchronized (lock) {
            List<SyncFailureRecord> records = readAllInternal();
            boolean removed = records.removeIf(r -> targetKey.equals(r.getTargetKey()));
            if (removed) {
                saveInternal(records);
            }
        }
    }

    /**
     * Writes an empty JSON array instead of deleting the file.
     */
    public static void clearAll() {
        synchronized (lock) {
            saveInternal(new ArrayList<>());
        }
    }

    private static List<SyncFailureRecord> readAllInternal() {
        Path filePath = resolveFilePath();
        // A missing file or blank content counts as an empty list. JSON that cannot be parsed is
        // logged and also gives an empty list, so the next upsert rewrites the file with only its
        // own records.
        if (!Files.exists(filePath)) {
            return new ArrayList<>();
        }
        try {
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            if (content.isBlank()) {
                return new ArrayList<>();
            }
            return objectMapper.readValue(content, new TypeReference<List<SyncFailureRecord>>() {
            });
        } catch (IOException e) {
            log.error(format, "SyncFailureFileUtils", "readAllInternal", e.getMessage());
            return new ArrayList<>();
        }
    }

    private static void saveInternal(List<SyncFailureRecord> records) {
        try {
            Path filePath = resolveFilePath();
            // The pretty-printed JSON replaces the whole file; an IOException is only logged and
            // nothing is thrown.
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(records);
            Files.writeString(filePath, json, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            log.error(format, "SyncFailureFileUtils", "saveInternal", e.getMessage());
        }
    }
}
