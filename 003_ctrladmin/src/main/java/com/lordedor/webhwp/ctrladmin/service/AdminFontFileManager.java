/*
 * Maps a font record to its file under a type subdirectory (HFT or TTF) in one of two roots, a
 * home directory or an /etc fallback, and saves, finds or deletes that file. Saving writes only
 * under the home root, lookup prefers home and then /etc, and deletion tries both. Every path
 * passes requireInside before it is used.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AdminFontFileManager {

	private static final String FONT_SUBDIR = ".webhwpctrl_v3/admin/font";
	private static final String FONT_FALLBACK_SUBDIR = "/etc/webhwpctrl/admin/font";
	private static final String format = "[{}] [{}] [{}]";

	/**
	 * 폰트 파일 저장 (WAS 홈 디렉토리)
	 */
	public void saveFont(CustomFontInfoVO fontInfo, byte[] fileBytes) throws IOException {
		File savePath = resolvePrimaryPath(fontInfo);
		savePath.getParentFile().mkdirs();

		// Overwrites any existing file with the same name.
		FileUtils.writeByteArrayToFile(savePath, fileBytes);
		log.info(format, "AdminFontFileManager", "saveFont", "saved: " + savePath.getAbsolutePath());
	}

	/**
	 * 폰트 파일 경로 반환 (WAS 홈 → /etc 순서로 탐색)
	 */
	public Optional<File> findFontFile(CustomFontInfoVO fontInfo) {
		File primary = resolvePrimaryPath(fontInfo);
		if (primary.exists()) {
			return Optional.of(primary);
		}

		File fallback = resolveFallbackPath(fontInfo);
		if (fallback.exists()) {
			return Optional.of(fallback);
		}

		return Optional.empty();
	}

	/**
	 * 폰트 파일 삭제 (WAS 홈 + /etc 양쪽 시도)
	 */
	public void deleteFont(CustomFontInfoVO fontInfo) {
		File primary = resolvePrimaryPath(fontInfo);
		// A file that is missing or cannot be deleted is skipped silently, with no error raised.
		if (primary.exists() && primary.delete()) {
			log.info(format, "AdminFontFileManager", "deleteFont", "deleted: " + primary.getAbsolutePath());
		}
		File fallback = resolveFallbackPath(fontInfo);
		if (fallback.exists() && fallback.delete()) {
			log.info(format, "AdminFontFileManager", "deleteFont", "deleted fallback: " + fallback.getAbsolutePath());
		}
	}

	/**
	 * WAS 홈 기준 파일 경로
	 * .webhwpctrl_v3/admin/font/{TTF|HFT}/{fileName}
	 */
	private File resolvePrimaryPath(CustomFontInfoVO fontInfo) {
		String userHome = System.getProperty("user.home");
		String subType = resolveSubType(fontInfo);
		File baseDir = new File(userHome, FONT_SUBDIR + "/" + subType);
		return requireInside(baseDir, new File(userHome, FONT_SUBDIR + "/" + subType + "/" + fontInfo.getFileName()));
	}

	/**
	 * /etc fallback 경로
	 * /etc/webhwpctrl/admin/font/{TTF|HFT}/{fileName}
	 */
	private File resolveFallbackPath(CustomFontInfoVO fontInfo) {
		String subType = resolveSubType(fontInfo);
		File baseDir = new File(FONT_FALLBACK_SUBDIR + "/" + subType);
		return requireInside(baseDir, new File(FONT_FALLBACK_SUBDIR + "/" + subType + "/" + fontInfo.getFileName()));
	}

	/**
	 * Both paths are made absolute and normalized before comparing. A fileName like "../x.ttf"
	 * therefore resolves to the parent of the base and is rejected with IllegalArgumentException.
	 * A name that resolves to the base directory itself is rejected too.
	 */
	private File requireInside(File baseDir, File file) {
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		if (target.equals(base) || !target.startsWith(base)) {
			throw new IllegalArgumentException("invalid font file name: " + file.getName());
		}
		return file;
	}

	// 규칙: 모두 대문자.
	private String resolveSubType(CustomFontInfoVO fontInfo) {
		// Any fontType other than HFT in any case, null included, maps to TTF.
		return "HFT".equalsIgnoreCase(fontInfo.getFontType()) ? "HFT" : "TTF";
	}
}
