/*
 * Reads and writes the comma-separated server list at the path ServerInfoVO supplies, turning each
 * line into one ServerInfoVO. Lines come from that file or from an uploaded multipart file and
 * pass through convertLinesToList and parseLine. Every write goes through saveToFile, which
 * replaces the whole file. The static block renumbers the entries once when the class loads, and
 * saveToFileWithUpdate reads the file, replaces one entry and writes it back.
 */
package com.lordedor.webhwp.ctrladmin.common.utils;

import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.multipart.MultipartFile;

/**
 * <pre>
 *  - 설명 : server.list 파일 읽기/쓰기 유틸리티.
 *
 * <pre/>
 *
 */
@Slf4j
public class FileRWUtils {

    private static final String format = "[{}] [{}] [{}]";

    static {
        // Runs once when the class is first used. It renumbers server.list and rewrites it; an
        // IOException or a malformed line is only logged, so the class still loads.
        try {
            cleanAndSave();
            log.info("server.list file init completed..");
        } catch (IOException | RuntimeException e) {
            log.error("server.list file init failed..", e);
        }
    }

    /**
     * A missing or unreadable file gives an empty list, not an error; a malformed line still
     * throws IllegalArgumentException from parseLine.
     */
    public static List<ServerInfoVO> readFromFile() {
        try {
            List<String> allLines = Files.readAllLines(ServerInfoVO.getServerInfoPath());
            return convertLinesToList(allLines);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Any failure, including a malformed line, is logged and rethrown inside a RuntimeException;
     * try-with-resources closes the reader.
     */
    public static List<ServerInfoVO> readFromFile(MultipartFile file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> allLines = reader.lines().collect(Collectors.toList());
            return convertLinesToList(allLines);
        } catch (Exception ex) {
            log.error(format, "FileRWUtils", "readFromFile", ex.getMessage());
            throw new RuntimeException("readFromFile failed..", ex);
        }
    }

    private static List<ServerInfoVO> convertLinesToList(List<String> allLines) {
        // A first line that starts with the header word 번호 is dropped before parsing.
        if (!allLines.isEmpty() && allLines.get(0).startsWith("번호")) {
            allLines = allLines.stream()
                    .skip(1)
                    .collect(Collectors.toList());
        }

        return allLines.stream()
                .map(FileRWUtils::parseLine)
                .collect(Collectors.toList());
    }

    private static ServerInfoVO parseLine(String line) {
        // The -1 limit keeps trailing empty fields, so "1,a,b,c,d," gives six tokens with an empty
        // last one rather than five tokens.
        String[] tokens = line.split(",", -1);
        if (tokens.length >= 6) {
            int no = parseNo(tokens[0]);
            return new ServerInfoVO(String.valueOf(no), tokens[1], tokens[2], tokens[3], tokens[4], tokens[5].trim());
        }
        // Four or five fields use the shorter layout: the third argument is fixed to "webhwpctrl"
        // and the rest move one place, so "3,srv,host,8080" becomes 3, srv, webhwpctrl, host, 8080
        // and an empty last value.
        if (tokens.length >= 4) {
            int no = parseNo(tokens[0]);
            return new ServerInfoVO(String.valueOf(no), tokens[1], "webhwpctrl", tokens[2], tokens[3], tokens.length > 4 ? tokens[4].trim() : "");
        }
        throw new IllegalArgumentException("Invalid server.list line.. : " + line);
    }

    /**
     * Returns -1 for any token that is not an integer after trimming, and cleanAndSave reads -1 as
     * a line that needs a new number.
     */
    private static int parseNo(String token) {
        try {
            return Integer.parseInt(token.trim());
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void saveToFileWithUpdate(ServerInfoVO updatedInfo) {
        List<ServerInfoVO> updatedList = readFromFile().stream().map(existingServer -> {
            // An entry is replaced only when both its number and its name match, ignoring case;
            // with no match the file is rewritten unchanged, and nothing is appended.
            boolean serverExists = existingServer.getNo().equalsIgnoreCase(updatedInfo.getNo()) &&
                    existingServer.getName().equalsIgnoreCase(updatedInfo.getName());
            if (serverExists) {
                return updatedInfo;
            }
            return existingServer;
        }).collect(Collectors.toList());

        saveToFile(updatedList);
    }

    private static void cleanAndSave() throws IOException {
        List<ServerInfoVO> existingList = readFromFile();
        Set<Integer> usedNos = new HashSet<>();
        int nextValidNo = 1;
        List<ServerInfoVO> updatedList = new ArrayList<>();

        for (ServerInfoVO serverInfoVO : existingList) {
            Integer parsedNo = parseNo(serverInfoVO.getNo());
            // A number that is invalid or already used is replaced by the next free value above
            // every number seen so far, so [5, x] becomes 5, 6 and [2, x, 2] becomes 2, 3, 4.
            while (parsedNo == -1 || usedNos.contains(parsedNo)) {
                parsedNo = nextValidNo++;
            }

            serverInfoVO.setNo(String.valueOf(parsedNo));
            usedNos.add(parsedNo);
            nextValidNo = Math.max(nextValidNo, parsedNo + 1);
            updatedList.add(serverInfoVO);
        }

        saveToFile(updatedList);
    }

    /**
     * The file is truncated and rewritten with one line per entry and no header row; an
     * IOException is only logged, so the caller is not told the write failed.
     */
    public static void saveToFile(List<ServerInfoVO> serverInfoVOS) {
        List<String> lines = serverInfoVOS.stream()
                .map(ServerInfoVO::joinToOneLine)
                .collect(Collectors.toList());

        try {
            Files.write(ServerInfoVO.getServerInfoPath(), lines,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            log.error("saveToFile failed to server.list..", e);
        }
    }

}
