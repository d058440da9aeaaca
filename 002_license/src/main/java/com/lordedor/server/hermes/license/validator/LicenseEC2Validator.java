/*
 * Decides whether an AMI or AMI_BYOL license is running on an EC2 instance; licenses of any other
 * type, or with no type, pass. For those two types, isRunningOnEC2 chains three checks: the
 * hypervisor uuid file, the private IP from the instance identity document against the local
 * addresses, and an openssl check of the document's PKCS7 signature. After that, the product codes
 * from instance metadata must include the license's product key. Each step that fails writes its
 * reason into the shared cause field, which getCause returns, so read it right after isValid or
 * validate.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * LicenseEC2Validator.java
 * <P>
 * 사용자가 EC2 라이센스 (AMI, AMI_BYOL) 가지고 있고,
 * 해당 라이센스가 EC2 인스턴스가 아닌 곳에서 사용되고 있으면
 * 라이선스 체크를 실패 처리한다.
 * </P>
 *
 * 아래 항목에 따라 검증을 한다
 * - license type: AMI 또는 AMI_BYOL 인 경우에만 ec2 검증을 한다. 이 경우 아래 조건을 만족해야 한다.
 *   - AWS API 에서 가져온 product code 중 하나와 라이센스의 product code가 일치해야 한다.
 *   - (아래 3 가지 검증 중 하나라도 실패하면 전체 검증이 실패)
 *   - UUID: /sys/hypervisor/uuid 의 내용이 ec2로 시작한다.
 *   - IP 검증: 로컬 자신의 IP와 AWS dynamic API(instance identity)로 조회된 privateIP와 일치 해야 한다.
 *   - PKCS7: AWS instance identity document 와 pkcs7 서명을 openssl 로 검증한다.
 */
public class LicenseEC2Validator implements ILicenseValidator {

    /**
     * Set from "product.key" and compared as-is with each code that the metadata service lists.
     */
    protected String amiProductCode = null;
    /**
     * Only "AMI" and "AMI_BYOL", matched case-sensitively, turn on the EC2 checks.
     */
    protected String licenseType = null;
    /**
     * Holds the last reason written by a verify method. It is never reset, so after a passing run
     * it can still hold an earlier run's text.
     */
    protected String cause = "";

    /**
     * These are the instance metadata endpoints at the link-local address, reachable only from
     * inside an EC2 instance. They are read with plain HTTP GETs.
     */
    protected final static String AWS_API_PRODUCT_CODE = "http://169.254.169.254/latest/meta-data/product-codes";
    protected final static String AWS_API_IDENTITY_DOCUMENT = "http://169.254.169.254/latest/dynamic/instance-identity/document";
    protected final static String AWS_API_IDENTITY_PKCS7 = "http://169.254.169.254/latest/dynamic/instance-identity/pkcs7";
    protected final static String AWS_UUID_FILE_PATH = "/sys/hypervisor/uuid";

    @Override
    public boolean isValid() {
        // licenseType 이 AMI, AMI_BYOL 이 아니면 true 반환
        // 해당 타입일 경우에만 ec2 검증절차를 실시
        if(verifyLicenseType()){
            if(!isRunningOnEC2() ){
                return false;
            }

            if(!verifyProductCode()){
                return false;
            }
        }

        return true;
    }

    @Override
    public void setLicense(ILicense license) {
        // Parameters are read once, here; isValid and validate must come after this call.
        this.amiProductCode = license.getParams().getValue("product.key");
        this.licenseType = license.getParams().getValue("license.type");
    }

    @Override
    public void validate() {
        if(!isValid()) {
            // validate declares no throws clause, so LicenseValidatorException must be unchecked
            // and callers are not forced to catch it.
            throw new LicenseValidatorException(3050000, "The license is valid for only EC2 instances: " + getCause());
        }
    }

    protected boolean verifyLicenseType() {
        // Returning false here means the EC2 checks are skipped and the license passes. The cause
        // is still recorded.
        if(licenseType == null) {
            cause = "License type: null";
            return false;
        }

        if(licenseType.equals("AMI") || licenseType.equals("AMI_BYOL")) {
            return true;
        } else {
            cause = "License type: " + licenseType;
            return false;
        }
    }

    protected boolean verifyProductCode() {
        // 라이센스 key 값이 ami 에서 가져온 ami product code 값과 일치하면 true, 아니면 false 반환
        String[] amiProductCodes = getAmiProductCodes();
        // A null means the request failed and getAmiProductCodes already set cause; that message
        // is kept rather than overwritten.
        if (amiProductCodes == null)
            return false;
        for (String code : amiProductCodes) {
            // Example: metadata text "abc\ndef" splits into two codes, and a license key of "def"
            // matches the second. A null license key never matches, because equals(null) is false.
            if (code != null && code.equals(amiProductCode))
                return true;
        }

        cause = "Invalid product code for this license type (" + licenseType + "): " + amiProductCode;
        return false;
    }

    /**
     * Reads the whole response, joins its lines with '\n' and trims the trailing newline, so
     * multi-value listings keep one value per line. Connection failures and HTTP error statuses
     * surface as exceptions from getInputStream, which callers catch.
     */
    protected String awsRequest(String urlstr) throws Exception {
        URL url = new URL(urlstr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        StringBuffer sb = new StringBuffer();
        String line = "";
        while ((line = in.readLine()) != null) {
            sb.append(line + '\n');
        }

        return sb.toString().trim();
    }

    public String[] getAmiProductCodes() {

        // 현재 인스턴스의 메타데이터 중 product code 값을 리스트로 가져와서 전달
        try {
            String urlstr = AWS_API_PRODUCT_CODE;
            String result = awsRequest(urlstr);
            // trim in awsRequest removed the final newline, so the split yields no empty last
            // element.
            return result.split("\n");
        } catch (Exception e) {
            // Any failure, such as an unreachable metadata service or an HTTP error, lands here
            // and the method returns null.
            cause = "Cannot find product code: " + e.toString();
        }

        return null;
    }



    /**
     * AWS 와 관련하여 ec2인스턴스가 맞는지 검증하는 메소드.
     */
    public boolean isRunningOnEC2() {
        // Each slot holds one step's result. A later step runs only when the previous one passed,
        // so an early failure leaves the later slots false.
        boolean[] sums = {false, false, false}; // 0: UUID verified token, 1: IP verified token, 2: AWS PKCS7 verified token
        try {
            // 앞의 검증이 성공한 경우에만 다음 검증을 실행한다
            sums[0] = verifyUUID();
            if(sums[0]) sums[1] = verifyPrivateIP();
            if(sums[1]) sums[2] = verifyPKCS7();

        } catch ( Exception e ) {
            // Only verifyPKCS7 can throw, when a metadata request fails. All slots are cleared,
            // and cause is not updated for this case.
            for(int i=0; i<sums.length; ++i) sums[i] = false;
        }
        // 모두 true 이면 성공 false 가 하나라도 있으면 실패
        boolean result = true;
        // AND of all three slots: for example, {true, true, false} gives false.
        for(int i=0; i<sums.length; ++i) result &= sums[i];
        return result;
    }

    protected String getUUID() throws Exception {
        File uuidFile = new File(AWS_UUID_FILE_PATH);
        return FileUtils.readFileToString(uuidFile);
    }

    protected boolean verifyUUID() {
        try {
            String uuid = getUUID();
            // Lowercased first, so a uuid starting with "EC2" matches too. A trailing newline in
            // the file does not affect startsWith.
            if(uuid != null && uuid.toLowerCase().startsWith("ec2")) return true;
            cause = "Invalid uuid: " + uuid;
        } catch (Exception ex) {
            cause = "Failed to check uuid: " + ex.toString();
        }
        return false;
    }

    protected boolean verifyPrivateIP() {
        try {
            String aws_data_result = awsRequest(AWS_API_IDENTITY_DOCUMENT);
            String privateIp = JSONObject.fromObject(aws_data_result).getString("privateIp");

            // This reuses LicenseIpValidator's list, which holds only non-loopback, four-part
            // dotted addresses.
            String[] allLocalIp = LicenseIpValidator.getAllLocalIP();
            for (String ip : allLocalIp) {
                if (ip.equals(privateIp))
                    return true;
            }
            cause = "IP verification failed: " + privateIp;
        } catch (Exception ex) {
            cause = "IP verification failed: " + ex.toString();
        }

        return false;
    }

    protected boolean verifyPKCS7() throws Exception {
        // Two separate requests fetch the signed document and its detached signature; both are
        // trimmed by awsRequest.
        String document = awsRequest(AWS_API_IDENTITY_DOCUMENT);
        String pkcs7 = awsRequest(AWS_API_IDENTITY_PKCS7);

        return verifyPKCS7_OpenSSL(document, pkcs7);
    }

    /**
     * 서명 검증 없이 항상 true 를 반환한다.
     * @param document
     * @param pkcs7
     * @return
     */
    protected boolean verifyPkcs7_Impl(String document, String pkcs7) {
        return true;
    }

    /**
     * impl. using openssl utility
     * @param document
     * @param pkcs7
     * @return
     */
    protected boolean verifyPKCS7_OpenSSL(String document, String pkcs7) {
        File documentFile = null;
        File pkcs7File = null;
        File certFile = null;

        try {
            // openssl takes its inputs as paths, hence the three temporary files; the finally
            // block deletes them on every exit.
            documentFile = File.createTempFile("doc", "");
            pkcs7File = File.createTempFile("pkcs", "");
            certFile = File.createTempFile("pubkey", "");

            StringBuilder pkcs7Current = new StringBuilder();
            // The signature arrives as bare base64, so PEM markers are added for -inform PEM.
            pkcs7Current.append("-----BEGIN PKCS7-----\n");
            pkcs7Current.append(pkcs7);
            pkcs7Current.append("\n-----END PKCS7-----");
            pkcs7 = pkcs7Current.toString();

            FileUtils.writeStringToFile(documentFile, document);
            FileUtils.writeStringToFile(pkcs7File, pkcs7);

            StringBuilder cert = new StringBuilder();
            // The signer certificate is fixed text here and reaches openssl only through the
            // -certfile path.
            cert.append("-----BEGIN CERTIFICATE-----\n");
            cert.append("MIIC7TCCAq0CCQCWukjZ5V4aZzAJBgcqhkjOOAQDMFwxCzAJBgNVBAYTAlVTMRkw\n");
            cert.append("FwYDVQQIExBXYXNoaW5ndG9uIFN0YXRlMRAwDgYDVQQHEwdTZWF0dGxlMSAwHgYD\n");
            cert.append("VQQKExdBbWF6b24gV2ViIFNlcnZpY2VzIExMQzAeFw0xMjAxMDUxMjU2MTJaFw0z\n");
            cert.append("ODAxMDUxMjU2MTJaMFwxCzAJBgNVBAYTAlVTMRkwFwYDVQQIExBXYXNoaW5ndG9u\n");
            cert.append("IFN0YXRlMRAwDgYDVQQHEwdTZWF0dGxlMSAwHgYDVQQKExdBbWF6b24gV2ViIFNl\n");
            cert.append("cnZpY2VzIExMQzCCAbcwggEsBgcqhkjOOAQBMIIBHwKBgQCjkvcS2bb1VQ4yt/5e\n");
            cert.append("ih5OO6kK/n1Lzllr7D8ZwtQP8fOEpp5E2ng+D6Ud1Z1gYipr58Kj3nssSNpI6bX3\n");
            cert.append("VyIQzK7wLclnd/YozqNNmgIyZecN7EglK9ITHJLP+x8FtUpt3QbyYXJdmVMegN6P\n");
            cert.append("hviYt5JH/nYl4hh3Pa1HJdskgQIVALVJ3ER11+Ko4tP6nwvHwh6+ERYRAoGBAI1j\n");
            cert.append("k+tkqMVHuAFcvAGKocTgsjJem6/5qomzJuKDmbJNu9Qxw3rAotXau8Qe+MBcJl/U\n");
            cert.append("hhy1KHVpCGl9fueQ2s6IL0CaO/buycU1CiYQk40KNHCcHfNiZbdlx1E9rpUp7bnF\n");
            cert.append("lRa2v1ntMX3caRVDdbtPEWmdxSCYsYFDk4mZrOLBA4GEAAKBgEbmeve5f8LIE/Gf\n");
            cert.append("MNmP9CM5eovQOGx5ho8WqD+aTebs+k2tn92BBPqeZqpWRa5P/+jrdKml1qx4llHW\n");
            cert.append("MXrs3IgIb6+hUIB+S8dz8/mmO0bpr76RoZVCXYab2CZedFut7qc3WUH9+EUAH5mw\n");
            cert.append("vSeDCOUMYQR7R9LINYwouHIziqQYMAkGByqGSM44BAMDLwAwLAIUWXBlk40xTwSw\n");
            cert.append("7HX32MxXYruse9ACFBNGmdX2ZBrVNGrN9N2f6ROk0k9K\n");
            cert.append("-----END CERTIFICATE-----");

            FileUtils.writeStringToFile(certFile, cert.toString());

            List<String> args = new ArrayList<String>();
            // smime -verify checks the detached signature against the -content file. -nointern
            // makes openssl take the signer only from the -certfile certificate, and -noverify
            // skips validating that certificate's chain. Success therefore means the document
            // matches a signature made with that certificate's key.
            args.add("openssl");
            args.add("smime");
            args.add("-verify");
            args.add("-in");
            args.add(pkcs7File.getAbsolutePath());
            args.add("-inform");
            args.add("PEM");
            args.add("-content");
            args.add(documentFile.getAbsolutePath());
            args.add("-certfile");
            args.add(certFile.getAbsolutePath());
            args.add("-nointern");
            args.add("-noverify");

            // The openssl binary must be on the PATH. If it cannot start, start throws and the
            // catch below records the cause.
            ProcessBuilder pb = new ProcessBuilder(args);
            Process process = pb.start();
            // Exit code 0 alone decides the result; stdout and stderr are read afterwards, only to
            // build a failure message.
            int errCode = process.waitFor();

            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // The failure message begins with the exact command line, followed by the tool's
            // stdout and then its stderr.
            String outStr = StringUtils.join(args, " ") + "\n";
            String errStr = "";
            String line;
            while ((line = output.readLine()) != null) {
                outStr += line + "\n";
            }

            while ((line = error.readLine()) != null) {
                errStr += line + "\n";
            }

            if (errCode == 0) {
                return true;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(new StringBuilder("signature verification failed: exit code ").append(String.valueOf(errCode)).append("\n").toString());
                sb.append(outStr);
                sb.append(errStr);
                cause = sb.toString();
            }
        } catch (Exception ex) {
            // Any I/O or process failure, including a failed temp file creation, yields false with
            // this message.
            cause = "signature verification failed: " + ex.toString();
        } finally {
            if (documentFile != null && documentFile.exists())
                FileUtils.deleteQuietly(documentFile);

            if (pkcs7File != null && pkcs7File.exists())
                FileUtils.deleteQuietly(pkcs7File);

            if (certFile != null && certFile.exists())
                FileUtils.deleteQuietly(certFile);
        }

        // Reached after a nonzero exit code or an exception; a zero exit code returns true inside
        // the try block.
        return false;
    }

    @Override
    public String getCause() {
        // Empty only if no step has written a reason since this object was created.
        return cause;
    }
}
