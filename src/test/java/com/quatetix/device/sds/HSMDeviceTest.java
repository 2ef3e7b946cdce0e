package com.quatetix.device.sds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.ECDSArefKeyPair;
import com.quatetix.device.bean.ECDSArefPublicKey;
import com.quatetix.device.bean.ECDSArefSignature;
import com.quatetix.device.bean.ExRSArefPublicKey;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.RSArefPublicKey;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.SwError;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.crypto.ISVSCrypto;
import com.quatetix.device.socket.HSMPool;
import com.quatetix.device.socket.HSMSession;
import com.quatetix.device.socket.HSMSocket;
import com.quatetix.device.stub.HSMServer;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job of HSMDevice through the project's pool, against the stand-in HSM at the address of the root
 * swsds.ini (127.0.0.1:8008, password 11111111).
 */
public class HSMDeviceTest {
	/**
	 * The kpType values passed with every stored-key index below.
	 */
	private static final int ENC = ISDSCrypto.KEY_TYPE_ENC, SIGN = ISDSCrypto.KEY_TYPE_SIGN;
	private static HSMServer server;
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own HSMDevice;
	 * what tests share lives in the server and the static pool.
	 */
	private final HSMDevice dev = new HSMDevice();

	@BeforeClass
	public static void startServer() throws Exception {
		// The null is the certificate folder that SVSDeviceTest fills in; nothing here reads
		// certificates.
		server = new HSMServer("127.0.0.1", 8008, "11111111", null);
		// A BindException leaves server null, which makes stopServer skip the stop and
		// poolReconnectsAfterRestart skip itself.
		try {
			server.start();
		} catch (BindException e) {
			server = null; // another test class left its stand-in running: use that one
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null)
			server.stop();
	}

	private interface Job {
		void run() throws Exception;
	}

	/** The message of the exception the job must throw. */
	private static String fails(Job job) {
		// Returns the message of the first Exception the job throws; when the job completes, fail
		// raises an AssertionError, which is not an Exception and so reaches JUnit.
		try {
			job.run();
		} catch (Exception e) {
			return e.getMessage();
		}
		// fail always throws, so the return below only satisfies the compiler.
		fail("no error");
		return null;
	}

	/**
	 * With the first byte forced to zero, 128 bytes for a 1024-bit key give a value below 2^1016,
	 * while such a modulus is at least 2^1023, so the value is a valid RSA input.
	 */
	private static byte[] data(int len) {
		byte[] b = new byte[len];
		new SecureRandom().nextBytes(b);
		b[0] = 0; // below any modulus of len bytes
		return b;
	}

	@Test
	public void deviceInfo() throws Exception {
		DeviceInfo info = dev.getDeviceInfo();
		assertTrue(info.toString(), info.toString().contains("HSM stand-in"));
		assertTrue(info.toString(), info.toString().contains("缓冲区大小: 8192"));
	}

	@Test
	public void random() throws Exception {
		byte[] a = dev.generateRandom(100), b = dev.generateRandom(100);
		assertEquals(100, a.length);
		// Two equal 100-byte draws count as failure; a true collision is practically impossible.
		assertFalse(Arrays.equals(a, b));
		// A request of 8192 bytes, the buffer size deviceInfo expects in the info text, must come
		// back whole.
		assertEquals(8192, dev.generateRandom(8192).length);
	}

	@Test
	public void ctrIvIsOneCounterBlock() throws Exception {
		// SM4 works on 16-byte blocks, so a CTR IV is exactly one block.
		assertEquals(16, new SymmAlgo(ISDSCrypto.SM4_CTR).newIV().length);
	}

	@Test
	public void rsaPairsWithSentKeys() throws Exception {
		for (int bits : new int[] { 1024, 2048, 3072 }) {
			RSArefKeyPair kp = dev.generateRSAKeyPair(bits);
			// Keys over 2048 bits come back as ExRSArefPublicKey and others as RSArefPublicKey; of
			// the three sizes only 3072 takes the extended class.
			assertEquals(bits > 2048 ? ExRSArefPublicKey.class : RSArefPublicKey.class, kp.getPublicKey().getClass());
			assertEquals(bits, kp.getPrivateKey().getBits());
			// m is a full bits/8 bytes (128, 256 or 384) with a zero first byte; the public
			// operation must change it and the private one must restore it.
			byte[] m = data(bits / 8), c = dev.rsaPublicKeyOperation(kp.getPublicKey(), m);
			assertFalse(Arrays.equals(m, c));
			assertArrayEquals(m, dev.rsaPrivateKeyOperation(kp.getPrivateKey(), c));
		}
	}

	@Test
	public void rsaImportedPair() throws Exception {
		RSArefKeyPair kp = dev.generateRSAKeyPair(1024);
		dev.rsaImportKeyPair(3, ENC, kp.getPublicKey(), kp.getPrivateKey());
		assertArrayEquals(kp.getPublicKey().encode(), dev.getRSAPublicKey(3, ENC).encode());
		byte[] m = data(128), c = dev.rsaPublicKeyOperation(3, ENC, m);
		// The stored key and the sent copy must give the same ciphertext, which requires the
		// public operation to be deterministic, as raw RSA is.
		assertArrayEquals(dev.rsaPublicKeyOperation(kp.getPublicKey(), m), c);
		assertArrayEquals(m, dev.rsaPrivateKeyOperation(3, ENC, c));
	}

	@Test
	public void internalRsaPair() throws Exception {
		// Element 6 is read as the status of index 7, which is used below: zero before, nonzero
		// after. A server where index 7 is already filled fails here.
		assertEquals(0, dev.getKeyStatus(GlobalData.KEY_TYPE_RSA)[6]);
		assertEquals(0, dev.generateInternalRSAKeyPair(7, 1024));
		assertTrue(dev.getKeyStatus(GlobalData.KEY_TYPE_RSA)[6] != 0);
		byte[] m = data(128);
		// The generated pair is used through SIGN, so generation must fill at least the signing
		// slot of index 7.
		assertArrayEquals(m, dev.rsaPrivateKeyOperation(7, SIGN, dev.rsaPublicKeyOperation(7, SIGN, m)));
		// an index that holds a key is refused
		assertTrue(fails(() -> dev.generateInternalRSAKeyPair(7, 1024)).contains("密钥已经存在"));
	}

	@Test
	public void sm2() throws Exception {
		SM2refKeyPair kp = dev.generateSM2KeyPair(256), kp2 = dev.generateSM2KeyPair(256);
		byte[] m = "SM2 plaintext".getBytes(), e = data(32);
		SM2refCipher c = dev.sm2Encrypt(kp.getPublicKey(), m);
		assertArrayEquals(m, dev.sm2Decrypt(kp.getPrivateKey(), c));
		SM2refSignature sig = dev.sm2Sign(kp2.getPrivateKey(), e);
		assertTrue(dev.sm2Verify(kp2.getPublicKey(), e, sig));
		// internal keys: index 4's encryption pair is kp, its signing pair kp2
		dev.sm2ImportKeyPair(4, ENC, kp.getPublicKey(), kp.getPrivateKey());
		dev.sm2ImportKeyPair(4, SIGN, kp2.getPublicKey(), kp2.getPrivateKey());
		assertArrayEquals(kp.getPublicKey().encode(), dev.getSM2PublicKey(4, ENC).encode());
		assertArrayEquals(m, dev.sm2Decrypt(4, ENC, c));
		// Encrypting with stored index 4 must decrypt under kp's private key, which proves the
		// import put kp there.
		assertArrayEquals(m, dev.sm2Decrypt(kp.getPrivateKey(), dev.sm2Encrypt(4, ENC, m)));
		assertTrue(dev.sm2Verify(4, SIGN, e, sig));
		assertTrue(dev.sm2Verify(kp2.getPublicKey(), e, dev.sm2Sign(4, SIGN, e)));
		// a changed signature fails
		byte[] b = sig.encode();
		// Flipping the low bit of byte 10 changes the encoded signature; verification must then
		// throw with that SwError text rather than return false, both for a sent key and for index
		// 4.
		b[10] ^= 1;
		SM2refSignature bad = new SM2refSignature();
		bad.decode(b);
		assertTrue(fails(() -> dev.sm2Verify(kp2.getPublicKey(), e, bad)).contains(SwError.toErrorInfo(0x0100000E)));
		assertTrue(fails(() -> dev.sm2Verify(4, SIGN, e, bad)).contains(SwError.toErrorInfo(0x0100000E)));
	}

	@Test
	public void sm2DecryptEx() throws Exception {
		SM2refKeyPair kp = dev.generateSM2KeyPair(256);
		dev.sm2ImportKeyPair(5, ENC, kp.getPublicKey(), kp.getPrivateKey());
		SM2refCipher c = dev.sm2Encrypt(kp.getPublicKey(), "secret".getBytes());
		// getBytes uses the platform charset on both sides; under UTF-8 the two-character prefix
		// and suffix are 6 bytes each.
		byte[] whole = "前缀secret后缀".getBytes(); // prefix and suffix of more bytes than chars
		// A hash id of 0 returns prefix, plaintext and suffix joined; HASH_SHA256 returns the
		// SHA-256 of that same join.
		assertArrayEquals(whole, dev.sm2DecryptEx(5, ENC, c, 0, "前缀", "后缀"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(whole),
				dev.sm2DecryptEx(5, ENC, c, ISVSCrypto.HASH_SHA256, "前缀", "后缀"));
	}

	@Test
	public void sm2KeyAgreement() throws Exception {
		SM2refKeyPair a = dev.generateSM2KeyPair(256), b = dev.generateSM2KeyPair(256);
		SM2refKeyPair ta = dev.generateSM2KeyPair(256), tb = dev.generateSM2KeyPair(256);
		dev.sm2ImportKeyPair(1, ENC, a.getPublicKey(), a.getPrivateKey());
		dev.sm2ImportKeyPair(2, ENC, b.getPublicKey(), b.getPrivateKey());
		byte[] idA = "alice".getBytes(), idB = "bob".getBytes();
		// A is the initiator (flag 0) with its static pair at index 1 and B the responder (flag 1)
		// at index 2. Each passes its own temporary pair and the other's static and temporary
		// public keys, with the ids swapped. Both must reach the same 128-bit key, which is 16
		// bytes.
		byte[] ka = dev.keyAgreement_SM2(0, 1, ta.getPublicKey(), ta.getPrivateKey(), b.getPublicKey(),
				tb.getPublicKey(), 128, idA, idB);
		byte[] kb = dev.keyAgreement_SM2(1, 2, tb.getPublicKey(), tb.getPrivateKey(), a.getPublicKey(),
				ta.getPublicKey(), 128, idB, idA);
		assertEquals(16, ka.length);
		assertArrayEquals(ka, kb);
	}

	@Test
	public void ecdsa() throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest("message".getBytes());
		for (int bits : new int[] { 256, 384, 521 }) {
			// The second argument stays 0 for all three curve sizes, and one SHA-256 hash serves
			// every size.
			ECDSArefKeyPair kp = dev.generateECDSAKeyPair(bits, 0);
			assertTrue(dev.ECDSAVerify(kp.getPublicKey(), h, dev.ECDSASign(kp.getPrivateKey(), h)));
		}
		// This class imports no ECDSA key at index 1, so the server must already hold both of its
		// pairs; the last assertion checks that the two differ.
		ECDSArefSignature sig = dev.ECDSASign(1, SIGN, h);
		ECDSArefPublicKey pub = dev.getECDSAPublicKey(1, SIGN);
		assertTrue(dev.ECDSAVerify(pub, h, sig));
		assertTrue(dev.ECDSAVerify(1, SIGN, h, sig));
		assertTrue(dev.ECDSAVerify(1, ENC, h, dev.ECDSASign(1, ENC, h)));
		assertFalse(Arrays.equals(pub.encode(), dev.getECDSAPublicKey(1, ENC).encode()));
	}

	@Test
	public void symmetric() throws Exception {
		byte[] key = data(16), iv = data(16), m = data(64);
		byte[] c = dev.encrypt(ISDSCrypto.SM4_CBC, key, iv, m);
		assertFalse(Arrays.equals(m, c));
		assertArrayEquals(m, dev.decrypt(ISDSCrypto.SM4_CBC, key, iv, c));
		// Uses index 10's stored key with ECB, which takes no IV; the 64 bytes are four 16-byte
		// blocks.
		c = dev.encrypt(ISDSCrypto.AES_ECB, 10, null, m);
		assertFalse(Arrays.equals(m, c));
		assertArrayEquals(m, dev.decrypt(ISDSCrypto.AES_ECB, 10, null, c));
	}

	@Test
	public void inputKekThenKcv() throws Exception {
		byte[] kek = data(16);
		dev.inputKEK(20, kek);
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		// Turns the 16-byte key K1|K2 into K1|K2|K1 for DESede: copyOf pads it to 24 bytes with
		// zeros, then the first 8 bytes overwrite the last 8.
		byte[] k24 = Arrays.copyOf(kek, 24);
		System.arraycopy(kek, 0, k24, 16, 8);
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		// The KCV must equal the DESede-ECB encryption of one 8-byte zero block under that key.
		assertArrayEquals(des3.doFinal(new byte[8]), dev.genKCV(20));
	}

	@Test
	public void files() throws Exception {
		assertEquals(0, dev.hsmCreateFile("测试.dat", 64));
		assertEquals(0, dev.hsmWriteFile("测试.dat", 10, "hello".getBytes()));
		assertEquals("hello", new String(dev.hsmReadFile("测试.dat", 10, 5)));
		// a read past the end of the file
		assertTrue(fails(() -> dev.hsmReadFile("测试.dat", 60, 5)).contains(SwError.toErrorInfo(0x01000013)));
		assertEquals(0, dev.hsmDeleteFile("测试.dat"));
		// After the delete, the same name gives a different code than the overrun.
		assertTrue(fails(() -> dev.hsmReadFile("测试.dat", 0, 5)).contains(SwError.toErrorInfo(0x01000012)));
	}

	@Test
	public void rulesAndErrors() throws Exception {
		RSArefKeyPair kp = dev.generateRSAKeyPair(1024);
		// index and type checks, before any request
		assertTrue(fails(() -> dev.getRSAPublicKey(0, ENC)).contains("非法的密钥序号"));
		assertTrue(fails(() -> dev.getRSAPublicKey(1, 3)).contains("非法的密钥类型"));
		// Index 51 is refused for import, so stored indices run from 1 to 50; internal RSA
		// generation has its own message and refuses 101.
		assertTrue(fails(() -> dev.rsaImportKeyPair(51, ENC, kp.getPublicKey(), kp.getPrivateKey())).contains("非法的密钥序号"));
		assertTrue(fails(() -> dev.generateInternalRSAKeyPair(101, 1024)).contains("非法的RSA密钥序号"));
		assertTrue(fails(() -> dev.sm2Sign(0, SIGN, data(32))).contains("非法的密钥序号"));
		assertTrue(fails(() -> dev.getKeyStatus(99)).contains("不支持的密钥类型"));
		// a missing key's error code
		assertTrue(fails(() -> dev.getRSAPublicKey(45, SIGN)).contains(SwError.toErrorInfo(0x01000008)));
		assertTrue(fails(() -> dev.sm2Decrypt(45, ENC, dev.sm2Encrypt(dev.generateSM2KeyPair(256).getPublicKey(), data(8))))
				.contains(SwError.toErrorInfo(0x01000008)));
		// RSA data of the wrong length: refused by the library for a sent key, by the HSM for a stored one
		assertTrue(fails(() -> dev.rsaPublicKeyOperation(kp.getPublicKey(), data(100))).contains("128:100"));
		dev.rsaImportKeyPair(6, SIGN, kp.getPublicKey(), kp.getPrivateKey());
		assertTrue(fails(() -> dev.rsaPrivateKeyOperation(6, SIGN, data(100))).contains(SwError.toErrorInfo(0x0100000C)));
		// a wrong connection password is refused at login
		HSMSocket wrong = new HSMSocket("127.0.0.1", "22222222", 8008, 30, 60);
		assertTrue(fails(wrong::login).contains(SwError.toErrorInfo(0x01000007)));
		HSMSocket right = new HSMSocket("127.0.0.1", "11111111", 8008, 30, 60);
		right.login();
		assertEquals(0, right.getStatus());
		right.close();
	}

	/** NetCommunication repairs a socket whose HSM went away and came back at the same address. */
	@Test
	public void poolReconnectsAfterRestart() throws Exception {
		// Skipped when startServer found the port taken, since only a server this class started
		// can be stopped and replaced.
		Assume.assumeNotNull(server);
		dev.generateRandom(8);
		server.stop();
		// The new server replaces the static field, so stopServer stops it after the class has
		// run.
		server = new HSMServer("127.0.0.1", 8008, "11111111", null);
		server.start();
		// Each call must succeed on a socket whose old connection died with the first server.
		for (int i = 0; i < 4; i++) // every pooled session
			assertEquals(8, dev.generateRandom(8).length);
	}

	/** Two HSMs in a JVM of its own (HSMPool reads swsds.ini once, from the working folder): see main. */
	@Test
	public void twoHsmsOneDown() throws Exception {
		File dir = Files.createTempDirectory("twohsm").toFile();
		// %<d reuses the previous argument, so both sections get TWO_PORT and the two HSMs differ
		// only in their loopback address.
		String ini = "[HSM1]\nip=127.0.0.1\nport=%d\npasswd=11111111\n[HSM2]\nip=127.0.0.2\nport=%<d\npasswd=11111111\n"
				+ "[Timeout]\nconnect=30\nservice=60\n[ConnectionPool]\npoolsize=2\n";
		Files.write(new File(dir, "swsds.ini").toPath(), String.format(ini, TWO_PORT).getBytes());
		File out = new File(dir, "out.txt");
		// The child runs this class's main with the same java and classpath, in dir so that it
		// reads this swsds.ini; its output and errors go to out.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), HSMDeviceTest.class.getName()).directory(dir)
						.redirectErrorStream(true).redirectOutput(out).start();
		// After 100 seconds the child is killed; its exit value is then not 0, and the assertion
		// message shows what it printed.
		if (!p.waitFor(100, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		assertEquals(new String(Files.readAllBytes(out.toPath())), 0, p.exitValue());
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/**
	 * Port of both HSMs in the child, different from 8008, where this class's own server listens.
	 */
	private static final int TWO_PORT = 8018;

	/**
	 * The child of twoHsmsOneDown: HSMs at 127.0.0.1 and 127.0.0.2; calls keep succeeding while the second is
	 * down, and a RepairPool thread logs in again when it is back (no calls meanwhile).
	 */
	public static void main(String[] args) throws Exception {
		HSMServer one = new HSMServer("127.0.0.1", TWO_PORT, "11111111", null);
		HSMServer two = new HSMServer("127.0.0.2", TWO_PORT, "11111111", null);
		one.start();
		two.start();
		HSMDevice dev = new HSMDevice();
		// Stays 1 unless every step passes; the finally exits the child with it, and the parent
		// checks that value.
		int status = 1;
		try {
			for (int i = 0; i < 4; i++)
				dev.generateRandom(8);
			two.stop();
			for (int i = 0; i < 8; i++)
				dev.generateRandom(8);
			check(socketsOf("127.0.0.2", 1) > 0, "127.0.0.2 not marked down");
			two = new HSMServer("127.0.0.2", TWO_PORT, "11111111", null);
			two.start();
			long end = System.currentTimeMillis() + 40000;
			while (socketsOf("127.0.0.2", 1) > 0 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			check(socketsOf("127.0.0.2", 1) == 0, "127.0.0.2 not repaired");
			for (int i = 0; i < 8; i++)
				dev.generateRandom(8);
			status = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			one.stop();
			two.stop();
			// System.exit ends the child JVM, together with any pool threads still running in it.
			System.exit(status);
		}
	}

	private static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}

	/** How many pooled sockets to ip have the status. */
	private static int socketsOf(String ip, int status) {
		int n = 0;
		// Counts over every session of the shared pool and every socket index within each session.
		for (HSMSession s : HSMPool.getPool().getAllSessions())
			for (int i = 0; i < s.getSize(); i++)
				if (s.getHsmSocket(i).getIp().equals(ip) && s.getHsmSocket(i).getStatus() == status)
					n++;
		return n;
	}
}
