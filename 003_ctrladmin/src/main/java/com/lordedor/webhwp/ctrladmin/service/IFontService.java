/*
 * Contract for font management across a list of target servers. It reads font info and status
 * lists per font type and pages and sorts such a list in memory with a PaginationVO. It registers
 * and deletes fonts on filter and ctrl servers, optionally with an uploaded file. It syncs one
 * font by key or all fonts, updates fonts, toggles activation and resets all ctrl servers.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IFontService {

    ResponseVO getFontInfo(List<ServerInfoVO> servers, String fontKey, String fontType) throws Exception;

    List<CustomFontInfoStatusDTO> getFontInfoList(List<ServerInfoVO> servers, String fontType) throws Exception;

    List<CustomFontInfoStatusDTO> paginateAndSort(List<CustomFontInfoStatusDTO> fonts, PaginationVO pagination);

    void registerFontListToFilter(List<ServerInfoVO> servers, CustomFontInfoVO fontInfo, MultipartFile file) throws Exception;

    void registerFontListToCtrl(List<ServerInfoVO> servers, CustomFontInfoVO fontInfo) throws Exception;

    /**
     * Overload of the ctrl registration that also carries the uploaded font file.
     */
    void registerFontListToCtrl(List<ServerInfoVO> servers, CustomFontInfoVO fontInfo, MultipartFile file) throws Exception;

    void deleteFontListToFilter(List<ServerInfoVO> servers, CustomFontInfoVO fontInfo) throws Exception;

    void deleteFontListToCtrl(List<ServerInfoVO> servers, String fontKey) throws Exception;

    void syncFontToCtrl(List<ServerInfoVO> servers, String fontKey) throws Exception;

    void syncAllFontsToCtrl(List<ServerInfoVO> servers, int successStatus) throws Exception;

    void updateFontListToCtrl(List<ServerInfoVO> servers, String fontKey) throws Exception;

    void updateFontInfoActivate(List<ServerInfoVO> servers, String fontKey, Boolean isActivate) throws Exception;

    void resetFromAllCtrl(List<ServerInfoVO> servers) throws Exception;
}
