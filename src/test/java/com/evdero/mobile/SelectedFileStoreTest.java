/*
 * Tests SelectedFileStore on the plain JVM, without Robolectric: name cleaning, the per-operation
 * copy folder, stopping on low space or on cancel, and the sweep of old folders. All files go
 * under a JUnit TemporaryFolder, so what remains on disk can be checked exactly.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectedFileStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SelectedFileStore.Source source(String name, InputStream body) {
        return new SelectedFileStore.Source() {
            @Override public String name() {
                return name;
            }

            @Override public String mime() {
                return "text/plain";
            }

            // The same stream is returned on every open, so a source can be read through only
            // once.
            @Override public InputStream open() {
                return body;
            }
        };
    }

    private static SelectedFileStore.Source source(String name, String text) {
        return source(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void safeNameCases() {
        // Only the part after the last backslash is kept, and ? becomes _.
        assertEquals("report_.txt", SelectedFileStore.safeName("C:\\docs\\report?.txt", null));
        assertEquals("photo.jpg", SelectedFileStore.safeName("photo", "image/jpeg"));
        // Spaces and trailing dots are trimmed, and the MIME type matches regardless of case and
        // of parameters after ;.
        assertEquals("scan.png", SelectedFileStore.safeName(" scan... ", "IMAGE/PNG; x=1"));
        // Nothing usable is left, so the fallback name 附件 is used, and an unknown type adds no
        // extension.
        assertEquals("附件", SelectedFileStore.safeName("a/..", "application/x-unknown"));
        assertEquals("附件.pdf", SelectedFileStore.safeName(null, "application/pdf"));
        // The result is 82 characters, far below the 150 of the ASCII case, so character count is
        // not the only limit; in UTF-8 it is 238 bytes. The extension survives the cut.
        String cut = SelectedFileStore.safeName("报".repeat(200) + ".pdf", null);
        assertEquals("报".repeat(78) + ".pdf", cut);
        assertEquals(150, SelectedFileStore.safeName("a".repeat(300) + ".docx", null).length());
    }

    @Test
    public void equalNamesAreKeptApart() throws IOException {
        SelectedFileStore.Operation operation = new SelectedFileStore.Operation(folder.getRoot());
        // Sources with the same name go into subfolders 0 and 1 by position, so neither overwrites
        // the other.
        List<File> files = operation.prepare(List.of(source("a.txt", "一"), source("a.txt", "二")));
        assertEquals("0", files.get(0).getParentFile().getName());
        assertEquals("1", files.get(1).getParentFile().getName());
        assertEquals("二", Files.readString(files.get(1).toPath()));
        File directory = files.get(0).getParentFile().getParentFile();
        operation.close();
        assertFalse(directory.exists());
    }

    @Test
    public void copyStopsAtTheDiskReserveAndOnCancel() throws IOException {
        SelectedFileStore.Operation full = new SelectedFileStore.Operation(folder.getRoot(),
                () -> 8L * 1024 * 1024 + 3);
        try {
            full.prepare(List.of(source("big.txt", "四个字节")));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("存储空间不足"));
        }
        SelectedFileStore.Operation cancelled = new SelectedFileStore.Operation(folder.getRoot());
        InputStream cancelling = new ByteArrayInputStream(new byte[10]) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                cancelled.cancel();
                return super.read(buffer, offset, length);
            }
        };
        try {
            cancelled.prepare(List.of(source("a.txt", cancelling)));
            fail();
        } catch (InterruptedIOException expected) {
            // Cancelled while copying.
        }
        // Neither failed prepare left anything behind, even though neither operation was closed.
        assertArrayEquals(new String[0], folder.getRoot().list());
    }

    @Test
    public void removeStaleSweepsOnlyOldOperationFolders() throws IOException {
        File old = folder.newFolder(UUID.randomUUID().toString());
        File fresh = folder.newFolder(UUID.randomUUID().toString());
        File foreign = folder.newFolder("keep");
        assertTrue(old.setLastModified(1000) && foreign.setLastModified(1000));

        // The cutoff is 24 hours ago. old is removed, fresh is too new to be removed, and keep
        // stays despite its age because its name is not a UUID.
        SelectedFileStore.removeStale(folder.getRoot(),
                System.currentTimeMillis() - 24L * 60 * 60 * 1000);

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(foreign.exists());
    }
}
