package com.lordedor.hwpsdkweb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the web application as a servlet container does (WebHwpCtrlAppInitializer through
 * Spring's ServletContainerInitializer, StartupInitializer as @WebListener) in embedded Tomcat on
 * 127.0.0.1, and drives every job over HTTP.
 */
class WebHwpCtrlAppTest {

    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final byte[] WASM = "wasm-module ".repeat(500).getBytes(StandardCharsets.UTF_8);
    static Path home;
    static Path conf;
    static Tomcat tomcat;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        home = Path.of(System.getProperty("user.home"));
        FileUtils.deleteDirectory(home.toFile());
        conf = home.resolve(".webhwpctrl_v3/conf/webhwpctrl.properties");
        Files.createDirectories(conf.getParent());
        Files.createDirectories(home.resolve(".webhwpctrl_v3/dictionary"));
        Files.createDirectories(home.resolve("logs"));
        // expiry 0 until started, so the scheduled clean-up that runs at start removes this folder
        Files.writeString(conf, "adminIps=127.0.0.1\nloggingPath=" + home.resolve("logs") + "\ndownloadTokenExpireMinutes=0\n"
                + "allowedLinkHosts=127.0.0.1\n");
        // a folder where the shipped font goes: that copy fails, and the start goes on to pre-compress
        Files.createDirectories(home.resolve(".webhwpctrl_v3/customfont/font/TTF/DefaultFont.ttf/old"));
        Files.createDirectories(home.resolve(".webhwpctrl_v3/files/expired"));

        File webapp = new File("target/it-webapp");
        FileUtils.deleteDirectory(webapp);
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        FileUtils.copyDirectory(new File("target/classes"), new File(webapp, "WEB-INF/classes"));
        Files.writeString(webapp.toPath().resolve("WEB-INF/classes/skin_test.xml"), "<skin/>");
        FileUtils.writeByteArrayToFile(new File(webapp, "hwpsdk/hwpsdk.wasm"), WASM);

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        tomcat.addWebapp("/webhwpctrl", webapp.getAbsolutePath());
        tomcat.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/webhwpctrl";
        for (int i = 0; i < 50 && Files.exists(home.resolve(".webhwpctrl_v3/files/expired")); i++) {
            Thread.sleep(100);
        }
        post("/config/set", "{\"downloadTokenExpireMinutes\":\"30\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)));
    }

    static HttpResponse<byte[]> post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** multipart/form-data with parts given as name, file name (null for a text part), content. */
    static HttpResponse<byte[]> multipart(String path, Object... parts) throws Exception {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 3) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                    + (parts[i + 1] != null ? "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : parts[i + 2].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    static JsonNode json(HttpResponse<byte[]> response) throws Exception {
        return JSON.readTree(response.body());
    }

    /** A raw HTTP request sent from the given loopback address; returns the status line. */
    static String statusFrom(String localAddress, String path) throws Exception {
        URI uri = URI.create(base + path);
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), uri.getPort(), InetAddress.getByName(localAddress), 0)) {
            socket.getOutputStream().write(("GET " + uri.getPath() + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n")[0];
        }
    }

    @Test
    void scheduledCleanupRemovedTheExpiredFolderAtStart() {
        assertFalse(Files.exists(home.resolve(".webhwpctrl_v3/files/expired")));
    }

    @Test
    void trialFilterAnswersGoneWithoutLicence() throws Exception {
        assertEquals(410, get("/hwpsdk/app.js").statusCode());
        assertEquals(410, get("/index.html").statusCode());
        assertEquals(200, get("/version.txt").statusCode());
    }

    @Test
    void encodingFilterReadsUtf8PartsAndCorsAnswersPreflight() throws Exception {
        HttpResponse<byte[]> upload = multipart("/file/upload", "file", "a.txt", "x", "fileName", null, "문서.txt");
        assertEquals("문서.txt", json(upload).get("fileName").asText());
        assertEquals("*", upload.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        HttpResponse<byte[]> preflight = send(HttpRequest.newBuilder(URI.create(base + "/config/set"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, preflight.statusCode());
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
    }

    @Test
    void remoteAddressFilterAdmitsOnlyAdminIps() throws Exception {
        assertTrue(statusFrom("127.0.0.2", "/info").contains(" 403"));
        assertFalse(statusFrom("127.0.0.1", "/info").contains(" 403"));
    }

    @Test
    void gzipAnswersDecodeAndPrecompressedWasmIsServedAsItIs() throws Exception {
        HttpResponse<byte[]> plain = get("/serverProps");
        HttpResponse<byte[]> zipped = send(HttpRequest.newBuilder(URI.create(base + "/serverProps")).header("Accept-Encoding", "gzip"));
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(""));
        assertArrayEquals(plain.body(), new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes());
        assertEquals(50, json(plain).get("maxUploadSize").asInt());

        HttpResponse<byte[]> wasm = send(HttpRequest.newBuilder(URI.create(base + "/hwpsdk/hwpsdk.wasm")).header("Accept-Encoding", "gzip"));
        assertEquals("application/wasm", wasm.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(Files.readAllBytes(Path.of("target/it-webapp/hwpsdk/hwpsdk.wasm.gz")), wasm.body());
        assertArrayEquals(WASM, new GZIPInputStream(new ByteArrayInputStream(wasm.body())).readAllBytes());
    }

    @Test
    void uploadThenDownloadWithTokenAndRefuseForgedOrExpired() throws Exception {
        HttpResponse<byte[]> upload = multipart("/file/upload?fileName=doc.txt", "file", "doc.txt", "hello file");
        assertEquals(200, upload.statusCode());
        String id = json(upload).get("uniqueId").asText();
        String token = upload.headers().firstValue("Webhwpctrl-Auth-Token").orElseThrow();
        String url = "/file/" + id + "/doc.txt?token=";

        HttpResponse<byte[]> download = get(url + token);
        assertEquals(200, download.statusCode());
        assertEquals("hello file", new String(download.body(), StandardCharsets.UTF_8));
        assertEquals(403, get(url + URLEncoder.encode("Zm9yZ2VkLXRva2VuLXZhbHVlLTEyMzQ1Njc4OTA=", "UTF-8")).statusCode());
        assertEquals(403, get("/file/" + id + "/other.txt?token=" + token).statusCode());

        Files.writeString(conf, Files.readString(conf) + "downloadTokenExpireMinutes=0\n");
        assertEquals("true", json(post("/config/set", "{}")).get("result").asText());
        try {
            assertEquals(403, get(url + token).statusCode());
        } finally {
            post("/config/set", "{\"downloadTokenExpireMinutes\":\"30\"}");
        }
    }

    @Test
    void customFontRegisterListDownloadActivateDeleteAndReset() throws Exception {
        assertTrue(Files.exists(home.resolve(".webhwpctrl_v3/customfont/font/TTF/DefaultFont.ttf")));
        String info = "{\"fontname\":\"TestFont\",\"fontFamily\":\"TestFont\",\"fontKey\":\"TestKey\",\"lang\":\"ko\","
                + "\"isActive\":true,\"fontType\":\"TTF\"}";
        HttpResponse<byte[]> register = multipart("/customfont", "fontFile", "test.ttf", "font-bytes", "fontInfo", null, info);
        assertEquals(0, json(register).get("errorCode").asInt());

        assertEquals(2, json(get("/customfont/all")).get("localFont").size());
        assertEquals("font-bytes", new String(get("/customfont/get/testkey/0").body(), StandardCharsets.UTF_8));
        assertEquals(404, get("/customfont/get/testkey/1").statusCode());
        JsonNode found = json(get("/customfont/ko/testfont"));
        assertEquals(0, found.get("errorCode").asInt());
        assertEquals("TestKey", JSON.readTree(found.get("result").asText()).get("fontKey").asText());
        assertEquals(2006, json(get("/customfont/ko/nofont")).get("errorCode").asInt());

        assertTrue(json(post("/customfont/TestFont/activate", "{\"isActive\":false}")).get("result").asBoolean());
        assertEquals(1, json(get("/customfont/all")).get("localFont").size());
        assertEquals(2, json(get("/customfont/admin/all")).get("localFont").size());
        assertFalse(json(get("/customfont/all/downloadinfo")).get("localFont").get(0).has("height"));

        assertTrue(json(send(HttpRequest.newBuilder(URI.create(base + "/customfont/TestFont")).DELETE())).get("result").asBoolean());
        assertFalse(Files.exists(home.resolve(".webhwpctrl_v3/customfont/font/TTF/test.ttf")));
        assertEquals(1, json(get("/customfont/admin/all")).get("localFont").size());

        multipart("/customfont", "fontFile", "other.ttf", "x", "fontInfo", null, info.replace("Test", "Other"));
        assertEquals("true", json(post("/customfont/reset", "")).get("result").asText());
        JsonNode fonts = json(get("/customfont/admin/all")).get("localFont");
        assertEquals(1, fonts.size());
        assertEquals("DefaultFont", fonts.get(0).get("fontname").asText());
    }

    @Test
    void fontDetailForUnknownFontEndsInJsonError() throws Exception {
        HttpResponse<byte[]> response = post("/customfont/detail", "{\"fontname\":\"NoSuchFont\",\"height\":3}");
        assertEquals(500, response.statusCode());
        JsonNode body = json(response);
        assertFalse(body.get("result").asBoolean());
        assertEquals("2000", body.get("errorCode").asText());
        assertTrue(body.get("errorMsg").asText().contains("font info update Failed"));
    }

    @Test
    void configSetThenGet() throws Exception {
        JsonNode result = json(post("/config/set", "{\"maxFontUploadSize\":\"20\",\"tempFileSavePath\":\"~/.webhwpctrl_v3/files/\","
                + "\"fontPath\":\"/srv/fonts/\",\"UsedPresidentType\":\"true\",\"UsedAccessibility\":\"true\"}"));
        assertEquals("true", result.get("result").asText());
        // the admin pushes only the upload sizes: the product flags stay as saved
        post("/config/set", "{\"maxUploadSize\":\"50\",\"maxFontUploadSize\":\"20\"}");
        JsonNode config = json(get("/config"));
        assertEquals(20, config.get("maxFontUploadSize").asInt());
        assertEquals("/srv/fonts/", config.get("fontPath").asText());
        assertEquals("true", config.get("UsedAccessibility").asText());
        assertEquals(home.resolve("logs").toString(), config.get("loggingPath").asText());
        assertTrue(Files.readString(conf).contains("maxFontUploadSize=20"));
        assertTrue(Files.readString(conf).contains("UsedAccessibility=true"));
        HttpResponse<byte[]> props = get("/serverProps");
        assertTrue(props.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("true", json(props).get("UsedPresidentType").asText());
    }

    @Test
    void logFilesListAndDownload() throws Exception {
        JsonNode files = json(get("/log/files")).get("files");
        String log = home.resolve("logs/webhwpctrl.log").toString();
        assertTrue(files.toString().contains(log), files.toString());
        HttpResponse<byte[]> download = get("/log/download?file=" + URLEncoder.encode(log, "UTF-8"));
        assertEquals(200, download.statusCode());
        assertTrue(new String(download.body(), StandardCharsets.UTF_8).contains("loggingPath"));
    }

    @Test
    void licenceSetRefusesNonLicenceAndInfoIsNoContent() throws Exception {
        JsonNode set = json(multipart("/license/set", "licenseFile", "license.dat", "not a licence"));
        assertEquals("false", set.get("result").asText());
        assertEquals("invalid license file", set.get("errorMsg").asText());
        assertEquals(204, get("/license").statusCode());
        assertEquals(404, get("/license/get").statusCode());
        assertEquals("", new String(get("/addonInfo").body(), StandardCharsets.UTF_8));
    }

    @Test
    void urlPassesOnAnImageFromAnotherServer() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
            HttpResponse<byte[]> response = get("/url/img?link=" + URLEncoder.encode(link, "UTF-8"));
            assertEquals(200, response.statusCode());
            assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(png, response.body());
            assertEquals(403, get("/url/img?link=" + URLEncoder.encode(link.replace("127.0.0.1", "localhost"), "UTF-8")).statusCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void spellingTermsAndUpdate() throws Exception {
        HttpResponse<byte[]> terms = get("/spellingterms");
        assertEquals(200, terms.statusCode());
        assertTrue(json(terms).isArray());
        HttpResponse<byte[]> update = get("/updateterms");
        assertEquals(200, update.statusCode());
        assertTrue(Files.exists(home.resolve(".webhwpctrl_v3/dictionary/timestamp.dat")));
        Files.writeString(home.resolve(".webhwpctrl_v3/dictionary/timestamp.dat"), "");
        assertTrue(json(get("/spellingterms")).isArray());
    }

    @Test
    void skinFromWebInfClasses() throws Exception {
        HttpResponse<byte[]> skin = get("/skins?custom=skin_test.xml");
        assertEquals("<skin/>", new String(skin.body(), StandardCharsets.UTF_8));
        assertEquals(0, get("/skins?custom=../web.xml").body().length);
        assertEquals(0, get("/skins?custom=customfont.json").body().length);
    }
}
