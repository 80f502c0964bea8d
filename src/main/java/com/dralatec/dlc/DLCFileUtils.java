/*
 * Static helpers that resolve every path against the app's internal files directory, taken from
 * DralatecApp's context, and list, copy, delete or resolve files there. Listing and deletion walk
 * directory trees by calling themselves with the child name appended, so results cover the whole
 * tree. copyFiles mirrors a directory tree, creating missing directories, and streams each regular
 * file through copyStream, which applies the overwrite flag. The non-private methods are
 * synchronized on the class, so only one runs at a time across threads, and recursive calls
 * re-enter the same lock.
 */
package com.dralatec.dlc;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DLCFileUtils {

    /**
     * Lists all files under the internal storage relative path.
     *
     * @param relativePath path to list containing files (path is relative to the internal storage root dir).
     * @return recursive list of paths relative to the internal storage root dir
     */
    synchronized static List<String> listRelativeFiles(String relativePath) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();

        File dirFile = new File(internalStorage, relativePath);
        List<String> paths = new ArrayList<String>();

        // listFiles returns null when the path is missing or not a directory, which yields an
        // empty list rather than an error.
        File[] files = dirFile.listFiles();
        if (files == null) {
            return paths;
        }

        for (File file: files) {
            if (file.isDirectory()) {
                // Paths are joined with "/", so listing "dlc" where "dlc/a/x.png" exists returns
                // "dlc/a/x.png".
                paths.addAll(listRelativeFiles(relativePath + "/" + file.getName()));
            } else {
                paths.add(relativePath + "/" + file.getName());
            }
        }

        return paths;
    }

    synchronized static void copyFiles(String fromPath, String toPath, boolean overwrite) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();
        File sourceFile = new File(internalStorage, fromPath);

        // A missing source is skipped without any error or log.
        if (!sourceFile.exists()) {
            return;
        }

        File destFile = new File(internalStorage, toPath);

        try {
            if (sourceFile.isDirectory()) {
                if (!destFile.exists()) {
                    boolean creationResult = destFile.mkdir();
                    // mkdir also returns false if the directory appeared meanwhile, so only a
                    // still-missing directory counts as failure; mkdir creates the last level
                    // only, so the parent must already exist.
                    if (!creationResult && !destFile.exists()) {
                        DralatecUtils.LogError("DRALATEC DLCUtils", "(copyOnFS) Unable to create directory"
                                + destFile.getAbsolutePath());
                        return;
                    }
                }
                String [] files = sourceFile.list();

                for (int i=0 ; i<files.length ; ++i) {
                    copyFiles(fromPath + File.separator + files[i], toPath + File.separator + files[i], overwrite);
                }
            } else {
                // copyStream takes over this stream and closes it on every path.
                InputStream in = new FileInputStream(sourceFile);

                copyStream(in, destFile, overwrite);
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions such as IOException as they are, without wrapping them.
            throw sneakyThrow(t);
        }
    }

    private static void copyStream(InputStream in, File dstFile, boolean overwrite) throws IOException {
        // An existing destination is left untouched when overwrite is false, but the input is
        // still closed.
        if (dstFile.exists() && !overwrite) {
            in.close();
            return;
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when the copy throws.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    public synchronized static boolean deleteFile(String path) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();
        File file = new File(internalStorage, path);

        if (!file.exists()) {
            // A missing file counts as already deleted.
            return true;
        }

        // On a directory, delete succeeds only if it is empty.
        return file.delete();
    }

    public synchronized static boolean deleteRecursively(String path) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();
        File file = new File(internalStorage, path);

        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()){
            // Children go first because a directory must be empty to delete; the first failure
            // stops the walk, leaving already-deleted children gone.
            for (File child : file.listFiles()) {
                boolean deleted = deleteRecursively(path + File.separator + child.getName());
                if (!deleted) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    /**
     * Lists all files under the internal storage relative path.
     *
     * @param relativePath path to list containing files (path is relative to the internal storage root dir).
     * @return recursive list of absolute paths
     */
    synchronized static List<String> listAbsoluteFiles(String relativePath) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();

        File dirFile = new File(internalStorage, relativePath);
        List<String> paths = new ArrayList<String>();

        File[] files = dirFile.listFiles();
        if (files == null) {
            return paths;
        }

        for (File file: files) {
            if (file.isDirectory()) {
                // Recursion passes the relative path, while only the leaf entries are turned into
                // absolute paths.
                paths.addAll(listAbsoluteFiles(relativePath + "/" + file.getName()));
            } else {
                paths.add(file.getAbsolutePath());
            }
        }

        return paths;
    }

    synchronized static String getFullPath(String path, String file) {
        File internalStorage = DralatecApp.getAppContext().getFilesDir();
        File fileObj = new File(internalStorage, path + "/" + file);

        return fileObj.getAbsolutePath();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
