/*
 * Connects to a local SMB server through jcifs and prints each entry's path, type, share and free
 * space, recursing through shares and filesystem entries and dumping the bytes of any file it
 * reaches. It then reads a local file into memory, prints four hex digests of it, and prints a
 * hand-built stack frame string.
 */
package com.renretec.linkserver.plugin.device.samba;

import java.io.File;
import java.io.FileInputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class SambaTest {

    public static void main(String[] args) {
        System.out.println("Start Samba Test");
        try {
            SmbFile sf = new SmbFile("smb://127.0.0.1/");
            // A failure inside printAllData stays there, so the hashing below still runs.
            printAllData(sf);

            FileInputStream fis = new FileInputStream(new File("f:/share/1.txt"));
            // Read once: a digest of the stream itself would leave it at its end for the next one
            byte[] data = IOUtils.toByteArray(fis);
            System.out.println("MD5: "+DigestUtils.md5Hex(data));
            System.out.println("SHA: "+DigestUtils.shaHex(data));
            System.out.println("SHA256: "+DigestUtils.sha256Hex(data));
            System.out.println("SHA512: "+DigestUtils.sha512Hex(data));

            StackTraceElement tr = new StackTraceElement(
                    "", "", "com.renretec.linkserver.plugin.device.samba.SambaTest.java", 35
            );
            String str = tr.toString();
            System.out.println(str);

        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    private static void printAllData(SmbFile sf) {
        try {
            System.out.println();
            System.out.println("Path: " + sf.getPath());
            System.out.println("Canonical Path: " + sf.getCanonicalPath());
            // Long division truncates, so 5,368,709,120 free bytes gives
            // 5,368,709,120/1024/1024/1024 = 5, and anything under 1 GiB prints 0.
            System.out.println("Disk free space: " + sf.getDiskFreeSpace() / 1024 / 1024 / 1024 + " Gb");
            System.out.println("Share Type: " + sf.getType());
            System.out.println("Share: " + sf.getShare());
            System.out.println("Is Directory: " + sf.isDirectory());
            System.out.println("Is File: " + sf.isFile());
            System.out.println("Content type: " + sf.getContentType());

            if (sf.isDirectory()) {
                for (SmbFile child : sf.listFiles()) {
                    System.out.println("Sub name: " + child.getName() + ", type: " + child.getType());
                    // Only share and filesystem entries are opened; other entry types are just
                    // listed by name.
                    if (child.getType() == SmbFile.TYPE_SHARE || child.getType() == SmbFile.TYPE_FILESYSTEM) {
                        printAllData(child);
                    }
                }
            }

            if (sf.isFile()) {
                System.out.println("Read file: ");
                SmbFileInputStream in = new SmbFileInputStream(sf);
                byte[] b = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop, and each pass writes only
                // the n bytes actually filled.
                while ((n = in.read(b)) > 0) {
                    System.out.write(b, 0, n);
                }
            }
        } catch (Exception ex) {
            // Each recursive call catches its own errors, so a failing child is reported and its
            // siblings are still visited.
            System.out.println(ex);
        }
    }
}
