/*
 * Single operation that pushes the full configuration for one server and returns a ResponseVO.
 */
package com.lordedor.webhwp.ctrladmin.service;

public interface IServerManageService {

    ResponseVO setAllConfig(ServerInfoVO serverInfo);
}
