/*
 * Loads a native library through the system search path, and otherwise from a copy extracted out
 * of the installed APK into the app's private lib directory. Only when System.loadLibrary fails
 * does it locate that copy, extract it if absent and call System.load on its path. Extraction
 * makes up to five attempts at opening the APK and up to five at copying the entry. Partial files
 * are deleted between attempts.
 */
package com.netease.mobsecurity.core.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mobsecurity.SecException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLoader {
	private static final String LIB_DIR_NAME = "lib";
	private static final int BUFFER_SIZE = 4 * 1024;
	private static final int MAX_RETRIES = 5;


	private NativeLoader() {
	}

	/**
	 * Loads a native library, extracting it from the APK when the system loader cannot find it.
	 */
	public static void loadLibrary(final Context context, final String libraryName) throws SecException {
		// Arguments are checked before any loading: a null context raises SecException code 101
		// and an empty or null name code 102.
		if (context == null) {
			throw new SecException(101);
		}

		if (TextUtils.isEmpty(libraryName)) {
			throw new SecException(102);
		}

        try {
            System.loadLibrary(libraryName);
            return;
        } catch (UnsatisfiedLinkError e) {
            // fall-through
        }

        // load from extracted location
        File file = getLibFile(context, libraryName);
        // An existing file is reused without re-extraction. If extraction gives up after its
        // retries, the file is still missing and System.load throws UnsatisfiedLinkError.
        if (!file.exists()) {
            extractLibrary(context, libraryName);
        }
        System.load(file.getAbsolutePath());
    }

	private static File getLibDir(Context context) {
		return context.getDir(LIB_DIR_NAME, Context.MODE_PRIVATE);
	}

	private static File getLibFile(Context context, String libraryName) {
		// Maps the bare name to the platform file name, for example foo becomes libfoo.so on
		// Android, matching the entry names inside the APK.
		final String name = System.mapLibraryName(libraryName);
		return new File(getLibDir(context), name);
	}

	private static void extractLibrary(Context context, String libraryName) {
		ZipFile zipFile = null;

		try {
			final ApplicationInfo info = context.getApplicationInfo();

			int numAttempts = 0;
			// The post-increment test admits counts 0 through 4, giving five attempts; a failed
			// open continues to the next attempt and a success breaks out.
			while (numAttempts++ < MAX_RETRIES) {
				try {
					zipFile = new ZipFile(new File(info.sourceDir), ZipFile.OPEN_READ);
				} catch (IOException e) {
					continue;
				}
				break;
			}
			if (zipFile == null) {
				throw new LibraryNotFoundException(libraryName);
			}

			numAttempts = 0;
			while (numAttempts++ < MAX_RETRIES) {
				String entryName = null;
				ZipEntry entry = null;
				// On newer platforms ABIs are tried in the device's preference order and the first
				// with a matching entry wins. A miss after all ABIs reports the last entry name
				// tried. LibraryNotFoundException propagates unchecked out of loadLibrary.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
					for (String abi : Build.SUPPORTED_ABIS) {
						entryName = LIB_DIR_NAME + "/" + abi + "/" + System.mapLibraryName(libraryName);
						entry = zipFile.getEntry(entryName);
						if (entry != null) break;
					}
				} else {
					entryName = LIB_DIR_NAME + "/" + Build.CPU_ABI + "/" + System.mapLibraryName(libraryName);
					entry = zipFile.getEntry(entryName);
				}
				if (entry == null) {
					if (entryName != null)
						throw new LibraryNotFoundException(entryName);
					else
						throw new LibraryNotFoundException(libraryName);
				}

				File targetFile = getLibFile(context, libraryName);
				// Deleting first means createNewFile only succeeds on a fresh file; if creation
				// fails, that attempt is spent and the loop retries.
				targetFile.delete();
				try {
					if (!targetFile.createNewFile())
				        continue;
				} catch (IOException e) {
					continue;
				}

				InputStream input = null;
				FileOutputStream output = null;
				try {
					input = zipFile.getInputStream(entry);
					output = new FileOutputStream(targetFile);

					copyStream(input, output);
				} catch (FileNotFoundException e) {
					targetFile.delete();
					continue;
				} catch (IOException e) {
					targetFile.delete();
					continue;
				} finally {
					closeQuietly(input);
					closeQuietly(output);
				}

				targetFile.setReadable(true, false);
				targetFile.setExecutable(true, false);
				targetFile.setWritable(true);

				break;
			}

		} finally {
			try {
				if (zipFile != null) zipFile.close();
			} catch (IOException e) {
				// ignore
			}
		}

	}

	/**
	 * Writes only the len bytes each read returned, stopping when read signals end of stream with
	 * -1.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		while (true) {
			final int len = input.read(buffer);
			if (len == -1) {
				break;
			}
			output.write(buffer, 0, len);
		}
	}

	private static void closeQuietly(final Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

}
