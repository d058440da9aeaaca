package com.lordedor.webhwp.ctrladmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The admin started on a random loopback port, managing the real 001 web application (the
 * exploded WAR that the reactor built) running in embedded Tomcat on 127.0.0.1. Both share
 * user.home, as on one host.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.address=127.0.0.1")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebhwpctrlAdminApplicationTest {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final Tomcat CTRL = startCtrl();
    static final String CTRL_PORT = String.valueOf(CTRL.getConnector().getLocalPort());

    @LocalServerPort
    int port;

    @Autowired
    TestRestTemplate rest;

    static Tomcat startCtrl() {
        try {
            FileUtils.deleteDirectory(HOME.toFile());
            Path conf = HOME.resolve(".webhwpctrl_v3/conf/webhwpctrl.properties");
            Files.createDirectories(conf.getParent());
            Files.createDirectories(HOME.resolve("logs001"));
            Files.writeString(conf, "adminIps=127.0.0.1\nloggingPath=" + HOME.resolve("logs001") + "\n");
            // the cleaner's cron job, read at start, runs every second
            Path adminConf = Files.copy(Path.of("src/main/resources/webhwpctrl_admin.properties"), conf.resolveSibling("webhwpctrl_admin.properties"));
            Files.writeString(adminConf, "\ncleanerCron=* * * * * *\n", StandardOpenOption.APPEND);
            // a blank line in the server list: not valid until test 1 removes it
            Files.writeString(conf.resolveSibling("server.list"), "\n");

            File war = new File("../001_com/target/webhwpctrl");
            assertTrue(war.isDirectory(), "run the reactor build (mvn verify): 001_com's WAR is needed");
            File webapp = new File("target/ctrl-webapp");
            FileUtils.deleteDirectory(webapp);
            FileUtils.copyDirectory(war, webapp);

            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/ctrl-tomcat").getAbsolutePath());
            Connector connector = new Connector();
            connector.setPort(0);
            connector.setProperty("address", "127.0.0.1");
            tomcat.setConnector(connector);
            // The WAR brings its own libraries: from this JVM's class path it sees only the container.
            tomcat.addWebapp("/webhwpctrl", webapp.getAbsolutePath()).setParentClassLoader(new ClassLoader(ClassLoader.getPlatformClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    for (String container : new String[] { "jakarta.", "org.apache.catalina.", "org.apache.tomcat.", "org.apache.juli.", "org.apache.coyote.", "org.apache.naming." }) {
                        if (name.startsWith(container)) {
                            return Tomcat.class.getClassLoader().loadClass(name);
                        }
                    }
                    throw new ClassNotFoundException(name);
                }
            });
            tomcat.start();
            return tomcat;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stopCtrl() throws Exception {
        CTRL.stop();
        CTRL.destroy();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    JsonNode get(String path) throws Exception {
        return JSON.readTree(rest.getForObject(url(path), String.class));
    }

    JsonNode post(String path, Object body) throws Exception {
        return JSON.readTree(rest.postForObject(url(path), body, String.class));
    }

    JsonNode delete(String path) throws Exception {
        return JSON.readTree(rest.exchange(url(path), HttpMethod.DELETE, null, String.class).getBody());
    }

    JsonNode multipart(String path, MultiValueMap<String, Object> parts) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return JSON.readTree(rest.postForObject(url(path), new HttpEntity<>(parts, headers), String.class));
    }

    static HttpEntity<ByteArrayResource> file(String name, String content) {
        return new HttpEntity<>(new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
    }

    static HttpEntity<Object> json(Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    Map<String, String> server(String name, String serverPort) {
        return Map.of("name", name, "type", "webhwpctrl", "ip", "http://127.0.0.1", "port", serverPort);
    }

    JsonNode ctrlServer() throws Exception {
        return post("/api/manage/servers/webhwpctrl", Map.of()).at("/value/list/0");
    }

    String ctrlConf() throws Exception {
        return Files.readString(HOME.resolve(".webhwpctrl_v3/conf/webhwpctrl.properties"));
    }

    @Test
    @Order(1)
    void registerListHealthCheckAndDeleteServers() throws Exception {
        assertEquals(4997, post("/api/manage/servers/all", Map.of()).get("resultCode").asInt());
        Files.writeString(HOME.resolve(".webhwpctrl_v3/conf/server.list"), "");
        JsonNode registered = post("/api/manage/server", List.of(server("ctrl", CTRL_PORT)));
        assertEquals(0, registered.get("resultCode").asInt());
        assertFalse(registered.has("customfontMismatch"));
        assertEquals(7989, post("/api/manage/server", List.of(server("ctrl", "1"))).get("resultCode").asInt());
        assertEquals(7996, post("/api/manage/server", List.of(server("other", CTRL_PORT))).get("resultCode").asInt());
        post("/api/manage/server", List.of(server("b-second", "2"), server("a-third", "3")));

        JsonNode page = post("/api/manage/servers/all", Map.of("orderColumn", "name", "orderDir", "desc", "rowsPerPage", 2, "page", 0)).get("value");
        assertEquals(3, page.at("/pagination/totalCnt").asInt());
        assertEquals(2, page.get("list").size());
        assertEquals("ctrl", page.at("/list/0/name").asText());
        assertEquals("b-second", page.at("/list/1/name").asText());
        assertEquals("ctrl", post("/api/manage/servers/all", Map.of("orderColumn", "name", "rowsPerPage", 2, "page", 1)).at("/value/list/0/name").asText());

        JsonNode health = get("/api/manage/healthcheck/all").get("value");
        assertTrue(health.get("1").asBoolean());
        assertFalse(health.get("2").asBoolean());
        assertEquals(0, post("/api/manage/healthcheck", ctrlServer()).get("resultCode").asInt());

        assertEquals(0, delete("/api/manage/server/2").get("resultCode").asInt());
        assertEquals(0, delete("/api/manage/server/3").get("resultCode").asInt());
        assertEquals(1, post("/api/manage/servers/all", Map.of()).at("/value/pagination/totalCnt").asInt());
        assertTrue(new String(rest.getForObject(url("/api/manage/download/sample"), byte[].class), StandardCharsets.UTF_8).startsWith("번호"));
        MultiValueMap<String, Object> batch = new LinkedMultiValueMap<>();
        batch.add("batchFile", file("server.list", "번호,이름,유형,IP,포트,설명\n7,s7,webhwpctrl,http://127.0.0.1,8007,desc\n"));
        JsonNode parsed = multipart("/api/manage/upload", batch).get("value");
        assertEquals(1, parsed.size());
        assertEquals("s7", parsed.at("/0/name").asText());
        assertEquals("8007", parsed.at("/0/port").asText());
    }

    @Test
    @Order(2)
    void adminPageAndIpInterceptor() throws Exception {
        for (String path : new String[] { "/", "/manage/servers", "/license", "/setting", "/setting/admin" }) {
            ResponseEntity<String> page = rest.getForEntity(url(path), String.class);
            assertEquals(200, page.getStatusCode().value(), path);
            assertTrue(page.getBody().contains("WebHwpCtrl Admin"));
        }
        HttpHeaders forwarded = new HttpHeaders();
        forwarded.set("X-Forwarded-For", "10.20.30.40");
        assertEquals(403, rest.exchange(url("/api/manage/admin"), HttpMethod.GET, new HttpEntity<>(forwarded), String.class).getStatusCode().value());
        assertEquals(403, rest.exchange(url("/api/addons/u1"), HttpMethod.DELETE, new HttpEntity<>(forwarded), String.class).getStatusCode().value());
        JsonNode check = JSON.readTree(rest.exchange(url("/api/manage/admin/checkip"), HttpMethod.GET, new HttpEntity<>(forwarded), String.class).getBody());
        assertFalse(check.get("checkIP").asBoolean());
        assertTrue(get("/api/manage/admin/checkip").get("checkIP").asBoolean());
    }

    @Test
    @Order(3)
    void adminSettingsAreSavedAndPushedToTheServer() throws Exception {
        Map<String, Object> settings = Map.of("adminIps", "127.0.0.1,0:0:0:0:0:0:0:1", "maxUploadSize", 40, "maxFontUploadSize", 30, "downloadTokenExpireMinutes", 25);
        assertEquals(0, post("/api/manage/admin", settings).get("resultCode").asInt());
        assertEquals(40, get("/api/manage/admin").at("/value/maxUploadSize").asInt());
        String conf = ctrlConf();
        assertTrue(conf.contains("maxUploadSize=40") && conf.contains("maxFontUploadSize=30") && conf.contains("downloadTokenExpireMinutes=25"), conf);
    }

    @Test
    @Order(4)
    void cleanerSettingsSavedReadBackAndRunAtOnce() throws Exception {
        Path first = Files.createDirectories(HOME.resolve("clean/first"));
        Path second = Files.createDirectories(HOME.resolve("clean/second"));
        long old = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        Path oldFirst = Files.writeString(first.resolve("old.tmp"), "x");
        oldFirst.toFile().setLastModified(old);
        Path newFirst = Files.writeString(first.resolve("new.tmp"), "x");

        Map<String, Object> settings = Map.of("cleanerCron", "0 10 0 * * *", "defaultRemoveAfterDay", "5",
                "useFileCleanerScheduler", true, "useInitExecutor", true, "coreDumpPathMapList", List.of(),
                "tempFilePathMapList", List.of(Map.of("path", first.toString(), "dayAfter", "d1")));
        assertEquals(0, post("/api/manage/scheduler", settings).get("resultCode").asInt());
        assertFalse(Files.exists(oldFirst));
        assertTrue(Files.exists(newFirst));

        Path oldSecond = Files.writeString(second.resolve("old.tmp"), "x");
        oldSecond.toFile().setLastModified(old);
        Map<String, Object> moved = new java.util.HashMap<>(settings);
        moved.put("tempFilePathMapList", List.of(Map.of("path", second.toString(), "dayAfter", "d1")));
        assertEquals(0, post("/api/manage/scheduler", moved).get("resultCode").asInt());
        assertFalse(Files.exists(oldSecond));

        // the cron job cleans the saved paths
        Files.writeString(oldFirst, "x");
        oldFirst.toFile().setLastModified(old);
        Files.writeString(oldSecond, "x");
        oldSecond.toFile().setLastModified(old);
        for (int i = 0; i < 50 && Files.exists(oldSecond); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(oldSecond));
        assertTrue(Files.exists(oldFirst), "a path taken out of the settings is no longer cleaned");

        JsonNode saved = get("/api/manage/scheduler").get("value");
        assertEquals(1, saved.get("tempFilePathMapList").size());
        assertEquals(second.toString(), saved.at("/tempFilePathMapList/0/path").asText());
        assertEquals("d1", saved.at("/tempFilePathMapList/0/dayAfter").asText());
    }

    @Test
    @Order(5)
    void configGetSetAndSetAllWithSyncFailures() throws Exception {
        JsonNode ctrl = ctrlServer();
        JsonNode config = get("/api/config/" + ctrl.get("no").asText()).get("value");
        assertEquals(home("logs001"), config.get("loggingPath").asText());
        assertEquals(30, config.get("maxFontUploadSize").asInt());

        Map<String, Object> one = JSON.convertValue(ctrl, Map.class);
        one.put("props", Map.of("tempFileSavePath", "~/.webhwpctrl_v3/files2/"));
        assertEquals("true", post("/api/config", one).get("result").asText());
        assertTrue(ctrlConf().contains("files2"));

        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        post("/api/manage/server", List.of(server("dead", String.valueOf(deadPort))));
        String deadNo = post("/api/manage/servers/all", Map.of("orderColumn", "name")).at("/value/list/1/no").asText();
        JsonNode all = post("/api/config/all/webhwpctrl", json("{\"tempFileSavePath\":\"~/.webhwpctrl_v3/files/\"}"));
        assertEquals(5997, all.get("resultCode").asInt());
        assertEquals("dead", all.get("value").asText());
        assertTrue(ctrlConf().contains("tempFileSavePath=~/.webhwpctrl_v3/files/"));

        assertTrue(get("/api/sync/status").at("/value/" + deadNo).asBoolean());
        assertEquals("CONFIG", get("/api/sync/failures/" + deadNo).at("/value/0/targetKey").asText());
        assertEquals(1898, post("/api/sync/retry/" + deadNo, null).get("resultCode").asInt());
        assertEquals(1, get("/api/sync/failures/" + deadNo).get("value").size());
        delete("/api/sync/clear/" + deadNo);
        assertEquals(0, get("/api/sync/failures/" + deadNo).get("value").size());
        delete("/api/manage/server/" + deadNo);
        delete("/api/sync/clear");
        assertEquals(0, get("/api/sync/status").get("value").size());
    }

    static String home(String name) {
        return HOME.resolve(name).toString();
    }

    @Test
    @Order(6)
    void customFontsRegisterListActivateSyncDeleteAndReset() throws Exception {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("fontFile", file("added.ttf", "added-font"));
        parts.add("fontInfo", json(Map.of("fontname", "Added", "fontFamily", "Added", "fontKey", "addedkey", "lang", "ko", "isActive", true)));
        assertEquals(0, multipart("/api/customfont", parts).get("resultCode").asInt());
        assertTrue(Files.exists(HOME.resolve(".webhwpctrl_v3/customfont/font/TTF/added.ttf")));
        assertTrue(Files.exists(HOME.resolve(".webhwpctrl_v3/admin/font/TTF/DefaultFont.ttf")));

        JsonNode list = post("/api/customfont/all", Map.of("orderColumn", "fontname", "orderDir", "asc", "rowsPerPage", 10)).get("value");
        assertEquals(2, list.at("/pagination/totalCnt").asInt());
        assertEquals("Added", list.at("/list/0/font/fontname").asText());
        assertTrue(list.at("/list/0/status").asBoolean());
        assertEquals("Added", get("/api/customfont/ko/Added").at("/value/fontname").asText());

        assertEquals(0, post("/api/customfont/Added/activate", Map.of("isActive", false)).get("resultCode").asInt());
        assertFalse(JSON.readTree(rest.getForObject("http://127.0.0.1:" + CTRL_PORT + "/webhwpctrl/customfont/all", String.class))
                .get("localFont").toString().contains("addedkey"));

        rest.delete("http://127.0.0.1:" + CTRL_PORT + "/webhwpctrl/customfont/Added");
        assertFalse(post("/api/customfont/all", Map.of("orderColumn", "fontname")).at("/value/list/0/status").asBoolean());
        assertEquals(0, post("/api/customfont/Added/sync", null).get("resultCode").asInt());
        assertTrue(post("/api/customfont/all", Map.of("orderColumn", "fontname")).at("/value/list/0/status").asBoolean());
        assertEquals("added-font", Files.readString(HOME.resolve(".webhwpctrl_v3/customfont/font/TTF/added.ttf")));
        assertEquals(0, post("/api/customfont/sync/all", null).get("resultCode").asInt());

        assertEquals(0, delete("/api/customfont/Added/Added/ko/added.ttf").get("resultCode").asInt());
        assertEquals(1, post("/api/customfont/all", Map.of("orderColumn", "fontname")).at("/value/pagination/totalCnt").asInt());

        parts.set("fontFile", file("again.ttf", "again"));
        parts.set("fontInfo", json(Map.of("fontname", "Again", "fontFamily", "Again", "fontKey", "againkey", "lang", "ko", "isActive", true)));
        multipart("/api/customfont", parts);
        assertEquals(0, post("/api/customfont/reset", null).get("resultCode").asInt());
        JsonNode reset = post("/api/customfont/all", Map.of("orderColumn", "fontname")).get("value");
        assertEquals(1, reset.at("/pagination/totalCnt").asInt());
        assertEquals("DefaultFont", reset.at("/list/0/font/fontname").asText());
        assertFalse(Files.exists(HOME.resolve(".webhwpctrl_v3/customfont/font/TTF/again.ttf")));
    }

    @Test
    @Order(7)
    void licenceStatusWithoutLicenceAndRegisterOfNonLicenceRefused() throws Exception {
        JsonNode status = post("/api/license/status", ctrlServer());
        assertEquals(6999, status.get("resultCode").asInt());
        assertNull(status.get("value").textValue());

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("licenseFile", file("license.dat", "not a licence"));
        parts.add("serverInfoVO", json(ctrlServer()));
        JsonNode one = multipart("/api/license/register", parts);
        assertEquals(6999, one.get("resultCode").asInt());
        assertEquals("invalid license file", one.get("messageId").asText());

        parts.remove("serverInfoVO");
        JsonNode all = multipart("/api/license/register", parts);
        assertEquals("ctrl", all.get("value").asText());
        assertFalse(Files.exists(HOME.resolve(".webhwpctrl_v3/license/license.dat")));
    }

    @Test
    @Order(8)
    void logFilesListedAndDownloadedAsZip() throws Exception {
        JsonNode files = post("/api/log/files", ctrlServer()).at("/value/files");
        String log = home("logs001/webhwpctrl.log");
        assertTrue(files.toString().contains(log), files.toString());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        byte[] zip = rest.postForObject(url("/api/log/download/files"),
                new HttpEntity<>(Map.of("serverInfo", ctrlServer(), "filePaths", List.of(log)), headers), byte[].class);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("webhwpctrl.log", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("loggingPath"));
        }
    }

    static final String MANIFEST = "<addon><info><name>Sample</name><author>me</author><version>%s</version>"
            + "<url>http://127.0.0.1/sample</url></info><auth><url>http://127.0.0.1:%s/none</url><register>r</register></auth>"
            + "<panel><item/></panel><commands><command name=\"open\" actionCommand=\"open\"><button value='{\"icon\":\"a\"}'/></command></commands></addon>";

    @Test
    @Order(9)
    void addonsRefusedBySchemaAndLicenceThenStoredManifestListedUpdatedAndDeleted() throws Exception {
        HttpHeaders xml = new HttpHeaders();
        xml.setContentType(MediaType.APPLICATION_XML);
        JsonNode bad = JSON.readTree(rest.postForObject(url("/api/addons"), new HttpEntity<>("<addon><info/></addon>", xml), String.class));
        assertEquals(2885, bad.get("resultCode").asInt());
        String manifest = String.format(MANIFEST, "1.0", CTRL_PORT);
        JsonNode unlicensed = JSON.readTree(rest.postForObject(url("/api/addons"), new HttpEntity<>(manifest, xml), String.class));
        assertEquals(2886, unlicensed.get("resultCode").asInt());

        Path stored = HOME.resolve(".webhwpctrl_v3/addons/org/manifest_u1_org.xml");
        Files.createDirectories(stored.getParent());
        Files.writeString(stored, manifest);
        Files.writeString(HOME.resolve(".webhwpctrl_v3/addons/manifest_u1.xml"), manifest);
        JsonNode list = post("/api/addons/all", Map.of("orderColumn", "name", "rowsPerPage", 10));
        assertEquals("u1", list.at("/value/0/uuid").asText());
        assertFalse(list.at("/value/0/auth").asBoolean());
        assertEquals(0, post("/api/addons/all", Map.of("page", 1, "rowsPerPage", 1)).get("value").size());
        assertEquals("Sample", get("/api/addons/u1").at("/value/name").asText());

        Map<String, Object> update = Map.of("uuid", "u1", "xmlContent", String.format(MANIFEST, "2.0", CTRL_PORT));
        assertEquals(0, JSON.readTree(rest.exchange(url("/api/addons"), HttpMethod.PATCH, json(update), String.class).getBody()).get("resultCode").asInt());
        assertEquals("2.0", get("/api/addons/u1").at("/value/version").asText());
        assertTrue(Files.readString(HOME.resolve(".webhwpctrl_v3/addons/manifest_u1.xml")).contains("open_u1"));

        assertEquals(0, delete("/api/addons/u1").get("resultCode").asInt());
        assertFalse(Files.exists(stored) || Files.exists(HOME.resolve(".webhwpctrl_v3/addons/manifest_u1.xml")));
        assertEquals(0, post("/api/addons/all", Map.of()).get("value").size());
    }
}
