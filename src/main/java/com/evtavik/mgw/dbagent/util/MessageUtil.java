/*
 * Formats fixed-width message fields. Numbers are right-aligned with leading zeros, and strings
 * are left-aligned with trailing spaces and cut to a byte width. Matching helpers strip that
 * padding off again. It also renders dates as 14-digit yyyyMMddHHmmss text through one shared
 * formatter and builds a base64 MD5 hash of a string. All methods are static, and the formatter is
 * the only shared state.
 */
package com.evtavik.mgw.dbagent.util;

import com.uangel.platform.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * @description : 문자열 포멧 변환 클래스
 */
public class MessageUtil {

    private static final SimpleDateFormat DATE_FMT_14 = new SimpleDateFormat("yyyyMMddHHmmss");

    public static final char STRING_PAD_CHAR = ' ';
    public static final char NUMERIC_PAD_CHAR = '0';

    /**
     * Matches the run of leading zeros, so removeNumPad turns "00042" into "42" and "000" into an
     * empty string.
     */
    private static final String NUM_PAD_REGX = "^0*";
    /**
     * Matches one or more spaces at the very end only, so inner spaces survive removeStrPad and "a
     * b  " becomes "a b".
     */
    private static final String STR_PAD_REGX = "[ ]{1,}$";


    /**
     * numPad(42, 5) gives "00042"; a value already wider than width comes back unchanged and is
     * never cut.
     */
    public static String numPad(long num, int width) {
        return addRightPad(String.valueOf(num), width, NUMERIC_PAD_CHAR);
    }

    public static String numPad(String str, int width) {
        return addRightPad(str, width, NUMERIC_PAD_CHAR);
    }

    public static String removeNumPad(String str) {
        return str.replaceAll(NUM_PAD_REGX, "");
    }

    public static String strPad(String str, int width) {
        return addLeftPad(str, width, STRING_PAD_CHAR);
    }

    public static String removeStrPad(String str) {
        return str.replace(STRING_PAD_CHAR, ' ').replaceAll(STR_PAD_REGX, "");
    }

    public static String dateTo14String() {
        return dateTo14String(new Date());
    }

    /**
     * Synchronized, because SimpleDateFormat is not thread-safe and DATE_FMT_14 is shared.
     */
    public static synchronized String dateTo14String(Date date) {
        return DATE_FMT_14.format(date);
    }

    public static String addRightPad(String str, int width, char pad) {
        // Builds a format such as "%5s", which right-aligns the text by adding leading spaces; a
        // null str is turned into an empty string first.
        String format = new StringBuilder("%").append(width).append("s").toString();

        String result = String.format(format, StringUtils.defaultString(str));

        // Every space in the result becomes pad, including any spaces that were already inside
        // str.
        if (pad != STRING_PAD_CHAR) {
            result = result.replace(STRING_PAD_CHAR, pad);
        }
        return result;
    }

    /**
     * Appends pad after str up to width, then cuts to width bytes of the default charset. The cut
     * keeps whole characters only and pads again where the last one did not fit.
     * strPad("ab", 4) gives "ab  ".
     */
    public static String addLeftPad(String str, int width, char pad) {
        StringBuilder resultBuf = new StringBuilder(width).append(StringUtils.defaultString(str));

        // Padding here counts characters, but the check below counts bytes in the default charset,
        // so multibyte text can still exceed width after this step.
        if (resultBuf.length() < width) {

            int padCount = width - resultBuf.length();

            for (int i = 0; i < padCount; i++) {
                resultBuf.append(pad);
            }
        }

        String resultStr = resultBuf.toString();
        byte[] byteBuf = resultStr.getBytes();
        if (byteBuf.length > width) {
            CharBuffer chars = CharBuffer.wrap(resultStr);
            // The encoder stops once the width-byte buffer is full, leaving chars positioned after
            // the last whole character that fit. With UTF-8, "가나" and width 4 encodes only "가" (3
            // bytes), and one pad is then appended, giving "가 ".
            Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE).encode(chars, ByteBuffer.allocate(width), true);
            resultStr = resultStr.substring(0, chars.position());
            resultStr += StringUtils.repeat(String.valueOf(pad), width - resultStr.getBytes().length);
        }
        return resultStr;
    }

    /**
     * MD5 해시의 base64 스트링 생성
     */
    public static String makeMD5(String str) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The string is hashed using its bytes in the default charset, so non-ASCII input can hash
        // differently under another default; the 16-byte digest is then base64 encoded.
        byte[] digest = md5.digest(str.getBytes());

        return StringUtil.base64Encode(digest);
    }

}
