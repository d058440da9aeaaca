/*
 * Contract for listing one server's log files as a map and downloading the chosen files as
 * response bytes.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface ILogService {

    Map<String, Object> getLogFiles(ServerInfoVO server) throws Exception;

    ResponseEntity<byte[]> downloadLogFiles(ServerInfoVO server, List<String> files);
}
