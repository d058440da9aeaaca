package com.lordedor.webhwp.ctrladmin.service.impl;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.service.ILicenseService;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 라이센스에 대한 서비스 구현 클래스
 *
 * @see WebClientUtils
 * @see ILicenseService
 * @see LicenseInfo
 */
@Slf4j
@Service("licenseService")
@RequiredArgsConstructor
public class LicenseServiceImpl implements ILicenseService {

    private final WebClientUtils webClientUtils;

    /**
     * 라이센스 정보 조회
     *
     * @param serverInfoVO 조회할 서버 정보
     * @return 서버의 라이센스 정보
     */
    @Override
    public LicenseInfo getLicenseInfo(ServerInfoVO serverInfoVO) {
        // Any failure from sendRequest reaches the caller; unlike register, nothing is caught
        // here.
        return webClientUtils.sendRequest(serverInfoVO, HttpMethod.GET, "/license", LicenseInfo.class);
    }

    /**
     * 라이센스 등록
     *
     * @param serverInfoVO 등록할 서버 정보
     * @param licenseFile 라이센스 파일
     * @return 등록 결과. 전송 중 예외가 발생하면 서버 연결 실패 결과
     */
    @Override
    public ResponseVO register(ServerInfoVO serverInfoVO, MultipartFile licenseFile) {
        // Created before the try so the catch block has an object to fill in when the request
        // throws.
        ResponseVO responseVO = new ResponseVO();
        try {
            MultipartBodyBuilder builder = new MultipartBodyBuilder();
            // The part name "licenseFile" is the form field the receiving endpoint reads the
            // uploaded file from.
            builder.part("licenseFile", licenseFile.getResource());
            responseVO =  webClientUtils.sendMultipartRequest(serverInfoVO, HttpMethod.POST, "/license/set", builder.build(), ResponseVO.class);
        } catch (Exception ex) {
            log.error("[{}] [{}] [{}]", "LicenseServiceImpl", "register", ex.getMessage());
            // Every exception, not just a connection error, is reported as SERVER_CONNECT with
            // result "fail".
            responseVO.setResult("fail");
            responseVO.setErrorCode(ResultCode.SERVER_CONNECT.getCode());
            responseVO.setErrorMsg(ResultCode.SERVER_CONNECT.getMessage());
        }
        return responseVO;
    }
}
