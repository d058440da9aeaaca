/*
 * Serves log endpoints for managed servers: a status call, a listing of one server's log files,
 * and a multi-file download. The two JSON handlers start from the base result map and fill in
 * "value". On failure they set "resultCode" to 1 and put the error text in "messageId". The
 * download hands back the service's ResponseEntity untouched, so its errors come either from that
 * entity or as exceptions thrown to Spring.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.lordedor.webhwp.ctrladmin.service.ILogService;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** 
* Function     : 로그 컨트롤러 		
*/
@Slf4j
@RestController
@RequestMapping("/api/log")
@RequiredArgsConstructor
public class LogController extends BaseController
{
	/**
	 * SLF4J pattern whose three placeholders take the class name, the method name and the
	 * exception message, in that order.
	 */
	private static final String format = "[{}] [{}] [{}]";
	private final ILogService logsService;
	
	/** 로그 상태 조회 */
	@GetMapping("/status") 
	public Map<String, Object> getStatus() 
	{
	    // Makes no service call; the caller gets the base result map as is.
	    Map<String, Object> result = getManagingResult();
	    
	    return result;
	}

	/** 서버의 로그 파일 목록 반환 */
	@PostMapping("/files")
	public Map<String, Object> getLogFiles(@RequestBody ServerInfoVO serverInfoVO) 
	{
		Map<String, Object> result = getManagingResult();
		try 
		{			
			Map<String, Object> logData = logsService.getLogFiles(serverInfoVO);		
            // The service reports failure in-band with "status" set to "error" rather than by
            // throwing. Writing the constant first keeps a missing status from throwing. For
            // example, {"status":"error","message":"m"} yields resultCode 1, messageId "m", and
            // the whole map as value.
            if ("error".equals(logData.get("status"))) 
            {            		
            	result.put("resultCode", 1);		 
            	result.put("messageId", logData.get("message"));				
            	result.put("value", logData);						
            } 
            else 
            {
            	result.put("value", logData);
            }
           
		} 
		catch (Exception e) 
		{
			// Also catches the NullPointerException raised when the service returns null, since
			// logData.get would then fail.
			log.error(format, "LogController", "getLogFiles", e.getMessage());
			result.put("resultCode", 1);		
			result.put("messageId", e.getMessage());
		}
		return result;
	}
	
	/** 파일 다운 로드(멀티 다운로드) */
	@PostMapping(value = "/download/files", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<byte[]> download(@RequestBody LogRequestDTO request) {
        ServerInfoVO serverInfo = request.getServerInfo();
        List<String> filePaths = request.getFilePaths();

        // There is no try/catch here, so any exception goes straight to Spring instead of into a
        // result map.
        return logsService.downloadLogFiles(serverInfo, filePaths);
    }
}
