package com.wellerix.enterprise.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of stored secrets: an AES-GCM key is derived from the key chars with
 * PBKDF2 and a random salt, and the salt, the IV and the cipher text are written as Base64.
 */
public class EncryptUtil {
  private static final int SALT_BYTES = 16;
  private static final int IV_BYTES = 12;
  private static final int ITERATIONS = 65536;
  private static final int KEY_BITS = 256;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private EncryptUtil() {}

  /**
   * Encrypts the plain chars with a key derived from the key chars.
   *
   * @return Base64 text holding the salt, the IV and the cipher text
   */
  public static String encrypt(char[] key, char[] plain) throws GeneralSecurityException {
    byte[] salt = new byte[SALT_BYTES];
    byte[] iv = new byte[IV_BYTES];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(iv);
    ByteBuffer plainBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
    byte[] plainBytes = new byte[plainBuffer.remaining()];
    plainBuffer.get(plainBytes);
    byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, salt, iv).doFinal(plainBytes);
    return Base64.getEncoder().encodeToString(ByteBuffer
        .allocate(SALT_BYTES + IV_BYTES + encrypted.length)
        .put(salt).put(iv).put(encrypted).array());
  }

  /**
   * Decrypts a value written by {@link #encrypt} with the key held by the named environment
   * variable. With no variable named the value is a plain password and is returned as it is.
   */
  public static String decryptUsingEnvironment(String value, String envVarName)
      throws GeneralSecurityException {
    if (envVarName == null) {
      return value;
    }
    String key = System.getenv(envVarName);
    if (key == null) {
      throw new GeneralSecurityException("Environment variable " + envVarName + " is not set");
    }
    ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value));
    byte[] salt = new byte[SALT_BYTES];
    byte[] iv = new byte[IV_BYTES];
    data.get(salt).get(iv);
    byte[] encrypted = new byte[data.remaining()];
    data.get(encrypted);
    char[] keyChars = key.toCharArray();
    try {
      return new String(getCipher(Cipher.DECRYPT_MODE, keyChars, salt, iv).doFinal(encrypted),
          StandardCharsets.UTF_8);
    } finally {
      cleanse(keyChars);
    }
  }

  /**
   * Overwrites the chars of a secret that is no longer needed.
   */
  public static void cleanse(char[] chars) {
    Arrays.fill(chars, '\0');
  }

  private static Cipher getCipher(int mode, char[] key, byte[] salt, byte[] iv)
      throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(key, salt, ITERATIONS, KEY_BITS);
    try {
      byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(spec).getEncoded();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
      return cipher;
    } finally {
      spec.clearPassword();
    }
  }
}
