package com.quatetix.device.svs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.ISVSCrypto;
import com.quatetix.device.crypto.SVSException;
import com.quatetix.device.stub.HSMServer;
import com.quatetix.device.stub.SVSHandler;

/** Every job of SVSDevice against the stand-in server started with two labels (the address of swsds.ini). */
public class SVSDeviceTest {
	/**
	 * As a class rule, the folder exists before start runs and is deleted after stop.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HSMServer server;
	private static File certDir;
	private static final byte[] DATA = "data to sign".getBytes();
	private final SVSDevice svs = new SVSDevice();

	@BeforeClass
	public static void start() throws Exception {
		certDir = new File(tmp.getRoot(), "certs");
		// Uses port 8008 like HSMDeviceTest, so stop must free it before that class starts its own
		// server.
		server = new HSMServer("127.0.0.1", 8008, "11111111", certDir, "label1", "label2");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static byte[] cert(String name) throws Exception {
		// Names follow label_alg, as label1_rsa and label2_sm2 below.
		return Files.readAllBytes(new File(certDir, name + ".cer").toPath());
	}

	private static byte[] changed(byte[] b, int i) {
		// Works on a copy and flips the low bit of byte i, so the caller's array is left as it
		// was.
		byte[] c = b.clone();
		c[i] ^= 1;
		return c;
	}

	@Test
	public void getDeviceInfo() throws Exception {
		assertTrue(svs.getDeviceInfo().toString().length() > 0);
	}

	@Test
	public void generateRandom() throws Exception {
		byte[] a = svs.generateRandom(32), b = svs.generateRandom(32);
		assertEquals(32, a.length);
		assertFalse(Arrays.equals(a, b));
	}

	@Test
	public void generateRSAKeyPair() throws Exception {
		RSArefKeyPair kp = svs.generateRSAKeyPair(2048);
		assertEquals(2048, kp.getPublicKey().getBits());
		assertEquals(2048, kp.getPrivateKey().getBits());
	}

	@Test
	public void generateSM2KeyPair() throws Exception {
		SM2refKeyPair kp = svs.generateSM2KeyPair(256);
		// 68 bytes: a 4-byte field ahead of the 32-byte x and the 32-byte y, as the offsets in
		// exportSM2PublicKey show.
		assertEquals(68, kp.getPublicKey().encode().length);
		assertEquals(256, kp.getPrivateKey().getBits());
	}

	@Test
	public void getRSAKeyStatus() throws Exception {
		String s = svs.getRSAKeyStatus().toString();
		assertTrue(s, s.contains("label1") && s.contains("label2"));
	}

	@Test
	public void getSM2KeyStatus() throws Exception {
		String s = svs.getSM2KeyStatus().toString();
		assertTrue(s, s.contains("label1") && s.contains("label2"));
	}

	@Test
	public void exportRSAPublicKey() throws Exception {
		// Type 2 (held in sign) must be the key that the label1_rsa certificate carries; type 1
		// and label2's type 2 must be other keys.
		IRSArefPublicKey sign = svs.exportRSAPublicKey("label1", 2), enc = svs.exportRSAPublicKey("label1", 1);
		assertEquals(2048, sign.getBits());
		BigInteger n = RSAPublicKey.getInstance(new X509CertificateHolder(cert("label1_rsa")).getSubjectPublicKeyInfo()
				.parsePublicKey()).getModulus();
		// BigInteger(1, ...) reads getN as an unsigned big-endian number, so leading zero bytes do
		// not change the comparison.
		assertEquals(n, new BigInteger(1, sign.getN()));
		assertNotEquals(n, new BigInteger(1, enc.getN()));
		assertNotEquals(n, new BigInteger(1, svs.exportRSAPublicKey("label2", 2).getN()));
	}

	@Test
	public void exportSM2PublicKey() throws Exception {
		SM2refPublicKey sign = svs.exportSM2PublicKey("label2", 2), enc = svs.exportSM2PublicKey("label2", 1);
		byte[] q = new X509CertificateHolder(cert("label2_sm2")).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		// The certificate holds the point as 0x04, x, y (65 bytes); its bytes 1 to 64 must equal
		// bytes 4 to 67 of the 68-byte encoding.
		assertTrue(Arrays.equals(Arrays.copyOfRange(q, 1, 65), Arrays.copyOfRange(sign.encode(), 4, 68)));
		assertFalse(Arrays.equals(sign.encode(), enc.encode()));
	}

	@Test
	public void exportRejectsUnknownLabelAndType() {
		// Cases 0 and 1 use an unknown label; cases 2 and 3 use the unknown key type 3.
		for (int i = 0; i < 4; i++) {
			try {
				if (i == 0)
					svs.exportRSAPublicKey("nolabel", 2);
				else if (i == 1)
					svs.exportSM2PublicKey("nolabel", 1);
				else if (i == 2)
					svs.exportRSAPublicKey("label1", 3);
				else
					svs.exportSM2PublicKey("label1", 3);
				fail("case " + i);
			} catch (SVSException expected) {
			}
		}
	}

	@Test
	public void verifyCertificate() throws Exception {
		assertTrue(svs.verifyCertificate(cert("label1_rsa")));
		assertTrue(svs.verifyCertificate(cert("label2_sm2")));
		RSArefKeyPair kp = svs.generateRSAKeyPair(2048);
		// A certificate built here by SVSHandler.certificate under the name label1_rsa, but with a
		// fresh key pair, must not verify.
		assertFalse(svs.verifyCertificate(
				SVSHandler.certificate("label1_rsa", kp.getPublicKey().encode(), kp.getPrivateKey().encode())));
	}

	@Test
	public void p1SignByLabel() throws Exception {
		String[] certs = { "label1_rsa", "label2_sm2" };
		int[] algs = { ISVSCrypto.SIGN_RSA, ISVSCrypto.SIGN_SM2 }, hashes = { ISVSCrypto.HASH_SHA256, ISVSCrypto.HASH_SM3 };
		for (int i = 0; i < 2; i++) {
			// substring(0, 6) cuts label1 and label2 out of the certificate names; RSA goes with
			// SHA-256 and SM2 with SM3.
			byte[] sig = svs.p1SignData(certs[i].substring(0, 6), hashes[i], algs[i], DATA);
			assertTrue(svs.p1VerifySignedData(cert(certs[i]), hashes[i], algs[i], DATA, sig));
			assertFalse(svs.p1VerifySignedData(cert(certs[i]), hashes[i], algs[i], changed(DATA, 0), sig));
		}
	}

	@Test
	public void p1SignByKey() throws Exception {
		RSArefKeyPair rsa = svs.generateRSAKeyPair(2048);
		// The certificate is built from the same fresh pair, so it carries the public key that
		// matches the signing key.
		byte[] cert = SVSHandler.certificate("rsa", rsa.getPublicKey().encode(), rsa.getPrivateKey().encode());
		byte[] sig = svs.p1SignData(rsa.getPrivateKey(), ISVSCrypto.HASH_SHA1, DATA);
		assertTrue(svs.p1VerifySignedData(cert, ISVSCrypto.HASH_SHA1, ISVSCrypto.SIGN_RSA, DATA, sig));
		assertFalse(svs.p1VerifySignedData(cert, ISVSCrypto.HASH_SHA1, ISVSCrypto.SIGN_RSA, changed(DATA, 1), sig));

		SM2refKeyPair sm2 = svs.generateSM2KeyPair(256);
		cert = SVSHandler.certificate("sm2", sm2.getPublicKey().encode(), sm2.getPrivateKey().encode());
		sig = svs.p1SignData(sm2.getPrivateKey(), ISVSCrypto.HASH_SM3, DATA);
		assertTrue(svs.p1VerifySignedData(cert, ISVSCrypto.HASH_SM3, ISVSCrypto.SIGN_SM2, DATA, sig));
		assertFalse(svs.p1VerifySignedData(cert, ISVSCrypto.HASH_SM3, ISVSCrypto.SIGN_SM2, changed(DATA, 1), sig));
	}

	private void assertP7(byte[] p7) throws Exception {
		assertTrue(svs.p7VerifySignedData(p7));
		// A changed last byte must make verification return false, not throw.
		assertFalse(svs.p7VerifySignedData(changed(p7, p7.length - 1)));
	}

	@Test
	public void p7SignByLabel() throws Exception {
		// The label calls pass null where the key calls below pass a certificate.
		assertP7(svs.p7SignData("label1", ISVSCrypto.HASH_SHA256, ISVSCrypto.SIGN_RSA, null, DATA));
		assertP7(svs.p7SignData("label2", ISVSCrypto.HASH_SM3, ISVSCrypto.SIGN_SM2, null, DATA));
	}

	@Test
	public void p7SignByRSAKey() throws Exception {
		RSArefKeyPair kp = svs.generateRSAKeyPair(2048);
		byte[] cert = SVSHandler.certificate("rsa", kp.getPublicKey().encode(), kp.getPrivateKey().encode());
		assertP7(svs.p7SignData(kp.getPrivateKey(), ISVSCrypto.HASH_SHA256, cert, DATA));
	}

	@Test
	public void p7SignBySM2Key() throws Exception {
		SM2refKeyPair kp = svs.generateSM2KeyPair(256);
		byte[] cert = SVSHandler.certificate("sm2", kp.getPublicKey().encode(), kp.getPrivateKey().encode());
		assertP7(svs.p7SignData(kp.getPrivateKey(), ISVSCrypto.HASH_SM3, cert, DATA));
	}

	@Test
	public void errorPaths() throws Exception {
		String[] cases = { "null label", "null data", "null cert", "null p7", "unknown label", "unknown hash" };
		for (String c : cases) {
			try {
				if (c.equals("null label"))
					svs.p1SignData((String) null, ISVSCrypto.HASH_SM3, ISVSCrypto.SIGN_SM2, DATA);
				else if (c.equals("null data"))
					svs.p7SignData("label1", ISVSCrypto.HASH_SHA256, ISVSCrypto.SIGN_RSA, null, null);
				else if (c.equals("null cert"))
					svs.verifyCertificate(null);
				else if (c.equals("null p7"))
					svs.p7VerifySignedData(null);
				else if (c.equals("unknown label"))
					svs.p1SignData("nolabel", ISVSCrypto.HASH_SHA256, ISVSCrypto.SIGN_RSA, DATA);
				else
					svs.p1SignData("label1", 3, ISVSCrypto.SIGN_RSA, DATA);
				fail(c);
			} catch (SVSException expected) {
			}
		}
		// Unlike signing, verifying with hash id 3 returns false instead of throwing.
		byte[] sig = svs.p1SignData("label1", ISVSCrypto.HASH_SHA256, ISVSCrypto.SIGN_RSA, DATA);
		assertFalse(svs.p1VerifySignedData(cert("label1_rsa"), 3, ISVSCrypto.SIGN_RSA, DATA, sig));
	}
}
