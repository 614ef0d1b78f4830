/*
 * Copies user-selected attachments from streaming sources into a private cache on disk, one fresh
 * directory per copy operation. An Operation creates its directory, then prepare copies each
 * Source into its own numbered slot under a sanitized file name, checking cancellation and free
 * space as it goes. cancel may be called from another thread: it raises a shared flag, cancels the
 * active source, closes the active stream and deletes the directory unless prepare is still
 * running, in which case prepare deletes it. removeStale clears leftover operation directories
 * older than a cutoff.
 */
package com.evdero.mobile;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

public final class SelectedFileStore {
    /**
     * At least this much free space (8 MiB) must remain after each chunk is written.
     */
    private static final long DISK_RESERVE_BYTES = 8L * 1024 * 1024;
    private static final int BUFFER_BYTES = 64 * 1024;

    /**
     * name and mime are read once before open; cancel may be called from another thread while that
     * source is being read.
     */
    public interface Source {
        String name() throws IOException;
        String mime() throws IOException;
        InputStream open() throws IOException;

        default void cancel() {
        }
    }

    public static final class Operation implements AutoCloseable {
        private final File directory;
        private final LongSupplier usableSpace;
        private final AtomicBoolean canceled = new AtomicBoolean();
        /**
         * Tells cancel whether prepare is still running and so owns deleting the directory.
         */
        private volatile boolean copying;
        private volatile Closeable currentInput;
        private volatile Source currentSource;

        Operation(File root, LongSupplier usableSpace) throws IOException {
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("无法创建附件缓存");
            }
            // A random UUID name gives each operation its own tree under the canonical root, which
            // removeStale later recognizes by that name form.
            directory = new File(root.getCanonicalFile(), UUID.randomUUID().toString());
            if (!directory.mkdir()) {
                throw new IOException("无法创建附件缓存");
            }
            this.usableSpace = usableSpace == null ? directory::getUsableSpace : usableSpace;
        }

        public Operation(File root) throws IOException {
            this(root, null);
        }

        /**
         * Each source is written to directory/<index>/<safe name>, where index is its position, so
         * equal names never collide: two sources named "a.txt" become 0/a.txt and 1/a.txt. A
         * second call made while one is still copying throws.
         */
        public List<File> prepare(List<Source> sources) throws IOException {
            if (copying) {
                throw new IOException("附件读取任务已经开始");
            }
            copying = true;
            try {
                var files = new ArrayList<File>();
                var buffer = new byte[BUFFER_BYTES];
                for (var source : sources) {
                    checkCanceled();
                    // Published so cancel on another thread can reach the source in use.
                    currentSource = source;
                    var candidate = source.name();
                    checkCanceled();
                    var name = safeName(candidate, source.mime());
                    checkCanceled();
                    var slot = new File(directory, Integer.toString(files.size()));
                    if (!slot.mkdir()) {
                        throw new IOException("无法创建附件缓存");
                    }
                    var target = new File(slot, name);
                    // Both streams are closed even when the copy fails, and the finally block
                    // clears the shared references before the next source.
                    try (var input = source.open(); var output = new FileOutputStream(target)) {
                        if (input == null) {
                            throw new IOException("文件提供程序未返回文件内容");
                        }
                        currentInput = input;
                        checkCanceled();
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            checkCanceled();
                            if (read == 0) {
                                continue;
                            }
                            // Checked before each write: with a full 64 KiB chunk, at least
                            // 8,388,608 + 65,536 = 8,454,144 bytes must be usable.
                            if (usableSpace.getAsLong() < DISK_RESERVE_BYTES + read) {
                                throw new IOException("手机存储空间不足，请清理空间后重试");
                            }
                            output.write(buffer, 0, read);
                        }
                        checkCanceled();
                    } finally {
                        currentInput = null;
                        currentSource = null;
                    }
                    files.add(target);
                }
                checkCanceled();
                copying = false;
                currentInput = null;
                currentSource = null;
                // cancel() leaves cleanup to us while copying is in progress
                if (canceled.get()) {
                    deleteOwnedDirectory();
                }
                return files;
            } catch (Throwable failure) {
                copying = false;
                currentInput = null;
                currentSource = null;
                deleteOwnedDirectory();
                throw failure;
            }
        }

        private void checkCanceled() throws InterruptedIOException {
            // Reads the interrupt status without clearing it.
            if (canceled.get() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("已取消附件读取");
            }
        }

        /**
         * Only raises the flag; prepare notices it at its next check.
         */
        public void requestCancel() {
            canceled.set(true);
        }

        /**
         * Closing the current stream can wake a blocked read so prepare reaches a cancellation
         * check sooner.
         */
        public void cancel() {
            requestCancel();
            var source = currentSource;
            if (source != null) {
                source.cancel();
            }
            var input = currentInput;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (!copying) {
                deleteOwnedDirectory();
            }
        }

        @Override
        public void close() {
            // Closing deletes the copied files, so callers must finish with the returned files
            // before closing.
            cancel();
        }

        private void deleteOwnedDirectory() {
            removeOwnedDirectory(directory);
        }
    }

    /**
     * A child is removed only if its name has the lowercase UUID form used by Operation, it is a
     * directory older than cutoffMillis, and its canonical parent is the root. I/O errors end the
     * sweep silently.
     */
    static void removeStale(File root, long cutoffMillis) {
        try {
            var canon = root.getCanonicalFile();
            var files = canon.listFiles();
            if (files == null) return;
            for (var child : files) {
                if (child.getName().matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                        && child.isDirectory()
                        && child.lastModified() < cutoffMillis
                        && canon.equals(child.getCanonicalFile().getParentFile())) {
                    removeOwnedDirectory(child);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Only regular files inside digit-named slots are deleted; File.delete succeeds only on empty
     * directories, so a slot or directory holding anything else remains.
     */
    private static void removeOwnedDirectory(File directory) {
        var slots = directory.listFiles();
        if (slots != null) {
            for (var slot : slots) {
                if (slot.getName().matches("[0-9]+")) {
                    var files = slot.listFiles();
                    if (files != null) {
                        for (var file : files) {
                            if (file.isFile()) file.delete();
                        }
                    }
                    slot.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * Keeps the last path segment, replaces control and listed characters with underscores, trims,
     * drops trailing dots and appends a MIME extension when no dot remains. For example,
     * "C:\docs\report?.txt" becomes "report_.txt", and "photo" with "image/jpeg" becomes
     * "photo.jpg".
     */
    static String safeName(String candidate, String mime) {
        var source = candidate == null ? "" : candidate.replace('\\', '/');
        var slash = source.lastIndexOf('/');
        var name = source.substring(slash + 1).replaceAll("[\\p{Cntrl}\"<>:|?*]", "_").trim();
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "附件";
        var extension = suffixFor(mime);
        if (!name.contains(".") && !extension.isEmpty()) name += extension;
        // Names within 150 chars and 240 UTF-8 bytes are returned unchanged.
        if (name.length() <= 150 && utf8Bytes(name) <= 240) return name;

        var dot = name.lastIndexOf('.');
        // An extension is kept only when the dot is not the first character and the suffix, dot
        // included, is at most 12 chars.
        var suffix = dot > 0 && name.length() - dot <= 12 ? name.substring(dot) : "";
        var base = suffix.isEmpty() ? name : name.substring(0, dot);
        var result = new StringBuilder();
        int bytes = 0;
        int index = 0;
        int suffixBytes = utf8Bytes(suffix);
        while (index < base.length()) {
            int codePoint = base.codePointAt(index);
            int count = Character.charCount(codePoint);
            // UTF-8 length per code point; a surrogate pair counts as one 4-byte code point.
            int encodedBytes = codePoint < 0x80 ? 1 : codePoint < 0x800
                ? 2 : codePoint < 0x10000 ? 3 : 4;
            // For a base of 200 three-byte CJK characters with ".pdf", the byte budget is 236, so
            // 78 characters (234 bytes) fit and the result has 238 bytes.
            if (bytes + encodedBytes > 240 - suffixBytes
                    || result.length() + count + suffix.length() > 150) {
                break;
            }
            result.appendCodePoint(codePoint);
            bytes += encodedBytes;
            index += count;
        }
        return result + suffix;
    }

    private static int utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String suffixFor(String mime) {
        // Parameters are dropped and case is folded, so "IMAGE/PNG; charset=x" maps to ".png".
        // Unknown or null types yield no extension.
        var mediaType = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return switch (mediaType) {
            case "image/jpeg", "image/jpg" -> ".jpg";
            case "image/png" -> ".png";
            case "image/gif" -> ".gif";
            case "image/webp" -> ".webp";
            case "image/heic" -> ".heic";
            case "image/heif" -> ".heif";
            case "application/pdf" -> ".pdf";
            case "text/plain" -> ".txt";
            case "text/csv" -> ".csv";
            case "text/vcard" -> ".vcf";
            case "audio/mpeg" -> ".mp3";
            case "audio/mp4" -> ".m4a";
            case "audio/wav" -> ".wav";
            case "audio/ogg" -> ".ogg";
            case "video/mp4" -> ".mp4";
            case "video/webm" -> ".webm";
            case "video/quicktime" -> ".mov";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ".docx";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ".pptx";
            default -> "";
        };
    }
}
