package com.lordedor.webhwpctrl.util.common;

import com.lordedor.webhwpctrl.util.conf.ServerConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Slf4j
public class AddonsUtil {
    private static final String format = "[{}] [{}] [{}]";
    private static volatile Path addonsPath;

    public static Path getAddonsPath() throws IOException {
        if (addonsPath == null) {
            synchronized (AddonsUtil.class) {
                if (addonsPath == null) {
                    try {
                        // 1. 설정 파일에서 경로 가져오기
                        String configPath = ServerConfigLoader.getAddonsPath();
                        File addonsDir;

                        // 2. 설정 파일에 경로가 있으면 해당 경로를, 없으면 기본 홈 경로를 사용
                        if (configPath != null && !configPath.isEmpty()) {
                            addonsDir = new File(configPath);
                        } else {
                            // 기본 경로를 user.home/.webhwpctrl_v3/addons/ 로 설정
                            addonsDir = new File(System.getProperty("user.home"), ".webhwpctrl_v3/addons/");
                        }

                        // 3. 해당 디렉토리가 존재하지 않으면 생성
                        if (!addonsDir.exists()) {
                            Files.createDirectories(addonsDir.toPath());
                        }

                        addonsPath = addonsDir.toPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
        return addonsPath;
    }

    private static List<File> getXmlList() throws IOException {
        List<File> xmlFiles = new ArrayList<>();
        File addonsDir = getAddonsPath().toFile();

        // addons 디렉토리의 .xml 파일만 조회
        File[] files = addonsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    xmlFiles.add(file);
                }
            }
        }
        return xmlFiles;
    }

    public static List<File> getXMLOrgFilesFromDir() throws IOException {
        List<File> xmlFiles = new ArrayList<>();
        File orgDir = new File(getAddonsPath() + File.separator + "org");

        if (orgDir.isDirectory()) {
            File[] files = orgDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        xmlFiles.add(file);
                    }
                }
            }
        }

        return xmlFiles;
    }

    public static File getBaseXmlFile() throws IOException {
        String baseFileName = "baseXml.xml";

        InputStream is = AddonsUtil.class.getResourceAsStream("/"+baseFileName);
        if (is == null) {
            log.error("getBaseXmlFile failed.. {} file can not found..", baseFileName);
            throw new IOException("baseXml.xml file is missing");
        }

        File baseXml = File.createTempFile("base", "xml");

        FileUtils.copyInputStreamToFile(is, baseXml);

        return baseXml;
    }

    public static File getResultXmlFile() throws IOException {
        File resultXmlFile = new File(getAddonsPath() + File.separator + "result" + File.separator + "Result.xml");
        // 존재하지 않으면 복사
        if (!resultXmlFile.exists()) {
            FileUtils.moveFile(Objects.requireNonNull(getBaseXmlFile()), resultXmlFile);
        }
        return resultXmlFile;
    }

    public static File getValidResultXml() {
        try {
            // 2. Result XML 파일 생성 및 병합
            boolean isMerged = mergeAddonsXml();
            if (!isMerged) {
                return null; // 병합 실패 시, 결과 파일을 생성하지 않음
            }

            // 3. Result XML 파일 반환
            File resultXmlFile = getResultXmlFile();

            // 3-1). 병합된 Result XML 파일에서 첫 번째 <info> 태그 내 <name> 태그들의 auth 속성 확인
            boolean hasNameWithAuthTrue = false;
            Document resultDoc = XmlParser.loadXMLDocument(resultXmlFile);

            // root element 가져오기
            Element root = resultDoc.getDocumentElement();

            // <info> 태그 찾기
            NodeList infoNodes = root.getElementsByTagName("info");
            if (infoNodes.getLength() > 0) {
                Element infoElement = (Element) infoNodes.item(0);  // 첫 번째 <info> 태그

                // <info> 태그 내의 <name> 태그 찾기
                NodeList nameNodes = infoElement.getElementsByTagName("name");

                // auth 속성이 true인 <name> 태그가 하나라도 있는지 확인
                for (int i = 0; i < nameNodes.getLength(); i++) {
                    Element name = (Element) nameNodes.item(i);
                    // auth 속성 확인 (true인 경우)
                    if ("true".equals(name.getAttribute("auth"))) {
                        hasNameWithAuthTrue = true;
                        break;
                    }
                }
            }

            // 3-2). auth 속성이 true인 name 태그가 없다면 null 반환
            if (!hasNameWithAuthTrue) {
                return null;
            }

            return resultXmlFile;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // 입출력 및 XML 파싱 예외 처리
            log.error(format, "common-utils", "getValidResultXml", e);
            return null;
        }

    }

    /**
     *
     * @return 성공 시 true, 실패 시 false
     */
    public static boolean mergeAddonsXml() {
        try {
            // Result XML 생성
            // 1. BaseXML 로드
            File baseXmlFile = Objects.requireNonNull(AddonsUtil.getBaseXmlFile());
            Document baseXmlDoc = XmlParser.loadXMLDocument(baseXmlFile);
            baseXmlFile.delete();
            //new info > name 태그 추가.
            Node resultInfoNode = baseXmlDoc.getElementsByTagName("info").item(0);
            //두 번째 <panel> 태그에 붙일거임
            Node resultPanelNode = baseXmlDoc.getElementsByTagName("panel").item(1);
            Node resultCommandsNode = baseXmlDoc.getElementsByTagName("commands").item(0);

            // 2. 각 XML 파일의 <auth> 태그 확인 및 <info>, <panel>, <commands> 태그의 각 자식 태그 결과 문서에 복사
            for (File xmlFile : getXmlList()) {
                // 2-1). 각 XML 파일 로드
                Document sourceDoc = XmlParser.loadXMLDocument(xmlFile);
                boolean isValid = false;
                // 2-2). <auth> 태그 확인
                NodeList authNodes = sourceDoc.getElementsByTagName("auth");
                if (authNodes.getLength() > 0) {
                    Element authElement = (Element) authNodes.item(0);
                    String urlContent = XmlParser.getTagValue("url", authElement);
                    if (urlContent != null) {
                        // 유효성 검사
                        isValid = LicenseUtil.isAddonLicenseValid(urlContent);
                    }
                } else {
                    log.error(format, "common-utils", "mergeAddonsXml", "Need <auth> tag with <url>..");
                }

                // 2-3). 복사할 name 태그에 auth 속성 추가
                Element nameTag = (Element) sourceDoc.getElementsByTagName("name").item(0);
                if (nameTag == null) {
                    log.error(format, "common-utils", "mergeAddonsXml", "Need <name> tag.. : " + xmlFile.getName());
                    continue;
                }
                nameTag.setAttribute("auth", String.valueOf(isValid));

                //2-4). name 태그 붙여넣기
                Node importedNameNode = baseXmlDoc.importNode(nameTag, true);  // 자식 포함 복사
                resultInfoNode.appendChild(importedNameNode);

                // 인증 성공 시 <panel>, <commands>에 config 데이터 복사
                if (isValid) {
                    // 2-6). 유효성 검증에 성공하면 모든 config 태그를 결과 문서로 복사
                    NodeList configNodeList = sourceDoc.getElementsByTagName("panel").item(0).getChildNodes();
                    for (int i = 0; i < configNodeList.getLength(); i++) {
                        Node copiedNode = baseXmlDoc.importNode(configNodeList.item(i), true);  // 자식 포함 복사
                        resultPanelNode.appendChild(copiedNode);
                    }
                    // 2-7). 유효성 검증에 성공하면 모든 commands 태그를 결과 문서로 복사
                    NodeList commandNodeList = sourceDoc.getElementsByTagName("commands").item(0).getChildNodes();
                    for (int i = 0; i < commandNodeList.getLength(); i++) {
                        Node copiedNode = baseXmlDoc.importNode(commandNodeList.item(i), true);  // 자식 포함 복사
                        resultCommandsNode.appendChild(copiedNode);
                    }
                }
            }

            // 4. 병합된 결과를 다시 Result XML 파일로 저장
            XmlParser.saveXMLDocument(baseXmlDoc, AddonsUtil.getResultXmlFile());
            return true;
        } catch (Exception e) {
            log.error(format, "common-utils", "mergeAddonsXml", e);
            return false;
        }
    }
}
