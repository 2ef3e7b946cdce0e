/*
 * Stand-in crypto shared by the stand-in card driver and the stand-in HSM / signature server: computes
 * the real results with BouncyCastle on keys in the raw byte layouts of the project's key beans
 * (ints big-endian, numbers big-endian right-aligned and zero padded on the left).
 */
package com.quatetix.device.stub;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import com.quatetix.util.Bytes;

public final class StubCrypto {
	public static final int SDR_OK = 0, SDR_UNKNOWERR = 0x01000001, SDR_NOTSUPPORT = 0x01000002,
			SDR_COMMFAIL = 0x01000003, SDR_HARDFAIL = 0x01000004, SDR_OPENDEVICE = 0x01000005,
			SDR_OPENSESSION = 0x01000006, SDR_PARDENY = 0x01000007, SDR_KEYNOTEXIST = 0x01000008,
			SDR_ALGNOTSUPPORT = 0x01000009, SDR_ALGMODNOTSUPPORT = 0x0100000A, SDR_PKOPERR = 0x0100000B,
			SDR_SKOPERR = 0x0100000C, SDR_SIGNERR = 0x0100000D, SDR_VERIFYERR = 0x0100000E,
			SDR_SYMOPERR = 0x0100000F, SDR_STEPERR = 0x01000010, SDR_FILESIZEERR = 0x01000011,
			SDR_FILENOEXIST = 0x01000012, SDR_FILEOFSERR = 0x01000013, SDR_KEYTYPEERR = 0x01000014,
			SDR_KEYERR = 0x01000015;

	/** Thrown by every method below on bad input/failed operation; code is one of the SDR_* codes. */
	public static class Failure extends RuntimeException {
		public final int code;

		public Failure(int code) {
			super("0x" + Integer.toHexString(code));
			this.code = code;
		}
	}

	public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
	private static final SecureRandom RND = new SecureRandom();

	private StubCrypto() {
	}

	public static byte[] random(int len) {
		byte[] b = new byte[len];
		RND.nextBytes(b);
		return b;
	}

	/** The 100-byte DeviceInfo layout. */
	public static byte[] deviceInfo(String deviceName) {
		byte[] out = new byte[100];
		// This stub always reports the same fixed name, serial and capability values, whatever its
		// argument other than the 16-byte device name.
		text(out, 0, 40, "Stand-in device");
		text(out, 40, 16, deviceName);
		text(out, 56, 16, "0000000000000001");
		int[] ints = { 1, 1, 0x00010000 | 0x00020100 | 0x00020200 | 0x00020400, 4096,
				0x100 | 0x200 | 0x400 | 0x800 | 0x2000, 7, 8192 };
		for (int i = 0; i < ints.length; i++)
			putInt(out, 72 + 4 * i, ints[i]);
		return out;
	}

	// ---- RSA ----

	/** {pub, pri}: plain form (516/1412) up to 2048 bits, Ex form (1028/2820) above. */
	public static byte[][] rsaGenerate(int bits) {
		if (bits < 512 || bits > 4096)
			throw new Failure(SDR_KEYERR);
		RSAKeyPairGenerator g = new RSAKeyPairGenerator();
		g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RND, bits, 80));
		RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) g.generateKeyPair().getPrivate();
		int l = bits > 2048 ? 512 : 256, h = l / 2;
		byte[] pri = new byte[4 + 5 * l + h];
		putInt(pri, 0, bits);
		BigInteger[] v = { k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(),
				k.getDQ(), k.getQInv() };
		int[] len = { l, l, l, h, h, h, h, h };
		for (int i = 0, off = 4; i < v.length; off += len[i], i++)
			putNum(pri, off, len[i], v[i]);
		return new byte[][] { rsaPublicOf(pri), pri };
	}

	/** The public key (same form) of an encoded private key. */
	public static byte[] rsaPublicOf(byte[] pri) {
		int l = rsaLen(pri, true);
		return Arrays.copyOf(pri, 4 + 2 * l);
	}

	/** Raw RSA, no padding; data must be exactly the modulus length, output as long as the modulus. */
	public static byte[] rsaPublic(byte[] pub, byte[] data) {
		RSAKeyParameters k = rsaPublicParams(pub);
		return rsaRaw(k.getModulus(), data, SDR_PKOPERR, x -> x.modPow(k.getExponent(), k.getModulus()));
	}

	/** Raw RSA with the private key (CRT), no padding. */
	public static byte[] rsaPrivate(byte[] pri, byte[] data) {
		RSAPrivateCrtKeyParameters k = rsaPrivateParams(pri);
		return rsaRaw(k.getModulus(), data, SDR_SKOPERR, x -> {
			BigInteger m1 = x.modPow(k.getDP(), k.getP()), m2 = x.modPow(k.getDQ(), k.getQ());
			return m1.subtract(m2).multiply(k.getQInv()).mod(k.getP()).multiply(k.getQ()).add(m2);
		});
	}

	private static byte[] rsaRaw(BigInteger m, byte[] data, int err, java.util.function.UnaryOperator<BigInteger> op) {
		int n = (m.bitLength() + 7) / 8;
		if (data == null || data.length != n)
			throw new Failure(err);
		BigInteger x = new BigInteger(1, data);
		if (x.compareTo(m) >= 0)
			throw new Failure(err);
		byte[] out = new byte[n];
		putNum(out, 0, n, op.apply(x));
		return out;
	}

	public static RSAKeyParameters rsaPublicParams(byte[] pub) {
		int l = rsaLen(pub, false);
		return new RSAKeyParameters(false, num(pub, 4, l), num(pub, 4 + l, l));
	}

	public static RSAPrivateCrtKeyParameters rsaPrivateParams(byte[] pri) {
		int l = rsaLen(pri, true), h = l / 2, o = 4 + 3 * l;
		return new RSAPrivateCrtKeyParameters(num(pri, 4, l), num(pri, 4 + l, l), num(pri, 4 + 2 * l, l),
				num(pri, o, h), num(pri, o + h, h), num(pri, o + 2 * h, h), num(pri, o + 3 * h, h), num(pri, o + 4 * h, h));
	}

	/** Length of the number arrays (256 plain, 512 Ex) told from the key's length; checks the bits field. */
	private static int rsaLen(byte[] k, boolean pri) {
		int len = k == null ? 0 : k.length;
		int l = len == (pri ? 1412 : 516) ? 256 : len == (pri ? 2820 : 1028) ? 512 : 0;
		if (l == 0)
			throw new Failure(SDR_KEYERR);
		int bits = Bytes.bytes2int(k, 0);
		if (bits < 512 || bits > 8 * l || num(k, 4, l).bitLength() != bits)
			throw new Failure(SDR_KEYERR);
		return l;
	}

	// ---- SM2 ----

	/** {pub 68, pri 36}, sm2p256v1. */
	public static byte[][] sm2Generate() {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2_DOMAIN, RND));
		AsymmetricCipherKeyPair kp = g.generateKeyPair();
		ECPoint q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
		byte[] pub = new byte[68], pri = new byte[36];
		putInt(pub, 0, 256);
		putNum(pub, 4, 32, q.getAffineXCoord().toBigInteger());
		putNum(pub, 36, 32, q.getAffineYCoord().toBigInteger());
		putInt(pri, 0, 256);
		putNum(pri, 4, 32, ((ECPrivateKeyParameters) kp.getPrivate()).getD());
		return new byte[][] { pub, pri };
	}

	/** 236-byte SM2refCipher: x, y, M = SM3 hash (C3), L, C (data.length <= 136). */
	public static byte[] sm2Encrypt(byte[] pub, byte[] data) {
		ECPublicKeyParameters k = sm2PublicParams(pub);
		if (data == null || data.length == 0 || data.length > 136)
			throw new Failure(SDR_PKOPERR);
		byte[] c;
		try {
			SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
			e.init(true, new ParametersWithRandom(k, RND));
			c = e.processBlock(data, 0, data.length);
		} catch (Exception ex) {
			throw new Failure(SDR_PKOPERR);
		}
		byte[] out = new byte[236];
		System.arraycopy(c, 1, out, 0, 96); // skip the 0x04 of C1; x, y, then C3
		putInt(out, 96, data.length);
		System.arraycopy(c, 97, out, 100, data.length);
		return out;
	}

	/** Checks the hash: Failure(SDR_SKOPERR) when it does not match. */
	public static byte[] sm2Decrypt(byte[] pri, byte[] cipher) {
		ECPrivateKeyParameters k = sm2PrivateParams(pri);
		if (cipher == null || cipher.length != 236)
			throw new Failure(SDR_KEYERR);
		int l = Bytes.bytes2int(cipher, 96);
		if (l < 1 || l > 136)
			throw new Failure(SDR_SKOPERR);
		byte[] c = new byte[97 + l];
		c[0] = 4;
		System.arraycopy(cipher, 0, c, 1, 96);
		System.arraycopy(cipher, 100, c, 97, l);
		try {
			SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
			e.init(false, k);
			return e.processBlock(c, 0, c.length);
		} catch (Exception ex) {
			throw new Failure(SDR_SKOPERR);
		}
	}

	/** GM/T 0003 signature of the 32-byte value e as given (no Z/SM3 over it), 64 bytes r||s. */
	public static byte[] sm2Sign(byte[] pri, byte[] e) {
		// The 32 bytes are taken as e itself, so a caller must already have hashed Z and the
		// message with SM3, unlike BouncyCastle's SM2Signer, which computes that hash.
		BigInteger d = sm2PrivateParams(pri).getD(), n = SM2_DOMAIN.getN();
		if (e == null || e.length != 32)
			throw new Failure(SDR_SIGNERR);
		BigInteger ev = new BigInteger(1, e), r, s, k;
		do {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RND);
			r = ev.add(SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		byte[] sig = new byte[64];
		putNum(sig, 0, 32, r);
		putNum(sig, 32, 32, s);
		return sig;
	}

	public static boolean sm2Verify(byte[] pub, byte[] e, byte[] sig) {
		ECPoint p = sm2PublicParams(pub).getQ();
		if (e == null || e.length != 32 || sig == null || sig.length != 64)
			throw new Failure(SDR_VERIFYERR);
		BigInteger n = SM2_DOMAIN.getN(), r = num(sig, 0, 32), s = num(sig, 32, 32);
		if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0)
			return false;
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0)
			return false;
		ECPoint x = ECAlgorithms.sumOfTwoMultiplies(SM2_DOMAIN.getG(), s, p, t).normalize();
		return !x.isInfinity() && new BigInteger(1, e).add(x.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	/**
	 * SM2 key agreement (BouncyCastle SM2KeyExchange); static pair = (staticPub, staticPri), ephemeral = own tmp
	 * pair; initiator when flag == 0; returns keyBits / 8 bytes.
	 */
	public static byte[] sm2Agree(int flag, byte[] staticPub, byte[] staticPri, byte[] ownTmpPub, byte[] ownTmpPri,
			byte[] opPub, byte[] opTmpPub, int keyBits, byte[] ownId, byte[] opId) {
		if (keyBits <= 0 || keyBits % 8 != 0 || ownId == null || opId == null)
			throw new Failure(SDR_KEYERR);
		SM2KeyExchangePrivateParameters own = new SM2KeyExchangePrivateParameters(flag == 0,
				sm2PrivateParams(staticPri), sm2PrivateParams(ownTmpPri));
		SM2KeyExchangePublicParameters op = new SM2KeyExchangePublicParameters(sm2PublicParams(opPub),
				sm2PublicParams(opTmpPub));
		try {
			SM2KeyExchange x = new SM2KeyExchange();
			x.init(new ParametersWithID(own, ownId));
			return x.calculateKey(keyBits, new ParametersWithID(op, opId));
		} catch (RuntimeException ex) {
			throw new Failure(SDR_KEYERR);
		}
	}

	public static ECPublicKeyParameters sm2PublicParams(byte[] pub) {
		if (pub == null || pub.length != 68 || Bytes.bytes2int(pub, 0) != 256)
			throw new Failure(SDR_KEYERR);
		try {
			return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().createPoint(num(pub, 4, 32), num(pub, 36, 32)),
					SM2_DOMAIN);
		} catch (RuntimeException ex) {
			throw new Failure(SDR_KEYERR);
		}
	}

	public static ECPrivateKeyParameters sm2PrivateParams(byte[] pri) {
		if (pri == null || pri.length != 36 || Bytes.bytes2int(pri, 0) != 256)
			throw new Failure(SDR_KEYERR);
		BigInteger d = num(pri, 4, 32);
		if (d.signum() == 0 || d.compareTo(SM2_DOMAIN.getN()) >= 0)
			throw new Failure(SDR_KEYERR);
		return new ECPrivateKeyParameters(d, SM2_DOMAIN);
	}

	// ---- hash ----

	/** The digest of an ISVSCrypto HASH_* id. */
	public static Digest digest(int hash) {
		Digest d = hash == 1 ? new SM3Digest() : hash == 128 ? new MD5Digest() : hash == 2 ? new SHA1Digest()
				: hash == 32 ? new SHA224Digest() : hash == 4 ? new SHA256Digest() : hash == 16 ? new SHA384Digest()
				: hash == 8 ? new SHA512Digest() : null;
		if (d == null)
			throw new Failure(SDR_ALGNOTSUPPORT);
		return d;
	}

	public static byte[] hash(int id, byte[] m) {
		Digest d = digest(id);
		byte[] out = new byte[d.getDigestSize()];
		d.update(m, 0, m.length);
		d.doFinal(out, 0);
		return out;
	}

	// ---- symmetric ----

	/**
	 * Algorithm id 0x100 SM1, 0x200 SSF33, 0x400 AES, 0x800 3DES, 0x2000 SM4 (SM1 and SSF33 computed with SM4),
	 * mode 0x01 ECB, 0x02 CBC, 0x04 OFB, 0x08 CFB, 0x20 CTR; no padding, ECB/CBC need whole blocks.
	 */
	public static byte[] symm(int algId, byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		BlockCipher e = engine(algId);
		int mode = algId & 0xFF, bs = e.getBlockSize();
		if (data == null || key == null)
			throw new Failure(data == null ? SDR_SYMOPERR : SDR_KEYERR);
		byte[] out = new byte[data.length];
		try {
			KeyParameter k = new KeyParameter(key);
			if (mode == 0x01 || mode == 0x02) {
				if (data.length % bs != 0)
					throw new Failure(SDR_SYMOPERR);
				if (mode == 0x02)
					e = CBCBlockCipher.newInstance(e);
				e.init(encrypt, mode == 0x01 ? k : new ParametersWithIV(k, ivOf(iv, bs)));
				for (int i = 0; i < data.length; i += bs)
					e.processBlock(data, i, out, i);
				return out;
			}
			StreamCipher c = mode == 0x04 ? new OFBBlockCipher(e, 8 * bs) : mode == 0x08
					? CFBBlockCipher.newInstance(e, 8 * bs) : mode == 0x20 ? SICBlockCipher.newInstance(e) : null;
			if (c == null)
				throw new Failure(SDR_ALGMODNOTSUPPORT);
			c.init(encrypt, new ParametersWithIV(k, ivOf(iv, bs)));
			c.processBytes(data, 0, data.length, out, 0);
			return out;
		} catch (IllegalArgumentException ex) {
			throw new Failure(SDR_KEYERR);
		}
	}

	/** MAC: last block of CBC encryption under iv (mode nibble 0x10 or any mode id of the algorithm). */
	public static byte[] mac(int algId, byte[] key, byte[] iv, byte[] data) {
		int bs = engine(algId).getBlockSize();
		if (data == null || data.length == 0)
			throw new Failure(SDR_SYMOPERR);
		byte[] c = symm((algId & 0xFF00) | 0x02, key, iv == null ? new byte[bs] : iv, data, true);
		return Arrays.copyOfRange(c, c.length - bs, c.length);
	}

	private static BlockCipher engine(int algId) {
		switch (algId & 0xFF00) {
		// All three ids share one SM4 engine, so SM1 and SSF33 results here match SM4 under the
		// same key and will not match a device that implements those ciphers.
		case 0x100:
		case 0x200:
		case 0x2000:
			return new SM4Engine();
		case 0x400:
			return AESEngine.newInstance();
		case 0x800:
			return new DESedeEngine();
		default:
			throw new Failure(SDR_ALGNOTSUPPORT);
		}
	}

	private static byte[] ivOf(byte[] iv, int bs) {
		if (iv == null || iv.length < bs)
			throw new Failure(SDR_SYMOPERR);
		return Arrays.copyOf(iv, bs);
	}

	// ---- byte helpers ----

	private static void text(byte[] out, int off, int max, String s) {
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, out, off, Math.min(max, b.length));
	}

	private static void putInt(byte[] b, int off, int v) {
		System.arraycopy(Bytes.int2bytes(v), 0, b, off, 4);
	}

	public static byte[] cat(byte[]... parts) {
		byte[] r = new byte[Arrays.stream(parts).mapToInt(x -> x.length).sum()];
		int off = 0;
		for (byte[] x : parts) {
			System.arraycopy(x, 0, r, off, x.length);
			off += x.length;
		}
		return r;
	}

	private static void putNum(byte[] b, int off, int len, BigInteger v) {
		byte[] x = BigIntegers.asUnsignedByteArray(v);
		if (x.length > len)
			throw new Failure(SDR_KEYERR);
		System.arraycopy(x, 0, b, off + len - x.length, x.length);
	}

	private static BigInteger num(byte[] b, int off, int len) {
		return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
	}
}
