/*
 * Builds a browser-style identification string from a random version number between 1 and 11 and a
 * Windows NT version from osVer.
 */
package hk.zalnovan.komicareader.Downloaders;

import java.util.Random;

/**
 * Random UA string generator
 */
public class UserAgentGenerator {
    private static String[] osVer={"5.0", "5.1", "5.2", "6.0","6.1","6.2"};
    public static String newUserAgent(){
        Random ran=new Random();
        return "Mozilla/5.0 (compatible; MSIE "+(ran.nextInt(11)+1) +".0; Windows NT "+osVer[ran.nextInt(5)]+")";
    }
}
