/*
 * Proxies an image fetch. The target URL comes from the link query parameter and is passed to
 * Requester.forwardRequest as a GET, with a wildcard CORS header added first.
 */
package com.lordedor.hwpsdkweb.control.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ImageController {
    private static final Logger LOG = LoggerFactory.getLogger(ImageController.class);

	// 이미지 처리 관련
	//	forward 방식으로 파일 불러옴 (cors 방지)
	@GetMapping("/url/**")
	public void getUrlImage(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Set before forwarding, because headers can no longer be added once the forwarded
			// body has committed the response.
			response.setHeader("Access-Control-Allow-Origin",  "*");
			String strPath = request.getParameter("link");
			LOG.debug("link url : " + strPath);
			Requester.forwardRequest("GET", strPath, request, response, false);
		} catch (Exception e) {
			e.printStackTrace();
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
			}
		}
	}

}
