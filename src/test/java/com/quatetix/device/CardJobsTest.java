/*
 * Drives the card through the public factories and the two console programs. The tests check round
 * trips, key storage, KCVs, key agreement, backup and recovery, and which bad arguments or card
 * answers raise exceptions. run swaps System.in and System.out to capture a program's console
 * text, and count tallies expected passages in it.
 */
package com.quatetix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.IMGRDevice;
import com.quatetix.device.crypto.IRandom;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.crypto.MgrException;
import com.quatetix.device.crypto.RandomException;
import com.quatetix.device.ext.RandomImlTest;
import com.quatetix.device.ext.RandomResult;
import com.quatetix.device.mgr.CardManager;
import com.quatetix.device.mgr.TestMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The card jobs through the project's entry points. The card is one per JVM and shared with other tests:
 * each test sets up the keys it reads.
 */
public class CardJobsTest {

	/**
	 * 16 ASCII bytes, used both as an external key and as plaintext for the KEK checks.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();

	/** Runs a console program with the given standard input, returns what it printed. */
	private static String run(String input, Runnable program) throws Exception {
		// Saved so that the finally block can restore the real streams even when the program
		// throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
			// Autoflush with UTF-8, so the captured bytes decode to exactly what was printed.
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			program.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	/**
	 * Counts overlapping matches, because the search resumes one character after each hit:
	 * count("aaa", "aa") is 2.
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	@Test
	public void testMgrProgram() throws Exception {
		// "x" and a newline are the program's only input. Checked exceptions are wrapped because a
		// Runnable cannot throw them.
		String out = run("x\n", () -> {
			try {
				TestMgr.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("设备型号: Card"));
		// Builds the printWithHex form of 128 bytes of 0x01: 16 "01" tokens to a line, 8 lines
		// joined by newlines.
		String line = String.join(" ", java.util.Collections.nCopies(16, "01"));
		String ones = String.join("\n", java.util.Collections.nCopies(8, line));
		// four RSA round trips and the external SM2 one give back the 128 bytes of 01
		assertEquals(out, 5, count(out, "解密数据: \n" + ones + "\n"));
		assertEquals(out, 2, count(out, "验签数据: true"));
		// The recovery message must be the last thing printed.
		assertTrue(out, out.trim().endsWith("密钥恢复ok..."));
	}

	@Test
	public void randomImlTestProgram() throws Exception {
		// Runs with empty input and splits the output into lines.
		String[] lines = run("", () -> {
			try {
				RandomImlTest.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).trim().split("\n");
		// Expected output: a 12-digit line, three lines of 16 uppercase hex bytes, then "1".
		assertEquals(5, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d{12}"));
		for (int i = 1; i <= 3; i++)
			assertTrue(lines[i], lines[i].matches("([0-9A-F]{2} ){15}[0-9A-F]{2}"));
		assertEquals("1", lines[4]);
	}

	@Test
	public void randomAndSymmetric() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		// An odd length of 33 must come back with exactly 33 bytes.
		assertEquals(33, sds.generateRandom(33).length);
		// The text is 31 bytes, and padding with one zero makes 32, which is two 16-byte blocks.
		byte[] data = Arrays.copyOf("symmetric round trip data......".getBytes(), 32);
		// "initial vector.." is exactly 16 bytes.
		byte[] iv16 = Arrays.copyOf("initial vector..".getBytes(), 16);
		for (int algId : new int[] { 0x2001, 0x2002, 0x2020, 0x401, 0x402, 0x801, 0x802 }) {
			// Only 0x802 takes an 8-byte IV, the first 8 bytes of iv16.
			byte[] iv = algId == 0x802 ? Arrays.copyOf(iv16, 8) : iv16;
			// Each ID is tried with the external KEY and then with internal key index 5. The
			// ciphertext must differ from the data and decrypt back to it.
			byte[] c = sds.encrypt(algId, KEY, iv, data);
			assertFalse(Arrays.equals(data, c));
			assertArrayEquals(data, sds.decrypt(algId, KEY, iv, c));
			c = sds.encrypt(algId, 5, iv, data);
			assertFalse(Arrays.equals(data, c));
			assertArrayEquals(data, sds.decrypt(algId, 5, iv, c));
		}
		// MAC = last block of CBC under the IV
		byte[] cbc = sds.encrypt(0x2002, KEY, iv16, data);
		// The 0x2010 MAC over 32 bytes must equal bytes 16-31 of the 0x2002 encryption under the
		// same key and IV.
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 32), sds.calculateExtMAC(0x2010, KEY, iv16, data));
		cbc = sds.encrypt(0x2002, 5, iv16, data);
		// The same check with internal key 5.
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 32), sds.calculateIntMAC(0x2010, 5, iv16, data));
	}

	@Test
	public void inputKEKAndKCV() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		// Imports KEY as KEK 7, so the test does not depend on what other tests left there.
		sds.inputKEK(7, KEY);
		byte[] kcv = sds.genKCV(7);
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		// Expands the 16-byte KEY to the 24-byte form K1|K2|K1. copyOf leaves zeros at bytes
		// 16-23, and the first 8 bytes then fill them.
		byte[] k24 = Arrays.copyOf(KEY, 24);
		System.arraycopy(KEY, 0, k24, 16, 8);
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		// The KCV must be the DESede-ECB encryption of eight zero bytes under that 24-byte key.
		assertArrayEquals(des.doFinal(new byte[8]), kcv);
		byte[] other = "fedcba9876543210".getBytes();
		sds.inputKEK(7, other);
		// Importing a different key at index 7 must change the KCV.
		assertFalse(Arrays.equals(kcv, sds.genKCV(7)));
		// Encrypting under index 7 must now match encrypting with the new key passed directly,
		// which shows the card uses the imported KEK.
		assertArrayEquals(sds.encrypt(0x2001, other, null, KEY), sds.encrypt(0x2001, 7, null, KEY));
	}

	@Test
	public void keyStatus() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		IMGRDevice mgr = MGRFactory.getInstance();
		// Key 33 is made with usage 1 for RSA and usage 2 for SM2.
		mgr.generateRsaKeyPair(33, 1, 1024);
		mgr.generateSm2KeyPair(33, 2);
		int[] rsa = sds.getKeyStatus(GlobalData.KEY_TYPE_RSA);
		int[] ecc = sds.getKeyStatus(GlobalData.KEY_TYPE_ECC);
		// The RSA status array has 50 entries. Entry 32 is key 33, so the arrays are zero-based
		// over key numbers, and the flag carries the usage bit the key was made with.
		assertEquals(50, rsa.length);
		assertEquals(1, rsa[32] & 1);
		assertEquals(2, ecc[32] & 2);
		int[] kek = sds.getKeyStatus(GlobalData.KEY_TYPE_KEK);
		// The KEK status has 100 entries, and every one reads 1.
		assertEquals(100, kek.length);
		for (int flag : kek)
			assertEquals(1, flag);
	}

	@Test
	public void sm2KeyAgreement() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		IMGRDevice mgr = MGRFactory.getInstance();
		// Stored keys 41 and 42 serve as the two sides' long-term keys, and a and b are their
		// fresh temporary pairs.
		mgr.generateSm2KeyPair(41, 1);
		mgr.generateSm2KeyPair(42, 1);
		SM2refKeyPair a = sds.generateSM2KeyPair(256), b = sds.generateSM2KeyPair(256);
		byte[] idA = "alice".getBytes(), idB = "bob".getBytes();
		// Side 0 with key 41 and side 1 with key 42 each pass their own ID first, then the peer's
		// stored public key and the peer's temporary public key.
		byte[] ka = sds.keyAgreement_SM2(0, 41, a.getPublicKey(), a.getPrivateKey(), sds.getSM2PublicKey(42, 1),
				b.getPublicKey(), 128, idA, idB);
		byte[] kb = sds.keyAgreement_SM2(1, 42, b.getPublicKey(), b.getPrivateKey(), sds.getSM2PublicKey(41, 1),
				a.getPublicKey(), 128, idB, idA);
		// 128 bits give 16 bytes, and both sides must arrive at the same key.
		assertEquals(16, ka.length);
		assertArrayEquals(ka, kb);
	}

	@Test
	public void loginBackupAndRecovery() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		IMGRDevice mgr = MGRFactory.getInstance();
		// The initial PIN logs in with result 0, and a different PIN throws.
		assertEquals(0, mgr.login(CardManager.INIT_PIN));
		assertThrows(MgrException.class, () -> mgr.login("87654321"));
		// The state to back up is RSA key 44 with usage 2, an imported SM2 pair at 44 with usage
		// 1, and KEK 9, captured as a ciphertext of KEY.
		mgr.generateRsaKeyPair(44, 2, 1024);
		SM2refKeyPair sm2 = sds.generateSM2KeyPair(256);
		mgr.sm2Import(44, 1, sm2.getPublicKey(), sm2.getPrivateKey());
		byte[] rsaPub = sds.getRSAPublicKey(44, 2).encode();
		byte[] kekOut = sds.encrypt(0x2001, 9, null, KEY);
		byte[] bak = mgr.backup("backup-pw");
		// Replaces RSA key 44 after the backup, so a matching key afterwards can only come from
		// recovery.
		mgr.generateRsaKeyPair(44, 2, 1024);
		// A wrong backup password must be refused, leaving the right one to succeed next.
		assertThrows(MgrException.class, () -> mgr.recovery(bak, "other-pw"));
		mgr.recovery(bak, "backup-pw");
		assertThrows(MgrException.class, () -> mgr.login("12345678")); // the PIN set in pom.xml
		assertArrayEquals(rsaPub, sds.getRSAPublicKey(44, 2).encode());
		assertArrayEquals(sm2.getPublicKey().encode(), sds.getSM2PublicKey(44, 1).encode());
		// A fresh 32-byte value signed with the restored key 44 must verify against the imported
		// public key.
		byte[] e = sds.generateRandom(32);
		assertTrue(sds.sm2Verify(sm2.getPublicKey(), e, sds.sm2Sign(44, 1, e)));
		// KEK 9 must encrypt exactly as it did before the backup.
		assertArrayEquals(kekOut, sds.encrypt(0x2001, 9, null, KEY));
	}

	@Test
	public void randomDigitsAndMac() throws Exception {
		IRandom random = RandomFactory.getInstance();
		// With null as the second argument, the result is still 20 decimal digits.
		assertTrue(random.getRadomNumber(20, null).matches("\\d{20}"));
		// The ID is 32 bytes; a 31-byte copy is refused at the end.
		byte[] id = "dcb89fe0939907765729382831478578".getBytes();
		RandomResult r = random.genRandom(id);
		// verifyMac gives 1 for an untouched result and 0 once its random string changes.
		assertEquals(1, random.verifyMac(id, r));
		char d = r.getRandom().charAt(5);
		// Bumps the sixth digit mod 10, so '9' becomes '0'. The string still holds only digits,
		// but its MAC no longer matches.
		r.setRandom(r.getRandom().substring(0, 5) + (char) ('0' + (d - '0' + 1) % 10) + r.getRandom().substring(6));
		assertEquals(0, random.verifyMac(id, r));
		assertThrows(RandomException.class, () -> random.genRandom(Arrays.copyOf(id, 31)));
	}

	@Test
	public void cardDeviceRejects() throws Exception {
		ISDSCrypto sds = SDSFactory.getInstance();
		RSArefKeyPair rsa = sds.generateRSAKeyPair(1024);
		SM2refKeyPair sm2 = sds.generateSM2KeyPair(256);
		byte[] e = new byte[32];
		Class<CryptoException> ce = CryptoException.class;
		// argument checks of CardDevice
		assertThrows(ce, () -> sds.generateRandom(0));
		// 8193, one past the 8192-byte read buffer, is refused like 0.
		assertThrows(ce, () -> sds.generateRandom(8193));
		// Index 501 fails the argument check. Index 499 passes that check and fails only because
		// the card holds no key there.
		assertThrows(ce, () -> sds.getRSAPublicKey(501, 1));
		// SM2 usage 3 is out of range, as are 1100 RSA bits and 512 SM2 bits.
		assertThrows(ce, () -> sds.getSM2PublicKey(1, 3));
		assertThrows(ce, () -> sds.generateRSAKeyPair(1100));
		assertThrows(ce, () -> sds.generateSM2KeyPair(512));
		assertThrows(ce, () -> sds.rsaPublicKeyOperation(null, new byte[128]));
		// The input must be the 1024-bit modulus length of 128 bytes, so 127 bytes fail.
		assertThrows(ce, () -> sds.rsaPublicKeyOperation(rsa.getPublicKey(), new byte[127]));
		assertThrows(ce, () -> sds.rsaPrivateKeyOperation(1, 1, null));
		// 137 bytes exceeds the cipher's 136-byte C field.
		assertThrows(ce, () -> sds.sm2Encrypt(sm2.getPublicKey(), new byte[137]));
		// SM2 signing takes exactly 32 bytes, so 31 fail.
		assertThrows(ce, () -> sds.sm2Sign(sm2.getPrivateKey(), new byte[31]));
		// 0x2040 is refused, 0x2002 needs an IV, and a null key is refused.
		assertThrows(ce, () -> sds.encrypt(0x2040, KEY, new byte[16], e));
		assertThrows(ce, () -> sds.encrypt(0x2002, KEY, null, e));
		assertThrows(ce, () -> sds.encrypt(0x2001, (byte[]) null, null, e));
		// Index 101 is refused; the KEK status above lists 100 slots.
		assertThrows(ce, () -> sds.decrypt(0x2001, 101, null, e));
		// KEK index 0, a null KEK and a status query for external keys are all refused.
		assertThrows(ce, () -> sds.inputKEK(0, KEY));
		assertThrows(ce, () -> sds.inputKEK(1, null));
		assertThrows(ce, () -> sds.getKeyStatus(GlobalData.KEY_TYPE_EXTERNAL_KEY));
		// Agreement refuses key index 51 and, below, a null ID.
		assertThrows(ce, () -> sds.keyAgreement_SM2(0, 51, sm2.getPublicKey(), sm2.getPrivateKey(),
				sm2.getPublicKey(), sm2.getPublicKey(), 128, e, e));
		assertThrows(ce, () -> sds.keyAgreement_SM2(0, 1, sm2.getPublicKey(), sm2.getPrivateKey(),
				sm2.getPublicKey(), sm2.getPublicKey(), 128, null, e));
		// the card's answers: missing key, failed verify, tampered cipher, wrong key length
		assertThrows(ce, () -> sds.getRSAPublicKey(499, 1));
		assertThrows(ce, () -> sds.sm2Sign(499, 2, e));
		SM2refSignature sig = sds.sm2Sign(sm2.getPrivateKey(), e);
		// Changing the digest after signing must make verify throw rather than return false.
		e[0] = 1;
		assertThrows(ce, () -> sds.sm2Verify(sm2.getPublicKey(), e, sig));
		SM2refCipher cipher = sds.sm2Encrypt(sm2.getPublicKey(), e);
		byte[] bad = cipher.encode();
		// Byte 100 is the first byte of C, coming after x, y and M (96 bytes) and L (4 bytes).
		// decode writes the flipped bytes back into the same cipher object, so decryption must
		// fail.
		bad[100] ^= 1;
		cipher.decode(bad);
		assertThrows(ce, () -> sds.sm2Decrypt(sm2.getPrivateKey(), cipher));
		// A 5-byte key passes through to the card and is refused there.
		assertThrows(ce, () -> sds.encrypt(0x2001, new byte[5], null, e));
		// not on the card
		assertThrows(ce, () -> sds.generateECDSAKeyPair(256, 0));
		// ECDSA signing and verifying, the file calls and sm2DecryptEx must all throw as well.
		assertThrows(ce, () -> sds.ECDSASign(1, 1, e));
		assertThrows(ce, () -> sds.ECDSAVerify(1, 1, e, null));
		assertThrows(ce, () -> sds.hsmCreateFile("f", 10));
		assertThrows(ce, () -> sds.hsmReadFile("f", 0, 1));
		assertThrows(ce, () -> sds.sm2DecryptEx(1, 1, cipher, 0, "", ""));
	}

	@Test
	public void cardManagerRejects() throws Exception {
		IMGRDevice mgr = MGRFactory.getInstance();
		// Constructed directly to reach initDevice, initPassword and restore.
		CardManager card = new CardManager();
		SM2refKeyPair sm2 = SDSFactory.getInstance().generateSM2KeyPair(256);
		SM2refPublicKey pub = sm2.getPublicKey();
		Class<MgrException> me = MgrException.class;
		assertThrows(me, () -> mgr.login(null));
		// initDevice(3), index 51, usage 3, missing keys, 1536 RSA bits, index 0, and null PINs,
		// passwords or data are all refused.
		assertThrows(me, () -> card.initDevice(3));
		assertThrows(me, () -> card.initPassword(null));
		assertThrows(me, () -> mgr.sm2Import(51, 1, pub, sm2.getPrivateKey()));
		assertThrows(me, () -> mgr.sm2Import(1, 3, pub, sm2.getPrivateKey()));
		assertThrows(me, () -> mgr.sm2Import(1, 1, pub, null));
		assertThrows(me, () -> mgr.rsaImport(1, 1, null, null));
		assertThrows(me, () -> mgr.generateRsaKeyPair(1, 1, 1536));
		assertThrows(me, () -> mgr.generateSm2KeyPair(0, 1));
		assertThrows(me, () -> mgr.backup(null));
		assertThrows(me, () -> card.restore(null, "pw"));
	}
}
