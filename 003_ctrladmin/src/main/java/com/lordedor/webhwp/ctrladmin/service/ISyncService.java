/*
 * Contract for sync tracking: a status map, failure records per server number, retrying one
 * server's sync and clearing failures.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;
import java.util.Map;

public interface ISyncService {

    Map<String, Boolean> getSyncStatusMap();

    List<SyncFailureRecord> getFailuresByServerNo(String serverNo);

    List<SyncFailureRecord> retrySync(String serverNo) throws Exception;

    void clearAllFailures();

    void clearFailures(String serverNo);
}
