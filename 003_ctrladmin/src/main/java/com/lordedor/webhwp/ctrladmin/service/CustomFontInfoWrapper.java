/*
 * Carries the list of fonts found under a JSON object's localFont property.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;

import lombok.Data;

@Data
public class CustomFontInfoWrapper {
    private List<CustomFontInfoVO> localFont;
}
