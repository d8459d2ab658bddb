/*
 * Two MD5 helpers over the text's bytes in the platform default charset: encrypt returns 32
 * lowercase hex characters, or "" for null, empty input or a missing algorithm, while getMD5 joins
 * the digest bytes as signed decimal numbers.
 */
package cn.wellevex.classes;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * 32位MD5字符串
     * @param text 原文
     * @return 小写十六进制的md5，空输入或出错时为空串
     */
    public static String encrypt(String text) {
        // 判断字段是否为空
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            // 获取加密对象
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // 获取转码后的字节数组
            byte[] digest = instance.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                // 获取低八位的有效值
                int i = b & 0xff;
                // 将整数转化为16进制
                String hexString = Integer.toHexString(i);
                if (hexString.length() == 1) {
                    // 如果是1位的话，补0
                    hexString = 0 + hexString;
                }
                sb.append(hexString);
            }
            // 返回md5字符串
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将md5摘要各字节的十进制值依次拼接成字符串
     * @param text 原文
     * @return 拼接后的字符串
     * @throws NoSuchAlgorithmException
     */
    public static String getMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(text.getBytes());
        return getString(digest.digest());
    }

    private static String getString(byte[] digest) {

        StringBuffer sb = new StringBuffer();

        for (byte b : digest) {
            // Appends each byte as a signed decimal, for example 0x0f then 0xff gives "15-1", so
            // the result has no fixed length.
            sb.append(b);
        }
        return sb.toString();
    }
}
