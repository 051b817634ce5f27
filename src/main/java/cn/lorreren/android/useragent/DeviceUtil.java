/*
 * Static helpers for an Android client: checking a JSON status reply, formatting IP addresses,
 * Base64 and hex encoding, simple string tests and splitting, reading the proxy and screen
 * brightness, scrambling or encrypting strings, and loading battery statistics. aesEncrypt and
 * aesDecrypt each derive their key the same way: Base64-decode the key string, seed a SecureRandom
 * with it and draw a 128-bit key from a KeyGenerator. Encryption writes uppercase hex, which
 * decryption parses back into bytes. Most methods catch their own failures, log through Logger,
 * print the stack trace only when Logger.debug is set, and return a fallback (false, "" or null).
 * The constructor looks up the battery statistics service that getBatteryStats later reads.
 */
package cn.lorreren.android.useragent;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.os.Parcel;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Base64;

import cn.lorreren.android.support.Logger;
import cn.lorreren.android.support.PermissionUtil;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtil {
    public static BatteryStatsImpl batteryStats;
    private Context context;
    /**
     * Binder proxy for the system battery statistics service, looked up once in the constructor;
     * getBatteryStats skips the query when it is null.
     */
    private IBatteryStats batteryStatsService;

    public DeviceUtil(Context context) {
        this.context = context;
        this.batteryStatsService = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
    }

    /**
     * True only when the reply parses as a JSON object whose "code" is "000" and whose "result" is
     * "success"; malformed JSON, a missing key or any other value gives false.
     */
    public static boolean isSuccess(String response) {
        boolean success = false;

        try {
            JSONObject jsonObj = new JSONObject(response);
            String status = jsonObj.getString("code");
            String message = jsonObj.getString("result");

            if (status.equals("000") && message.equals("success")) {
                success = true;
            }
        } catch (JSONException e) {
            Logger.d("StringUtil", "");
            if (Logger.debug)
                e.printStackTrace();
        }

        return success;
    }

    public static String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + (ip >>> 24);
    }

    /**
     * Uses the URL-safe alphabet ('-' and '_' in place of '+' and '/') and strips the line breaks
     * the encoder adds, so the result is one line; null input gives "".
     */
    public static String base64Encode(String input) {
        String output = "";
        if (input != null) {
            try {
                output = new String(android.util.Base64.encode(input.getBytes(),
                        Base64.URL_SAFE),
                        "utf8");
                output = output.replaceAll("\n", "");
                output = output.replaceAll("\r", "");
            } catch (UnsupportedEncodingException e) {
                Logger.d("CipherUtil", "");
                if (Logger.debug)
                    e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Null passes through as null; the AES methods use this to turn the Base64 key string into
     * seed bytes.
     */
    private static byte[] base64Decode(String data) {
        if (data == null)
            return null;
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Writes each digest byte as two lowercase hex digits; returns "" when the digest algorithm is
     * unavailable.
     */
    public static String hash(String input) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            byte[] hash = sha.digest(input.getBytes());
            StringBuffer byteBuf = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Pads values below 0x10 with a leading zero, so 0x0a becomes "0a" rather than
                // "a".
                if ((hash[i] & 0xff) < 0x10) {
                    byteBuf.append("0");
                }
                byteBuf.append(Integer.toHexString(hash[i] & 0xff));
            }
            return byteBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.d("CipherUtil", "");
            if (Logger.debug)
                e.printStackTrace();
        }
        return "";
    }

    /**
     * Linear scan that stops at the first candidate equal to val; with no candidates, or with a
     * null val, the result is false.
     */
    public static boolean isOneOf(String val, String... candidates) {
        boolean res = false;
        for (String s : candidates) {
            if (s.equals(val)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Turns null or "" into the literal text "null"; whitespace-only strings are returned
     * unchanged.
     */
    public static String nullIfEmpty(String str) {
        return str == null || str.equals("") ? "null" : str;
    }

    public static String getProxy(Context context) {
        String proxy = null;
        String host;
        int port;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                host = System.getProperty("http.proxyHost");
                String sport = System.getProperty("http.proxyPort");
                port = Integer.parseInt(sport != null ? sport : "-1");
            } else {
                host = Proxy.getHost(context);
                port = Proxy.getPort(context);
            }
            if (host != null) {
                proxy = host + ":" + port;
            }
        } catch (Exception e) {
            Logger.d("SettingsGetter", "proxy info error");
            if (Logger.debug)
                e.printStackTrace();
        }
        return proxy;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().equals("");
    }

    /**
     * Splits on the literal separator, not a regex, and drops empty pieces; blank pieces in the
     * middle are kept, but a blank tail is not. Example: ",a,,b, " with "," trims to "a,,b, ",
     * adds "a", skips the empty piece, adds "b", then drops the trailing " ", giving [a, b].
     */
    public static List split(String s, String separator) {
        List splits = new ArrayList();
        int index = -1;
        while ((index = s.indexOf(separator)) != -1) {
            if (index > 0) {
                splits.add(s.substring(0, index));
            }
            s = s.substring(index + separator.length());
        }
        if (!isEmpty(s)) {
            splits.add(s);
        }
        return splits;
    }

    /**
     * Scales the raw 0–255 setting to a percentage with integer division, e.g. 128 gives 12800/255
     * = 50, so "50%"; a missing setting reports "0%".
     */
    public static String getScreenBrightness(Context context) {
        int value = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Logger.d("SettingsGetter", "screenBrightness error");
            if (Logger.debug)
                e.printStackTrace();
        }
        value = value * 100 / 255;
        return value + "%";
    }

    public static String xorEncrypt(String input, String key) {
        byte[] keyBytes = key.getBytes();

        // derive a seed from key, then XOR-chain each input byte with the previous output byte
        int v = 64222;
        for (byte keyByte : keyBytes) {
            v ^= keyByte + ((v << 8) + (v >>> 3));
        }
        // After the first byte, k holds the previous output byte, so each byte can be recovered by
        // XORing it with the byte before it in the output.
        int k = v >> 3;
        byte[] output = input.getBytes();
        for (int i = 0; i < output.length; i++) {
            output[i] = (byte) (output[i] ^ k);
            k = output[i];
        }

        String result = null;
        // DEFAULT Base64 can insert line breaks into longer output.
        result = output == null ? null : Base64.encodeToString(output, Base64.DEFAULT);
        result = result.replaceAll("", "");
        result = result.replaceAll("", "");

        return result;
    }

    /**
     * Returns null when any argument is null or any step throws. Otherwise it returns the
     * ciphertext as uppercase hex, two characters per byte (0x0F becomes "0F").
     */
    public static String aesEncrypt(String input, String key, String algorithm) {
        try {
            if (input == null || key == null || algorithm == null)
                return null;

            byte[] bytes = base64Decode(key);

            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            SecureRandom sr = null;
            // Jelly Bean MR1 and later request the generator from the "Crypto" provider by name;
            // earlier releases take the default provider.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = SecureRandom.getInstance("", "Crypto");
            } else {
                sr = SecureRandom.getInstance("");
            }
            // aesDecrypt seeds its generator the same way, so the two methods only work together
            // when seeding yields the same key both times.
            sr.setSeed(bytes);
            kgen.init(128, sr);

            SecretKey skey = kgen.generateKey();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            // Encrypts the UTF-8 bytes of the input.
            bytes = cipher.doFinal(input.getBytes("utf-8"));

            StringBuffer code = new StringBuffer();
            if (bytes != null) {
                String tmp;
                for (int i = 0; i < bytes.length; i++) {
                    if ((tmp = Integer.toHexString(bytes[i] & 0xFF)).length() == 1) {
                        code.append(("0" + tmp).toUpperCase());
                    } else {
                        code.append(tmp.toUpperCase());
                    }
                }
                return code.toString();
            }
            return "";
        } catch (Exception e) {
            Logger.d("CipherUtil", "");
            if (Logger.debug)
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses aesEncrypt: parses the hex, decrypts it with a key derived from the same seed, and
     * builds a String from the plaintext bytes using the platform charset. Returns null on null
     * arguments or any failure.
     */
    public static String aesDecrypt(String input, String key, String algorithm) {
        try {
            if (input == null || key == null || algorithm == null)
                return null;

            byte[] seed = base64Decode(key);

            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            SecureRandom sr = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = SecureRandom.getInstance("", "Crypto");
            } else {
                sr = SecureRandom.getInstance("");
            }
            sr.setSeed(seed);
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, skey);
            byte[] bytes = null;
            if (input != null && input.length() > 0) {
                //先强制长度对齐,按照两个HexString的长度，即1byte = 2HexChar
                bytes = new byte[input.length() / 2];
                for (int i = 0; i < input.length() / 2; i++) {
                    // Each pair of hex digits forms one byte, e.g. "3F" gives (3 << 4) + 15 = 63.
                    // Lowercase digits also parse, a non-hex character throws and so yields null,
                    // and an odd final digit is ignored.
                    int firstHalf = Integer.parseInt((input.substring(i << 1, (i << 1) + 1)), 16);
                    int lastHalf = Integer.parseInt((input.substring((i << 1) + 1, (i << 1) + 2)), 16);
                    bytes[i] = (byte) ((firstHalf << 4) + lastHalf);
                }
            }
            bytes = cipher.doFinal(bytes);
            return new String(bytes);
        } catch (Exception e) {
            Logger.d("CipherUtil", "");
            if (Logger.debug)
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null without the BATTERY_STATS permission, when the service is missing, or when
     * anything is thrown. The Error catch also covers failures raised by the internal battery
     * classes.
     */
    public final BatteryStatsImpl getBatteryStats() {
        BatteryStatsImpl st = null;
        if (PermissionUtil.hasPermission(context, PermissionUtil.BATTERY_STATS)) {
            try {
                if (batteryStatsService != null) {
                    byte[] data = batteryStatsService.getStatistics();
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end of the data, so it is rewound
                    // before CREATOR reads the object back.
                    parcel.setDataPosition(0);
                    st = com.android.internal.os.BatteryStatsImpl.CREATOR.createFromParcel(parcel);
                    // distributeWorkLocked(0) is only called from Gingerbread MR1 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        st.distributeWorkLocked(0);
                    }
                }
            } catch (Exception e) {
                Logger.d("BatteryGetter", "电量信息可用数据获取异常！");
                if (Logger.debug) e.printStackTrace();
            } catch (Error e) {
                Logger.d("BatteryGetter", "电量信息可用数据获取异常！");
                if (Logger.debug) e.printStackTrace();
            }
        }
        return st;
    }
}
