package com.lordedor.hwpsdkweb.control.controller;

import com.lordedor.hwpsdkweb.control.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists and serves only the files that sit directly in the configured logging directory.
 */
@RestController
@RequestMapping("/log")
public class LogController {
  private static final Logger LOG = LoggerFactory.getLogger(LogController.class);

  /**
   * 지정된 경로에서 로그 파일들을 조회.
   *
   * @return 로그 파일 목록
   */
  @GetMapping("/files")
  public ResponseEntity<?> list() {
    Map<String, Object> resMap = new HashMap<>();
    try {
      List<String> files = getAllLogFiles();
      resMap.put("result", "success");
      resMap.put("errorCode", 0);
      resMap.put("errorMsg", "");
      // getAllLogFiles never returns null, so this guard only keeps the files key as a list either
      // way.
      resMap.put("files", files != null ? files : new ArrayList<String>());
      return new ResponseEntity<>(resMap, new HttpHeaders(), HttpStatus.OK);
    } catch (Exception e) {
      LOG.error("로그 파일 목록 조회 실패", e);
      resMap.put("result", "error");
      resMap.put("errorCode", 1);
      resMap.put("errorMsg", e.getMessage());
      resMap.put("files", new ArrayList<String>());
      // On failure the response keeps the same keys as on success, with errorCode 1 instead of 0
      // and an empty files list.
      return new ResponseEntity<>(resMap, new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * 파일 다운로드 처리.
   *
   * @param file (다운로드할 파일의 전체 경로)
   * @return ResponseEntity (파일 다운로드 응답)
   */
  @GetMapping("/download")
  public ResponseEntity<ByteArrayResource> download(
          @RequestParam("file") String file
  ) {
    // The file value must exactly equal an absolute path as listed by getAllLogFiles. Any other
    // spelling of the same file is answered 404 Not Found.
    LOG.debug("download file : " + file);
    // only files listed in the logging directories may be read
    byte[] data = getAllLogFiles().contains(file) ? getFileBytesByPath(file) : null;
    if (data == null) {
      return ResponseEntity.notFound().build();
    }

    ByteArrayResource r = new ByteArrayResource(data);

    return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=" + file)
            .contentType(MediaType.TEXT_PLAIN)
            .body(r);
  }

  /**
   * 전체 경로로 파일을 읽기 위한 메서드
   *
   * @param fullPath (파일의 전체 경로)
   * @return byte[] (파일의 내용 바이트 배열)
   */
  public byte[] getFileBytesByPath(String fullPath) {
    // Returns null for an empty or missing path, a directory, or a read error.
    if (fullPath == null || fullPath.isEmpty()) {
      return null;
    }

    File file = new File(fullPath);
    if (!file.exists() || !file.isFile()) {
      return null;
    }

    try {
      // Reads the whole file into memory in one call.
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      LOG.error("파일 읽기 실패: {} - {}", fullPath, e.getMessage(), e);
      return null;
    }
  }

  /**
   * 로그 파일 목록 조회
   *
   * @return 로그 파일 전체 경로 목록
   */
  public List<String> getAllLogFiles() {
    // Only regular files directly inside each directory are listed. Subdirectories are not
    // searched, and directories that do not exist are skipped.
    List<String> loggingPaths = getLoggingPaths();
    List<String> allFullPaths = new ArrayList<>();
    if (loggingPaths == null) {
      return allFullPaths;
    }

    for (String pathStr : loggingPaths) {
      File directory = new File(pathStr);

      if (!directory.exists() || !directory.isDirectory()) {
        continue;
      }

      // listFiles returns null on an I/O error, which is treated like an empty directory.
      File[] files = directory.listFiles();

      if (files != null) {
        for (File file : files) {
          if (file.isFile()) {
            allFullPaths.add(file.getAbsolutePath());
          }
        }
      }
    }

    return allFullPaths;
  }

  /**
   * Always yields one directory: the configured logging path, or Tomcat's logs folder when none is
   * set.
   */
  private List<String> getLoggingPaths() {
    List<String> paths = new ArrayList<>();
    String loggingPath = ServerInfo.getInstance().getLoggingPath();
    if (loggingPath != null && !loggingPath.isEmpty()) {
      paths.add(loggingPath);
    } else {
      // When catalina.base is unset, new File(null, "logs") resolves to logs under the working
      // directory.
      String catalinaBase = System.getProperty("catalina.base");
      paths.add(new File(catalinaBase, "logs").getAbsolutePath());
    }

    return paths;
  }
}
