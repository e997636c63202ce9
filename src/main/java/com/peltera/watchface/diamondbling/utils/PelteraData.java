/*
 * Stores ints and longs as encrypted text in a private SharedPreferences file. The put methods
 * turn the number into decimal text, and putValue encrypts it with the AES key built in the
 * constructor and saves it Base64-encoded. The get methods reverse that path through getValue.
 * Reader and writer must use the same file name and key; otherwise decryption fails and the
 * default comes back.
 */
package com.peltera.watchface.diamondbling.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encrypted value store: each value is AES-encrypted with the 16-character key and kept
 * as Base64 text in the SharedPreferences file name.
 */
public class PelteraData {

    private final String TAG = "PelteraData";

    private SharedPreferences sharedPrefs;
    private SecretKeySpec secretKey;

    public PelteraData(Context context, String name, String key){

        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The key string's UTF-8 bytes are the AES key, so they must be 16, 24 or 32 bytes long.
        // Any other length makes every init throw; that is caught, so puts are not saved and gets
        // return their default.
        secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

    }//END CONSTRUCTOR

    public int getInt(String key, int defValue){

        String value = getValue(key);

        // A value saved by putLong outside the int range makes parseInt throw
        // NumberFormatException, which is not caught here.
        return value == null ? defValue : Integer.parseInt(value);

    }//END getInt

    public void putInt(String key, int value){

        putValue(key, String.valueOf(value));

    }//END putInt

    public long getLong(String key, long defValue){

        String value = getValue(key);

        return value == null ? defValue : Long.parseLong(value);

    }//END getLong

    public void putLong(String key, long value){

        putValue(key, String.valueOf(value));

    }//END putLong

    // Null when nothing is stored under key, or it can't be read with this key.
    private String getValue(String key){

        String stored = sharedPrefs.getString(key, null);

        if(stored == null){

            return null;

        }

        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            return new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);

        } catch (Exception e) {

            Log.e(TAG, "getValue: " + key, e);

        }

        return null;

    }//END getValue

    private void putValue(String key, String value){

        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            sharedPrefs.edit().putString(key, Base64.encodeToString(
                    cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)).commit();

        } catch (Exception e) {

            Log.e(TAG, "putValue: " + key, e);

        }

    }//END putValue

}//END PelteraData
