/*
 * Exposes the add-on administration REST endpoints under /api/addons and delegates list, fetch,
 * register, update and delete work to IAddonsService. Each handler starts from the map that
 * BaseController.getManagingResult() returns and puts any service result under "value". On failure
 * it overwrites "resultCode" and "messageId", either with a caught ControllerException's own code
 * and message or, after logging, with the operation's fixed ResultCode. Register and update
 * validate the XML first and return early with the serialized error list. Failures are reported
 * inside the returned map instead of being thrown.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.exception.ControllerException;
import com.lordedor.webhwp.ctrladmin.service.IAddonsService;
import com.lordedor.webhwp.ctrladmin.service.PaginationVO;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwpctrl.util.model.AddonInfo;

import jakarta.servlet.annotation.MultipartConfig;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/addons")
@RestController
@AllArgsConstructor
@MultipartConfig(maxFileSize = 1024 * 1024 * 5, maxRequestSize = 1024 * 1024 * 50)
@Slf4j
public class AddonsController extends BaseController {
    /**
     * Three SLF4J placeholders, filled in every catch block with the class name, the handler name
     * and the exception message.
     */
    final private static String format = "[{}] [{}] [{}]";
    /**
     * Final, so Lombok's all-args constructor makes Spring inject it through the constructor.
     */
    private final IAddonsService addonsService;

    @PostMapping("/all")
    public Map<String, Object> getAddons(@RequestBody PaginationVO paginationVO) {
        Map<String, Object> managingResult = getManagingResult();
        // Converts a page number into a row offset, so page 0 starts at row 0 and page 2 with 20
        // rows per page starts at row 40.
        int pagingStart = paginationVO.getPage() * paginationVO.getRowsPerPage();
        int pagingLength = paginationVO.getRowsPerPage();

        // Jackson copies the VO's bean properties into a mutable map, so the service receives the
        // paging fields together with the computed offset keys as one parameter map.
        Map<String, Object> pagingMap = new ObjectMapper().convertValue(paginationVO, Map.class);

        pagingMap.put("pagingStart", pagingStart);
        pagingMap.put("pagingLength", pagingLength);
        // Uses the getter values, replacing whatever the conversion produced under these keys.
        pagingMap.put("orderDir", paginationVO.getOrderDir());
        pagingMap.put("orderColumn", paginationVO.getOrderColumn());

        try {
            List<AddonInfo> addonInfoList = addonsService.getAddonInfos(pagingMap);
           managingResult.put("value",addonInfoList);
        } catch (ControllerException e) {
            // A ControllerException supplies its own code, and its message becomes the messageId
            // instead of the generic get-fail result.
            managingResult.put("resultCode", e.getErrorCode());
            managingResult.put("messageId", e.getMessage());
        } catch (Exception e) {
            log.error(format, "AddonsController", "getAddons", e.getMessage());
            managingResult.put("resultCode", ResultCode.ADDONS_INFO_GET_FAIL.getCode());
            managingResult.put("messageId", ResultCode.ADDONS_INFO_GET_FAIL.getMessage());
        }

        return managingResult;
    }

    @GetMapping("/{uuid}")
    public Map<String, Object> getAddonInfo(@PathVariable("uuid") String uuid) {
        Map<String, Object> managingResult = getManagingResult();

        // There is no ControllerException branch here, so every failure, including a
        // ControllerException, is reported as ADDONS_INFO_GET_FAIL.
        try {
            AddonInfo addonInfo = addonsService.getAddonInfo(uuid);
            managingResult.put("value", addonInfo);
        } catch (Exception e) {
            log.error(format, "AddonsController", "getAddonInfo", e.getMessage());
            managingResult.put("resultCode", ResultCode.ADDONS_INFO_GET_FAIL.getCode());
            managingResult.put("messageId", ResultCode.ADDONS_INFO_GET_FAIL.getMessage());
        }

        return managingResult;
    }

    @PostMapping(consumes = MediaType.APPLICATION_XML_VALUE)
    public Map<String, Object> registerAddon(@RequestBody String xmlContent) {
        Map<String, Object> managingResult = getManagingResult();
        try {
            // An empty list means the XML passed validation; registration is attempted only after
            // that check.
            List<String> xmlErrors =  addonsService.validateXml(xmlContent);
            if (!xmlErrors.isEmpty()) {
                managingResult.put("resultCode",ResultCode.ADDONS_INFO_XML_FILE_FORMAT_INVALID.getCode() );
                managingResult.put("messageId", ResultCode.ADDONS_INFO_XML_FILE_FORMAT_INVALID.getMessage());
                // "value" holds the errors as a JSON string, for example ["e1","e2"], not as a
                // list object.
                managingResult.put("value", new ObjectMapper().writeValueAsString(xmlErrors));
                return managingResult;
            }

            ResponseVO responseVO  =  addonsService.registerAddons(xmlContent);
            // Only the exact result "fail" changes the response; any other result leaves the
            // default result map, and a null result throws and is reported as register-fail.
            if (responseVO.getResult().equals("fail")) {
                managingResult.put("resultCode", responseVO.getErrorCode());
                managingResult.put("messageId", responseVO.getErrorMsg());
                // xmlErrors is always empty at this point, so "value" becomes the string "[]".
                managingResult.put("value", new ObjectMapper().writeValueAsString(xmlErrors));
            }
        } catch (ControllerException e) {
            managingResult.put("resultCode", e.getErrorCode());
            managingResult.put("messageId", e.getMessage());
        }  catch (Exception e) {
            log.error(format, "AddonsController", "registerAddon", e.getMessage());
            managingResult.put("resultCode",ResultCode.ADDONS_INFO_REGISTER_FAIL.getCode() );
            managingResult.put("messageId", ResultCode.ADDONS_INFO_REGISTER_FAIL.getMessage());
        }

        return managingResult;
    }

    @PatchMapping()
    public Map<String, Object> updateAddon(@RequestBody AddonInfo addonInfo) {
        Map<String, Object> managingResult = getManagingResult();
        try {
            // The XML is taken from the submitted AddonInfo and checked with the same validation
            // as registration before updateAddons runs.
            List<String> xmlErrors =  addonsService.validateXml(addonInfo.getXmlContent());
            if (!xmlErrors.isEmpty()) {
                    managingResult.put("resultCode",ResultCode.ADDONS_INFO_XML_FILE_FORMAT_INVALID.getCode() );
                    managingResult.put("messageId", ResultCode.ADDONS_INFO_XML_FILE_FORMAT_INVALID.getMessage());
                    managingResult.put("value", new ObjectMapper().writeValueAsString(xmlErrors));
                   return managingResult;
            }

            ResponseVO responseVO  =  addonsService.updateAddons(addonInfo);
            // On "fail" only the code and message are set; unlike registration, no "value" entry
            // is added.
            if (responseVO.getResult().equals("fail")) {
                managingResult.put("resultCode", responseVO.getErrorCode());
                managingResult.put("messageId", responseVO.getErrorMsg());
            }
        } catch (ControllerException e) {
            managingResult.put("resultCode", e.getErrorCode());
            managingResult.put("messageId", e.getMessage());
        } catch (Exception e) {
            log.error(format, "AddonsController", "updateAddon", e.getMessage());
            managingResult.put("resultCode",ResultCode.ADDONS_INFO_UPDATE_FAIL.getCode() );
            managingResult.put("messageId", ResultCode.ADDONS_INFO_UPDATE_FAIL.getMessage());
        }
        return managingResult;
    }
    @DeleteMapping("/{uuid}")
    public Map<String, Object> deleteAddon(@PathVariable("uuid") String uuid) {
        Map<String, Object> managingResult = getManagingResult();
        try {
             // The return value, if any, is not used; on success the map is returned exactly as
             // getManagingResult() built it.
             addonsService.deleteAddon(uuid);
        } catch (ControllerException e) {
            managingResult.put("resultCode", e.getErrorCode());
            managingResult.put("messageId", e.getMessage());
        } catch (Exception e) {
            log.error(format, "AddonsController", "deleteAddon", e.getMessage());
            managingResult.put("resultCode",ResultCode.ADDONS_INFO_DELETE_FAIL.getCode() );
            managingResult.put("messageId", ResultCode.ADDONS_INFO_DELETE_FAIL.getMessage());
        }
        return managingResult;
    }
}
