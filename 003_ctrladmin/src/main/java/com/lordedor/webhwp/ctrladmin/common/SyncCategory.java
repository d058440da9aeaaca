/*
 * Categories of sync operations: four font actions and one batch config update.
 */
package com.lordedor.webhwp.ctrladmin.common;

public enum SyncCategory {
    FONT_REGISTER,
    FONT_DELETE,
    FONT_ACTIVATE,
    FONT_RESET,
    CONFIG_BATCH_UPDATE
}
