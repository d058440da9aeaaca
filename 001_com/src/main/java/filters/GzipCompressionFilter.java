/*
 * Compresses HTTP responses with gzip for clients whose Accept-Encoding mentions gzip. For .wasm
 * and .data requests it first tries to stream a ready-made .gz file stored beside the resource on
 * disk. Otherwise, or when that copy fails before the response is committed, it wraps the response
 * in GzipResponseWrapper. The wrapper's getOutputStream or getWriter then decides from the content
 * type whether output goes through GzipServletOutputStream. finishResponse must run after the
 * chain to write the gzip trailer, and two atomic counters shared by all request threads feed the
 * statistics logged on destroy.
 */
package filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GZIP 압축 필터
 * 
 * 주요 기능:
 * - Accept-Encoding 헤더 검사
 * - MIME 타입별 압축 적용
 * - .wasm, .data 파일은 사전 압축된 .gz 파일이 있으면 그대로 서빙
 * - 압축 통계 및 모니터링
 *
 */
public class GzipCompressionFilter implements Filter {
    
    private static final Logger logger = LoggerFactory.getLogger(GzipCompressionFilter.class);
    
    // 기본 설정값
    private static final int DEFAULT_COMPRESSION_MIN_SIZE = 2048; // 2KB
    private static final String GZIP_ENCODING = "gzip";
    
    /**
     * Set once in init and then only read by request threads; entries may carry spaces from the
     * init parameter, which shouldCompress trims when matching.
     */
    private Set<String> compressibleMimeTypes;
    /**
     * Read from the init parameter compressionMinSize, in bytes, and handed to each
     * GzipResponseWrapper.
     */
    private int compressionMinSize;
    
    // 통계 정보
    private final AtomicLong totalRequests = new AtomicLong(0);
    /**
     * Counts requests that passed through the live-compression path without an exception, whether
     * or not the wrapper actually chose to compress.
     */
    private final AtomicLong compressedRequests = new AtomicLong(0);
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // 압축 대상 MIME 타입 설정
        String mimeTypes = filterConfig.getInitParameter("compressibleMimeType");
        if (mimeTypes != null && !mimeTypes.isEmpty()) {
            // Split on commas only, so "text/html, text/css" gives "text/html" and " text/css";
            // the leading space is removed later in shouldCompress.
            compressibleMimeTypes = new HashSet<>(Arrays.asList(mimeTypes.split(",")));
        } else {
            // 기본 압축 대상 MIME 타입
            compressibleMimeTypes = new HashSet<>(Arrays.asList(
                "text/html",
                "text/plain",
                "text/css",
                "text/javascript",
                "application/javascript",
                "application/json",
                "application/xml",
                "text/xml",
                "application/wasm",           // WASM 파일
                "application/octet-stream",   // .data 파일
                "application/x-font-ttf"
            ));
        }
        
        // 최소 압축 크기 설정
        String minSize = filterConfig.getInitParameter("compressionMinSize");
        // A non-numeric value makes parseInt throw NumberFormatException out of init.
        compressionMinSize = (minSize != null) ? Integer.parseInt(minSize) : DEFAULT_COMPRESSION_MIN_SIZE;
        
        // Integer division, so 2048 logs as 2 and 1500 as 1.
        logger.info("GzipCompressionFilter initialized - minSize: {}KB, mimeTypes: {}", 
                compressionMinSize / 1024, compressibleMimeTypes.size());
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        // Counted for every request, including those passed on uncompressed.
        totalRequests.incrementAndGet();
        
        // GZIP 지원 여부 확인
        String acceptEncoding = httpRequest.getHeader("Accept-Encoding");
        // A case-insensitive substring test, so "deflate, GZIP" counts as gzip support.
        if (acceptEncoding == null || !acceptEncoding.toLowerCase().contains("gzip")) {
            // GZIP 미지원 시 일반 처리
            chain.doFilter(request, response);
            return;
        }
        
        // === Pre-compressed file serving ===
        // .wasm, .data 파일에 한해 사전 생성된 .gz 파일을 직접 서빙
        String requestURI = httpRequest.getRequestURI();
        if (requestURI.endsWith(".wasm") || requestURI.endsWith(".data")) {
            // The context path is cut from the URI before mapping to disk; for example, context
            // /app and URI /app/hwpsdk/hwpsdk.wasm look up /hwpsdk/hwpsdk.wasm, with .gz appended
            // below.
            String realPath = httpRequest.getServletContext().getRealPath(
                    requestURI.substring(httpRequest.getContextPath().length()));
            File gzFile = new File(realPath + ".gz");
            if (gzFile.exists()) {
                httpResponse.setHeader("Content-Encoding", GZIP_ENCODING);
                // The type is set from the extension because the stored bytes are sent as they
                // are, without the wrapper or any servlet that would otherwise set it.
                httpResponse.setContentType(
                        requestURI.endsWith(".wasm") ? "application/wasm" : "application/octet-stream");
                httpResponse.setHeader("Vary", "Accept-Encoding");
                // The length is the compressed file's size, which matches the body because no
                // further encoding is applied.
                httpResponse.setContentLengthLong(gzFile.length());
                
                try (InputStream is = new BufferedInputStream(new FileInputStream(gzFile), 65536)) {
                    is.transferTo(httpResponse.getOutputStream());
                    // Returning inside the try still closes the input stream before the filter
                    // exits, and the chain is never called.
                    return;
                } catch (IOException e) {
                    logger.error("Error serving pre-compressed file: " 
                            + gzFile.getAbsolutePath(), e);
                    // 이미 커밋된 응답은 되돌릴 수 없으므로 예외를 전파하고,
                    // 커밋되지 않았으면 응답을 초기화한 뒤 실시간 압축으로 진행
                    if (httpResponse.isCommitted()) {
                        throw e;
                    }
                    // reset also clears the headers set above, including Content-Encoding and
                    // Content-Length, so the live path does not inherit them.
                    httpResponse.reset();
                }
            }
        }
        
        // .gz 파일이 없거나 서빙에 실패한 경우 GZIPOutputStream으로 실시간 압축
        GzipResponseWrapper gzipResponse = new GzipResponseWrapper(
            httpResponse, compressionMinSize, compressibleMimeTypes);
        
        try {
            // Downstream servlets write through the wrapper, which decides for each response
            // whether to compress.
            chain.doFilter(request, gzipResponse);
            compressedRequests.incrementAndGet();
            
            if (logger.isDebugEnabled()) {
                logger.debug("GZIP compression applied for: {}", httpRequest.getRequestURI());
            }
        } catch (Exception e) {
            logger.error("Error during GZIP compression for: {}", 
                    httpRequest.getRequestURI(), e);
            // Rethrown after logging; the finally block still finishes the gzip stream.
            throw e;
        } finally {
            try {
                // Writes the remaining deflated data and the gzip trailer, without which the
                // client gets an incomplete gzip body; a failure here is logged and not rethrown.
                gzipResponse.finishResponse();
            } catch (IOException e) {
                logger.error("Error finishing GZIP response", e);
            }
        }
    }
    
    @Override
    public void destroy() {
        long total = totalRequests.get();
        long compressed = compressedRequests.get();
        // Guards the zero-request case; for example, 30 compressed of 120 total gives 25.0.
        double ratio = total > 0 ? (compressed * 100.0 / total) : 0.0;
        
        logger.info("GzipCompressionFilter destroyed - Statistics: {}/{} requests compressed ({}/100)",
                compressed, total, String.format("%.1f", ratio));
        
        if (compressibleMimeTypes != null) {
            compressibleMimeTypes.clear();
        }
    }
    
    /**
     * GZIP 압축 HttpServletResponse Wrapper
     */
    private static class GzipResponseWrapper extends HttpServletResponseWrapper {
        
        /**
         * Created lazily by getOutputStream or getWriter, and only when shouldCompress holds;
         * while it is null, output goes uncompressed to the wrapped response.
         */
        private GzipServletOutputStream gzipOutputStream;
        /**
         * Set only on the compressed getWriter path, where it encodes text into gzipOutputStream.
         */
        private PrintWriter writer;
        private HttpServletResponse originalResponse;
        private int compressionMinSize;
        private Set<String> compressibleMimeTypes;
        
        public GzipResponseWrapper(HttpServletResponse response, int minSize, Set<String> mimeTypes) {
            super(response);
            this.originalResponse = response;
            this.compressionMinSize = minSize;
            this.compressibleMimeTypes = mimeTypes;
        }
        
        /**
         * Content-Type 검사하여 압축 적용 여부 결정
         */
        private boolean shouldCompress() {
            // The type is read when output is first requested, so a servlet must set it before
            // calling getOutputStream or getWriter for it to take effect.
            String contentType = originalResponse.getContentType();
            if (contentType == null) {
                return true; // Content-Type이 명시되지 않으면 압축 시도
            }
            
            // Substring match ignoring case, so "text/html; charset=UTF-8" matches the entry
            // text/html.
            return compressibleMimeTypes.stream()
                .anyMatch(mimeType -> contentType.toLowerCase().contains(mimeType.toLowerCase().trim()));
        }
        
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // Keeps the servlet rule that one response uses either a writer or a stream, not both.
            if (writer != null) {
                throw new IllegalStateException("getWriter() has already been called");
            }
            
            // The headers go straight onto the wrapped response before the first compressed byte;
            // the stream is created once and reused on later calls.
            if (gzipOutputStream == null && shouldCompress()) {
                originalResponse.setHeader("Content-Encoding", GZIP_ENCODING);
                originalResponse.setHeader("Vary", "Accept-Encoding");
                gzipOutputStream = new GzipServletOutputStream(originalResponse.getOutputStream());
            }
            
            // When compression is off, the wrapped response's own stream is returned.
            return (gzipOutputStream != null) ? gzipOutputStream : originalResponse.getOutputStream();
        }
        
        @Override
        public PrintWriter getWriter() throws IOException {
            if (gzipOutputStream != null) {
                throw new IllegalStateException("getOutputStream() has already been called");
            }
            
            if (writer == null && shouldCompress()) {
                originalResponse.setHeader("Content-Encoding", GZIP_ENCODING);
                originalResponse.setHeader("Vary", "Accept-Encoding");
                gzipOutputStream = new GzipServletOutputStream(originalResponse.getOutputStream());
                writer = new PrintWriter(new OutputStreamWriter(gzipOutputStream, 
                    (getCharacterEncoding() != null) ? getCharacterEncoding() : "UTF-8"));
            }
            
            return (writer != null) ? writer : originalResponse.getWriter();
        }
        
        /**
         * The length setters and the Content-Length header are dropped for every response through
         * the wrapper, whether compressed or not.
         */
        @Override
        public void setContentLength(int len) {
            // GZIP 압축 시 Content-Length는 압축 후 크기를 알 수 없으므로 설정하지 않음
        }
        
        @Override
        public void setContentLengthLong(long len) {
            // GZIP 압축 시 Content-Length는 압축 후 크기를 알 수 없으므로 설정하지 않음
        }
        
        @Override
        public void setHeader(String name, String value) {
            // Compared ignoring case, so "content-length" is dropped too; all other headers pass
            // through.
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.setHeader(name, value);
            }
        }
        
        @Override
        public void addHeader(String name, String value) {
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.addHeader(name, value);
            }
        }
        
        public void finishResponse() throws IOException {
            // Closing the writer also closes gzipOutputStream beneath it and sets its closed flag,
            // so the finish and close below then do nothing.
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            if (gzipOutputStream != null) {
                // finish flushes the deflater and writes the trailer; close then also closes the
                // servlet stream underneath.
                gzipOutputStream.finish();
                gzipOutputStream.close();
            }
        }
    }
    
    /**
     * GZIP 압축 ServletOutputStream Wrapper
     */
    private static class GzipServletOutputStream extends ServletOutputStream {
        
        private GZIPOutputStream gzipStream;
        /**
         * Once true, writes throw IOException, while flush, finish and close do nothing.
         */
        private boolean closed = false;
        
        public GzipServletOutputStream(ServletOutputStream outputStream) throws IOException {
            // Creating the GZIPOutputStream writes the gzip header to the servlet stream at once.
            this.gzipStream = new GZIPOutputStream(outputStream);
        }
        
        @Override
        public void write(int b) throws IOException {
            if (!closed) {
                gzipStream.write(b);
            } else {
                throw new IOException("Stream is closed");
            }
        }
        
        @Override
        public void write(byte[] b) throws IOException {
            if (!closed) {
                gzipStream.write(b);
            } else {
                throw new IOException("Stream is closed");
            }
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!closed) {
                gzipStream.write(b, off, len);
            } else {
                throw new IOException("Stream is closed");
            }
        }
        
        @Override
        public void flush() throws IOException {
            if (!closed) {
                gzipStream.flush();
            }
        }
        
        public void finish() throws IOException {
            if (!closed) {
                gzipStream.finish();
            }
        }
        
        @Override
        public boolean isReady() {
            // Reports ready until closed; setWriteListener refuses async mode, so only blocking
            // writes are supported.
            return !closed;
        }
        
        @Override
        public void setWriteListener(WriteListener writeListener) {
            throw new UnsupportedOperationException("Async IO is not supported");
        }
        
        @Override
        public void close() throws IOException {
            if (!closed) {
                // closed is set only after close returns, so if close throws, a later close tries
                // again.
                gzipStream.close();
                closed = true;
            }
        }
    }
}
