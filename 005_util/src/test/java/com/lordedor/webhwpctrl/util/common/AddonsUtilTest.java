/*
 * Checks how AddonsUtil handles an addon whose licence check fails. A local HTTP server on a free
 * port answers the manifest's auth URL with text that is not a licence. The manifest is written
 * into the real addons folder, and the merged result must then mark the addon unauthorised, drop
 * its panel items and commands, and give no valid result XML.
 */
package com.lordedor.webhwpctrl.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AddonsUtilTest {

    @Test
    void addonWithoutValidLicenceIsListedUnauthorisedAndWithoutItsPanels() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the auth
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", exchange -> {
            byte[] body = "not a licence".getBytes(StandardCharsets.UTF_8);
            // A fixed body length is declared before writing, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String manifest = "<addon><info><name>Sample</name><author>me</author><version>1</version>"
                    + "<url>http://127.0.0.1/sample</url></info>"
                    + "<auth><url>http://127.0.0.1:" + server.getAddress().getPort() + "/license</url><register>r</register></auth>"
                    + "<panel><item id=\"p1\"/></panel><commands><command name=\"c1\"/></commands></addon>";
            File addonsDir = AddonsUtil.getAddonsPath().toFile();
            Files.write(new File(addonsDir, "manifest_test.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));

            assertTrue(AddonsUtil.mergeAddonsXml());
            Document result = XmlParser.loadXMLDocument(AddonsUtil.getResultXmlFile());
            Element name = (Element) result.getElementsByTagName("name").item(0);
            assertEquals("Sample", name.getTextContent());
            // The merged name element carries auth="false" because the reply from /license is not
            // accepted as a licence.
            assertEquals("false", name.getAttribute("auth"));
            assertEquals(0, result.getElementsByTagName("item").getLength());
            assertEquals(0, result.getElementsByTagName("command").getLength());

            assertNull(AddonsUtil.getValidResultXml());
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }
}
