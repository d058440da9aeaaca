/*
 * Contract for the server registry: listing by server type with pagination, fetching or deleting
 * by id, registering a batch that returns a list, and storing file-cleaner settings.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;

public interface ISettingService {

    List<ServerInfoVO> getServerInfoList(String serverType, PaginationVO paginationVO) throws Exception;

    ServerInfoVO getServerInfo(String serverId) throws Exception;

    List<ServerInfoVO> registerServerInfo(List<ServerInfoVO> servers) throws Exception;

    boolean deleteServerInfo(String serverId) throws Exception;

    boolean setFileCleanerInfo(FileCleanerInfo fileCleanerInfo) throws Exception;
}
