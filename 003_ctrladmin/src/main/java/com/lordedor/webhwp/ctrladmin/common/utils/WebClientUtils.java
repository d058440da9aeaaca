/*
 * Sends this admin app's requests to remote servers described by ServerInfoVO and blocks for each
 * reply, so callers get plain values. Each call first builds its base URL through
 * getUrlWithProtocolCheck. When the stored ip has no scheme, that method probes https and then
 * http through connTest and writes the chosen prefix back into the same ServerInfoVO, so later
 * calls skip the probe. The blocking helpers catch every failure and return createDefaultObject's
 * fallback. fetchFontInfo instead returns an unsubscribed Mono.
 */
package com.lordedor.webhwp.ctrladmin.common.utils;

import com.lordedor.webhwp.ctrladmin.common.ResultCode;
import com.lordedor.webhwp.ctrladmin.config.WebClientConfig;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoVO;
import com.lordedor.webhwp.ctrladmin.service.CustomFontInfoWrapper;
import com.lordedor.webhwp.ctrladmin.service.ResponseVO;
import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Component
@Slf4j
public class WebClientUtils {
    private final WebClientConfig webClientConfig;
    private final WebClient fileDownloadWebClient;

    private static final String format = "[{}] [{}] [{}]";


    public WebClientUtils(WebClientConfig webClientConfig,
                          @Qualifier("fileDownloadWebClient") WebClient fileDownloadWebClient) {
        this.webClientConfig = webClientConfig;
        this.fileDownloadWebClient = fileDownloadWebClient;
    }

    /**
     * Sends requestBody as JSON and waits for the reply converted to responseType; a reply with no
     * body yields null.
     */
    public <T, R> R sendRequest(final ServerInfoVO serverInfoVO, HttpMethod method, String requestUri, T requestBody, Class<R> responseType) {
        try {
            final String url = this.getUrlWithProtocolCheck(serverInfoVO);
            final String fullUrl = UriComponentsBuilder.fromHttpUrl(url + requestUri).toUriString();

            WebClient.RequestBodySpec request = webClientConfig.webClient().method(method)
                    .uri(fullUrl);

            // A non-2xx reply becomes a RuntimeException carrying the status and the reply text,
            // or "Unknown error" if the reply is empty; block() rethrows it into the catch below.
            return request.contentType(MediaType.APPLICATION_JSON)
                    .body(BodyInserters.fromValue(requestBody))
                    .retrieve()
                    .onStatus(status -> !status.is2xxSuccessful(), clientResponse ->
                            clientResponse.bodyToMono(String.class)
                                    .defaultIfEmpty("Unknown error")
                                    .flatMap(errorBody -> Mono.error(new RuntimeException("HTTP Error : " + clientResponse.statusCode() + " - " + errorBody)))
                    )
                    .bodyToMono(responseType)
                    .block();
        } catch (Exception e) {
            log.error(format, "WebClientUtils", "sendRequest", e);
            // A ResponseVO caller gets a failure object coded SERVER_CONNECT; any other type gets
            // null, so callers must check for null.
            return createDefaultObject(responseType);
        }
    }

    /**
     * Same flow as the overload above for calls without a body; the JSON content type is still
     * set.
     */
    public <R> R sendRequest(final ServerInfoVO serverInfoVO, HttpMethod method, String requestUri, Class<R> responseType) {
        try {
            final String url = this.getUrlWithProtocolCheck(serverInfoVO);
            final String fullUrl = UriComponentsBuilder.fromHttpUrl(url + requestUri).toUriString();

            WebClient.RequestBodySpec request = webClientConfig.webClient().method(method)
                    .uri(fullUrl);

            return request.contentType(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .onStatus(status -> !status.is2xxSuccessful(), clientResponse ->
                            clientResponse.bodyToMono(String.class)
                                    .defaultIfEmpty("Unknown error")
                                    .flatMap(errorBody -> Mono.error(new RuntimeException("HTTP Error : " + clientResponse.statusCode() + " - " + errorBody)))
                    )
                    .bodyToMono(responseType)
                    .block();
        } catch (Exception e) {
            log.error(format, "WebClientUtils", "sendRequest", e);
            return createDefaultObject(responseType);
        }
    }

    /**
     * Uses the 50 MB-buffer client because font files can exceed the general client's 2 MB limit.
     * An empty reply and a failure both map to Optional.empty, so only the warn log shows which
     * one happened; it records the message, not the stack trace.
     */
    public Optional<byte[]> downloadFontFile(ServerInfoVO serverInfoVO, String fontKey, int index) {
        try {
            String url = getUrlWithProtocolCheck(serverInfoVO);
            String fullUrl = UriComponentsBuilder
                    .fromHttpUrl(url + "/customfont/get/" + fontKey + "/" + index)
                    .toUriString();

            byte[] bytes = fileDownloadWebClient.get()
                    .uri(fullUrl)
                    .retrieve()
                    .onStatus(status -> !status.is2xxSuccessful(), clientResponse ->
                            clientResponse.bodyToMono(String.class)
                                    .defaultIfEmpty("Unknown error")
                                    .flatMap(errorBody -> Mono.error(new RuntimeException("HTTP Error: " + clientResponse.statusCode() + " - " + errorBody)))
                    )
                    .bodyToMono(byte[].class)
                    .block();

            if (bytes != null && bytes.length > 0) {
                return Optional.of(bytes);
            } else {
                return Optional.empty();
            }
        } catch (Exception e) {
            log.warn(format, "WebClientUtils", "downloadFontFile",
                    "fontKey=" + fontKey + " index=" + index + " server=" +
                            serverInfoVO.getIp() + ":" + serverInfoVO.getPort() +
                            " failed: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Nothing is sent until the caller subscribes, but the protocol probe runs now, so a failed
     * probe throws directly to the caller. With no onStatus handler, 4xx and 5xx replies reach the
     * Mono as WebClientResponseException.
     */
    public Mono<List<CustomFontInfoVO>> fetchFontInfo(ServerInfoVO serverInfoVO) {
        String url = getUrlWithProtocolCheck(serverInfoVO);
        String fullUrl = url + "/customfont/admin/all";

        return webClientConfig.webClient()
                .get()
                .uri(fullUrl)
                .retrieve()
                .bodyToMono(CustomFontInfoWrapper.class)
                .map(CustomFontInfoWrapper::getLocalFont);
    }

    /**
     * Multipart version of sendRequest, with the same error-to-fallback path.
     */
    public <R> R sendMultipartRequest(final ServerInfoVO serverInfoVO,
                                      HttpMethod method,
                                      String requestUri,
                                      MultiValueMap<String, HttpEntity<?>> multipartData,
                                      Class<R> responseType) {
        try {
            final String url = this.getUrlWithProtocolCheck(serverInfoVO);
            final String fullUrl = UriComponentsBuilder.fromHttpUrl(url + requestUri).toUriString();

            WebClient.RequestBodySpec request = webClientConfig.webClient()
                    .method(method)
                    .uri(fullUrl);

            return request.contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(BodyInserters.fromMultipartData(multipartData))
                    .retrieve()
                    .onStatus(status -> !status.is2xxSuccessful(), clientResponse ->
                            clientResponse.bodyToMono(String.class)
                                    .defaultIfEmpty("Unknown error")
                                    .flatMap(errorBody -> Mono.error(new RuntimeException("HTTP Error : " + clientResponse.statusCode() + " - " + errorBody)))
                    )
                    .bodyToMono(responseType)
                    .block();
        } catch (Exception e) {
            log.error(format, "WebClientUtils", "sendMultipartRequest", e);
            return createDefaultObject(responseType);
        }
    }

    private <R> R createDefaultObject(Class<R> resType) {
        if (resType == ResponseVO.class) {
            return (R) new ResponseVO("false", ResultCode.SERVER_CONNECT.getCode(), ResultCode.SERVER_CONNECT.getMessage());
        }
        return null;
    }

    /**
     * Sends a GET to {ip}:{port}/{type}/config with one-second timeouts and returns the raw status
     * code. The ip must already carry a scheme; without one, new URL throws MalformedURLException,
     * which is an IOException and so ends as 408.
     */
    public int connTest(ServerInfoVO serverInfoVO) {

        String fullUrl = serverInfoVO.getIp() + ":" + serverInfoVO.getPort() + "/" + serverInfoVO.getType() + "/config";

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod(HttpMethod.GET.toString());

            conn.connect();
            //getResponseCode() 메서드는 conn.getInputStream/conn.connect() 메서드 수행 후에 작동한다
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            return responseCode;
        } catch (IOException e) {
            // unreachable server is reported as a timeout
        }
        return HttpStatus.REQUEST_TIMEOUT.value();
    }

    private String getUrlWithProtocolCheck(ServerInfoVO serverInfoVO) {
        final String url = serverInfoVO.getIp() + ":" + serverInfoVO.getPort() + "/" + serverInfoVO.getType();
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            String detectedProtocol = "";
            List<String> protocols = Arrays.asList("https://", "http://");
            final String orgIp = serverInfoVO.getIp();

            for (String protocol : protocols) {
                // Overwrites ip on the caller's object for each attempt, so after the loop it
                // holds the last prefix tried, even if both attempts fail.
                serverInfoVO.setIp(protocol + orgIp);
                int res = connTest(serverInfoVO);
                if (res == HttpStatus.OK.value()) {
                    detectedProtocol = protocol;
                    break;
                } else {
                    // "unknown" remains only if http, the last protocol, also fails; an https
                    // failure followed by an http 200 replaces it.
                    detectedProtocol = "unknown";
                }
            }
            if (detectedProtocol.equals("unknown")) {
                throw new UnsupportedOperationException("Detect Protocol Error : ");
            }
            // url was built from the original ip, so prepending detectedProtocol gives the same
            // string that the now-prefixed ip builds.
            FileRWUtils.saveToFileWithUpdate(serverInfoVO);
            return detectedProtocol + url;
        }

        return url;
    }
}
