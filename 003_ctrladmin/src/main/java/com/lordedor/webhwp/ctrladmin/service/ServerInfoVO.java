/*
 * Holds one server.list entry: number, name, type, ip, port and description. The line constructors
 * split a comma-separated line into these fields, and joinToOneLine writes them back in the same
 * order, so a parsed entry can be saved again. getServerInfoPath looks for the file in the user's
 * home config, then in /etc, and otherwise copies the bundled classpath default into the home
 * config. The static comparators sort entries by one field.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * Lombok supplies getters and setters, and Jackson skips unknown JSON properties instead of
 * failing.
 */
@Getter
@Setter
@NoArgsConstructor
@Slf4j
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInfoVO {

    private static final String SERVER_LIST = "server.list";

    private String no;
    private String name;
    private String type;
    private String ip;
    private String port;
    private String desc = "";

    /**
     * props is not part of the line format, and joinToOneLine does not write it.
     */
    private Map<String,String> props;


    /**
     * no and name stay null here, so noComp or nameComp throw a NullPointerException when they
     * compare such an entry.
     */
    public ServerInfoVO(String ip, String port, String type) {
        this.type = type;
        this.ip = ip;
        this.port = port;
        this.desc = "";
    }

    public ServerInfoVO(String no, String name, String type, String ip, String port, String desc) {
        this.no = no.trim();
        this.name = name.trim();
        this.type = type.trim();
        this.ip = ip.trim();
        this.port = port.trim();
        this.desc = desc.trim();
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so "1,a,b,c,d," gives six fields and an
     * empty desc. A line with fewer than five fields is rejected, fields after the sixth are
     * dropped, and desc is kept untrimmed.
     */
    public ServerInfoVO(String serverInfo) {
        this.desc = "";
        String[] infos = serverInfo.split(",", -1);
        if (infos.length >= 5) {
            this.no = infos[0].trim();
            this.name = infos[1].trim();
            this.type = infos[2].trim();
            this.ip = infos[3].trim();
            this.port = infos[4].trim();
            if (infos.length>5)
                this.desc = infos[5];
        } else {
            throw new IllegalArgumentException("Invalid server.list line.. : " + serverInfo);
        }
    }

    /**
     * Parses like the one-argument constructor, except that the first field is ignored and
     * defaultNo is used without trimming.
     */
    public ServerInfoVO(String serverInfo, String defaultNo) {
        this.desc = "";
        String[] infos = serverInfo.split(",", -1);
        if (infos.length >= 5) {
            this.no = defaultNo;
            this.name = infos[1].trim();
            this.type = infos[2].trim();
            this.ip = infos[3].trim();
            this.port = infos[4].trim();
            if (infos.length>5)
                this.desc = infos[5];
        } else {
            throw new IllegalArgumentException("Invalid server.list line.. : " + serverInfo);
        }
    }

    public String joinToOneLine() {
        return no + "," + String.join(",", name, type, ip, port, desc);
    }


    /**
     * Returns null if finding or copying the file throws, because the exception is only logged.
     * The copy creates missing home config directories.
     */
    public static Path getServerInfoPath(){
        Path webhwpctrlHomePath = null;

        try {
            String home = System.getProperty("user.home");
            File serverListFile = new File(home, ".webhwpctrl_v3/conf/" + SERVER_LIST);

            if(!serverListFile.exists()){
                serverListFile = new File("/etc/webhwpctrl/conf/", SERVER_LIST);

                if(!serverListFile.exists()){
                    // fall back to the bundled default, copied into the user's config directory
                    ClassPathResource resource = new ClassPathResource(SERVER_LIST);
                    serverListFile = new File(home, ".webhwpctrl_v3/conf/" + SERVER_LIST);
                    FileUtils.copyInputStreamToFile(resource.getInputStream(), serverListFile);
                }

            }

            webhwpctrlHomePath = Paths.get(serverListFile.getPath());

        } catch(Exception e){
            log.info("getServerInfoPath Exception : {}", SERVER_LIST);
        }

        return webhwpctrlHomePath;
    }


    /**
     * Comparisons are lexicographic on strings, so a no of "10" sorts before "9".
     */
    public static Comparator<ServerInfoVO> noComp = Comparator.comparing(ServerInfoVO::getNo);
    public static Comparator<ServerInfoVO> nameComp = Comparator.comparing(ServerInfoVO::getName);
    public static Comparator<ServerInfoVO> typeComp = Comparator.comparing(ServerInfoVO::getType);
    public static Comparator<ServerInfoVO> ipComp = Comparator.comparing(ServerInfoVO::getIp);
    public static Comparator<ServerInfoVO> portComp = Comparator.comparing(ServerInfoVO::getPort);
}
