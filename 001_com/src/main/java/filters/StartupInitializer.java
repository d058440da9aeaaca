/*
 * Runs once at web application startup. It first copies the bundled font directory from the
 * classpath into the user's home directory. It then writes gzip copies of two SDK files next to
 * the originals, which GzipCompressionFilter serves as they are. Both steps log their failures
 * instead of throwing, so startup continues when either one fails.
 */
package filters;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

@WebListener
public class StartupInitializer implements ServletContextListener {
    private static final Logger logger = LoggerFactory.getLogger(StartupInitializer.class);

    // .gz 사전 압축 대상 파일 경로 (webapp 기준 절대 경로)
    private static final String[] PRECOMPRESS_PATHS = {
        "/hwpsdk/hwpsdk.wasm",
        "/hwpsdk/hwpsdk.data"
    };

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // 폰트 디렉토리 복사
        copyFontDirectory();
        // .wasm, .data 파일 pre-compressed GZIP 생성 (.gz가 없거나 오래된 경우)
        preCompressStaticFiles(sce.getServletContext());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    public static void copyFontDirectory() {
        final String USER_HOME = System.getProperty("user.home");

        ClassPathResource resource = new ClassPathResource("font/");

        try {
            // getFile needs the resource to exist as a plain directory on disk; inside a jar it
            // throws an IOException, which the outer catch logs.
            File srcDir = resource.getFile();

            if (!srcDir.exists()) {
                logger.warn("Font classpath resource not found: {}", "font/");
                return;
            }

            Path src = srcDir.toPath();
            Path dest = new File(USER_HOME, ".webhwpctrl_v3/customfont/font/").toPath();

            try (Stream<Path> paths = Files.walk(src)) {
                paths.forEach(sourcePath -> {
                    try {
                        // The walk starts with src itself, whose relative path is empty, so the
                        // first target is dest and the tree is rebuilt beneath it.
                        Path targetPath = dest.resolve(src.relativize(sourcePath));

                        if (Files.isDirectory(sourcePath)) {
                            if (!Files.exists(targetPath)) {
                                Files.createDirectories(targetPath);
                            }
                        } else {
                            boolean exists = Files.exists(targetPath);
                            long srcSize = Files.size(sourcePath);
                            long dstSize = exists ? Files.size(targetPath) : 0;

                            // Files are compared by size only: a missing target or a size
                            // difference triggers a copy, and a target of the same size is kept.
                            if (!exists || srcSize != dstSize) {
                                Files.copy(
                                        sourcePath,
                                        targetPath,
                                        StandardCopyOption.REPLACE_EXISTING
                                );
                            }
                        }

                    } catch (IOException e) {
                        // A file that cannot be copied is logged and the walk goes on.
                        logger.error("Font file copy failed: {}", sourcePath, e);
                    }
                });
            }

            // Logged even when some files failed inside the walk.
            logger.info("Font directory copied to: {}", dest);

        } catch (IOException e) {
            logger.error("Font directory copy failed: {}", e.getMessage(), e);
        }
    }

    /**
     * .wasm, .data 파일에 대해 .gz 사전 압축 파일이 없거나 원본보다 오래되었으면 런타임에 생성한다.
     * 
     * 최신 .gz 파일이 이미 있으면 그대로 사용한다.
     */
    private void preCompressStaticFiles(ServletContext servletContext) {
        for (String path : PRECOMPRESS_PATHS) {
            // getRealPath returns null when the application is not unpacked to disk.
            String realPath = servletContext.getRealPath(path);

            if (realPath == null) {
                logger.warn("getRealPath returned null for: {} (unexploded WAR?)", path);
                continue;
            }

            File sourceFile = new File(realPath);
            File gzFile = new File(realPath + ".gz");

            if (!sourceFile.exists()) {
                logger.warn("Source file not found: {}", realPath);
                continue;
            }

            // .gz가 이미 존재하고 원본보다 최신이면 건너뜀
            if (gzFile.exists() && gzFile.lastModified() >= sourceFile.lastModified()) {
                logger.info("Pre-compressed file up-to-date: {} ({} KB)", path, gzFile.length() / 1024);
                continue;
            }

            // 임시 파일에 먼저 압축 후 rename (부분 쓰기 방지)
            File tmpFile = new File(realPath + ".gz.tmp");
            // The anonymous subclass sets the inherited Deflater to its highest level before any
            // data is written; leaving the try closes both streams, which completes the gzip data
            // before the rename.
            try (InputStream is = new BufferedInputStream(new FileInputStream(sourceFile), 65536);
                 GZIPOutputStream gzos = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile), 65536)) {
                     { def.setLevel(Deflater.BEST_COMPRESSION); }
                 }) {
                is.transferTo(gzos);
            } catch (IOException e) {
                logger.error("Failed to pre-compress: {}", path, e);
                // The partly written temp file is removed, and any existing .gz is left as it was.
                tmpFile.delete();
                continue;
            }

            // renameTo may not replace an existing file on every platform, so on failure the old
            // .gz is deleted and the rename is tried once more.
            if (!tmpFile.renameTo(gzFile)) {
                gzFile.delete();
                tmpFile.renameTo(gzFile);
            }

            // Sizes are whole kilobytes by integer division.
            logger.info("Pre-compressed: {} ({} KB -> {} KB)",
                    path, sourceFile.length() / 1024, gzFile.length() / 1024);
        }
    }
}
