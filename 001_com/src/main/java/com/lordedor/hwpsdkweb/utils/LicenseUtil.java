/*
 * Finds a license.dat file, checks it, and reads its fields for display. getLicenseFile tries up
 * to three directories and creates each candidate's parent directory along the way. isValid runs
 * the shared LicenseManager's validators over the file. getLicenseInfos reads the raw fields
 * without running any validator.
 */
package com.lordedor.hwpsdkweb.utils;

import com.lordedor.hwpsdkweb.control.ServerInfo;
import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseManager;
import com.lordedor.server.hermes.license.LicenseValidatorException;
import com.lordedor.server.hermes.license.storage.FileLicenseStorage;
import com.lordedor.server.hermes.license.storage.ILicenseStorage;
import com.lordedor.server.hermes.license.validator.LicenseMacValidator;
import com.lordedor.server.hermes.license.validator.LicenseProductValidator;
import com.lordedor.server.hermes.license.validator.LicenseUTCExpireDateValidator;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import java.io.File;

/**
 * 라이선스 관련 기능을 제공하는 유틸 클래스.
 */
public class LicenseUtil {

    /**
     * 라이선스 파일의 유효성을 검증한다.
     * @param licenseFile 라이선스 파일
     * @return 검증 결과
     */
    public static boolean isValid(File licenseFile){
        boolean result = true;

        // The manager comes from getInstance and is shared between calls, so the validators and
        // storage added below are removed by clear in finally, whether validation passed or
        // failed.
        LicenseManager licenseManager = LicenseManager.getInstance();

        try {
            // The order is fixed: validators and storage are registered first, then load reads the
            // license, then validate checks it.
            licenseManager.addValidator(new LicenseProductValidator("WebHwpCtrl"));
            licenseManager.addValidator(new LicenseUTCExpireDateValidator());
            licenseManager.addValidator(new LicenseMacValidator());
            licenseManager.addStorage(new FileLicenseStorage(licenseFile));
            licenseManager.load();
            licenseManager.validate();
        }catch (LicenseValidatorException e){
            // Only LicenseValidatorException becomes false; an unchecked exception from the
            // manager reaches the caller after clear has run.
            e.printStackTrace();
            result = false;
        }finally {
            licenseManager.clear();
        }

        return result;
    }

    /**
     * 라이선스 파일로부터 라이선스 정보를 읽는다.
     * @param licenseFile 라이선스 파일
     */
    public static LicenseInfo getLicenseInfos(File licenseFile){
        ILicenseStorage storage = new FileLicenseStorage(licenseFile);
        LicenseInfo licenseInfo = new LicenseInfo();

        try {
            ILicense license = storage.read();

            licenseInfo.setProductName(license.getParams().getValue("product.name"));
            licenseInfo.setStartDate(license.getParams().getValue("date.issue"));
            licenseInfo.setExpireDate(license.getParams().getValue("date.expired"));
            licenseInfo.setMacAddress(license.getParams().getValue("contraint.mac"));
            licenseInfo.setCompanyName(license.getParams().getValue("company.name"));
            // Valid here only means the file was read and every field fetched without an
            // exception; no validator runs, so it says nothing about expiry or the MAC constraint.
            licenseInfo.setValid(true);

        } catch (Exception e) {
            // Any exception yields valid false; fields set before the failure keep their values.
            e.printStackTrace();
            licenseInfo.setValid(false);
        }
        return licenseInfo;
    }

    /**
     * 라이선스 파일을 반환한다.
     * @param search 대체 경로까지 검색할지 여부
     * @return 찾은 라이선스 파일, 없으면 홈 디렉토리 기준 기본 경로
     */
    public static File getLicenseFile(boolean search) {
        String userHome = System.getProperty("user.home");

        // 1순위: 홈 디렉토리
        File licenseFile = new File(userHome, ".webhwpctrl_v3/license/license.dat");
        // The parent directory is created even when search is false, so every call may create
        // directories under the home directory.
        createFileDir(licenseFile);

        // With search true the candidates are tried in order and the first one that exists wins;
        // for example, if only the ServerInfo path holds license.dat, that file is returned.
        if (search) {
            if (licenseFile.exists()) {
                return licenseFile;
            }

            // 2순위: ServerInfo 기반 경로
            File licenseFile2 = new File(
                    ServerInfo.getInstance().getLicensePath(),
                    "license.dat"
            );
            createFileDir(licenseFile2);

            if (licenseFile2.exists()) {
                return licenseFile2;
            }

            // 3순위: /etc/webhwpctrl/license/
            File licenseFile3 = new File("/etc/webhwpctrl/license/", "license.dat");
            createFileDir(licenseFile3);

            if (licenseFile3.exists()) {
                return licenseFile3;
            }

        }

        // Reached when search is false or no candidate exists, so the returned file may not exist;
        // TrialFilter checks exists itself.
        return licenseFile;
    }

    private static void createFileDir(File licenseFile) {
        File parent  = licenseFile.getParentFile();
        // parent is null for a path with no directory part; the mkdirs result is not checked.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
