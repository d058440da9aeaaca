/*
 * Supplies the default response map that the admin handlers fill in.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class BaseController {
    /**
     * Builds a new HashMap on each call, preset to success with null value and errorLabel, so
     * handlers never share it.
     */
    public Map<String, Object> getManagingResult() {
        Map<String, Object> managingResult = new HashMap<>();
        managingResult.put("resultCode", ResultCode.SUCCESS.getCode());
        managingResult.put("messageId", ResultCode.SUCCESS.getMessage());
        managingResult.put("value", null);
        managingResult.put("errorLabel", null);
        return managingResult;
    }
}
