package com.galtavo.application.processingoptionupgrade.db;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Copies and deletes database folders. */
public final class FolderCopier {

    /** Derby's lock files, which belong to the process that has the original booted. */
    private static final List<String> LOCK_FILES = List.of("db.lck", "dbex.lck");

    private FolderCopier() {
    }

    /**
     * Copies a folder with everything below it. With skipLockFiles the lock files of a database
     * that may still be open elsewhere are left behind, so the copy boots as a database of its own.
     */
    public static void copy(Path source, Path target, boolean skipLockFiles) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!(skipLockFiles && LOCK_FILES.contains(file.getFileName().toString()))) {
                    Files.copy(file, target.resolve(source.relativize(file).toString()),
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a folder with everything below it; null, a missing folder and failures are ignored. */
    public static void deleteQuietly(Path folder) {
        if (folder == null || !Files.exists(folder)) return;
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignore) {
            // What could not be deleted stays; the caller has nothing to do about it.
        }
    }
}
