/*
 * Stand-in for the network HSM (and, when key labels are given, the signature server): one TCP server
 * speaking the protocol of HSMSocket / SDSCmd (a 60-byte login, then 12-byte headers), computing real
 * results with BouncyCastle through StubCrypto. Keys and files live in memory: index n's signing pair is
 * slot 2n-1 and its encryption pair slot 2n; symmetric slots 1..100 start with random 16-byte keys; index 1
 * starts with ECDSA P-256 pairs. The signature server's commands go to SVSHandler.
 * Start: HSMServer <ip> <port> <passwd> [<certDir> <label>...]
 */
package com.quatetix.device.stub;

import static com.quatetix.device.stub.StubCrypto.*;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.util.Bytes;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class HSMServer {
	private static final int RSA = 1, SM2 = 2, ECDSA = 8, SLOTS = 100; // algorithm = type or usage code >>> 16
	private static final byte[] NONE = new byte[0];
	private static final SecureRandom RND = new SecureRandom();

	private final String ip;
	private final int port;
	private final byte[] passwd;
	private final SVSHandler svs;
	/**
	 * Keys, KEKs and files live only in these maps, so they are gone when the process ends, unlike
	 * a real HSM, which keeps its keys in its own storage across restarts.
	 */
	private final Map<Long, byte[][]> keys = new HashMap<>(); // algorithm << 32 | slot -> {pub, pri}
	private final Map<Integer, byte[]> keks = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private ServerSocket listener;
	private Thread acceptor;

	public HSMServer(String ip, int port, String passwd, File certDir, String... labels) {
		this.ip = ip;
		this.port = port;
		this.passwd = Arrays.copyOf(passwd.getBytes(), 16);
		svs = labels.length > 0 ? new SVSHandler(certDir, labels) : null;
		for (int i = 1; i <= SLOTS; i++)
			keks.put(i, random(16));
		keys.put(id(ECDSA, 1), ecdsaGenerate(256));
		keys.put(id(ECDSA, 2), ecdsaGenerate(256));
	}

	/** Binds ip:port only and serves each connection on its own thread. */
	public void start() throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(ip, port));
		acceptor = daemon(() -> {
			try {
				while (true) {
					Socket s = listener.accept();
					open.add(s);
					daemon(() -> serve(s));
				}
			} catch (IOException e) {
				// listener closed
			}
		});
	}

	/** Closes the listener and every open connection: clients see the HSM as down. */
	public void stop() throws InterruptedException {
		close(listener);
		acceptor.join(); // the port is free only once accept() has returned
		for (Socket s : open)
			close(s);
	}

	public static void main(String[] a) throws Exception {
		new HSMServer(a[0], Integer.parseInt(a[1]), a[2], a.length > 3 ? new File(a[3]) : null,
				Arrays.copyOfRange(a, Math.min(4, a.length), a.length)).start();
		System.out.println("HSM stand-in listening on " + a[0] + ":" + a[1]);
		Thread.sleep(Long.MAX_VALUE);
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] login = new byte[60]; // total, version, session id, password[16], 32 more bytes
			in.readFully(login);
			boolean ok = Arrays.equals(Arrays.copyOfRange(login, 12, 28), passwd);
			out.write(answer(0, ok ? SDR_OK : SDR_PARDENY, NONE));
			while (ok) {
				int total = in.readInt(), task = in.readInt(), command = in.readInt();
				byte[] params = new byte[total - 12];
				in.readFully(params);
				int code = SDR_OK;
				byte[] data = NONE;
				try {
					data = handle(command, params);
				} catch (Failure f) {
					code = f.code;
				} catch (RuntimeException e) { // malformed parameters
					code = SDR_UNKNOWERR;
				}
				out.write(answer(task, code, data)); // header and data in one write
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			open.remove(s);
			close(s);
		}
	}

	private synchronized byte[] handle(int command, byte[] params) {
		ByteBuffer p = ByteBuffer.wrap(params);
		switch (command) {
		case 0x00020001: // device info
			return lv(deviceInfo("HSM stand-in"));
		case 0x00020002: // random: length
			return lv(random(p.getInt()));
		case 0x00020005: // key status: key type
			return keyStatus(p.getInt());
		case 0x00040001: { // export public key: index, usage
			int index = p.getInt(), usage = p.getInt();
			return lv(pair(usage >>> 16, index, usage)[0]);
		}
		case 0x00040002: { // generate key pair: type, bits [, curve type]
			int alg = p.getInt() >>> 16, bits = p.getInt();
			byte[][] kp = alg == RSA ? rsaGenerate(bits) : alg == SM2 ? sm2Generate() : alg == ECDSA ? ecdsaGenerate(bits) : null;
			if (kp == null)
				throw new Failure(SDR_ALGNOTSUPPORT);
			return cat(lv(kp[0]), lv(kp[1]));
		}
		case 0x0004000E: { // generate internal RSA pairs: type, bits, index
			int alg = p.getInt() >>> 16, bits = p.getInt(), index = p.getInt();
			if (alg != RSA)
				throw new Failure(SDR_ALGNOTSUPPORT);
			byte[][] sign = rsaGenerate(bits), enc = rsaGenerate(bits);
			keys.put(id(RSA, 2 * index - 1), sign);
			keys.put(id(RSA, 2 * index), enc);
			return NONE;
		}
		case 0x0004000F: { // import key pair: type, bits, slot, pub, pri
			int alg = p.getInt() >>> 16;
			p.getInt();
			int slot = p.getInt();
			byte[] pub = bytes(p), pri = bytes(p);
			if (alg == RSA) {
				rsaPublicParams(pub);
				rsaPrivateParams(pri);
			} else if (alg == SM2) {
				sm2PublicParams(pub);
				sm2PrivateParams(pri);
			} else
				throw new Failure(SDR_ALGNOTSUPPORT);
			keys.put(id(alg, slot), new byte[][] { pub, pri });
			return NONE;
		}
		case 0x00040012: // import KEK: index, key
			keks.put(p.getInt(), bytes(p));
			return NONE;
		case 0x00040006: { // SM2 key agreement with the index's encryption pair
			int flag = p.getInt(), index = p.getInt(), bits = p.getInt();
			byte[] tmpPub = take(p, 68), tmpPri = take(p, 36), opPub = take(p, 68), opTmpPub = take(p, 68);
			byte[][] own = pair(SM2, index, 0x400);
			return lv(sm2Agree(flag, own[0], own[1], tmpPub, tmpPri, opPub, opTmpPub, bits, bytes(p), bytes(p)));
		}
		case 0x00080001: case 0x00080002: case 0x00080003: case 0x00080004: case 0x00080005:
		case 0x00080006: case 0x00080007: case 0x00080008: case 0x00080009:
			return asymmetric(command, p);
		case 0x00100001: case 0x00100002: { // symmetric: algorithm, key type, index, key, iv, data
			int alg = p.getInt(), type = p.getInt(), index = p.getInt();
			byte[] key = bytes(p), iv = bytes(p);
			if (type == GlobalData.KEY_TYPE_KEK && (key = keks.get(index)) == null)
				throw new Failure(SDR_KEYNOTEXIST);
			return lv(symm(alg, key, iv.length == 0 ? null : iv, bytes(p), command == 0x00100001));
		}
		case 0x00400001: { // create file: size, 0, name
			int size = p.getInt();
			p.getInt();
			if (size < 0 || size > 8192)
				throw new Failure(SDR_FILESIZEERR);
			files.put(name(p), new byte[size]);
			return NONE;
		}
		case 0x00400002: { // read file: offset, length, name
			int off = p.getInt(), len = p.getInt();
			byte[] f = file(name(p));
			if (off < 0 || len < 0 || off + len > f.length)
				throw new Failure(SDR_FILEOFSERR);
			return lv(Arrays.copyOfRange(f, off, off + len));
		}
		case 0x00400003: { // write file: offset, name, data
			int off = p.getInt();
			byte[] f = file(name(p)), d = bytes(p);
			if (off < 0 || off + d.length > f.length)
				throw new Failure(SDR_FILEOFSERR);
			System.arraycopy(d, 0, f, off, d.length);
			return NONE;
		}
		case 0x00400004: // delete file: name
			if (files.remove(name(p)) == null)
				throw new Failure(SDR_FILENOEXIST);
			return NONE;
		default:
			if (svs != null && svs.handles(command))
				return svs.handle(command, params);
			throw new Failure(SDR_NOTSUPPORT);
		}
	}

	/** RSA, SM2 and ECDSA operations: index, usage, flag, key (empty: the stored one), data [, signature]. */
	private byte[] asymmetric(int command, ByteBuffer p) {
		int index = p.getInt(), usage = p.getInt(), flag = p.getInt();
		byte[] key = bytes(p), in = bytes(p);
		int alg = command <= 0x00080002 ? RSA : command == 0x00080007 || command == 0x00080008 ? ECDSA : SM2;
		boolean pri = command == 0x00080002 || command == 0x00080003 || command == 0x00080006
				|| command == 0x00080007 || command == 0x00080009;
		if (key.length == 0)
			key = pair(alg, index, usage)[pri ? 1 : 0];
		switch (command) {
		case 0x00080001:
			return lv(rsaPublic(key, in));
		case 0x00080002:
			return lv(rsaPrivate(key, in));
		case 0x00080003:
			return lv(sm2Sign(key, in));
		case 0x00080004:
			if (!sm2Verify(key, in, bytes(p)))
				throw new Failure(SDR_VERIFYERR);
			return NONE;
		case 0x00080005:
			return lv(sm2Encrypt(key, in));
		case 0x00080006:
			return lv(sm2Decrypt(key, in));
		case 0x00080007:
			return lv(ecdsaSign(key, in));
		case 0x00080008:
			if (!ecdsaVerify(key, in, bytes(p)))
				throw new Failure(SDR_VERIFYERR);
			return NONE;
		default: // decrypt-ex: prefix + plaintext + suffix, hashed by the flag's HASH_* id unless 0
			byte[] m = cat(bytes(p), sm2Decrypt(key, in), bytes(p));
			return lv(flag == 0 ? m : hash(flag, m));
		}
	}

	/** A count, then one int per index (or symmetric slot): nonzero when it holds a key. */
	private byte[] keyStatus(int type) {
		int alg = type == GlobalData.KEY_TYPE_RSA ? RSA : type == GlobalData.KEY_TYPE_ECC ? SM2 : 0;
		if (alg == 0 && type != GlobalData.KEY_TYPE_KEK)
			throw new Failure(SDR_KEYTYPEERR);
		ByteBuffer b = ByteBuffer.allocate(4 + 4 * SLOTS).putInt(SLOTS);
		for (int i = 1; i <= SLOTS; i++)
			b.putInt((alg == 0 ? keks.containsKey(i)
					: keys.containsKey(id(alg, 2 * i - 1)) || keys.containsKey(id(alg, 2 * i))) ? 1 : 0);
		return b.array();
	}

	/** The stored pair of an index: usage 0x..100 signing (slot 2n-1), 0x..200 / 0x..400 encryption (slot 2n). */
	private byte[][] pair(int alg, int index, int usage) {
		int u = usage & 0xFFFF;
		if (u != 0x100 && u != 0x200 && u != 0x400)
			throw new Failure(SDR_KEYTYPEERR);
		byte[][] kp = keys.get(id(alg, u == 0x100 ? 2 * index - 1 : 2 * index));
		if (kp == null)
			throw new Failure(SDR_KEYNOTEXIST);
		return kp;
	}

	private byte[] file(String name) {
		byte[] f = files.get(name);
		if (f == null)
			throw new Failure(SDR_FILENOEXIST);
		return f;
	}

	// ---- ECDSA on the NIST curve of the key's size: pub bits, x[80], y[80]; pri bits, D[80]; sig r[80], s[80] ----

	private static ECDomainParameters curve(int bits) {
		if (bits != 256 && bits != 384 && bits != 521)
			throw new Failure(SDR_KEYERR);
		return new ECDomainParameters(ECNamedCurveTable.getByName("P-" + bits));
	}

	private static byte[][] ecdsaGenerate(int bits) {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(curve(bits), RND));
		AsymmetricCipherKeyPair kp = g.generateKeyPair();
		ECPoint q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
		byte[] b = Bytes.int2bytes(bits);
		return new byte[][] { cat(b, num(q.getAffineXCoord().toBigInteger()), num(q.getAffineYCoord().toBigInteger())),
				cat(b, num(((ECPrivateKeyParameters) kp.getPrivate()).getD())) };
	}

	private static byte[] ecdsaSign(byte[] pri, byte[] hash) {
		if (pri.length != 84)
			throw new Failure(SDR_KEYERR);
		ECDSASigner s = new ECDSASigner();
		s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(big(pri, 4), curve(ByteBuffer.wrap(pri).getInt())), RND));
		BigInteger[] rs = s.generateSignature(hash);
		return cat(num(rs[0]), num(rs[1]));
	}

	private static boolean ecdsaVerify(byte[] pub, byte[] hash, byte[] sig) {
		if (pub.length != 164 || sig.length != 160)
			throw new Failure(SDR_KEYERR);
		ECDomainParameters d = curve(ByteBuffer.wrap(pub).getInt());
		ECDSASigner s = new ECDSASigner();
		try {
			s.init(false, new ECPublicKeyParameters(d.getCurve().createPoint(big(pub, 4), big(pub, 84)), d));
		} catch (IllegalArgumentException e) {
			throw new Failure(SDR_KEYERR);
		}
		return s.verifySignature(hash, big(sig, 0), big(sig, 80));
	}

	private static byte[] num(BigInteger v) {
		return BigIntegers.asUnsignedByteArray(80, v);
	}

	private static BigInteger big(byte[] b, int off) {
		return new BigInteger(1, Arrays.copyOfRange(b, off, off + 80));
	}

	// ---- wire helpers: ints big-endian, byte strings as length + bytes ----

	private static byte[] answer(int task, int code, byte[] data) {
		return ByteBuffer.allocate(12 + data.length).putInt(12 + data.length).putInt(task).putInt(code).put(data).array();
	}

	static byte[] lv(byte[] b) {
		return cat(Bytes.int2bytes(b.length), b);
	}

	static byte[] bytes(ByteBuffer p) {
		return take(p, p.getInt());
	}

	private static byte[] take(ByteBuffer p, int n) {
		byte[] b = new byte[n];
		p.get(b);
		return b;
	}

	private static String name(ByteBuffer p) {
		return new String(bytes(p)).trim(); // sent with a terminating zero
	}

	private static long id(int alg, int slot) {
		return (long) alg << 32 | slot;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
