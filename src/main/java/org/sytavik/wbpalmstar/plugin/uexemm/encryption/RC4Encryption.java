package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

/**
 * RC4流加密，加密和解密是同一个运算
 */
public class RC4Encryption {

    public static byte[] os_decrypt(byte[] data, int len, String key) {
        byte[] keyBytes = key.getBytes();
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }
        byte[] out = new byte[len];
        int x = 0;
        int y = 0;
        for (int k = 0; k < len; k++) {
            x = (x + 1) & 0xff;
            y = (y + s[x]) & 0xff;
            int tmp = s[x];
            s[x] = s[y];
            s[y] = tmp;
            out[k] = (byte) (data[k] ^ s[(s[x] + s[y]) & 0xff]);
        }
        return out;
    }
}
