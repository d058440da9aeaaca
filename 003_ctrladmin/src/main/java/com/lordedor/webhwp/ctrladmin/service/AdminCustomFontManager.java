/*
 * Keeps the admin custom font list in a JSON file and offers reads, filtered lookups and edits on
 * it. Every operation resolves the file again (home copy, then /etc copy, else a classpath default
 * copied to home) and reads it from disk, so no list is cached in memory. Reads hold the read lock
 * and edits hold the write lock, doing read-modify-write through getAllFontsUnsafe and save. A
 * one-time .initial snapshot beside the active file can later be copied back over it.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AdminCustomFontManager {

	private static final String FILE_NAME = "customfont_admin.json";
	private static final String format = "[{}] [{}] [{}]";
	private final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Each mutation takes the write lock, so its read, change and save see no other writer in
	 * between; the private helpers take no lock and rely on the caller holding one.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * ${user.home}/.webhwpctrl_v3/admin/customfont_admin.json 우선.
	 * 없으면 /etc/webhwpctrl/admin/customfont_admin.json,
	 * 둘 다 없으면 classpath default를 home에 복사 후 반환.
	 */
	private synchronized File resolveFilePath() {
		String userHome = System.getProperty("user.home");
		File homeFile = new File(userHome, ".webhwpctrl_v3/admin/" + FILE_NAME);

		if (homeFile.exists()) {
			return homeFile;
		}

		File etcFile = new File("/etc/webhwpctrl/admin/" + FILE_NAME);
		if (etcFile.exists()) {
			return etcFile;
		}

		// save and the edits write to the path returned here, so they change the /etc file when it
		// exists and the home file does not.
		return copyFromClasspath(homeFile);
	}

	/**
	 * Failures are only logged and the home path is still returned, so the next read fails:
	 * getAllFonts then yields an empty list, while mutations throw.
	 */
	private File copyFromClasspath(File homeFile) {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			try (InputStream is = cl.getResourceAsStream(FILE_NAME)) {
				Objects.requireNonNull(is, "classpath resource not found: " + FILE_NAME);
				FileUtils.copyInputStreamToFile(is, homeFile);
				log.info(format, "AdminCustomFontManager", "copyFromClasspath", "created " + homeFile.getAbsolutePath());
			}
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "copyFromClasspath", e.getMessage());
		}
		return homeFile;
	}

	/**
	 * Any read or parse error becomes an empty list, so callers cannot tell a broken file from an
	 * empty font list.
	 */
	public List<CustomFontInfoVO> getAllFonts() {
		lock.readLock().lock();
		try {
			File file = resolveFilePath();
			CustomFontInfoWrapper wrapper = objectMapper.readValue(file, CustomFontInfoWrapper.class);
			List<CustomFontInfoVO> fonts = wrapper.getLocalFont();
			return fonts != null ? fonts : new ArrayList<>();
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "getAllFonts", e.getMessage());
			return new ArrayList<>();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * fontname must not be null; if names repeat, the first matching entry wins.
	 */
	public Optional<CustomFontInfoVO> getFontByName(String fontname) {
		return getAllFonts().stream()
				.filter(f -> fontname.equals(f.getFontname()))
				.findFirst();
	}

	/**
	 * null or "all" returns everything. Exactly "ttf" or "hft" matches on the lowercased stored
	 * fontType, where a null or blank fontType counts as ttf. Any other value is compared exactly
	 * with category. For example, a font with fontType "HFT" is returned for "hft", and one with
	 * no fontType is returned for "ttf".
	 */
	public List<CustomFontInfoVO> getFontsByType(String fontType) {
		List<CustomFontInfoVO> all = getAllFonts();
		if (fontType == null || fontType.equals("all")) {
			return all;
		}
		if (fontType.equals("ttf") || fontType.equals("hft")) {
			return all.stream()
					.filter(f -> {
						String ft = f.getFontType();
						String actual = (ft != null && !ft.isEmpty()) ? ft.toLowerCase() : "ttf";
						return actual.equals(fontType.toLowerCase());
					})
					.collect(Collectors.toList());
		}
		// 기존 카테고리 필터 호환
		return all.stream()
				.filter(f -> fontType.equals(f.getCategory()))
				.collect(Collectors.toList());
	}

	/**
	 * Entries are keyed by fontKey: an existing entry with the same key is removed before the new
	 * one is appended, so re-adding replaces it and moves it to the end. A null fontKey on the
	 * argument ends up as a RuntimeException.
	 */
	public void addFont(CustomFontInfoVO font) {
		lock.writeLock().lock();
		try {
			List<CustomFontInfoVO> fonts = getAllFontsUnsafe();
			fonts.removeIf(f -> font.getFontKey().equals(f.getFontKey()));
			fonts.add(font);
			save(fonts);
			log.info(format, "AdminCustomFontManager", "addFont", "added fontKey=" + font.getFontKey());
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "addFont", e.getMessage());
			throw new RuntimeException("customfont_admin.json addFont 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void deleteFont(String fontname) {
		lock.writeLock().lock();
		try {
			List<CustomFontInfoVO> fonts = getAllFontsUnsafe();
			// Every entry with that name is removed, and the file is rewritten only if at least
			// one was found.
			boolean removed = fonts.removeIf(f -> fontname.equals(f.getFontname()));
			if (removed) {
				save(fonts);
				log.info(format, "AdminCustomFontManager", "deleteFont", "deleted fontname=" + fontname);
			}
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "deleteFont", e.getMessage());
			throw new RuntimeException("customfont_admin.json deleteFont 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * 동일 fontname의 isActive를 주어진 값으로 오버라이드.
	 */
	public void updateFontActivate(String fontname, Boolean isActive) {
		lock.writeLock().lock();
		try {
			List<CustomFontInfoVO> fonts = getAllFontsUnsafe();
			fonts.stream()
					.filter(f -> fontname.equals(f.getFontname()))
					.forEach(f -> f.setIsActive(isActive));
			// Saves even when no entry matched, which rewrites the same content.
			save(fonts);
			log.info(format, "AdminCustomFontManager", "updateFontActivate", "fontname=" + fontname + " isActive=" + isActive);
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "updateFontActivate", e.getMessage());
			throw new RuntimeException("customfont_admin.json updateFontActivate 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * classpath default로 강제 리셋 (home 디렉토리 파일 덮어씀).
	 * /etc 파일은 건드리지 않음.
	 */
	public void reset() {
		lock.writeLock().lock();
		try {
			// After this the home file exists, so resolveFilePath picks it over any /etc file from
			// then on.
			String userHome = System.getProperty("user.home");
			File homeFile = new File(userHome, ".webhwpctrl_v3/admin/" + FILE_NAME);

			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			try (InputStream is = cl.getResourceAsStream(FILE_NAME)) {
				Objects.requireNonNull(is, "classpath resource not found: " + FILE_NAME);
				FileUtils.copyInputStreamToFile(is, homeFile);
			}
			log.info(format, "AdminCustomFontManager", "reset", "reset to classpath default");
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "reset", e.getMessage());
			throw new RuntimeException("customfont_admin.json reset 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void saveInitialIfNotExist() {
		lock.writeLock().lock();
		try {
			File sourceFile = resolveFilePath();
			// The snapshot sits in the resolved file's directory, so it follows whichever of home
			// or /etc was chosen.
			File initialFile = new File(sourceFile.getParentFile(), FILE_NAME + ".initial");
			// Only the first call writes a snapshot; later calls keep the earliest content.
			if (initialFile.exists()) {
				log.info(format, "AdminCustomFontManager", "saveInitialIfNotExist",
						"initial 파일 이미 존재 → 건너뜀: " + initialFile.getAbsolutePath());
				return;
			}
			FileUtils.copyFile(sourceFile, initialFile);
			log.info(format, "AdminCustomFontManager", "saveInitialIfNotExist",
					"initial 파일 생성: " + initialFile.getAbsolutePath());
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "saveInitialIfNotExist", e.getMessage());
			throw new RuntimeException("customfont_admin.json saveInitialIfNotExist 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void restoreFromInitial() {
		lock.writeLock().lock();
		try {
			File sourceFile = resolveFilePath();
			File initialFile = new File(sourceFile.getParentFile(), FILE_NAME + ".initial");
			// Needs an earlier saveInitialIfNotExist for the same resolved directory; otherwise
			// the error is wrapped again by the catch below.
			if (!initialFile.exists()) {
				throw new RuntimeException("initial file not found: " + initialFile.getAbsolutePath());
			}
			FileUtils.copyFile(initialFile, sourceFile);
			log.info(format, "AdminCustomFontManager", "restoreFromInitial",
					"restored from " + initialFile.getAbsolutePath());
		} catch (Exception e) {
			log.error(format, "AdminCustomFontManager", "restoreFromInitial", e.getMessage());
			throw new RuntimeException("customfont_admin.json restoreFromInitial 실패: " + e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a fresh ArrayList so callers can remove and add entries; unlike getAllFonts, it lets
	 * I/O errors reach the mutating caller.
	 */
	private List<CustomFontInfoVO> getAllFontsUnsafe() throws IOException {
		File file = resolveFilePath();
		CustomFontInfoWrapper wrapper = objectMapper.readValue(file, CustomFontInfoWrapper.class);
		List<CustomFontInfoVO> fonts = wrapper.getLocalFont();
		return fonts != null ? new ArrayList<>(fonts) : new ArrayList<>();
	}

	/**
	 * Replaces the whole file with the given list, pretty-printed, creating missing parent
	 * directories first.
	 */
	private void save(List<CustomFontInfoVO> fonts) throws IOException {
		File file = resolveFilePath();
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		CustomFontInfoWrapper wrapper = new CustomFontInfoWrapper();
		wrapper.setLocalFont(fonts);
		objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, wrapper);
	}
}
