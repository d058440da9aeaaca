/*
 * Reads, exports and replaces the license file located by LicenseUtil.getLicenseFile(true). The
 * read endpoint returns the license details plus the first line of /version.txt. The export
 * endpoint answers only requests that carry a specific header. The upload endpoint validates the
 * new file in a temp location, moves the current license to a .bak file, and copies the new one
 * into place.
 */
package com.lordedor.hwpsdkweb.control.controller;

import com.lordedor.hwpsdkweb.utils.LicenseUtil;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import jakarta.servlet.ServletContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class LicenseController {
	@Autowired
	private ServletContext servletContext;

	/**
	 * 현재 라이선스 정보를 요청합니다.
	 */
	@GetMapping("/license")
	public ResponseEntity<?> getLicense() {
		try {
			File licenseFile = LicenseUtil.getLicenseFile(true);
			LicenseInfo info = LicenseUtil.getLicenseInfos(licenseFile);
			// A missing or invalid license yields 204 No Content rather than an error.
			if (info == null || !info.isValid()) {
				return ResponseEntity.noContent().build();
			}

			info.setVersion(getVersionInfo());
			return ResponseEntity.ok(info);

		} catch (Exception e) {
			return ResponseEntity.internalServerError().build();
		}
	}

    /**
     * 현재 라이선스 파일을 다운로드합니다. (내부 요청용)
     */
    @GetMapping("/license/get")
    public ResponseEntity<Resource> downloadLicense(@RequestHeader(value = "License-Internal-Request", required = false) String internalHeader) {
        // Unless this header is exactly "true", the endpoint replies 404 as if it did not exist.
        if (!"true".equals(internalHeader)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        
        File licenseFile = LicenseUtil.getLicenseFile(true);
        if (licenseFile == null || !licenseFile.exists()) {
            return ResponseEntity.notFound().build();
        }

        FileSystemResource resource = new FileSystemResource(licenseFile);

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=\"" + licenseFile.getName() + "\"")
                .body(resource);
    }

	/**
	 * 라이선스 정보를 설정합니다.
	 */
	@PostMapping("/license/set")
	public ResponseEntity<Map<String, Object>> setLicense(@RequestParam("licenseFile") MultipartFile file) {
		Map<String, Object> response = new HashMap<>();
		try {
			// Empty uploads are the only case answered with 400; invalid files and exceptions
			// still return 200 with result false.
			if (file.isEmpty()) {
				response.put("result", "false");
				response.put("errorCode", 0);
				response.put("errorMsg", "empty file");
				return ResponseEntity.badRequest().body(response);
			}

			// Validation runs on a temp copy, so an invalid upload leaves the current license
			// untouched.
			File tempFile = File.createTempFile("temp_", "_" + file.getOriginalFilename());
			file.transferTo(tempFile);

			if (LicenseUtil.isValid(tempFile)) {
				File targetFile = LicenseUtil.getLicenseFile(true);
				// Any earlier backup is deleted first, because FileUtils.moveFile fails when the
				// destination already exists.
				if (targetFile.exists()) {
					File backupFile = new File(getBackUpFilePath(targetFile));
					if (backupFile.exists()) {
						backupFile.delete();
					}
					FileUtils.moveFile(targetFile, backupFile);
				}
				// By this point the old license has already been moved to the backup. The new file
				// is then copied into place and the temp copy deleted.
				FileUtils.copyFile(tempFile, targetFile);
				tempFile.delete();

				response.put("result", "true");
				response.put("errorCode", 0);
				response.put("errorMsg", "");
				return ResponseEntity.ok(response);
			} else {
				tempFile.delete();
				response.put("result", "false");
				response.put("errorCode", 0);
				response.put("errorMsg", "invalid license file");
				return ResponseEntity.ok(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.put("result", "false");
			// 8999 marks an unexpected exception, unlike the 0 used for empty and invalid files.
			response.put("errorCode", 8999);
			response.put("errorMsg", "server connection error");
			return ResponseEntity.ok(response);
		}
	}

	/**
	 * Returns the first line of /version.txt. A missing resource gives a null stream, the reader
	 * constructor then throws, and the catch returns "invalid".
	 */
	private String getVersionInfo() {
		try (InputStream is = servletContext.getResourceAsStream("/version.txt");
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			return reader.readLine();

		} catch (Exception e) {
			return "invalid";
		}
	}

	/**
	 * Replaces the last extension with .bak, so "license.dat" becomes "license.bak"; a path with
	 * no dot gets .bak appended.
	 */
	private String getBackUpFilePath(File licenseFile) {
		String path = licenseFile.getPath();
		int lastIndex = path.lastIndexOf(".");
		return (lastIndex != -1) ? path.substring(0, lastIndex) + ".bak" : path + ".bak";
	}
}
