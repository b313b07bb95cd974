package com.bratanex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip archive from a list of files and directories.
 */
public class ZipHelper {
    /**
     * A file becomes one entry named prefix plus file name. A directory is walked recursively, and
     * each subdirectory's entries get a prefix built from the parent and child directory names.
     */
    private static void addToZip(ZipOutputStream out, File dir, String prefixZipDir) throws IOException {
        if (!dir.isDirectory()) {
            byte[] buf = new byte[2048];
            int len;
            InputStream in = new BufferedInputStream(new FileInputStream(dir));
            out.putNextEntry(new ZipEntry(prefixZipDir + dir.getName()));

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
        } else {
            String prefixDir = prefixZipDir;
            for (File f : dir.listFiles()) {
                // Entries are null-checked one by one.
                if (f != null) {
                    if (f.isDirectory()) {
                        String subDir = dir.getName() + File.separator + f.getName() + File.separator;
                        addToZip(out, f, subDir);
                    } else
                        addToZip(out, f, prefixDir);
                }
            }
        }
    }

    /**
     * Returns false without creating anything for a null list. Paths that do not exist are
     * skipped. Top-level files go to the archive root and directories go under their own name. On
     * any exception the error is logged and false is returned.
     */
    public static boolean zipFiles(String[] fileList, String destFile) {
        boolean ret = false;


        if (fileList != null) {
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));

                for (String sName : fileList) {
                    File fLogFile = new File(sName);
                    if (fLogFile.exists()) {
                        if (fLogFile.isDirectory())
                            addToZip(out, fLogFile, fLogFile.getName() + File.separator);
                        else
                            addToZip(out, fLogFile, "");
                    }
                }
                ret = true;

                // flush the zip file
                out.flush();

            } catch (Exception e) {
                LogUtil.logErrorThrowable("BrataNex.ZipHelper", "Exception zipFiles", e);
            } finally {
                if (out != null) {
                    try {
                        // Closes the last open entry before the stream is closed.
                        out.closeEntry();
                        out.close();
                    } catch (IOException e) {
                        LogUtil.logErrorThrowable("BrataNex.ZipHelper", "IOException", e);
                    }
                }
            }
        }
        return ret;
    }
}
