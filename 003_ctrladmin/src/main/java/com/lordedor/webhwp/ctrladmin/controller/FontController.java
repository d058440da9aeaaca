/*
 * Exposes REST endpoints under /api/customfont to look up, list, register, delete, sync, activate
 * and reset custom fonts on webhwpctrl servers. Each endpoint first checks the shared
 * FontResourceStatus, then loads the server list from ISettingService and narrows it with
 * filterAliveServers to servers whose connection test returns HTTP 200, and passes that list to
 * IFontService. Errors are turned into entries in the map from getManagingResult: a
 * ControllerException supplies its own error code and message, and any other exception maps to a
 * fixed ResultCode for that endpoint. Uploaded font files are size-checked and given a
 * printable-ASCII file name before they are sent to the servers.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.exception.ControllerException;
import com.lordedor.webhwp.ctrladmin.exception.DefaultException;
import com.lordedor.webhwp.ctrladmin.service.AdminInfo;
import com.lordedor.webhwp.ctrladmin.service.ApiResponse;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoStatusDTO;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoVO;
import com.lordedor.webhwp.ctrladmin.service.FontResourceStatus;
import com.lordedor.webhwp.ctrladmin.service.IFontService;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RequestMapping("/api/customfont")
@RestController
@RequiredArgsConstructor
public class FontController extends BaseController{

	/**
	 * SLF4J pattern whose three placeholders are filled, in every log call here, with the class
	 * name, the method name and the message.
	 */
	private static final String format = "[{}] [{}] [{}]";

	private final IFontService fontService;
	private final ISettingService settingService;
	/**
	 * Read only by assertFontAvailable, which every endpoint calls before contacting any server.
	 */
	private final FontResourceStatus fontResourceStatus;

	/**
	 * Used only by filterAliveServers to run the connection test against each server.
	 */
	private final WebClientUtils webClientUtils;

	/***
	 *  fontname(lang) 값으로 폰트 정보 조회
	 * @param fontname
	 * @param lang
	 * @return
	 */
	@GetMapping("/{lang}/{fontname}")
	public Map<String, Object> getFontInfo(@PathVariable("fontname") String fontname, @PathVariable("lang") String lang){
		Map<String, Object> managingResult = getManagingResult();

		try {
			// When the font resource is marked unavailable, this throws FONT_RESOURCE_UNAVAILABLE
			// into the ControllerException catch, so no server is contacted.
			assertFontAvailable();
			List<ServerInfoVO> serverInfoList = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
			// Keeps entries whose type is exactly "webhwpctrl" and that then pass the connection
			// test; the type is checked here on top of the "webhwpctrl" argument given to
			// getServerInfoList.
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(serverInfoList.stream()
				.filter(info -> "webhwpctrl".equals(info.getType()))
				.collect(Collectors.toList()));

			// 접속 가능한 webhwpctrl 서버가 있는지 체크
			Optional.of(webhwpctrlList)
				.filter(l -> !l.isEmpty())
				.orElseThrow(() -> DefaultException.controllerException(ResultCode.SERVER_INFO_NOT_EXIST.getCode(), "webhwpctrl server info not exist..."));

			// The service's result is either a JSON document or one of the literals "true" or
			// "false"; both literals count as not found below, and the service's own error code
			// and message are rethrown.
			ResponseVO filterRes = fontService.getFontInfo(webhwpctrlList, fontname, lang);
			if (filterRes.getResult().equals("true") || filterRes.getResult().equals("false") ) {
				log.error(format, "FontController", "getFontInfo", "[" + ResultCode.FONT_INFO_NOT_EXIST.getCode() + "]" + ResultCode.FONT_INFO_NOT_EXIST.getMessage());
				throw DefaultException.controllerException(filterRes.getErrorCode(), filterRes.getErrorMsg());
			}
			else {
				// A JSON parse failure falls into the generic catch and gives FONT_INFO_GET_FAIL,
				// and the update call below is then skipped; on success the same raw JSON string
				// is sent on to the servers.
				managingResult.put("value", new ObjectMapper().readValue(filterRes.getResult(), CustomFontInfoVO.class));
				// 조회한 폰트 정보를 ctrl에 업데이트
				fontService.updateFontListToCtrl(webhwpctrlList, filterRes.getResult());
			}

		} catch (ControllerException ex) {
			log.error(format, "FontController", "getFontInfo", ex.getMessage());
			// The exception's own code and message are returned unchanged, so the service's error
			// code from the not-found branch reaches the client.
			managingResult.put("resultCode", ex.getErrorCode());
			managingResult.put("messageId", ex.getMessage());
			managingResult.put("messageId", ex.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "getFontInfo", e.getMessage());
			// Any other failure, including the JSON parse, is reported as FONT_INFO_GET_FAIL with
			// the exception text only in the log.
			managingResult.put("resultCode", ResultCode.FONT_INFO_GET_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_GET_FAIL.getMessage());
		}

		return managingResult;
	}

	/***
	 * 기본 및 커스텀 폰트 목록 조회
	 * @param fontType
	 * @param paginationVO
	 * @return
	 */
	@PostMapping(value = {"/all", "/all/{fontType}"})
	public Map<String, Object> getFontList(@PathVariable(value = "fontType", required = false)String fontType
		, @RequestBody PaginationVO paginationVO){
		Map<String, Object> managingResult = getManagingResult();

		try {
			assertFontAvailable();

			// Here the alive check runs on the whole list from getServerInfoList with no extra
			// type filter, and an empty list goes to the service without the empty check the other
			// endpoints apply.
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(settingService.getServerInfoList("webhwpctrl", new PaginationVO()));
			List<CustomFontInfoStatusDTO> fontStatus = fontService.getFontInfoList(webhwpctrlList, fontType);

			// The total is set from the unpaged list before calculateRange and paginateAndSort, so
			// the page range is worked out against the full number of fonts.
			paginationVO.setTotalCnt(fontStatus.size());
			paginationVO.calculateRange();

			fontStatus = fontService.paginateAndSort(fontStatus, paginationVO);

			// The response value holds the current page of fonts together with the same
			// PaginationVO, now carrying the total count and range.
			ApiResponse<CustomFontInfoStatusDTO> res = new ApiResponse<>();
			res.setList(fontStatus);
			res.setPagination(paginationVO);

			managingResult.put("value", res);
		} catch (ControllerException e) {
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log.error(format, "FontController", "getFontList", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_GET_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_GET_FAIL.getMessage());
		}

		return managingResult;

	}

	/***
	 * 폰트 등록 요청
	 * @param fontFile
	 * @param customFontInfoVO
	 * @return
	 */
	@PostMapping()
	public Map<String, Object> registerFont(@RequestPart("fontFile") MultipartFile fontFile, @RequestPart("fontInfo") CustomFontInfoVO customFontInfoVO){
		Map<String, Object> managingResult = getManagingResult();

		try {
			assertFontAvailable();
			// 최대 크기 검사 (maxUploadSize는 MB 단위)
			long maxSize = (long) AdminInfo.getInstance().getMaxUploadSize() * 1024 * 1024;
			// Returns before any server list is loaded, so an oversized file is never sent
			// anywhere.
			if (fontFile.getSize() > maxSize) {
				managingResult.put("resultCode", ResultCode.FILE_MAX_FONT_SIZE_EXCEED.getCode());
				managingResult.put("messageId", ResultCode.FILE_MAX_FONT_SIZE_EXCEED.getMessage());
				return managingResult;
			}

			List<ServerInfoVO> serverInfoList = settingService.getServerInfoList("webhwpctrl", new PaginationVO());

			// 원본 파일명에서 경로를 제거하고 확장자 추출
			String orgName = fontFile.getOriginalFilename() != null ? FilenameUtils.getName(fontFile.getOriginalFilename()) : "";
			String ext = FilenameUtils.getExtension(orgName);

			// 원본 파일명이 ASCII 범위 내이고 경로 구분자(/)와 널 바이트(\0)를 포함하지 않을 때만 안전
			boolean isSafeName = !orgName.isEmpty()
				&& orgName.chars().allMatch(c -> c >= 0x20 && c < 127)
				&& !orgName.contains("/")
				&& !orgName.contains("\0");

			// 안전하지 않으면 fontFamily를 fallback으로 사용
			String fontFamilyName = customFontInfoVO.getFontFamily();
			// Same printable-ASCII test (0x20 to 0x7E) applied to fontFamily; null fails it, but
			// there is no emptiness test, so an empty family passes, because allMatch on no
			// characters is true.
			boolean isFontFamilySafe = fontFamilyName != null
				&& fontFamilyName.chars().allMatch(c -> c >= 0x20 && c < 127)
				&& !fontFamilyName.contains("/")
				&& !fontFamilyName.contains("\0");

			// Fallback order: base name of the upload, then fontFamily, then a random id; a name
			// such as "나눔고딕.ttf" fails the ASCII test and moves to the next choice.
			String candidateName;
			if (isSafeName) {
				// Base name without the extension, e.g. "MyFont.TTF" gives "MyFont"; the extension
				// is added back below.
				candidateName = FilenameUtils.getBaseName(orgName);
			} else if (isFontFamilySafe) {
				candidateName = fontFamilyName;
				log.info(format, "FontController", "registerFont", "Font filename is unsafe, fallback to fontFamily: " + candidateName);
			} else {
				// A UUID without dashes is 32 hex characters; the first 16 are kept as the name.
				candidateName = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				log.info(format, "FontController", "registerFont", "Both filename and fontFamily are unsafe, fallback to UUID: " + candidateName);
			}

			// The extension always comes from the original upload name, whichever candidate was
			// chosen; for example "나눔.ttf" with fontFamily "Nanum" gives "Nanum.ttf", and an
			// upload with no extension gets no dot.
			String safeName = candidateName + (ext.isEmpty() ? "" : "." + ext);
			customFontInfoVO.setFileName(safeName);
			// The same single name is used as both the file name and the only entry of the path
			// list, and the TTF/HFT check below also runs on this rebuilt name.
			customFontInfoVO.setFilePathList(List.of(safeName));
			// 확장자 기반으로 fontType 결정 (.ttf -> TTF, 그 외 -> HFT)
			customFontInfoVO.setFontType(safeName.matches("(?i).*\\.ttf$") ? "TTF" : "HFT");

			// Server lookup and liveness testing run only after the name checks; an empty result
			// throws SERVER_INFO_NOT_EXIST before anything is sent.
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(serverInfoList.stream()
				.filter(info -> "webhwpctrl".equals(info.getType()))
				.collect(Collectors.toList()));

			// 접속 가능한 webhwpctrl 서버가 있는지 체크
			Optional.of(webhwpctrlList)
				.filter(l -> !l.isEmpty())
				.orElseThrow(() -> DefaultException.controllerException(ResultCode.SERVER_INFO_NOT_EXIST.getCode(), "webhwpctrl server info not exist..."));

			// Sends the renamed VO and the original multipart file to each reachable server.
			fontService.registerFontListToCtrl(webhwpctrlList, customFontInfoVO, fontFile);
		} catch (ControllerException e) {
			// Every ControllerException comes through here, including the availability and
			// no-server ones, and its message is split at each ", " that comes before "["; for
			// example "[srv1] timeout, [srv2] refused" gives two entries.
			List<String> failedEntries = Arrays.asList(e.getMessage().split(", (?=\\[)"));
			if (failedEntries.size() == 1) {
				// 단일 결과
				String msg = failedEntries.get(0);
				// For "[srv1] timeout", idx is 5, so value is "[srv1]" and messageId is "
				// timeout"; a message without "]" gives idx -1, an empty value and the whole text
				// as messageId.
				int idx = msg.indexOf("]");
				managingResult.put("value", msg.substring(0, idx + 1));
				managingResult.put("messageId", msg.substring(idx + 1));
			} else {
				// 여러 개 실패
				managingResult.put("value", failedEntries);
				// With several failures, value is the list of per-server entries and messageId is
				// the generic FONT_INFO_REGISTER_FAIL text.
				managingResult.put("messageId", ResultCode.FONT_INFO_REGISTER_FAIL.getMessage());
			}
			// The exception's error code is used in both branches.
			managingResult.put("resultCode", e.getErrorCode());
		} catch (Exception e) {
			log.error(format, "FontController", "registerFont", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_REGISTER_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_REGISTER_FAIL.getMessage());
		}

		return managingResult;
	}

	/***
	 * 폰트 삭제
	 * @param fontFamily
	 * @param fontName
	 * @param lang
	 * @return
	 */
	@DeleteMapping(value = {"/{fontFamily}/{fontName}/{lang}/{fileName}"})
	public Map<String, Object> deleteFont(@PathVariable("fontFamily")String fontFamily, @PathVariable("fontName") String fontName, @PathVariable("lang") String lang, @PathVariable("fileName") String fileName){
		Map<String, Object> managingResult = getManagingResult();
		try {
			assertFontAvailable();
			List<ServerInfoVO> serverInfoList = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
			// This endpoint does not check for an empty list, so the delete request reaches the
			// service even when no server passed the connection test.
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(serverInfoList.stream()
				.filter(info -> "webhwpctrl".equals(info.getType()))
				.collect(Collectors.toList()));

			// Only fontName is passed to the service; the other path values are bound but not
			// forwarded.
			fontService.deleteFontListToCtrl(webhwpctrlList, fontName);
		} catch (ControllerException e) {
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "deleteFont", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_DELETE_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_DELETE_FAIL.getMessage());
		}

		return managingResult;
	}

	/***
	 * 폰트 동기화
	 * @param fontname
	 * @return
	 */
	@PostMapping(value = "/{fontname}/sync")
	public Map<String, Object> syncFont(@PathVariable("fontname") String fontname) {
		Map<String, Object> managingResult = getManagingResult();

		try {
			assertFontAvailable();
			List<ServerInfoVO> serverInfoList = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(serverInfoList.stream()
				.filter(info -> "webhwpctrl".equals(info.getType()))
				.collect(Collectors.toList()));

			// Throws SERVER_INFO_NOT_EXIST when no webhwpctrl server passed the connection test,
			// so the sync is not attempted.
			Optional.of(webhwpctrlList)
				.filter(l -> !l.isEmpty())
				.orElseThrow(() -> DefaultException.controllerException(ResultCode.SERVER_INFO_NOT_EXIST.getCode(), "webhwpctrl server info not exist..."));

			fontService.syncFontToCtrl(webhwpctrlList, fontname);

		} catch (ControllerException e) {
			log.error(format, "FontController", "syncFont", e.getMessage());
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "syncFont", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_UPDATE_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_UPDATE_FAIL.getMessage());
		}

		return managingResult;
	}

	@PostMapping(value = "/sync/all")
	public Map<String, Object> syncAllFonts() {
		Map<String, Object> managingResult = getManagingResult();
		try {
			assertFontAvailable();
			List<ServerInfoVO> serverInfoList = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
			List<ServerInfoVO> webhwpctrlList = filterAliveServers(serverInfoList.stream()
				.filter(info -> "webhwpctrl".equals(info.getType()))
				.collect(Collectors.toList()));

			// The same empty-list rule as the other sync endpoint, written as a plain if.
			if (webhwpctrlList.isEmpty()) {
				throw DefaultException.controllerException(ResultCode.SERVER_INFO_NOT_EXIST.getCode(), "webhwpctrl server info not exist...");
			}

			fontService.syncAllFontsToCtrl(webhwpctrlList, 3);
		} catch (ControllerException e) {
			log.error(format, "FontController", "syncAllFonts", e.getMessage());
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "syncAllFonts", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_UPDATE_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_UPDATE_FAIL.getMessage());
		}

		return managingResult;
	}

	/***
	 * 특정 폰트 활성/비활성 설정
	 * @param fontname
	 * @param customFontInfoVO
	 * @return
	 */
	@PostMapping(value = "/{fontname}/activate")
	public Map<String, Object> updateFontInfoActivate(@PathVariable("fontname") String fontname, @RequestBody CustomFontInfoVO customFontInfoVO) {
		Map<String, Object> managingResult = getManagingResult();

		try {
			assertFontAvailable();
			// Like the list and reset endpoints, the alive check runs on the full list from
			// getServerInfoList with no extra type filter and no empty check.
			List<ServerInfoVO> serverInfoList = filterAliveServers(settingService.getServerInfoList("webhwpctrl", new PaginationVO()));
			// The font name comes from the path and only the isActive flag is taken from the
			// request body.
			fontService.updateFontInfoActivate(serverInfoList, fontname, customFontInfoVO.getIsActive());
		} catch (ControllerException e) {
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "updateFontInfoActivate", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_RESET_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_RESET_FAIL.getMessage());
		}

		return managingResult;
	}

	/***
	 * 커스텀 폰트 초기화
	 * @return
	 */
	@PostMapping({"/reset"})
	public Map<String, Object> resetFontList(){

		Map<String, Object> managingResult = getManagingResult();
		try {
			assertFontAvailable();
			List<ServerInfoVO> serverInfoList = filterAliveServers(settingService.getServerInfoList("webhwpctrl", new PaginationVO()));
			// The reset is sent to every server that passed the connection test; an empty list is
			// passed on without error.
			fontService.resetFromAllCtrl(serverInfoList);
		} catch (ControllerException e) {
			managingResult.put("resultCode", e.getErrorCode());
			managingResult.put("messageId", e.getMessage());
		} catch (Exception e) {
			log.error(format, "FontController", "resetFontList", e.getMessage());
			managingResult.put("resultCode", ResultCode.FONT_INFO_RESET_FAIL.getCode());
			managingResult.put("messageId", ResultCode.FONT_INFO_RESET_FAIL.getMessage());
		}

		return managingResult;
	}

	/**
	 * Tests servers one at a time in list order and keeps only those whose connection test returns
	 * exactly 200, so 204 or a redirect status is dropped; a test that throws is logged with the
	 * server name and counts as down, and the remaining servers are still tested.
	 */
	private List<ServerInfoVO> filterAliveServers(List<ServerInfoVO> servers) {
		return servers.stream()
			.filter(server -> {
				try {
					return webClientUtils.connTest(server) == HttpStatus.OK.value();
				} catch (Exception e) {
					log.warn(format, "FontController", "filterAliveServers", "서버 상태 확인 실패 - " + server.getName() + ": " + e.getMessage());
					return false;
				}
			})
			.collect(Collectors.toList());
	}

	/**
	 * Throws through DefaultException.controllerException with the FONT_RESOURCE_UNAVAILABLE code
	 * and message, so callers report it the same way as their other ControllerExceptions.
	 */
	private void assertFontAvailable() {
		if (fontResourceStatus.isUnavailable()) {
			throw DefaultException.controllerException(
				ResultCode.FONT_RESOURCE_UNAVAILABLE.getCode(),
				ResultCode.FONT_RESOURCE_UNAVAILABLE.getMessage());
		}
	}
}
