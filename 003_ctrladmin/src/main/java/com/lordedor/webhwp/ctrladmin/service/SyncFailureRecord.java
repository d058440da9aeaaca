/*
 * Describes one failed sync of a target, such as a file or a property key, on a server. The
 * convenience constructor creates a random UUID id and copies the server's number and name. It
 * stores the category as the enum constant's name, sets errorCode to empty and stamps the current
 * time. The payload map is stored as the given reference.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwp.ctrladmin.common.SyncCategory;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SyncFailureRecord {
    private String id;
    private String serverNo;
    private String serverName;
    private String category;
    private String targetKey; // 파일명, 프로퍼티키 등
    private String errorMessage;
    private String errorCode;
    /**
     * Epoch milliseconds from System.currentTimeMillis.
     */
    private long failedAt;
    private Map<String, Object> payload;

    public SyncFailureRecord(ServerInfoVO serverInfoVO, SyncCategory syncCategory, String targetKey, String errorMessage, Map<String, Object> payload) {
        this.id = UUID.randomUUID().toString();
        this.serverNo = serverInfoVO.getNo();
        this.serverName = serverInfoVO.getName();
        this.category = syncCategory.name();
        this.targetKey = targetKey; // 파일명, 프로퍼티키 등
        this.errorMessage = errorMessage;
        this.errorCode = "";
        this.failedAt = System.currentTimeMillis();
        this.payload = payload;
    }

}
