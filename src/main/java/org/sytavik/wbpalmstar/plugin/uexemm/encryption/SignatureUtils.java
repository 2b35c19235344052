package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * 应用签名标识
 */
public class SignatureUtils {

    /**
     * 第一个签名证书的SHA-1（大写十六进制，无冒号），取不到时为""
     */
    public static String getCurrentAppIdentifier(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HexConverter.binaryToHexString(md.digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            LogUtils.oe("getCurrentAppIdentifier", e);
            return "";
        }
    }
}
