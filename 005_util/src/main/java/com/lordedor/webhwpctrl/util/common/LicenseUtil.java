package com.lordedor.webhwpctrl.util.common;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseManager;
import com.lordedor.server.hermes.license.LicenseValidatorException;
import com.lordedor.server.hermes.license.storage.FileLicenseStorage;
import com.lordedor.server.hermes.license.storage.ILicenseStorage;
import com.lordedor.server.hermes.license.validator.LicenseMacValidator;
import com.lordedor.server.hermes.license.validator.LicenseProductValidator;
import com.lordedor.server.hermes.license.validator.LicenseUTCExpireDateValidator;
import com.lordedor.webhwpctrl.util.conf.ServerConfigLoader;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import lombok.Generated;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtil {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(LicenseUtil.class);
    private static final String format = "[{}] [{}] [{}]";

    public static boolean isValid(File licenseFile) {
        boolean result = true;
        LicenseManager licenseManager = LicenseManager.getInstance();

        try {
            licenseManager.addValidator(new LicenseProductValidator("WebHwpCtrl"));
            licenseManager.addValidator(new LicenseUTCExpireDateValidator());
            licenseManager.addValidator(new LicenseMacValidator());
            licenseManager.addStorage(new FileLicenseStorage(licenseFile));
            licenseManager.load();
            licenseManager.validate();
        } catch (LicenseValidatorException e) {
            log.error(format, "common-utils", "isValid", e);
            result = false;
        } finally {
            licenseManager.clear();
        }

        return result;
    }

    public static LicenseInfo getLicenseInfos(File licenseFile) {
        ILicenseStorage fileLicenseStorage = new FileLicenseStorage(licenseFile);
        LicenseInfo info = new LicenseInfo();

        try {
            ILicense license = fileLicenseStorage.read();

            info.setProductName(license.getParams().getValue("product.name"));
            info.setStartDate(license.getParams().getValue("date.issue"));
            info.setExpireDate(license.getParams().getValue("date.expired"));
            info.setMacAddress(license.getParams().getValue("contraint.mac"));
            info.setCompanyName(license.getParams().getValue("company.name"));
            info.setValid(true);
        } catch (Exception e) {
            log.error(format, "common-utils", "getLicenseInfos", e);
            info.setValid(false);
        }

        return info;
    }

    public static File getLicenseFile(boolean searchFallback){
        String home = System.getProperty("user.home");
        File licenseFile = new File(home, ".webhwpctrl_v3/license/license.dat");

        if (searchFallback) {
            if (!licenseFile.exists()) {
                licenseFile = new File("/etc/webhwpctrl_v3/license/", "license.dat");
            }

            if (!licenseFile.exists()) {
                licenseFile = new File(ServerConfigLoader.getLicensePath(), "license.dat");
            }
        }

        return licenseFile;
    }

    public static boolean isAddonLicenseValid(String authUrl) throws IOException {
        File webhwpCtrlLicenseFile = getLicenseFile(true);
        LicenseInfo licenseInfo = getLicenseInfos(webhwpCtrlLicenseFile);
        boolean isValid = false;

        File addonLicenseFile = getAddonLicenseFile(authUrl);

        if (addonLicenseFile != null && addonLicenseFile.exists()) {
            LicenseManager licenseManager = LicenseManager.getInstance();
            licenseManager.addValidator(new LicenseProductValidator("AddOns-WebHwpCtrl"));
            licenseManager.addValidator(new LicenseUTCExpireDateValidator());
            licenseManager.addValidator(new LicenseMacValidator());
            licenseManager.addStorage(new FileLicenseStorage(addonLicenseFile));
            licenseManager.load();

            try {
                licenseManager.validate();
                isValid = true; // 라이선스 유효성 검사 통과 시 true
            } catch (LicenseValidatorException e) {
                log.error(format, "common-utils", "isAddonValid", e);
            } finally {
                licenseManager.clear();
            }

            // 애드온 라이선스의 업체명이 WebHwpCtrl 라이선스의 업체명과 일치하지 않으면 유효하지 않음.
            if (isValid) {
                LicenseInfo addonsLicenseInfos = getLicenseInfos(addonLicenseFile);
                if (!addonsLicenseInfos.getCompanyName().equals(licenseInfo.getCompanyName())) {
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    public static File getAddonLicenseFile(String authUrl) throws IOException {
        InputStream is = null;
        File addonLicenseFile = null;
        try {
            // URL 객체 생성
            URL fileUrl = new URL(authUrl);
            // HTTP 연결 열기
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            // 타임아웃 5초 설정
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            is = conn.getInputStream();
            addonLicenseFile = File.createTempFile("addons", "license");
            OutputStream outStream = Files.newOutputStream(addonLicenseFile.toPath());

            // 8192byte 버퍼 생성
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }

            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(outStream);
            conn.disconnect();
        } catch (Exception e) {
            log.error("Addons AUTH URL 다운로드 또는 변환 중 오류 발생", e);
        } finally {
            if (is != null) is.close();
        }
        return addonLicenseFile;

    }


}
