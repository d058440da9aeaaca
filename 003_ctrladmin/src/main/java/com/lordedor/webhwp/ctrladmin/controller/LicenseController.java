/*
 * Exposes /api/license endpoints that read one server's license information and upload a license
 * file either to one given server or to every server returned by getServerInfoList for
 * "webhwpctrl". Both endpoints report problems through resultCode and messageId in the map from
 * getManagingResult. A size check against the configured upload limit comes before any register
 * call.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.service.AdminInfo;
import com.lordedor.webhwp.ctrladmin.service.ILicenseService;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RequestMapping("/api/license")
@RestController
@RequiredArgsConstructor
public class LicenseController extends BaseController{

	/**
	 * Log pattern whose placeholders take the class name, the method name and the message.
	 */
	private static final String format = "[{}] [{}] [{}]";

	private final ISettingService settingService;
	private final ILicenseService licenseService;

	/***
	 * 특정 서버의 라이센스 정보 조회
	 * @return
	 */
	@PostMapping("/status")
	public Map<String, Object> getLicenseInfo(@RequestBody ServerInfoVO serverInfoVO) {
		Map<String, Object> managingResult = getManagingResult(); // 정상 응답 결과
		try {
			// 라이센스 정보 조회
			LicenseInfo licenseInfo = licenseService.getLicenseInfo(serverInfoVO);
			// A null result sets the LICENSE error code, but the code still goes on to put value
			// as null, so the client gets both the error code and an empty value.
			if(licenseInfo == null) {
				managingResult.put("resultCode",ResultCode.LICENSE.getCode());
				managingResult.put("messageId",ResultCode.LICENSE.getMessage());
			}
			managingResult.put("value", licenseInfo);

		}
		catch (Exception e) {
			// Any exception from the service gives the same LICENSE code as the null case, with
			// the exception text only in the log.
			log.error(format, "LicenseController", "getLicenseInfo", e.getMessage());
			managingResult.put("resultCode", ResultCode.LICENSE.getCode());
			managingResult.put("messageId", ResultCode.LICENSE.getMessage());
		}
		return managingResult;
	}

	/***
	 * 라이센스 등록
	 * @param licenseFile
	 * @return
	 */
	@PostMapping(value = "/register", consumes = {"application/json", "multipart/form-data"})
	public Map<String, Object> registerLicense(@RequestPart("licenseFile") MultipartFile licenseFile, @RequestPart(value = "serverInfoVO", required = false) ServerInfoVO serverInfoVO) {
		Map<String, Object> managingResult = getManagingResult(); // 정상 응답 결과

		try {
			// license 파일 크기 제한
			long maxSize = (long) AdminInfo.getInstance().getMaxUploadSize() * 1024 * 1024;
			if (licenseFile.getSize() > maxSize) {
				managingResult.put("resultCode", ResultCode.LICENSE_FILE_MAX_SIZE_EXCEED.getCode());
				managingResult.put("messageId", ResultCode.LICENSE_FILE_MAX_SIZE_EXCEED.getMessage());
				return managingResult;
			}

			List<String> failList = new ArrayList<>();

			// When the serverInfoVO part is left out, the file is registered on every server in
			// the settings list in turn, with no connection test and no type filter.
			if(serverInfoVO == null){
				List<ServerInfoVO> serverInfoVOS = settingService.getServerInfoList("webhwpctrl", new PaginationVO());
				for(ServerInfoVO serverInfo: serverInfoVOS) {
					ResponseVO responseVO = licenseService.register(serverInfo, licenseFile);
					// Only an exact "false" result counts as a failure here; for servers A, B and
					// C where B and C return "false", value becomes "B,C".
					if (responseVO.getResult().equals("false")) {
						failList.add(serverInfo.getName());
					}
				}
				// Servers that did not fail are not listed; with no failures the result keeps
				// whatever getManagingResult put in, and no value is set.
				if (!failList.isEmpty()) {
					managingResult.put("value", String.join(",", failList));
					managingResult.put("resultCode", ResultCode.LICENSE_BULK_UPDATE_FAIL.getCode());
					managingResult.put("messageId", ResultCode.LICENSE_BULK_UPDATE_FAIL.getMessage());
				}
			}
			else{
				// For a single server, a null response or any result other than "true" is a
				// failure, and messageId takes the service's own error message when there is a
				// response.
				ResponseVO responseVO = licenseService.register(serverInfoVO, licenseFile);
				if(responseVO == null || !"true".equals(responseVO.getResult())) {
					managingResult.put("resultCode",ResultCode.LICENSE.getCode());
					managingResult.put("messageId", responseVO != null ? responseVO.getErrorMsg() : ResultCode.LICENSE.getMessage());
				}
				managingResult.put("value", responseVO != null ? responseVO.getResult() : null);
			}
		} catch (Exception e) {
			// An exception from any server's register call leaves the loop, so later servers are
			// not tried and the collected fail list is not returned; only the generic LICENSE code
			// is reported.
			log.error(format, "LicenseController", "registerLicense", e.getMessage());
			managingResult.put("resultCode", ResultCode.LICENSE.getCode());
			managingResult.put("messageId", ResultCode.LICENSE.getMessage());
		}

		return managingResult;
	}
}
