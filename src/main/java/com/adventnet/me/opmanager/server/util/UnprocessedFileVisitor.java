package com.adventnet.me.opmanager.server.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Counts the unprocessed archive files of a region directory: the daily files (names holding
 * "daily") modified after dailyData, and the hourly ones after hourlyData.
 */
public class UnprocessedFileVisitor extends SimpleFileVisitor<Path> {

    /**
     * Both cutoffs are epoch milliseconds, compared with the last-modified time.
     */
    private final long dailyData;
    private final long hourlyData;
    private long count = 0;

    public UnprocessedFileVisitor(long dailyData, long hourlyData) {
        this.dailyData = dailyData;
        this.hourlyData = hourlyData;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        long modified = attrs.lastModifiedTime().toMillis();
        // Only the file name is tested, without regard to case, so a "daily" directory does not
        // make its files daily.
        boolean daily = file.getFileName().toString().toLowerCase().contains("daily");
        // A file modified exactly at the cutoff counts.
        if (modified >= (daily ? dailyData : hourlyData)) {
            count++;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // Files that cannot be read are skipped, not counted, and the walk goes on.
        return FileVisitResult.CONTINUE;
    }

    public long getCount() {
        return count;
    }
}
