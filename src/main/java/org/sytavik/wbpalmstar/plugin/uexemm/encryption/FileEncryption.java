package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 文件加解密：RC4加密内容，文件头加上标记表示已加密
 */
public class FileEncryption {

    private static final String KEY = "uexEMMFileEncryptionKey";

    // 加密文件的文件头
    private static final byte[] HEADER = {'E', 'M', 'M', 'E', 'N', 'C', '0', '1'};

    /**
     * 就地加密；文件不存在或已加密时返回false
     */
    public static boolean encryptFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        try {
            byte[] data = readFile(file);
            if (hasHeader(data)) {
                return false;
            }
            byte[] encrypted = RC4Encryption.os_decrypt(data, data.length, KEY);
            byte[] out = new byte[HEADER.length + encrypted.length];
            System.arraycopy(HEADER, 0, out, 0, HEADER.length);
            System.arraycopy(encrypted, 0, out, HEADER.length, encrypted.length);
            return writeByRename(file, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 就地解密；文件不存在或未加密时返回false
     */
    public static boolean decryptFile(File file) {
        return decryptFileTo(file, file);
    }

    /**
     * 把src解密写到dst，src不变；src不存在或未加密时返回false
     */
    public static boolean decryptFileTo(File src, File dst) {
        if (!src.isFile()) {
            return false;
        }
        try {
            byte[] data = readFile(src);
            if (!hasHeader(data)) {
                return false;
            }
            byte[] body = Arrays.copyOfRange(data, HEADER.length, data.length);
            return writeByRename(dst, RC4Encryption.os_decrypt(body, body.length, KEY));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean hasHeader(byte[] data) {
        if (data.length < HEADER.length) {
            return false;
        }
        for (int i = 0; i < HEADER.length; i++) {
            if (data[i] != HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // 先写临时文件，再改名为目标文件
    private static boolean writeByRename(File file, byte[] data) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        return true;
    }
}
