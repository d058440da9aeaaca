/*
 * Small static helpers around the standard Java XML APIs. They parse a string or a file into a DOM
 * Document, write a Document to a file as UTF-8 and read the text of the first matching tag. Each
 * parse builds a new DocumentBuilder from a default factory. The string and save helpers log
 * failures and return null or false, while loadXMLDocument passes its exceptions on to the caller.
 */
package com.lordedor.webhwpctrl.util.common;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Slf4j
public class XmlParser {
    private static final String format = "[{}] [{}] [{}]";

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * XML 문자열을 Document 로 변환한다. XML 이 아니면 null 을 리턴한다.
     */
    public static Document convertStringToDocument(String xmlContent) {
        try {
            // Any failure, including input that is not XML, is caught below and turned into null,
            // so callers must check for null.
            return newDocumentBuilder().parse(new InputSource(new StringReader(xmlContent)));
        } catch (Exception e) {
            log.error(format, "common-utils", "convertStringToDocument", e);
            return null;
        }
    }

    public static Document loadXMLDocument(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder().parse(xmlFile);
    }

    /**
     * Document 를 파일로 저장한다. 상위 폴더가 없으면 만든다.
     * @return 성공 시 true, 실패 시 false
     */
    public static boolean saveXMLDocument(Document document, File xmlFile) {
        try {
            // Going through the absolute path means a bare name such as "a.xml" still has a parent
            // folder instead of null.
            File parent = xmlFile.getAbsoluteFile().getParentFile();
            // mkdirs can also fail when another process creates the folder at the same moment;
            // either way the method returns false without writing.
            if (!parent.exists() && !parent.mkdirs()) {
                return false;
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(xmlFile));
            return true;
        } catch (Exception e) {
            log.error(format, "common-utils", "saveXMLDocument", e);
            return false;
        }
    }

    /**
     * parent 아래 첫 번째 tag 요소의 텍스트. 없으면 null.
     */
    public static String getTagValue(String tag, Element parent) {
        // Searches every descendant in document order, not only direct children, so a nested tag
        // of the same name can match.
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        // getTextContent joins the text of all descendants of the found element.
        return nodes.item(0).getTextContent();
    }
}
