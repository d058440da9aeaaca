/*
 * Mutable holder for an add-on's identity, authorization state and license details, created empty,
 * with every field, or from only its uuid.
 */
package com.lordedor.webhwpctrl.util.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AddonInfo {
    private String uuid;
    private String name;
    private String version;
    private String author;
    private boolean isAuth;
    private String authRegUrl;
    private LicenseInfo licenseInfo;

    private String xmlContent;

    public AddonInfo(String uuid) {
        this.uuid = uuid;
    }
}
