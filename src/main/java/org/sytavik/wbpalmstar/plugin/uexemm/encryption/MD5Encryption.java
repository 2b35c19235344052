package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

/**
 * MD5摘要，结果为小写十六进制
 */
public class MD5Encryption {

    public static String getMD5Code(String value) {
        return getMD5Code(new String[]{value});
    }

    /**
     * 各字符串拼接后的MD5，null按空串处理
     */
    public static String getMD5Code(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value != null) {
                sb.append(value);
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sb.toString().getBytes("UTF-8"));
            return HexConverter.binaryToHexString(digest).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
