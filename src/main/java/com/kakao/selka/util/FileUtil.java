/*
 * Helpers for the local file system and the app's bundled assets: deleting a file or a whole tree,
 * testing that an asset opens, copying an asset file or folder into a directory, making a fresh
 * temporary directory and writing a ByteBuffer to a file. Copying an asset is recursive: copyAsset
 * names the destination after the source's last path segment, copyAssetFiles walks the children,
 * and copyAssetFile streams each leaf file. Most failures are printed and returned as false;
 * createTempDir and writeByteBufferToFile throw IOException to the caller instead.
 */
package com.kakao.selka.util;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtil {

    /**
     * Returns false for a missing path. A directory is emptied first, because File.delete fails on
     * a non-empty directory.
     */
    public static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return deleteDirectory(file);
        }
        return file.delete();
    }

    /**
     * Works depth-first, removing files and subtrees before their parent. Child results are not
     * checked, but if any child remains, the final delete of this directory returns false.
     */
    private static boolean deleteDirectory(File file) {
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectory(f);
            } else {
                f.delete();
            }
        }
        return file.delete();
    }

    /**
     * Returns true when the asset can be opened. The stream is only a probe and is closed in the
     * finally block.
     */
    public static boolean existAsset(AssetManager assetMgr, String path) {
        boolean result = false;
        InputStream istream = null;
        try {
            try {
                istream = assetMgr.open(path);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (istream != null) {
                result = true;
            }
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an empty listing is copied as
     * one file and anything else as a folder. Example: sourcePath "fonts/a.ttf" with destParent
     * "/data/x" writes "/data/x/a.ttf", while sourcePath "fonts" creates "/data/x/fonts" and
     * copies its children into it.
     */
    public static boolean copyAsset(AssetManager assetMgr, String sourcePath, String destParent) {
        boolean result = false;

        try {
            String[] files = assetMgr.list(sourcePath);
            String fileName;
            int index = sourcePath.lastIndexOf(File.separator);
            if (index == -1) {
                fileName = sourcePath;
            } else {
                fileName = sourcePath.substring(index + 1);
            }
            String dest = destParent + File.separator + fileName;

            if (files.length == 0) {
                if (!copyAssetFile(assetMgr, sourcePath, dest)) {
                    return false;
                }
            } else {
                File destPath = new File(dest);
                if (!destPath.exists() && !destPath.mkdirs()) {
                    return false;
                }

                if (!copyAssetFiles(assetMgr, sourcePath, files, dest)) {
                    return false;
                }
            }

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies each child of sourceParent into destParent and recurses into subfolders. It stops at
     * the first failed child and returns false, leaving the files already written in place.
     */
    private static boolean copyAssetFiles(AssetManager assetMgr, String sourceParent, String[] children, String destParent) {
        boolean result = false;

        try {
            for (String fileName : children) {
                String sourcePath = sourceParent + File.separator + fileName;
                String[] files = assetMgr.list(sourcePath);
                String dest = destParent + File.separator + fileName;

                if (files.length == 0) {
                    if (!copyAssetFile(assetMgr, sourcePath, dest)) {
                        return false;
                    }
                } else {
                    File destPath = new File(dest);
                    if (!destPath.exists()) {
                        destPath.mkdir();
                    }
                    if (!copyAssetFiles(assetMgr, sourcePath, files, dest)) {
                        return false;
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Streams one asset into destPath, creating or overwriting the file. result becomes true only
     * after the last write, and a failed flush or close sets it back to false, so bytes that never
     * reached the file count as a failure.
     */
    private static boolean copyAssetFile(AssetManager assetMgr, String sourcePath, String destPath) {
        boolean result = false;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            try {
                bis = new BufferedInputStream(assetMgr.open(sourcePath));
                bos = new BufferedOutputStream(new FileOutputStream(destPath));
                // a zero-length buffer would make read() return 0 forever
                byte[] buff = new byte[Math.max(bis.available(), 1)];

                int len;
                while ((len = bis.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }

                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (bos != null) {
                try {
                    bos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * createTempFile reserves a unique name such as temp123 in dir. The directory is made beside
     * it as temp123.dir, and the placeholder file is then removed.
     */
    public static File createTempDir(File dir) throws IOException {
        File tempFile = File.createTempFile("temp", "", dir);
        File tempDir = new File(tempFile.getAbsolutePath() + ".dir");
        tempDir.mkdirs();
        tempFile.delete();
        return tempDir;
    }

    /**
     * Writes the buffer from index 0 up to its limit whatever its current position, because rewind
     * resets the position. append chooses between adding to the file and replacing its content.
     */
    public static void writeByteBufferToFile(File file, ByteBuffer byteBuffer, boolean append) throws IOException {
        FileChannel channel = null;
        try {
            FileOutputStream stream = new FileOutputStream(file, append);
            channel = stream.getChannel();
            byteBuffer.rewind();
            channel.write(byteBuffer);
            channel.close();
        } finally {
            closeQuietly(channel);
        }
    }

    /**
     * Closes without throwing: a null argument is ignored and IOException is swallowed, which
     * suits finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
