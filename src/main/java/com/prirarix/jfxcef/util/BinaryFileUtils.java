/*
 * Extracts the native files bundled under /jfxcef on the classpath into a versioned directory on
 * disk. unZip resolves that directory from a system property and the JVM architecture. If a
 * binary.mark file already exists there, unZip does nothing. Otherwise it reads the file names
 * from binary-list.txt and copies each resource in list order. The first failing copy is logged
 * and ends the loop, and files copied before it stay on disk.
 */
package com.prirarix.jfxcef.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(BinaryFileUtils.class);

    private BinaryFileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The skip depends only on binary.mark. This class creates that file only by copying it when
     * binary-list.txt names it, so a run that stops before that copy is repeated in full on the
     * next call.
     */
    public static void unZip(String version) {
        File binDir = getBinDir(version);
        if (binaryFileUnZipped(binDir)) {
            return;
        }

        List<String> filePathList = getBinaryFileList();

        for (String filePath : filePathList) {
            try {
                copy("/jfxcef", filePath, binDir);
            } catch (Exception exp) {
                LOGGER.error("释放文件异常", exp);
                break;
            }
        }
    }

    /**
     * Uses jfxcef.library.path, or "./bin" when it is unset or empty. Example: version "1.0" with
     * os.arch "amd64" gives ./bin/jfxcef-1.0/win64. Only an os.arch of exactly "x86" selects
     * win32.
     */
    private static File getBinDir(String version) {
        String libraryPath = System.getProperty("jfxcef.library.path");
        if (libraryPath == null || libraryPath.isEmpty()) {
            libraryPath = "./bin";
        }

        String arch = System.getProperty("os.arch");
        File binDir;
        if ("x86".equals(arch)) {
            binDir = new File(libraryPath, "/jfxcef-" + version + "/win32");
        } else {
            binDir = new File(libraryPath, "/jfxcef-" + version + "/win64");
        }
        return binDir;
    }

    private static boolean isOsgiEnvironment() {
        // True whenever the osgi.os property is set, whatever its value.
        String osgi = System.getProperty("osgi.os");
        return osgi != null;
    }

    /**
     * filePath carries a leading slash, so prefix + filePath is an absolute classpath name such as
     * "/jfxcef/x/a.dll". The target keeps the same relative subdirectories under targetDir, and an
     * existing file there is overwritten.
     */
    private static void copy(String prefix, String filePath, File targetDir) throws IOException {
        File targetFile = new File(targetDir, filePath);
        LOGGER.info("释放文件：{}" , targetFile);
        // Copies in 50 KB chunks.
        byte[] buffer = new byte[1024 * 50];
        // Creates any missing parent directories first, because FileOutputStream does not create
        // them.
        targetFile.getParentFile().mkdirs();
        try (InputStream is = BinaryFileUtils.class.getResourceAsStream(prefix + filePath);
             BufferedInputStream bis = new BufferedInputStream(is);
             FileOutputStream fos = new FileOutputStream(targetFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos);) {
            int bytesRead = 0;
            while ((bytesRead = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
        }
    }

    private static boolean binaryFileUnZipped(File targetDir) {
        //判断binary.mark是否存在来判断是否重复执行
        File markFile = new File(targetDir, "binary.mark");
        return markFile.exists();
    }

    private static boolean binaryPatchFileUnZipped(File targetDir) {
        // Same check as binaryFileUnZipped, but for the binary-patch.mark file.
        File markFile = new File(targetDir, "binary-patch.mark");
        return markFile.exists();
    }

    /**
     * Skips lines that start with "#" and lines that are blank after trimming. Each kept line is
     * prefixed with "/", so "x/a.dll" becomes "/x/a.dll", and is otherwise kept untrimmed. The
     * list is read in the platform default charset. Any failure, including a missing list
     * resource, becomes an IllegalStateException.
     */
    private static List<String> getBinaryFileList() {
        List<String> filePathList = new ArrayList<>();
        try (InputStream is = BinaryFileUtils.class.getResourceAsStream("/jfxcef/binary-list.txt");
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr);) {
            String line = "";
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#") && line.trim().length() > 0) {
                    filePathList.add("/" + line);
                }
            }
        } catch (Exception e) {
        	throw new IllegalStateException("读取binary-list.txt文件失败");
        }
        return filePathList;

    }

    private static List<String> getBinaryPatchFileList() {
        // A fixed list of six entries, each with the leading slash that copy expects.
        List<String> filePathList = new ArrayList<>();
        filePathList.add("/jfxcef.dll");
        filePathList.add("/jfxcef-sub.exe");
        filePathList.add("/msvcp140.dll");
        filePathList.add("/vccorlib140.dll");
        filePathList.add("/vcruntime140.dll");
        filePathList.add("/binary-patch.mark");
        return filePathList;
    }

}
