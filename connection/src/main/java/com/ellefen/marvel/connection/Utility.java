package com.ellefen.marvel.connection;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Utility {

    protected static MessageDigest MD5;
    public static Charset UTF8;
    
    // hash() and md5() share the static MD5 digest, so they run one thread at a time.
    public static synchronized Map<String, String> hash(String privateKey, String publicKey) {
        Map<String, String> map = new HashMap<String, String>();
        
        // md5() and utf8() use these static fields, so hash() must run before either is called
        // directly.
        UTF8 = Charset.forName("UTF-8");
        try {
            MD5 = MessageDigest.getInstance("MD5");
        } catch( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }
        
        
        // set ts
        String ts = UUID.randomUUID().toString();
        
        // get md5 hash of (ts + private key + public key)
        String hash = md5(ts + privateKey + publicKey);
        
        System.out.println("ts = " + ts);
        
        // The hash covers ts, then the private key, then the public key; only the public key is
        // sent as apikey.
        map.put("apikey", publicKey);
        map.put("ts",  ts);
        map.put("hash", hash);
        
        return map;
    }
    
    
    // convert a String to a UTF-8 byte array
    public static final byte[] utf8(String s) {
        try {
            return s.getBytes(UTF8.name());
        }
        catch( UnsupportedEncodingException uee ) {
            throw new RuntimeException(uee);
        }
    }

    // Get the MD5 hash of a plain text string
    public static final synchronized String md5(String plain) {
        byte[] bbuf = MD5.digest(utf8(plain));
        // MD5 gives 16 bytes, so the hex string is 32 characters.
        char cbuf[] = new char[bbuf.length*2];
        int used = 0;
        for( int i=0; i < bbuf.length; i++ ) {
            // Each byte gives two lowercase hex digits, high nibble first. The mask drops sign
            // extension, so byte -85 (0xAB) gives "ab".
            cbuf[used++] = "0123456789abcdef".charAt(bbuf[i]>>4&0xF);
            cbuf[used++] = "0123456789abcdef".charAt(bbuf[i]&0xF);
        }
        return new String(cbuf);
    }
}
