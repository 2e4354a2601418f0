/*
 * Copies one named entry of a zip archive into a directory through an 8 KB buffer.
 */
package com.evriren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
	/** Extracts one entry of the zip into destDir under the entry's file name. */
	public static void extractFile(String zipPath, String entryName, String destDir) throws IOException {
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) throw new IOException("No entry " + entryName + " in " + zipPath);
			// Only the entry's last name part is kept, so entry a/b/c.bin lands at destDir/c.bin,
			// replacing any file of that name.
			File dest = new File(destDir, new File(entryName).getName());
			try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
		}
	}
}
