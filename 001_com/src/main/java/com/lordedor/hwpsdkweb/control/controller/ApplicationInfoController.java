/*
 * Serves configuration endpoints: a custom skin XML read from WEB-INF/classes, product and server
 * settings as JSON, an add-on result XML, and a POST that writes new settings. Reads go through
 * the DTO conversions of the ServerInfo and ProductInfo singletons and are serialized with one
 * shared Jackson ObjectMapper. The update path builds an InfoDto and a ProductDto from a string
 * map and hands each to its singleton's save. Three GET handlers write the body first, set the
 * status last, and turn any exception into 500.
 */
package com.lordedor.hwpsdkweb.control.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.hwpsdkweb.control.ProductInfo;
import com.lordedor.hwpsdkweb.control.ServerInfo;
import com.lordedor.hwpsdkweb.control.dto.ConfigDto;
import com.lordedor.hwpsdkweb.control.dto.InfoDto;
import com.lordedor.hwpsdkweb.control.dto.ProductDto;
import com.lordedor.webhwpctrl.util.common.AddonsUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApplicationInfoController {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationInfoController.class);
	/**
	 * Shared by all requests; a Jackson ObjectMapper that is not reconfigured can be used from
	 * many threads at once.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	@Autowired
	private ServletContext ctx;

	@GetMapping("/skins")
	public void getSkin(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String customFileName = request.getParameter("custom");
		// Status 200 is set first. A missing custom parameter, or a name that fails the checks
		// below, therefore ends as an empty 200 response.
		response.setStatus(HttpServletResponse.SC_OK);
		if ( customFileName == null )  {
			return;
		}
		InputStream is = null;
		OutputStream os = null;
		if (customFileName != null) {
		    try {
                File customSkinRoot = null;
                File customFile = null;

                String defaultClassFile = ctx.getRealPath("/WEB-INF/classes/");
                String customClassFile = ctx.getRealPath("/WEB-INF/classes/" + customFileName);
                // 스킨(.xml) 파일만 응답한다.
                if (defaultClassFile != null && customClassFile != null && customFileName.endsWith(".xml")) {
                    customSkinRoot = new File(defaultClassFile);
                    customFile = new File(customClassFile);
                    // The requested file must sit directly in WEB-INF/classes. For example,
                    // "a/skin.xml" has parent classes/a, fails this comparison, and is not opened.
                    if (customSkinRoot.equals(customFile.getParentFile())) {
                        LOG.info("Default customSkin file is not found. : " + customClassFile);
                        is = new FileInputStream(customFile);
                    }
                }

                // Any name rejected above leaves is null and ends here; the catch treats this
                // FileNotFoundException as a silent empty 200.
                if (is == null) {
                    throw new FileNotFoundException("Default customSkin file is not found.");
                }

                response.setContentType("application/xml");
                os = response.getOutputStream();
                IOUtils.copy(is, os);
            } catch (Exception e) {
                if (e instanceof FileNotFoundException) {
				    // nop
                } else {
                    e.printStackTrace();
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } finally {
			    // Each stream is closed in its own try, so a failure closing the input still lets
			    // the output be flushed and closed.
			    if (is != null) {
			        try { is.close(); } catch (IOException e) { response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); }
                }
                if (os != null) {
                    try { os.flush(); os.close(); } catch (IOException e) { response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); }
                }
            }
		}
	}

	/**
	 * 제품 정보와 업로드 크기 제한을 JSON으로 응답하는 API 입니다.
	 */
	@GetMapping("/serverProps")
	public void serverProps(HttpServletRequest request, HttpServletResponse response) {
		int statusCode = HttpServletResponse.SC_OK;
		try {
			// Built before any header is set, so a failure here leaves the response with only the
			// 500 status.
			ProductDto productDto = ProductInfo.getInstance().toProductDto();

			response.setContentType("application/json");
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			objectMapper.writeValue(response.getWriter(), productDto);
		} catch (Exception e) {
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		// Applied after the body has been written, so it only takes effect while the response is
		// not yet committed.
		response.setStatus(statusCode);
	}

	/**
	 * Web 서버의 기능에 대해 관리를 위한 정보를 응답하는 API 입니다.
	 */
	@GetMapping("/config")
	public void getConfig(HttpServletResponse response) {

		int statusCode = HttpServletResponse.SC_OK;
		try {
		    // Combines the server DTO and the product DTO into one JSON object.
		    ConfigDto configDto = new ConfigDto(ServerInfo.getInstance().toInfoDto(), ProductInfo.getInstance().toProductDto());

			response.setContentType("application/json");
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			objectMapper.writeValue(response.getWriter(), configDto);

		} catch (Exception e) {
			LOG.error("Failed to get config", e);
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		response.setStatus(statusCode);
	}

	@GetMapping("/addonInfo")
	public void getAddonInfo(HttpServletRequest request, HttpServletResponse response) {
		int statusCode = HttpServletResponse.SC_OK;
		try {
			// A null result is answered with an empty 200 body.
			File resultXmlFile = AddonsUtil.getValidResultXml();

			if (resultXmlFile != null) {
				response.setContentType("application/xml; charset=utf-8");

				PrintWriter out = response.getWriter();
				// Copies the file line by line as UTF-8. Because println appends the platform line
				// separator, the file's own line endings are not kept.
				try (final Scanner scanner = new Scanner(Files.newInputStream(resultXmlFile.toPath()), "UTF-8")) {
					while (scanner.hasNextLine()) {
						out.println(scanner.nextLine());
					}
				}
			} else {
				response.getWriter().write("");
			}
		} catch (Exception e) {
			LOG.error("getAddonInfo failed.. : ", e);
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		response.setStatus(statusCode);
	}

	@PostMapping("/config/set")
	public Map<String, Object> setConfig(@RequestBody Map<String, String> props) {
		Map<String, Object> result = new HashMap<String, Object>();

		// Success is assumed up front; the catch overwrites result and errorCode and adds
		// errorMsg.
		result.put("result", "true");
		result.put("errorCode", 0);

		try {
		    InfoDto infoDto = new InfoDto();
			// The three path values are set even when their keys are absent, so null can reach
			// save. The numeric keys and tempFileSavePath are set only when present.
			infoDto.setLicensePath(props.get("licensePath"));
			infoDto.setFontPath(props.get("fontPath"));
			infoDto.setLoggingPath(props.get("loggingPath"));
			if (props.get("maxUploadSize") != null) {
				// Integer.parseInt throws NumberFormatException on text such as "10MB". The catch
				// then reports result false with errorCode 1.
				infoDto.setMaxUploadSize(Integer.parseInt(props.get("maxUploadSize")));
			}
			if (props.get("maxFontUploadSize") != null) {
				infoDto.setMaxFontUploadSize(Integer.parseInt(props.get("maxFontUploadSize")));
			}
			if (props.get("downloadTokenExpireMinutes") != null) {
				infoDto.setDownloadTokenExpireMinutes(Integer.parseInt(props.get("downloadTokenExpireMinutes")));
			}
			if (props.get("tempFileSavePath") != null) {
				infoDto.setTempFileSavePath(props.get("tempFileSavePath"));
			}
			// Server settings are saved before product settings, so a failure after this call does
			// not undo it.
			ServerInfo.getInstance().save(infoDto);

			ProductDto productDto = new ProductDto();
			// These two keys start with an uppercase letter, unlike the server keys above.
			productDto.setUsedPresidentType(props.get("UsedPresidentType"));
			productDto.setUsedAccessibility(props.get("UsedAccessibility"));
			ProductInfo.getInstance().save(productDto);

		} catch (Exception e) {
			LOG.error("Failed to set config", e);
			result.put("result", "false");
			result.put("errorCode", 1);
			result.put("errorMsg", e.getMessage());
		}

		return result;
	}
}
