/*
 * Pairs an ECDSA public key with its private key in the generic holder.
 */
package com.quatetix.device.bean;

/**
 * ECDSA密钥对.
 */
public class ECDSArefKeyPair extends RefKeyPair<ECDSArefPublicKey, ECDSArefPrivateKey> {

  public ECDSArefKeyPair(ECDSArefPublicKey publicKey, ECDSArefPrivateKey privateKey) {
    super(publicKey, privateKey);
  }
}
