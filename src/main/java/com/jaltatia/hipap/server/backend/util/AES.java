/*
 * Encrypts strings to Base64 text and back with AES under a 16-byte key fixed in the constructor;
 * encrypt takes the UTF-8 bytes, and decrypt reverses both steps.
 */
package com.jaltatia.hipap.server.backend.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    private SecretKeySpec key;

    public AES() throws Exception {
        byte[] trueKey = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        key=new SecretKeySpec(trueKey, "AES");
    }

    public String encrypt(String data) throws Exception {
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE,key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes("UTF-8")));
    }

    public String decrypt(String data) throws Exception {
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // it accepts encrypt's unbroken output as well as wrapped input.
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)),"UTF-8");
    }

    public static void main(String[] args) throws Exception {
        String origin="sample_user01~!@#$%^&*()_+`1234567890-={}:\"|<>?[];'\\,./";
        String data=new AES().encrypt(origin);
        System.out.println(data);
        String text=new AES().decrypt(data);
        System.out.println(text);
        System.out.println(text.equals(origin)?"OK":"FAIL");
    }
}
