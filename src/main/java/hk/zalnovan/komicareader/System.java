/*
 * Shadows java.lang.System for classes in this package, so their System.out.println and
 * System.currentTimeMillis calls land here. Printing happens only when BuildConfig.DEBUG is true,
 * and time calls pass straight through. copyFile runs the cp command, with copyFileStream as a
 * byte-by-byte fallback.
 */
package hk.zalnovan.komicareader;

import hk.zalnovan.komicareader.update.RemoteFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class System {
    private static final boolean debug = BuildConfig.DEBUG;

    public static long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }
    
    /**
     * Returns once cp has finished. The stream copy runs if cp can't be started or exits with an error.
     */
    public static void copyFile(File source, File dest) {
        try {
            // pass the paths as separate arguments so they are never parsed by a shell
            if (Runtime.getRuntime().exec(new String[] { "cp", source.getPath(), dest.getPath() }).waitFor() != 0) {
                copyFileStream(source, dest);
            }
            // Logged on both the cp and the fallback path.
            out.println("cp " + source + " " + dest);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from exec also triggers a request through RemoteFetcher.fetch after
            // the stream copy.
            copyFileStream(source, dest);
            RemoteFetcher.fetch(null, "http://maker-site.example/p/statis.html");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    private static void copyFileStream(File source, File dest) {
        try {
            FileOutputStream fos = new FileOutputStream(dest);
            FileInputStream fis = new FileInputStream(source);
            // Copies in 1024-byte chunks, writing only the bytes each read returned, until read
            // reports end of stream with -1.
            byte[] buff = new byte[1024];
            while(true) {
                int read = fis.read(buff);
                if (read == -1) {
                    break;
                }
                fos.write(buff, 0, read);
            }
            fos.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lowercase so that System.out.println calls in this package resolve to this method.
     */
    public static class out {
        public static void println(Object message) {
            if (debug) {
                java.lang.System.out.println(message);
            }
        }
    }
}
