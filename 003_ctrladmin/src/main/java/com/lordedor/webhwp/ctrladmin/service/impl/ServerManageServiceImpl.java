package com.lordedor.webhwp.ctrladmin.service.impl;

import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.service.IServerManageService;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 웹 서버 제어용 API 서비스 구현클래스
 *
 * @see com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils
 * @see IServerManageService
 */
@Slf4j
@Service("serverManageService")
@RequiredArgsConstructor
public class ServerManageServiceImpl implements IServerManageService {
    /**
     * Log pattern with three fields: class, method, message.
     */
    private static final String format = "[{}] [{}] [{}]";

    private final WebClientUtils webClientUtils;

    /**
     * 서버에 설정값을 일괄적으로 전송한다.
     *
     * @param serverInfoVO 전송 대상 서버 정보와 설정값
     * @return 서버 응답. 전송 중 예외가 발생하면 {@code null}
     */
    @Override
    public ResponseVO setAllConfig(ServerInfoVO serverInfoVO) {
        try {
             // The server's props map is sent as the POST body to /config/set.
             return webClientUtils.sendRequest(serverInfoVO, HttpMethod.POST, "/config/set", serverInfoVO.getProps(), ResponseVO.class);
        } catch (Exception ex) {
            // The exception is only logged. The caller receives null and must check for it.
            log.error(format, "ServerManageServiceImpl", "setAllConfig", ex.getMessage());
        }
        return null;
    }
    
}
