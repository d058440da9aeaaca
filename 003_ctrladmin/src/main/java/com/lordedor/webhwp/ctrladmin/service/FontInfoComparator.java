/*
 * Marks each admin font with whether every listed server reports a font with the same key. It
 * fetches each server's font list in turn and reduces it to a set of keys. A server whose fetch
 * fails contributes an empty set, which marks every font false. With a null or empty server list,
 * every font is marked false without any fetch.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwp.ctrladmin.common.utils.WebClientUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class FontInfoComparator {
    private static final String format = "[{}] [{}] [{}]";

    private final WebClientUtils webClientUtils;

    /**
     * Example: server A reports {k1, k2} and server B reports {k1}. Font k1 is marked true, while
     * k2 is marked false because B lacks it.
     */
    public List<CustomFontInfoStatusDTO> compareAndMarkDiff(List<CustomFontInfoVO> adminFonts, List<ServerInfoVO> webhwpctrlList) {
        if (webhwpctrlList == null || webhwpctrlList.isEmpty()) {
            return adminFonts.stream().map(f -> new CustomFontInfoStatusDTO(f, false)).collect(Collectors.toList());
        }

        List<Set<String>> serverFontKeySets = loadServerFontKeySets(webhwpctrlList);

        List<CustomFontInfoStatusDTO> result = new ArrayList<>();
        for (CustomFontInfoVO font : adminFonts) {
            String fontKey = font.getFontKey();
            // The emptiness check matters because allMatch on an empty stream returns true, which
            // would otherwise mark every font as present.
            boolean status = !serverFontKeySets.isEmpty() &&
                serverFontKeySets.stream().allMatch(keys -> keys.contains(fontKey));
            result.add(new CustomFontInfoStatusDTO(font, status));
        }

        return result;
    }

    private List<Set<String>> loadServerFontKeySets(List<ServerInfoVO> webhwpctrlList) {
        List<Set<String>> result = new ArrayList<>();
        for (ServerInfoVO serverInfoVO : webhwpctrlList) {
            try {
                // block() waits for each response, so servers are queried one after another and
                // the total wait is the sum of their response times.
                List<CustomFontInfoVO> fonts = webClientUtils.fetchFontInfo(serverInfoVO).block();
                Set<String> keys = new HashSet<>();
                if (fonts != null) {
                    fonts.forEach(f -> keys.add(f.getFontKey()));
                }
                result.add(keys);
            } catch (Exception e) {
                log.error("Failed to fetch customfont.json from {} : {}", serverInfoVO.getName(), e.getMessage());
                // Adding an empty set keeps one entry per server, so the failed server still
                // counts in allMatch and forces false for every font.
                result.add(Collections.emptySet());
            }
        }
        return result;
    }
}
