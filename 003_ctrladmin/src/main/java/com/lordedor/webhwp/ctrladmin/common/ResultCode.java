/*
 * Defines the code and message pairs reported for each outcome, grouped by feature into blocks
 * that count down from a base code: addons from 2999, fonts from 3999, sync retries from 1899,
 * server info from 4999, server config from 5999, license from 6999, files from 7999 and server
 * connection at 8999. SUCCESS is 0 and ERROR_UNKNOWN is -1. Callers read both values through the
 * generated getters.
 */
package com.lordedor.webhwp.ctrladmin.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the (int, String) constructor, so each constant lists its code first and its
 * message second.
 */
@AllArgsConstructor
public enum ResultCode {
    ERROR_UNKNOWN(-1, "unknown error"),
    SUCCESS(0, "success"),
    FAILURE(9999, "failure"),

    /**
     * Addon codes use 2999 down to 2990 and then 2889 down to 2883, with 2888 not assigned.
     */
    ADDONS_INFO(2999, "addon info error"),
    ADDONS_INFO_DUPLICATE(2998, "addon info is duplicated.."),
    ADDONS_INFO_FORMAT_NOT_VALID(2997, "addon xml file format not valid.."),
    ADDONS_INFO_REGISTER_FAIL(2996, "addon info register failed.."),
    ADDONS_INFO_UPDATE_FAIL(2995, "addon info update failed.."),
    ADDONS_INFO_DELETE_FAIL(2994, "addon info delete failed.."),
    ADDONS_INFO_GET_FAIL(2993, "get addon info failed.."),
    ADDONS_INFO_XML_SAVE_FAIL(2992, "addon xml file save failed.."),
    ADDONS_INFO_XML_PROPS_UPDATE_FAIL(2991, "addon origin xml file update failed.."),
    ADDONS_INFO_XML_MERGE_FAIL(2990, "addon xml merge to Result.xml failed.."),
    ADDONS_INFO_RESULT_XML_NOT_FOUND(2889, "Result.xml not found.."),
    ADDONS_AUTH_REQUIRED_EMPTY(2887, "Mandatory value required for Addon authentication is missing.."),
    ADDONS_AUTH_FAIL(2886, "addon auth failed.."),
    ADDONS_INFO_XML_FILE_FORMAT_INVALID(2885, "addon xml file format invalid.."),
    ADDONS_INFO_LOAD_XML_FAIL(2884, "addon info load xml to Doc failed.."),
    ADDONS_INFO_CANT_CHANGE_NAME(2883, "addon info name can't change.."),


    /**
     * Font codes run from 3999 to 3988; FILE_MAX_FONT_SIZE_EXCEED sits here at 3995, separate from
     * the generic file-size code 7998.
     */
    FONT_INFO(3999, "font info error"),
    FONT_INFO_REGISTER_FAIL(3998, "font info register failed"),
    FONT_INFO_REGISTER_FAIL_NOT_EXIST_JSON(3997, "font info register failed. Because JSON info not exist"),
    FONT_INFO_REGISTER_ALREADY_EXIST(3996, "font info register failed. Because font already exists on server"),
    FILE_MAX_FONT_SIZE_EXCEED(3995, "file size exceeded"),
    FONT_INFO_DELETE_FAIL(3994, "font info delete failed"),
    FONT_INFO_GET_FAIL(3993, "font info get failed"),
    FONT_INFO_UPDATE_FAIL(3992, "font info update failed"),
    FONT_INFO_RESET_FAIL(3991, "font info reset failed"),
    FONT_INFO_NOT_EXIST(3990, "font info not exist"),
    FONT_RESOURCE_UNAVAILABLE(3989, "font resource is unavailable. Please check webhwpctrl server or font resources in WAR"),
    FONT_LOCAL_FILE_NOT_EXIST(3988, "font local file not exist. Please re-register the font"),

    /**
     * Sync retry results, where the partial case (1897) is kept apart from a full retry failure
     * (1898).
     */
    SYNC_FAILURE_GET_FAIL(1899, "get sync failure info failed"),
    SYNC_RETRY_FAIL(1898, "sync retry failed"),
    SYNC_RETRY_PARTIAL_FAIL(1897, "sync retry partially failed"),

    SERVER_INFO(4999, "server info error"),
    SERVER_INFO_FILE_NOT_FOUND(4998, "server info file does not exist"),
    SERVER_INFO_FILE_NOT_VALID_FORMAT(4997, "server info file in invalid format"),
    SERVER_INFO_LIST_NOT_EXIST(4996, "server info list not exist"),
    SERVER_INFO_NOT_EXIST(4995, "server info not exist"),

    SERVER_CONFIG(5999, "server info error"),
    SERVER_CONFIG_SET_FAIL(5998, "set server config fail"),
    ALL_SERVER_CONFIG_SET_FAIL(5997, "set all server config fail"),
    SERVER_CONFIG_GET_FAIL(5996, "get server config fail"),

    LICENSE(6999, "license error"),
    LICENSE_FILE_NOT_EXIST(6998, "license file does not exist"),
    LICENSE_FILE_NOT_VALID_FORMAT(6997, "license file in invalid format"),
    LICENSE_MANAGER_AUTHENTICATION_FAILED(6996, "license manager authentication failed"),
    LICENSE_BULK_UPDATE_FAIL(6995, "license bulk update fail"),
    LICENSE_FILE_MAX_SIZE_EXCEED(6994, "license file max size exceed"),

    FILE(7999, "file error"),
    FILE_MAX_FILE_SIZE_EXCEED(7998, "file size exceeded"),

    /**
     * Server registration, admin IP, file cleaner and server name codes continue the 7999 block
     * downward from 7997 to 7989 instead of opening a block of their own.
     */
    SERVER_INFO_REGISTER_CON_CHECK_FAIL(7997, "Server Connection Test failed"),
    SERVER_INFO_REGISTER_EXIST(7996, "Server Info is already exist"),
    SERVER_INFO_REGISTER_FAIL(7995, "Server Info register failed"),
    SERVER_INFO_DELETE_FAIL(7994, "Server Info delete failed"),

    ADMIN_INFO_GET_FAIL(7993, "Get Admin Ips info failed"),
    ADMIN_INFO_SET_FAIL(7992, "Set Admin Ips info failed"),

    FILE_CLEANER_INFO_GET_FAIL(7991, "Get File Cleaner Scheduler info failed"),
    FILE_CLEANER_INFO_SET_FAIL(7990, "Set file cleaner scheduler info failed"),

    SERVER_NAME_REGISTER_EXIST(7989, "Server Name is already exist"),

    /**
     * This is the last constant; the lone semicolon below closes the list, so new constants go
     * above it.
     */
    SERVER_CONNECT(8999, "server connection error")

    ;

    /**
     * Lombok adds getCode and getMessage here; no setters are generated.
     */
    @Getter
    int code;
    @Getter
    String message;


}
