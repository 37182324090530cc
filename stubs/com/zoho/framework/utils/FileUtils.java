/* Stand-in for the framework's FileUtils: reading a properties file, deleting and copying directory trees (java.nio). */
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Deletes the directory with everything in it; true when it no longer exists. */
    public static boolean deleteDir(File dir) throws IOException {
        if (!dir.exists()) {
            return true;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths) {
            Files.deleteIfExists(p);
        }
        return !dir.exists();
    }

    /** Copies the directory tree into the destination, replacing files of the same name. */
    public static void copyDirectory(File source, File destination) throws IOException {
        Path src = source.toPath();
        Path dst = destination.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(src)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path p : paths) {
            Path target = dst.resolve(src.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
