/*
 * Manages addon manifests kept as XML files under the addons directory, where each addon has an
 * original copy org/manifest_<uuid>_org.xml and a converted copy manifest_<uuid>.xml at the top
 * level. Register and update both follow the same path: parse the submitted XML, check the license
 * URL inside its auth element, save the original, then pass it through convertDocToResultFormat
 * and updateAttributes and save the converted copy. Listing and lookup read the original copies
 * back through getAddonBasicInfo and setAddonAuthInfo. Deletion strips uuid-tagged elements from
 * the result XML file, while validateXml checks content against a schema copied once into a shared
 * static temp file.
 */
package com.lordedor.webhwp.ctrladmin.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.exception.ControllerException;
import com.lordedor.webhwp.ctrladmin.exception.DefaultException;
import com.lordedor.webhwp.ctrladmin.service.IAddonsService;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwpctrl.util.common.AddonsUtil;
import com.lordedor.webhwpctrl.util.common.LicenseUtil;
import com.lordedor.webhwpctrl.util.common.XmlParser;
import com.lordedor.webhwpctrl.util.model.AddonInfo;
import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Spring service bean keeping no per-request state; the only field shared across calls is the
 * static schema file set up by the constructor.
 */
@Slf4j
@Service("addonsService")
public class AddonsServiceImpl implements IAddonsService {
    /**
     * Log pattern with three slots, filled in turn with the class name, the method name and a
     * message or exception.
     */
    private static final String format = "[{}] [{}] [{}]";
    /**
     * Static so every instance reuses one temp copy of the schema; it stays null when the
     * classpath resource is missing or copying fails.
     */
    private static File xsdFile;

    /**
     * Copies schema.xsd from the context class loader's classpath into a temp file, because
     * SchemaFactory.newSchema is given a File here. Failures are only logged, so construction
     * never fails on a missing schema.
     */
    private AddonsServiceImpl() {
        String xsdFileName = "schema.xsd";

        try {
            // the schema is copied to a temp file only once
            if (xsdFile != null) return;

            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            URL xsdTempXml = classLoader.getResource(xsdFileName);
            if (xsdTempXml != null) {
                xsdFile = File.createTempFile("schema", "xsd");
                FileUtils.copyURLToFile(xsdTempXml, xsdFile);
            } else {
                log.error("initPathConfiguration failed.. schema.xsd file can not found..");
            }
        } catch (IOException e) {
            log.error("xsdFile init failed..", e);
        }
    }

    @Override
    public List<AddonInfo> getAddonInfos(Map<String, Object> pagingMap) throws Exception {
        List<AddonInfo> addonInfos = new ArrayList<>();
        try {
            for (File xmlFile : AddonsUtil.getXMLOrgFilesFromDir()) {
                String xmlContent = new String(Files.readAllBytes(Paths.get(xmlFile.getPath())), StandardCharsets.UTF_8);
                AddonInfo addonInfo = getAddonBasicInfo(xmlContent);
                String fileName = xmlFile.getName();
                // The lazy group captures the uuid between the fixed prefix and suffix, e.g.
                // manifest_ab12-cd_org.xml yields ab12-cd; a name that does not match leaves uuid
                // unset.
                Pattern pattern = Pattern.compile("manifest_(.*?)_org\\.xml");
                Matcher matcher = pattern.matcher(fileName);
                if (matcher.find()) {
                    addonInfo.setUuid(matcher.group(1));
                }
                // Must precede setAddonAuthInfo, which reparses the XML held on the AddonInfo to
                // read the auth section.
                addonInfo.setXmlContent(xmlContent);
                addonInfo = setAddonAuthInfo(addonInfo);
                addonInfos.add(addonInfo);
            }

            // for. sort & paging list
            if (!addonInfos.isEmpty()) {
                String orderDir = (String) pagingMap.getOrDefault("orderDir", "asc");
                String orderColumn = (String) pagingMap.getOrDefault("orderColumn", "asc");

                // Column names are matched exactly, and any other value, including a missing one,
                // sorts by name. orderDir is compared case-insensitively against asc, so any other
                // value sorts descending.
                if (orderColumn.equals("version")) {
                    addonInfos.sort(orderDir.equalsIgnoreCase("asc") ?
                            Comparator.comparing(AddonInfo::getVersion) :
                            Comparator.comparing(AddonInfo::getVersion).reversed());
                } else if (orderColumn.equals("author")) {
                    addonInfos.sort(orderDir.equalsIgnoreCase("asc") ?
                            Comparator.comparing(AddonInfo::getAuthor) :
                            Comparator.comparing(AddonInfo::getAuthor).reversed());
                } else {
                    addonInfos.sort(orderDir.equalsIgnoreCase("asc") ?
                            Comparator.comparing(AddonInfo::getName) :
                            Comparator.comparing(AddonInfo::getName).reversed());
                }

                // Values are cast directly, so the map must hold Integer objects under these keys
                // when they are present.
                int pagingStart = (int) pagingMap.getOrDefault("pagingStart", 0);
                int pagingLength = (int) pagingMap.getOrDefault("pagingLength", 10);
                // Clamps the end to the list size: with 25 addons, start 20 and length 10 give
                // elements 20 to 24. A start beyond the size makes subList throw, which the catch
                // logs and rethrows; the result is a view of the sorted list.
                addonInfos = addonInfos.subList(pagingStart, Math.min(addonInfos.size(), pagingStart + pagingLength));
            }
        } catch (Exception e) {
            log.error(format, "AddonsServiceImpl", "getAddonInfos", e);
            throw e;
        }

        return addonInfos;
    }

    @Override
    public AddonInfo getAddonInfo(String uuid) throws Exception {
        try {
            // requireNonNull turns a missing addons path into an exception carrying this message
            // before any path is built.
            Path xmlOrgPath = Paths.get(Objects.requireNonNull(
                    AddonsUtil.getAddonsPath(), "addonsPath dir create Failed..")
                    + File.separator
                    + "org"
                    + File.separator
                    + "manifest_"
                    + uuid
                    + "_org.xml");
            // The uuid is placed straight into the path, so the resolved file is checked to stay
            // under the addons directory before it is read.
            checkInsideAddonsPath(AddonsUtil.getAddonsPath(), xmlOrgPath.toFile());
            String xmlContent = new String(Files.readAllBytes(xmlOrgPath), StandardCharsets.UTF_8);
            AddonInfo addonInfo = getAddonBasicInfo(xmlContent);

            addonInfo.setUuid(uuid);
            addonInfo.setXmlContent(xmlContent);
            addonInfo = setAddonAuthInfo(addonInfo);
            return addonInfo;
        } catch (Exception e) {
            log.error(format, "AddonsServiceImpl", "getAddonInfo", e);
            throw e;
        }
    }

    @Override
    public ResponseVO registerAddons(String xmlContent) {
        // A fresh random uuid names both files and is later appended to command names, which is
        // what lets deleteTargetInfo find them again.
        String nameUUID = UUID.randomUUID().toString();
        File xmlOrgFile = null;
        File manifestFile= null;
        boolean isSuccess = false;

        try {
            // Compares only the trimmed info name against all existing originals; this parse runs
            // before the null check below, so parse errors here fall into the catch blocks.
            if (isDuplicate(xmlContent)) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_DUPLICATE.getCode(),
                        ResultCode.ADDONS_INFO_DUPLICATE.getMessage());
            }

            Document newDocument = XmlParser.convertStringToDocument(xmlContent);

            if (newDocument == null) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_LOAD_XML_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_LOAD_XML_FAIL.getMessage());
            }

            boolean isValid = isAddonValid(newDocument);

            if (!isValid) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_AUTH_FAIL.getCode(),
                        ResultCode.ADDONS_AUTH_FAIL.getMessage());
            }

            Path addonsPath = AddonsUtil.getAddonsPath();
            xmlOrgFile = new File(addonsPath
                    + File.separator
                    + "org"
                    + File.separator
                    + "manifest_"
                    + nameUUID
                    + "_org.xml");
            manifestFile = new File(addonsPath
                    + File.separator
                    + "manifest_"
                    + nameUUID
                    + ".xml");

            // for save origin xmlDoc file
            if (!XmlParser.saveXMLDocument(newDocument, xmlOrgFile)) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
            }

            Document convertedDoc = convertDocToResultFormat(newDocument, nameUUID);
            if (!XmlParser.saveXMLDocument(convertedDoc, manifestFile)) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
            }

            // Set only once both files are written, so every early return or exception above
            // leaves the finally block to remove partial files.
            isSuccess = true;
            return new ResponseVO("success");
        } catch (ControllerException e) {
            log.error(format, "AddonsServiceImpl", "registerAddons", e);
            return new ResponseVO("fail", e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            log.error(format, "AddonsServiceImpl", "registerAddons", e);
            return new ResponseVO("fail",
                    ResultCode.ADDONS_INFO_REGISTER_FAIL.getCode(),
                    ResultCode.ADDONS_INFO_REGISTER_FAIL.getMessage());
        } finally {
            // for. delete failed files
            if (!isSuccess) {
                // The exists and canWrite checks keep the cleanup from touching files never
                // created; delete results are ignored.
                if (xmlOrgFile != null && xmlOrgFile.exists() && xmlOrgFile.canWrite()) {
                    xmlOrgFile.delete();
                }
                if (manifestFile != null && manifestFile.exists() && manifestFile.canWrite()) {
                    manifestFile.delete();
                }
            }
        }
    }

    @Override
    public ResponseVO updateAddons(AddonInfo addonInfo) {
        boolean isSuccess = false;
        File xmlOrgFile = null;
        File updatedOrgFile = null;
        File xmlOrgBakFile = null;
        File updatedOrgBakFile = null;

        try {
            Path addonsPath = AddonsUtil.getAddonsPath();
            xmlOrgFile = new File(addonsPath
                    + File.separator
                    + "org"
                    + File.separator
                    + "manifest_"
                    + addonInfo.getUuid()
                    + "_org.xml");
            updatedOrgFile = new File(addonsPath
                    + File.separator
                    + "manifest_"
                    + addonInfo.getUuid()
                    + ".xml");
            // Both targets are checked to resolve inside the addons directory before any read or
            // write happens.
            checkInsideAddonsPath(addonsPath, xmlOrgFile);
            checkInsideAddonsPath(addonsPath, updatedOrgFile);

            // for. get .bak file, for rollBack
            xmlOrgBakFile = new File(addonsPath
                    + File.separator
                    + "manifest_"
                    + addonInfo.getUuid()
                    + "_org.bak");
            updatedOrgBakFile = new File(addonsPath
                    + File.separator
                    + "manifest_"
                    + addonInfo.getUuid()
                    + ".bak");

            // Reads the stored original so its name can be compared with the submitted one; a
            // missing file throws and ends in the update failure response.
            AddonInfo orgAddonInfo
                    = getAddonBasicInfo(new String(Files.readAllBytes(xmlOrgFile.toPath()), StandardCharsets.UTF_8));
            AddonInfo updatedAddonInfo = getAddonBasicInfo(addonInfo.getXmlContent());

            // for. check changed name
            if (!updatedAddonInfo.getName().equals(orgAddonInfo.getName())) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_CANT_CHANGE_NAME.getCode(),
                        ResultCode.ADDONS_INFO_CANT_CHANGE_NAME.getMessage());
            }

            // for. convert string to original xml
            Document newDocument = XmlParser.convertStringToDocument(addonInfo.getXmlContent());
            if (newDocument == null) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_LOAD_XML_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_LOAD_XML_FAIL.getMessage());
            }

            // for. get update doc for save orgDoc file
            Document updatedOrgDocument = XmlParser.convertStringToDocument(addonInfo.getXmlContent());

            // for. rollback files create
            if (!xmlOrgBakFile.exists()) {
                boolean created = xmlOrgBakFile.createNewFile();

                if (created) {
                    Files.copy(xmlOrgFile.toPath(), xmlOrgBakFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            if (!updatedOrgBakFile.exists()) {
                boolean created = updatedOrgBakFile.createNewFile();

                if (created) {
                    Files.copy(updatedOrgFile.toPath(), updatedOrgBakFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // for save origin xmlDoc file
            if (!XmlParser.saveXMLDocument(updatedOrgDocument, xmlOrgFile)) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
            }

            // for. convert dom
            Document convertedDoc = convertDocToResultFormat(updatedOrgDocument, addonInfo.getUuid());
            if (!XmlParser.saveXMLDocument(convertedDoc, updatedOrgFile)) {
                return new ResponseVO("fail",
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
            }

            isSuccess = true;
            return new ResponseVO("success");
        } catch (Exception e) {
            // Only the message is logged here, not the stack trace.
            log.error(format, "AddonsServiceImpl", "updateAddons", e.getMessage());
            return new ResponseVO("fail",
                    ResultCode.ADDONS_INFO_UPDATE_FAIL.getCode(),
                    ResultCode.ADDONS_INFO_UPDATE_FAIL.getMessage());
        } finally {
            // for. roll back origin xml files when process failed
            if (!isSuccess) {
                try {
                    if (xmlOrgBakFile != null)
                        Files.copy(xmlOrgBakFile.toPath(), xmlOrgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (updatedOrgBakFile != null)
                        Files.copy(updatedOrgBakFile.toPath(), updatedOrgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    log.error(format, "AddonsServiceImpl", "updateAddons-copy backup files", e);
                }
            }

            // for. delete bak files
            if ((xmlOrgBakFile != null && xmlOrgBakFile.exists())
                    || (updatedOrgBakFile != null && updatedOrgBakFile.exists())) {
                xmlOrgBakFile.delete();
                updatedOrgBakFile.delete();
            }
        }
    }

    @Override
    public void deleteAddon(String uuid) throws Exception {
        File targetFile = new File(AddonsUtil.getAddonsPath()
                + File.separator
                + "org"
                + File.separator
                + "manifest_"
                + uuid
                + "_org.xml");
        // Checked before loading, since the uuid is placed straight into the path.
        checkInsideAddonsPath(AddonsUtil.getAddonsPath(), targetFile);
        Document targetDoc = XmlParser.loadXMLDocument(targetFile);

        boolean isAddonValid = isAddonValid(targetDoc);

        if (isAddonValid) {
            // Returns null on any load or edit failure, which becomes a delete failure exception
            // here before the result file is touched.
            Document resultDoc = deleteTargetInfo(uuid);
            if (resultDoc == null) {
                log.error(format,
                        "AddonsServiceImpl",
                        "deleteAddon",
                        "delete target info from original Result.xml failed..!");
                throw DefaultException.controllerException(ResultCode.ADDONS_INFO_DELETE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_DELETE_FAIL.getMessage());
            }

            // for. save result.xml
            if (!XmlParser.saveXMLDocument(resultDoc, AddonsUtil.getResultXmlFile())) {
                log.error(format,
                        "AddonsServiceImpl",
                        "deleteAddon",
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
                throw DefaultException.controllerException(ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getCode(),
                        ResultCode.ADDONS_INFO_XML_SAVE_FAIL.getMessage());
            }
        }

        File delTargetFile = new File(AddonsUtil.getAddonsPath()
                + File.separator
                + "manifest_"
                + uuid
                + ".xml");
        checkInsideAddonsPath(AddonsUtil.getAddonsPath(), delTargetFile);
        // File deletion is best effort: a missing or read-only file is skipped silently and delete
        // results are ignored.
        if (delTargetFile.exists() && delTargetFile.canWrite()) {
            delTargetFile.delete();
        }

        File delTargetOrgFile = new File(AddonsUtil.getAddonsPath()
                + File.separator
                + "org"
                + File.separator
                + "manifest_"
                + uuid
                + "_org.xml");
        checkInsideAddonsPath(AddonsUtil.getAddonsPath(), delTargetOrgFile);
        if (delTargetOrgFile.exists() && delTargetOrgFile.canWrite()) {
            delTargetOrgFile.delete();
        }
    }

    /**
     * Normalizes both paths so that .. segments are resolved before comparing. For example, with
     * base /data/addons and uuid x/../../../y, the org path normalizes to /data/y_org.xml and is
     * rejected. Path.startsWith compares whole name elements, so /data/addons2 does not count as
     * inside /data/addons.
     */
    private static void checkInsideAddonsPath(Path addonsPath, File file) throws IOException {
        Path base = Objects.requireNonNull(addonsPath, "addonsPath dir create Failed..").toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Invalid addon file path: " + file);
        }
    }

    /**
     * Uses the url text of the first auth element as the license key for LicenseUtil; a false
     * result is logged and returned instead of thrown.
     */
    public boolean isAddonValid(Document targetDocument) throws Exception {
        NodeList authNodes = targetDocument.getElementsByTagName("auth");
        Element authElement = ((Element) authNodes.item(0));
        String urlContent = XmlParser.getTagValue("url", authElement);

        boolean isValid = LicenseUtil.isAddonLicenseValid(urlContent);
        if (!isValid) {
            log.error("Register Addons Failed.. Addon license is not valid..");
            return false;
        }
        return true;
    }

    /**
     * Reparses the XML already stored on the AddonInfo, so setXmlContent must be called first.
     * License details are attached only when the license is valid, while the auth flag and
     * register URL are always set; the same object is returned.
     */
    public AddonInfo setAddonAuthInfo(AddonInfo addonInfo) throws Exception {
        Document document = XmlParser.convertStringToDocument(addonInfo.getXmlContent());
        NodeList authNodes = document.getElementsByTagName("auth");
        Element authElement = ((Element) authNodes.item(0));
        String urlContent = XmlParser.getTagValue("url", authElement);
        String registerContent = XmlParser.getTagValue("register", authElement);

        boolean isValid = LicenseUtil.isAddonLicenseValid(urlContent);
        if (isValid) {
            File addonLicenseFile = LicenseUtil.getAddonLicenseFile(urlContent);
            LicenseInfo addonsLicenseInfos = LicenseUtil.getLicenseInfos(addonLicenseFile);
            addonInfo.setLicenseInfo(addonsLicenseInfos);
        }
        addonInfo.setAuth(isValid);
        addonInfo.setAuthRegUrl(registerContent);
        return addonInfo;
    }

    @Override
    public List<String> validateXml(String xmlContent) {
        List<String> errorList = new ArrayList<>();
        try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is rebuilt from the temp file on every call, so schema edits in that file
            // apply to the next validation.
            Schema schema = schemaFactory.newSchema(xsdFile);
            Validator validator = schema.newValidator();
            // block external DTDs and schemas referenced by the validated content
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            // for. custom error handler
            validator.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) {
                    errorList.add("Error: "
                            + e.getMessage()
                            + " (Line: "
                            + e.getLineNumber()
                            + ", Column: "
                            + e.getColumnNumber()
                            + ")");
                }

                @Override
                public void fatalError(SAXParseException e) {
                    errorList.add("Fatal Error: " + e.getMessage());
                }

                @Override
                public void warning(SAXParseException e) {
                    errorList.add("Warning: " + e.getMessage());
                }
            });

            validator.validate(new StreamSource(new StringReader(xmlContent)));
        } catch (SAXException | IOException e) {
            // Exceptions thrown by schema loading or validation are added as one more entry
            // instead of propagating.
            errorList.add("Validation failed: " + e);
        }

        return errorList;
    }

    /**
     * Name comparison is exact and case-sensitive after trimming; author and version are not
     * considered.
     */
    private boolean isDuplicate(String xmlContent) throws ParserConfigurationException, IOException, SAXException {
        AddonInfo targetAddonInfo = getAddonBasicInfo(xmlContent);
        List<String> names = new ArrayList<>();

        for (File xmlFile : AddonsUtil.getXMLOrgFilesFromDir()) {
            AddonInfo addonInfo
                    = getAddonBasicInfo(new String(Files.readAllBytes(Paths.get(xmlFile.getPath())), StandardCharsets.UTF_8));
            names.add(addonInfo.getName());
        }

        return names.contains(targetAddonInfo.getName());
    }

    /**
     * Expects an info element containing name, author and version children; only the first of each
     * is read and its text is trimmed. A missing element ends in an exception from the null node.
     */
    private AddonInfo getAddonBasicInfo(String xmlContent) throws ParserConfigurationException, IOException, SAXException {
        Document targetDoc = XmlParser.convertStringToDocument(xmlContent);
        AddonInfo addonInfo = new AddonInfo();
        Element infoElement = (Element) targetDoc.getElementsByTagName("info").item(0);

        // for. get addon name
        Element nameElement = (Element) infoElement.getElementsByTagName("name").item(0);
        addonInfo.setName(nameElement.getTextContent().trim());

        //for. get author info
        Node authorNode = infoElement.getElementsByTagName("author").item(0);
        addonInfo.setAuthor(authorNode.getTextContent().trim());

        // for. get version info
        Node versionNode = infoElement.getElementsByTagName("version").item(0);
        addonInfo.setVersion(versionNode.getTextContent().trim());
        return addonInfo;
    }

    /* for. Add attributes <name> & <command> & <button> */
    private Document convertDocToResultFormat(Document document, String nameUUID) throws JsonProcessingException {
        String fileName = "manifest_" + nameUUID + ".xml";
        Element infoElement = (Element) document.getElementsByTagName("info").item(0);

        // for. added title attribute at <name>
        Element nameElement = (Element) infoElement.getElementsByTagName("name").item(0);
        // The title embeds the uuid, e.g. manifest_<uuid>.xml, which is one of the two attributes
        // deleteTargetInfo searches for that uuid.
        nameElement.setAttribute("title", fileName);
        log.debug(format,
                "AddonsServiceImpl",
                "convertDocToResultFormat",
                "[" + nameElement.getTextContent().trim() + "] Add title Attribute in <name> tag success... ");

        // for. added url to jsonData value at <command> <button>
        Element urlElement = (Element) infoElement.getElementsByTagName("url").item(0);
        // Buttons are collected from the whole document, not only from inside info.
        NodeList cmdBtnList = document.getElementsByTagName("button");

        for (int i = 0; i < cmdBtnList.getLength(); i++) {
            Element buttonElement = (Element) cmdBtnList.item(i);
            String orgBtnValue = buttonElement.getAttribute("value");
            ObjectMapper mapper = new ObjectMapper();
            // Each value attribute must be a JSON object that maps onto string keys and values.
            // The url key is added or overwritten with the untrimmed info url text, e.g.
            // {"id":"a"} becomes {"id":"a","url":"<url text>"}.
            HashMap<String, String> newBtnValueMap = mapper.readValue(
                    orgBtnValue, new TypeReference<HashMap<String, String>>(){});
            newBtnValueMap.put("url", urlElement.getTextContent());

            String btnResJsonStr = mapper.writeValueAsString(newBtnValueMap);
            buttonElement.setAttribute("value", btnResJsonStr);
        }
        log.debug(format,
                "AddonsServiceImpl",
                "convertDocToResultFormat",
                "[" + urlElement.getTextContent().trim() + "] Add url Attribute in <command> <button> tag success... ");

        // for. modified attributes at commandItem & command
        return updateAttributes(document, nameUUID);
    }

    /**
     * Appends the uuid to every commandItem and command so that names from different addons cannot
     * clash in the shared result file.
     */
    private Document updateAttributes(Document document, String nameUUID) {
        // Elements are gathered into a plain list first, commandItem elements before command
        // elements, and then edited.
        List<Element> targetNodes = Stream.of("commandItem", "command")
                .flatMap(tag -> {
                    NodeList nodeList = document.getElementsByTagName(tag);
                    return IntStream.range(0, nodeList.getLength())
                            .mapToObj(nodeList::item);
                })
                .filter(node -> node instanceof Element)
                .map(node -> (Element) node)
                .collect(Collectors.toList());

        for (Element targetElement : targetNodes) {
            String orgName = targetElement.getAttribute("name");
            // The suffix is applied unconditionally, e.g. name open with uuid u1 becomes open_u1,
            // and an empty name becomes _u1.
            targetElement.setAttribute("name", orgName + "_" + nameUUID);

            String actionCmd = targetElement.getAttribute("actionCommand");
            if (!ObjectUtils.isEmpty(actionCmd)) {
                // An unprefixed value such as save becomes o_save_u1, while a value already
                // starting with o_ is kept as is. This stops a value that has already been
                // prefixed from being wrapped a second time.
                if (!actionCmd.startsWith("o_")) // Check attribute prefix
                    actionCmd = "o_" + actionCmd + "_" + nameUUID;
                targetElement.setAttribute("actionCommand", actionCmd);
            }
        }

        return document;
    }

    /**
     * Loads the shared result XML and removes every element whose title or name attribute contains
     * the uuid, with its surrounding blank text; the caller must save the returned document, and
     * null signals any failure.
     */
    private Document deleteTargetInfo(String uuid) {
        try {
            Document resultDoc = XmlParser.loadXMLDocument(AddonsUtil.getResultXmlFile());
            NodeList allElement = resultDoc.getElementsByTagName("*");

            // The element list is live, so walking from the end keeps unvisited indices valid as
            // nodes are removed. Descendants come later in document order, so they are handled
            // before their ancestor is removed.
            for (int i = allElement.getLength() - 1; i >= 0; i--) {
                Element element = (Element) allElement.item(i);

                String titleAttr = element.getAttribute("title");
                String nameAttr = element.getAttribute("name");
                if (titleAttr.contains(uuid) || nameAttr.contains(uuid)) {
                    Node parent = element.getParentNode();
                    Node previousSibling = element.getPreviousSibling();
                    Node nextSibling = element.getNextSibling();

                    parent.removeChild(element);
                    // Whitespace-only neighbours are removed as well so the saved file does not
                    // keep blank lines where the entry was.
                    if (previousSibling != null
                            && previousSibling.getNodeType() == Node.TEXT_NODE
                            && previousSibling.getTextContent().trim().isEmpty()) {
                        parent.removeChild(previousSibling);
                    }

                    if (nextSibling != null
                            && nextSibling.getNodeType() == Node.TEXT_NODE
                            && nextSibling.getTextContent().trim().isEmpty()) {
                        parent.removeChild(nextSibling);
                    }
                }
            }
            return resultDoc;
        } catch (Exception e) {
            log.error(format, "AddonsServiceImpl", "deleteTargetInfo", e);
            return null;
        }
    }
}
