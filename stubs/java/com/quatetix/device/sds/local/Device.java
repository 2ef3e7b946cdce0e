/*
 * Stand-in for the crypto card's driver binding: one card per JVM, kept in memory (the state is static,
 * shared by every Device and guarded by the class), computing with StubCrypto. Every call but initialize()
 * and openDevice() answers a 4-byte big-endian status word followed by the data.
 */
package com.quatetix.device.sds.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.ISVSCrypto;
import com.quatetix.device.mgr.CardManager;
import com.quatetix.device.stub.StubCrypto.Failure;
import com.quatetix.util.Bytes;

import static com.quatetix.device.stub.StubCrypto.*;

public class Device {
	/** Key pairs {pub, pri} by index << 1 | (kpType - 1). */
	private static Map<Integer, byte[][]> rsa = new HashMap<>(), sm2 = new HashMap<>();
	private static byte[][] kek = new byte[101][];
	private static byte[] pin = CardManager.INIT_PIN.getBytes();
	private static boolean ready;
	private static final byte[] NONE = new byte[0];

	public static void initialize() {
		synchronized (Device.class) {
			if (!ready)
				wipe();
			ready = true;
		}
	}

	public int openDevice() {
		return 0;
	}

	private static byte[] call(Supplier<byte[]> op) {
		synchronized (Device.class) {
			byte[] d;
			try {
				d = op.get();
			} catch (Failure f) {
				return Bytes.int2bytes(f.code);
			} catch (RuntimeException e) {
				return Bytes.int2bytes(SDR_UNKNOWERR);
			}
			return cat(Bytes.int2bytes(SDR_OK), d);
		}
	}

	private static int slot(int index, int kpType) {
		if (index < 1 || index > 500)
			throw new Failure(SDR_KEYNOTEXIST);
		if (kpType != 1 && kpType != 2)
			throw new Failure(SDR_KEYTYPEERR);
		return index << 1 | (kpType - 1);
	}

	private static byte[][] pair(Map<Integer, byte[][]> m, int index, int kpType) {
		byte[][] p = m.get(slot(index, kpType));
		if (p == null)
			throw new Failure(SDR_KEYNOTEXIST);
		return p;
	}

	private static byte[] kek(int index) {
		if (index < 1 || index > 100 || kek[index] == null)
			throw new Failure(SDR_KEYNOTEXIST);
		return kek[index];
	}

	private static byte[] verified(boolean ok) {
		if (!ok)
			throw new Failure(SDR_VERIFYERR);
		return NONE;
	}

	/** Back to a fresh card: no key pairs, a random 16-byte key in each symmetric slot. */
	private static void wipe() {
		rsa.clear();
		sm2.clear();
		for (int i = 1; i <= 100; i++)
			kek[i] = random(16);
	}

	// ---- crypto ----

	public byte[] generateRandom(int length) {
		return call(() -> random(length));
	}

	public byte[] getDeviceInfo() {
		return call(() -> deviceInfo("Card"));
	}

	public byte[] rsaExportPublicKey(int index, int kpType) {
		return call(() -> pair(rsa, index, kpType)[0]);
	}

	public byte[] rsaGenerateKeyPair(int bits) {
		return call(() -> {
			byte[][] p = rsaGenerate(bits);
			return cat(p[0], p[1]);
		});
	}

	public byte[] rsaInternalPrivateKeyOperation(int index, int kpType, byte[] data) {
		return call(() -> rsaPrivate(pair(rsa, index, kpType)[1], data));
	}

	public byte[] rsaInternalPublicKeyOperation(int index, int kpType, byte[] data) {
		return call(() -> rsaPublic(pair(rsa, index, kpType)[0], data));
	}

	public byte[] rsaExternalPublicKeyOperation(byte[] pub, byte[] data) {
		return call(() -> rsaPublic(pub, data));
	}

	public byte[] rsaExternalPrivateKeyOperation(byte[] pri, byte[] data) {
		return call(() -> rsaPrivate(pri, data));
	}

	public byte[] sm2ExportPublicKey(int index, int kpType) {
		return call(() -> pair(sm2, index, kpType)[0]);
	}

	public byte[] sm2GenerateKeyPair(int bits) {
		return call(() -> {
			if (bits != 256)
				throw new Failure(SDR_KEYERR);
			byte[][] p = sm2Generate();
			return cat(p[0], p[1]);
		});
	}

	public byte[] sm2InternalEncrypt(int index, int kpType, byte[] data) {
		return call(() -> sm2Encrypt(pair(sm2, index, kpType)[0], data));
	}

	public byte[] sm2InternalDecrypt(int index, int kpType, byte[] cipher) {
		return call(() -> sm2Decrypt(pair(sm2, index, kpType)[1], cipher));
	}

	public byte[] sm2ExternalEncrypt(byte[] pub, byte[] data) {
		return call(() -> sm2Encrypt(pub, data));
	}

	public byte[] sm2ExternalDecrypt(byte[] pri, byte[] cipher) {
		return call(() -> sm2Decrypt(pri, cipher));
	}

	public byte[] sm2InternalSign(int index, int kpType, byte[] e) {
		return call(() -> sm2Sign(pair(sm2, index, kpType)[1], e));
	}

	public byte[] sm2ExternalSign(byte[] pri, byte[] e) {
		return call(() -> sm2Sign(pri, e));
	}

	public byte[] sm2InternalVerify(int index, int kpType, byte[] e, byte[] sig) {
		return call(() -> verified(sm2Verify(pair(sm2, index, kpType)[0], e, sig)));
	}

	public byte[] sm2ExternalVerify(byte[] pub, byte[] e, byte[] sig) {
		return call(() -> verified(sm2Verify(pub, e, sig)));
	}

	public byte[] externalEncrypt(byte[] key, int algId, byte[] iv, byte[] data) {
		return call(() -> symm(algId, key, iv, data, true));
	}

	public byte[] externalDecrypt(byte[] key, int algId, byte[] iv, byte[] data) {
		return call(() -> symm(algId, key, iv, data, false));
	}

	public byte[] internalEncrypt(int index, int algId, byte[] iv, byte[] data) {
		return call(() -> symm(algId, kek(index), iv, data, true));
	}

	public byte[] internalDecrypt(int index, int algId, byte[] iv, byte[] data) {
		return call(() -> symm(algId, kek(index), iv, data, false));
	}

	public byte[] calculateExtMAC(byte[] key, int algId, byte[] iv, byte[] data) {
		return call(() -> mac(algId, key, iv, data));
	}

	public byte[] calculateIntMAC(int index, int algId, byte[] iv, byte[] data) {
		return call(() -> mac(algId, kek(index), iv, data));
	}

	public byte[] inputKEK(int index, byte[] key) {
		return call(() -> {
			kek(index);
			if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
				throw new Failure(SDR_KEYERR);
			kek[index] = key.clone();
			return NONE;
		});
	}

	/** SM2 key agreement with the index's encryption pair as the static key; flag 0 = initiator. */
	public byte[] keyAgreement_ECC(int flag, int index, byte[] ownTmpPub, byte[] ownTmpPri, byte[] opPub,
			byte[] opTmpPub, int keyBits, byte[] ownId, byte[] opId) {
		return call(() -> {
			byte[][] p = pair(sm2, index, 1);
			return sm2Agree(flag, p[0], p[1], ownTmpPub, ownTmpPri, opPub, opTmpPub, keyBits, ownId, opId);
		});
	}

	/** RSA / ECC: one int per index 1..50 (bit 0 encryption pair, bit 1 signing pair); KEK: one flag byte per slot in 400 bytes. */
	public byte[] getKeyStatus(int keyType) {
		return call(() -> {
			if (keyType == GlobalData.KEY_TYPE_KEK) {
				byte[] r = new byte[400];
				for (int i = 1; i <= 100; i++)
					r[i - 1] = (byte) (kek[i] != null ? 1 : 0);
				return r;
			}
			Map<Integer, byte[][]> m = keyType == GlobalData.KEY_TYPE_RSA ? rsa
					: keyType == GlobalData.KEY_TYPE_ECC ? sm2 : null;
			if (m == null)
				throw new Failure(SDR_KEYTYPEERR);
			byte[] r = new byte[200];
			for (int i = 1; i <= 50; i++)
				r[4 * i - 1] = (byte) ((m.containsKey(i << 1) ? 1 : 0) | (m.containsKey(i << 1 | 1) ? 2 : 0));
			return r;
		});
	}

	// ---- management ----

	public byte[] login(byte[] password) {
		return call(() -> {
			if (!Arrays.equals(pin, password))
				throw new Failure(SDR_PARDENY);
			return Bytes.int2bytes(0);
		});
	}

	public byte[] initDevice(int mode) {
		return call(() -> {
			wipe();
			return NONE;
		});
	}

	public byte[] initPassword(byte[] password) {
		return call(() -> {
			if (password == null || password.length == 0)
				throw new Failure(SDR_PARDENY);
			pin = password.clone();
			return NONE;
		});
	}

	/** RSA (516-byte public key) or SM2 (68), told by the public key's length. */
	public byte[] importKeyPair(int index, int kpType, byte[] pub, byte[] pri) {
		return call(() -> {
			int s = slot(index, kpType);
			if (pub != null && pub.length == 68) {
				sm2PublicParams(pub);
				sm2PrivateParams(pri);
				sm2.put(s, new byte[][] { pub.clone(), pri.clone() });
			} else if (pub != null && pub.length == 516) {
				rsaPublicParams(pub);
				rsaPrivateParams(pri);
				rsa.put(s, new byte[][] { pub.clone(), pri.clone() });
			} else
				throw new Failure(SDR_KEYERR);
			return NONE;
		});
	}

	public byte[] generateRsaKeyPair(int index, int kpType, int bits) {
		return call(() -> {
			int s = slot(index, kpType);
			if (bits > 2048)
				throw new Failure(SDR_KEYERR);
			rsa.put(s, rsaGenerate(bits));
			return NONE;
		});
	}

	public byte[] generateSm2KeyPair(int index, int kpType) {
		return call(() -> {
			sm2.put(slot(index, kpType), sm2Generate());
			return NONE;
		});
	}

	/**
	 * Every key pair and symmetric key, serialized; then SM3(body), length and body, zero padded, encrypted
	 * with SM4-CBC under the first 16 bytes of SM3(password), a random IV in front.
	 */
	public byte[] backup(byte[] password) {
		return call(() -> {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			try {
				for (int kind = 0; kind < 2; kind++)
					for (Map.Entry<Integer, byte[][]> e : (kind == 0 ? rsa : sm2).entrySet())
						put(out, kind, e.getKey(), e.getValue()[0], e.getValue()[1]);
				for (int i = 1; i <= 100; i++)
					if (kek[i] != null)
						put(out, 2, i, kek[i], NONE);
			} catch (IOException ex) {
				throw new Failure(SDR_UNKNOWERR);
			}
			byte[] body = bo.toByteArray();
			byte[] plain = Arrays.copyOf(cat(hash(ISVSCrypto.HASH_SM3, body), Bytes.int2bytes(body.length), body),
					(body.length + 36 + 15) / 16 * 16);
			byte[] iv = random(16);
			return cat(iv, symm(0x2002, backupKey(password), iv, plain, true));
		});
	}

	public byte[] recovery(byte[] data, byte[] password) {
		return call(() -> {
			if (data == null || data.length < 64 || data.length % 16 != 0)
				throw new Failure(SDR_PARDENY);
			byte[] plain = symm(0x2002, backupKey(password), Arrays.copyOf(data, 16),
					Arrays.copyOfRange(data, 16, data.length), false);
			int len = Bytes.bytes2int(plain, 32);
			if (len < 0 || len > plain.length - 36)
				throw new Failure(SDR_PARDENY);
			byte[] body = Arrays.copyOfRange(plain, 36, 36 + len);
			if (!Arrays.equals(hash(ISVSCrypto.HASH_SM3, body), Arrays.copyOf(plain, 32)))
				throw new Failure(SDR_PARDENY);
			Map<Integer, byte[][]> r = new HashMap<>(), s = new HashMap<>();
			byte[][] k = new byte[101][];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			try {
				while (in.available() > 0) {
					int kind = in.readByte(), at = in.readInt();
					byte[] a = get(in), b = get(in);
					if (kind == 2)
						k[at] = a;
					else
						(kind == 0 ? r : s).put(at, new byte[][] { a, b });
				}
			} catch (IOException ex) {
				throw new Failure(SDR_KEYERR);
			}
			rsa = r;
			sm2 = s;
			kek = k;
			return NONE;
		});
	}

	private static void put(DataOutputStream out, int kind, int at, byte[] a, byte[] b) throws IOException {
		out.writeByte(kind);
		out.writeInt(at);
		out.writeInt(a.length);
		out.write(a);
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] get(DataInputStream in) throws IOException {
		byte[] a = new byte[in.readInt()];
		in.readFully(a);
		return a;
	}

	private static byte[] backupKey(byte[] password) {
		if (password == null)
			throw new Failure(SDR_PARDENY);
		return Arrays.copyOf(hash(ISVSCrypto.HASH_SM3, password), 16);
	}
}
