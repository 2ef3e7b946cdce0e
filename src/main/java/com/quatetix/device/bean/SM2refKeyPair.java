/*
 * Pairs an SM2 public key with its private key in the generic holder.
 */
package com.quatetix.device.bean;

/**
 * SM2密钥对.
 */
public class SM2refKeyPair extends RefKeyPair<SM2refPublicKey, SM2refPrivateKey> {

  public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
    super(publicKey, privateKey);
  }
}
