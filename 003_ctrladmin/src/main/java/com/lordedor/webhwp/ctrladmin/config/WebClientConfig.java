/*
 * Defines the two WebClient beans used here: a general client with a 2 MB response buffer and a
 * download client with a 50 MB buffer. Both share one URI factory and one Reactor Netty
 * HttpClient, so they draw on the same connection pool and the same timeouts.
 */
package com.lordedor.webhwp.ctrladmin.config;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.DefaultUriBuilderFactory;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

@Configuration
public class WebClientConfig {

    DefaultUriBuilderFactory factory = new DefaultUriBuilderFactory();
    /**
     * Holds at most 100 connections. When all are busy, up to 50 more requests queue, each waiting
     * at most 45 seconds. Connections left idle for 60 seconds are closed.
     */
    ConnectionProvider connectionProvider = ConnectionProvider.builder("custom")
            .maxConnections(100)
            .pendingAcquireMaxCount(50)
            .pendingAcquireTimeout(Duration.ofSeconds(45))
            .maxIdleTime(Duration.ofSeconds(60))
            .build();

    /**
     * The connect, response, read and write limits are all 30 seconds, so a stalled server fails a
     * blocking call after about 30 seconds.
     */
    HttpClient httpClient = HttpClient.create(connectionProvider)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000)
            .responseTimeout(Duration.ofMillis(30000))
            .doOnConnected(conn ->
                    conn.addHandlerLast(new ReadTimeoutHandler(30000, TimeUnit.MILLISECONDS))
                            .addHandlerLast(new WriteTimeoutHandler(30000, TimeUnit.MILLISECONDS)));

    @Bean
    public WebClient webClient() {
        // VALUES_ONLY encodes only expanded URI variable values and leaves the template text as
        // written; both bean methods set this same mode on the shared factory.
        factory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY);

        return WebClient.builder()
                .uriBuilderFactory(factory)
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(2 * 1024 * 1024)) // 2MB 까지 응답 처리
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }

    @Bean("fileDownloadWebClient")
    public WebClient fileDownloadWebClient() {
        factory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY);

        return WebClient.builder()
                .uriBuilderFactory(factory)
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }
}
