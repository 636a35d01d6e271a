/*
 * Tests NativeLoader.loadLibrary through four cases: the normal load through SecurityManager,
 * extraction from the application's APK when the system loader can't find a library, recovery
 * after a failed extraction, and the errors for bad arguments or a library missing from the APK.
 * The APKs are temporary zips from apkWith. Each holds a copy of the built mobsec library, found
 * on java.library.path, under an ABI-specific entry, and the tests point the application's
 * sourceDir at them.
 */
package com.netease.mobsecurity.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.SecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getInstanceLoadsTheNativeLibrary() {
        SecurityManager manager = SecurityManager.getInstance(context);
        assertNotNull(manager);
        // A 16-hex-digit signature shows that native calls answer once getInstance has loaded the
        // library.
        assertTrue(manager.getCipher().getSignature().matches("[0-9a-f]{16}"));
    }

    @Test
    public void extractsTheLibraryFromTheApkWhenTheSystemLoaderCannotFindIt() throws Exception {
        // The entry follows the APK layout lib/<ABI>/lib<name>.so for the first supported ABI. No
        // library of this name is on the library path, so loading has to extract it.
        context.getApplicationInfo().sourceDir = apkWith("lib/" + Build.SUPPORTED_ABIS[0] + "/libmobsecapk.so").getPath();
        NativeLoader.loadLibrary(context, "mobsecapk");
        // The extracted file lands in the application's private "lib" directory under its mapped
        // file name.
        assertTrue(new File(context.getDir("lib", Context.MODE_PRIVATE), "libmobsecapk.so").length() > 0);
    }

    @Test
    public void aFailedCopyLeavesNoFileForTheNextLoad() throws Exception {
        String entry = "lib/" + Build.SUPPORTED_ABIS[0] + "/libmobsecretry.so";
        // The broken entry can't be inflated, so extraction fails with UnsatisfiedLinkError. The
        // load that follows, from an intact APK, succeeds, which shows no partial file was left
        // behind to be loaded.
        context.getApplicationInfo().sourceDir = apkWith(entry, true).getPath();
        try {
            NativeLoader.loadLibrary(context, "mobsecretry");
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        context.getApplicationInfo().sourceDir = apkWith(entry).getPath();
        NativeLoader.loadLibrary(context, "mobsecretry");
    }

    @Test
    public void refusesNoContextNoNameAndAnApkWithoutTheLibrary() throws Exception {
        // A null context is refused with code 101 and an empty name with code 102.
        assertSecException(101, null, "mobsec");
        assertSecException(102, context, "");
        // An APK without an entry for the requested library gives LibraryNotFoundException.
        context.getApplicationInfo().sourceDir = apkWith("lib/none/libother.so").getPath();
        try {
            NativeLoader.loadLibrary(context, "mobsecmissing");
            fail();
        } catch (LibraryNotFoundException expected) {
        }
    }

    private static void assertSecException(int code, Context context, String name) {
        try {
            NativeLoader.loadLibrary(context, name);
            fail();
        } catch (SecException e) {
            // The message is the code as text, as SecException builds it.
            assertEquals(String.valueOf(code), e.getMessage());
        }
    }

    private static File apkWith(String entry) throws Exception {
        return apkWith(entry, false);
    }

    // An APK-like zip holding a copy of the built stand-in under the given entry; a broken one can't be inflated.
    private static File apkWith(String entry, boolean broken) throws Exception {
        // mapLibraryName gives the platform's file name for the library, e.g. libmobsec.so on
        // Linux.
        File library = new File(System.getProperty("java.library.path"), System.mapLibraryName("mobsec"));
        File apk = File.createTempFile("app", ".apk");
        // The temporary APK is removed when the JVM exits.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(Files.readAllBytes(library.toPath()));
        }
        if (broken) {
            try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
                // 30 is the fixed size of a zip local file header, and the entry name follows it.
                file.seek(30 + entry.length()); // the entry's deflated data, behind its local header
                file.write(0x07); // a final block of the reserved type
            }
        }
        return apk;
    }
}
