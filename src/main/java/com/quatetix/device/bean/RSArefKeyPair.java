/*
 * Pairs an RSA public and private key, typed by interface so that either the plain or the extended
 * layout fits.
 */
package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;

/**
 * RSA密钥对.
 */
public class RSArefKeyPair extends RefKeyPair<IRSArefPublicKey, IRSArefPrivateKey> {

  public RSArefKeyPair(IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey) {
    super(publicKey, privateKey);
  }
}
