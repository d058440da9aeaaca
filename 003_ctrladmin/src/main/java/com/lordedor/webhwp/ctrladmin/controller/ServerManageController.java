/*
 * Reads and changes configuration on managed servers by sending HTTP calls through WebClientUtils.
 * A read looks up the server by number through settingService. A single write sends to the
 * ServerInfoVO posted in the body. A batch write walks every server of a given type and applies
 * the same properties to each. Each batch result is stored with SyncFailureFileUtils under target
 * key "CONFIG": a failure is upserted and a success removes that server's earlier record. Every
 * handler catches its exceptions and reports a ResultCode in the result map instead of an HTTP
 * error status.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.common.SyncCategory;
import com.lordedor.webhwp.ctrladmin.common.utils.SyncFailureFileUtils;
import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;
import com.lordedor.webhwp.ctrladmin.service.IServerManageService;
import com.lordedor.webhwp.ctrladmin.service.ISettingService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;
import com.lordedor.webhwp.ctrladmin.service.SyncFailureRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/** 
* Function     : 서버 관리 REST 컨트롤러 		
*/
@Slf4j
@RequestMapping("/api/config")
@RestController
@RequiredArgsConstructor
public class ServerManageController extends BaseController
{
	private static final String format = "[{}] [{}] [{}]";
	private final ISettingService settingService;
	private final IServerManageService serverManageService;
	private final WebClientUtils webClientUtils;
	
	/** 해당 서버 환경 설정 조회 */
	@GetMapping("/{no}")
	public Map<String, Object> getConfig(@PathVariable("no") String no)
	{
		Map<String, Object> result = getManagingResult();
		try
		{
			ServerInfoVO serverInfoVO = settingService.getServerInfo(no);			
			// The raw Map.class response is not checked, so the declared String values are not
			// enforced. A null response makes putAll throw, which lands in the generic catch.
			Map<String, String> monitor = webClientUtils.sendRequest(serverInfoVO, HttpMethod.GET, "/config", Map.class); 
			//key가 대문자 소문자 섞여서 Map 에서 조회가 됨.
			
			final TreeMap<String, String> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// The remote keys mix upper and lower case, so copying them into a case-insensitive
			// TreeMap lets "port" find "PORT". Keys that differ only in case collapse into one
			// entry, and the last one copied wins.
			treeMap.putAll(monitor);			
			result.put("value", treeMap);
		} 
		catch (HttpClientErrorException | HttpServerErrorException e) 
		{
			// Only 412 and 500 are logged. Other 4xx/5xx statuses are not logged but still return
			// SERVER_CONFIG_GET_FAIL.
			if (e.getStatusCode().equals(HttpStatus.PRECONDITION_FAILED)) 
				log.error(format, "ServerManageController", "getConfig", e.getMessage());
			
			if (e.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) 
				log.error(format, "ServerManageController", "getConfig", e.getMessage());
            
			result.put("resultCode", ResultCode.SERVER_CONFIG_GET_FAIL.getCode());
			result.put("messageId", ResultCode.SERVER_CONFIG_GET_FAIL.getMessage());
            
		} 
		catch (Exception e) 
		{
			log.error(format, "ServerManageController", "getConfig", e.getMessage());
			result.put("resultCode", ResultCode.SERVER_CONFIG_GET_FAIL.getCode());
			result.put("messageId", ResultCode.SERVER_CONFIG_GET_FAIL.getMessage());
		}
		return result;
	}

	/** 해당 서버 환경 설정 변경 */
	@PostMapping	
	public Map<String, Object> setConfig(@RequestBody ServerInfoVO serverInfoVO)
	{
		Map<String, Object> result = getManagingResult();
		try
		{
			// No server lookup happens here, so the posted body must carry the target server's
			// connection details along with props.
			ResponseVO retval = webClientUtils.sendRequest(serverInfoVO, HttpMethod.POST, "/config/set", serverInfoVO.getProps(), ResponseVO.class);			
			// Echoes the submitted props, not a value read back from the server.
			result.put("value", serverInfoVO.getProps());
			result.put("result", retval.getResult());
			// Replaces the base resultCode with the remote errorCode. A null retval throws here
			// and falls into the catch.
			result.put("resultCode", retval.getErrorCode());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			log.error(format, "ServerManageController", "setConfig", e.getMessage());
			result.put("resultCode", ResultCode.SERVER_CONFIG_SET_FAIL.getCode());
			result.put("messageId", ResultCode.SERVER_CONFIG_SET_FAIL.getMessage());
		}
		return result;
	}
	
	/**  일괄 설정 변경 */
	@PostMapping("/all/{type}")
	public Map<String, Object> setConfigToAllServer(@PathVariable("type") String type, @RequestBody String config)
	{
		Map<String, Object> result = getManagingResult();
		try
		{
			List<String> failList = new ArrayList<>();
			List<ServerInfoVO> serverInfoVOS = settingService.getServerInfoList(type, new PaginationVO());
			ResponseVO retval = new ResponseVO();
			
			// The body must be a JSON object. Malformed input throws before any server is
			// contacted.
			Map<String, String> props = new ObjectMapper().readValue(config, Map.class); 			
			for (ServerInfoVO serverInfoVO : serverInfoVOS) 
			{
				// Every server gets the same props instance.
				serverInfoVO.setProps(props);
				
				// Servers are updated one after another. A "false" result only adds to failList,
				// but an exception stops the loop and skips the remaining servers.
				retval = serverManageService.setAllConfig(serverInfoVO);
				
				// A null response or a result of "false" counts as failure. A null result string
				// would throw instead.
				if (retval == null || retval.getResult().equals("false")) 
				{
					failList.add(serverInfoVO.getName());
					// Records the server, the category, target key "CONFIG", a reason and the
					// props that were sent.
					SyncFailureFileUtils.upsertFailure(new SyncFailureRecord(
		                    serverInfoVO,
		                    SyncCategory.CONFIG_BATCH_UPDATE,
		                    "CONFIG",
		                    "config set failed",
		                    Map.of("props", props)
		                ));			
				} 
				else 
				{
					// A success clears any earlier CONFIG failure stored for this server number.
					SyncFailureFileUtils.removeByServerNoAndTargetKey(serverInfoVO.getNo(), "CONFIG");
				}
			}
			
			if (!failList.isEmpty()) 
			{
				// With servers A, B and C where B and C fail, value becomes "B,C".
				result.put("value", String.join(",", failList));
				result.put("resultCode", ResultCode.ALL_SERVER_CONFIG_SET_FAIL.getCode());
				result.put("messageId", ResultCode.ALL_SERVER_CONFIG_SET_FAIL.getMessage());							
			} 
			else 
			{
				// Holds the last server's response only. With no servers, retval is a fresh
				// ResponseVO with default fields.
				result.put("result", retval.getResult());
				result.put("resultCode", retval.getErrorCode());				
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			log.error(format, "ServerManageController", "setConfigToAllServer", e.getMessage());
			result.put("resultCode", ResultCode.ALL_SERVER_CONFIG_SET_FAIL.getCode());
			result.put("messageId", ResultCode.ALL_SERVER_CONFIG_SET_FAIL.getMessage());
		}
		return result;
	}	
}
