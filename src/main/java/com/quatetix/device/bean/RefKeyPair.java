/*
 * Generic holder of a public and a private key, both set once at construction; only code in this
 * package can call the constructor.
 */
package com.quatetix.device.bean;

/**
 * 密钥对: 公钥与私钥.
 */
class RefKeyPair<P, S> {

  private P publicKey;

  private S privateKey;

  RefKeyPair(P publicKey, S privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  public P getPublicKey() {
    return publicKey;
  }

  public S getPrivateKey() {
    return privateKey;
  }
}
