/*
 * Contract for add-on management: listing with filter parameters, lookup by name, registering,
 * updating and deleting add-ons, and validating XML text into a list of strings.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwpctrl.util.model.AddonInfo;

import java.util.List;
import java.util.Map;

public interface IAddonsService {

    List<AddonInfo> getAddonInfos(Map<String, Object> params) throws Exception;

    AddonInfo getAddonInfo(String addonName) throws Exception;

    ResponseVO registerAddons(String addonName);

    ResponseVO updateAddons(AddonInfo addonInfo);

    void deleteAddon(String name) throws Exception;

    List<String> validateXml(String s);
}
