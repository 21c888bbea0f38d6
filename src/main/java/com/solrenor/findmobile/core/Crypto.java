/*
 * Static helpers over the standard Java crypto providers: secure random bytes, hex and unpadded
 * base64url text, UTF-8 conversion, SHA-256, HMAC-SHA256, HKDF, AES-GCM and P-256 ECDH. Most
 * methods turn provider errors into IllegalStateException because their algorithms are fixed. open
 * and ecdh throw GeneralSecurityException instead, since a failed tag check or a malformed key
 * comes from the input.
 */
package com.solrenor.findmobile.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Primitivas criptográficas do protocolo.
 */
public final class Crypto {
  /**
   * One shared SecureRandom serves random, randomInt and key generation; SecureRandom is
   * thread-safe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private Crypto() {}

  public static byte[] random(int len) {
    byte[] out = new byte[len];
    RANDOM.nextBytes(out);
    return out;
  }

  /** [0, m) uniforme. */
  public static int randomInt(int m) { return RANDOM.nextInt(m); }

  // -------- hex / base64url --------

  public static String hex(byte[] b) {
    char[] out = new char[b.length * 2];
    for (int i = 0; i < b.length; i++) {
      // Masking after the shift drops sign extension: byte -1 (0xFF) shifts to -1, and & 0xF gives
      // 15, so it prints "ff".
      out[i * 2] = HEX[(b[i] >> 4) & 0xF];
      out[i * 2 + 1] = HEX[b[i] & 0xF];
    }
    return new String(out);
  }

  public static byte[] unhex(String s) {
    // Null or odd length is rejected before any digit is read; "" yields an empty array.
    if (s == null || (s.length() & 1) != 0) throw new IllegalArgumentException("hex");
    byte[] out = new byte[s.length() / 2];
    for (int i = 0; i < out.length; i++) {
      // Character.digit accepts both cases, so "0aF1" decodes to 0x0A, 0xF1; any non-hex character
      // throws.
      int hi = Character.digit(s.charAt(i * 2), 16), lo = Character.digit(s.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) throw new IllegalArgumentException("hex");
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  public static String b64(byte[] b) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  public static byte[] unb64(String s) { return Base64.getUrlDecoder().decode(s); }

  public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  public static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

  // -------- hash / kdf --------

  public static byte[] sha256(byte[]... parts) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Parts are hashed as one concatenation, so sha256(a, b) equals sha256 of a followed by b.
      for (byte[] p : parts) md.update(p);
      return md.digest();
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  public static byte[] hmac(byte[] key, byte[]... parts) {
    try {
      Mac m = Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key, "HmacSHA256"));
      for (byte[] p : parts) m.update(p);
      return m.doFinal();
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** HKDF-SHA256; salt vazio = 32 zeros. */
  public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int len) {
    // Extract step: the pseudorandom key is HMAC keyed by the salt over the input key material; a
    // null salt is treated like an empty one.
    byte[] prk = hmac(salt == null || salt.length == 0 ? new byte[32] : salt, ikm);
    byte[] out = new byte[len];
    byte[] t = new byte[0];
    int offset = 0;
    for (int i = 1; offset < len; i++) {
      // Expand step: each block is HMAC(prk, previous block, info, counter), with the counter
      // starting at 1. For len 40, block one gives 32 bytes and block two supplies the last 8. For
      // len 0 no block runs and an empty array is returned.
      t = hmac(prk, t, info == null ? new byte[0] : info, new byte[] { (byte) i });
      int take = Math.min(t.length, len - offset);
      System.arraycopy(t, 0, out, offset, take);
      offset += take;
    }
    return out;
  }

  // -------- aes-256-gcm --------

  public static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] pt) {
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag is appended to the ciphertext. Each nonce must be used only once per key,
      // and open needs the same aad.
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      if (aad != null) c.updateAAD(aad);
      return c.doFinal(pt);
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  public static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] ct)
      throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    if (aad != null) c.updateAAD(aad);
    // A wrong key, nonce or aad, or altered ciphertext, makes doFinal throw AEADBadTagException, a
    // GeneralSecurityException.
    return c.doFinal(ct);
  }

  /**
   * MessageDigest.isEqual takes time that does not depend on where the first difference lies.
   */
  public static boolean same(byte[] x, byte[] y) { return MessageDigest.isEqual(x, y); }

  // -------- ecdh p-256 --------

  /** Novo par P-256. */
  public static KeyPair newKeyPair() {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
      return g.generateKeyPair();
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** Segredo ECDH compartilhado: chave própria em PKCS#8, a outra em SubjectPublicKeyInfo. */
  public static byte[] ecdh(byte[] myPkcs8, byte[] theirSpki) throws GeneralSecurityException {
    KeyFactory kf = KeyFactory.getInstance("EC");
    PrivateKey sk = kf.generatePrivate(new PKCS8EncodedKeySpec(myPkcs8));
    PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(theirSpki));
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(sk);
    ka.doPhase(pk, true);
    // The result is the raw 32-byte shared x-coordinate for P-256, not passed through any KDF.
    return ka.generateSecret();
  }
}
