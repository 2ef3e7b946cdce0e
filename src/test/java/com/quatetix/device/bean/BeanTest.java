/*
 * Checks the key beans' fixed layouts and exact-length rule, big-endian field reading, status and
 * error text, and device info decoding, all without a card.
 */
package com.quatetix.device.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.device.bean.inf.IStructure;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.util.Bytes;

import org.junit.Test;

public class BeanTest {

	@Test
	public void layoutsRoundTripAndRejectWrongLength() throws Exception {
		IStructure[] beans = { new RSArefPublicKey(), new RSArefPrivateKey(), new ExRSArefPublicKey(),
				new ExRSArefPrivateKey(), new SM2refPublicKey(), new SM2refPrivateKey(), new SM2refCipher(),
				new SM2refSignature(), new ECDSArefPublicKey(), new ECDSArefPrivateKey(), new ECDSArefSignature() };
		// The sizes follow the layouts: 516 = 4+256+256, 1412 = 4+3×256+5×128, 68 = 4+32+32, 236 =
		// 3×32+4+136, and 164 = 4+80+80.
		int[] sizes = { 516, 1412, 1028, 2820, 68, 36, 236, 64, 164, 84, 160 };
		for (int i = 0; i < beans.length; i++) {
			assertEquals(beans[i].getClass().getSimpleName(), sizes[i], beans[i].size());
			byte[] data = new byte[sizes[i]];
			for (int j = 0; j < data.length; j++) {
				// The pattern varies by position and by bean, so a field copied to the wrong
				// offset breaks the round trip.
				data[j] = (byte) (j * 7 + i);
			}
			beans[i].decode(data);
			assertArrayEquals(data, beans[i].encode());
			try {
				// One byte short must be refused.
				beans[i].decode(new byte[sizes[i] - 1]);
				fail(beans[i].getClass().getSimpleName());
			} catch (CryptoException expected) {
			}
		}
		assertEquals(516, RSArefPublicKey.sizeof());
		assertEquals(2820, ExRSArefPrivateKey.sizeof());
	}

	@Test
	public void fieldsReadBigEndian() throws Exception {
		byte[] data = new byte[516];
		System.arraycopy(Bytes.int2bytes(1024), 0, data, 0, 4);
		// Offset 4+255 is the last byte of n and 4+256+255 the last byte of e, so small values sit
		// right-aligned in their fields.
		data[4 + 255] = 0x11;
		data[4 + 256 + 255] = 0x03;
		RSArefPublicKey key = new RSArefPublicKey();
		key.decode(data);
		assertEquals(1024, key.getBits());
		assertEquals(0x11, key.getN()[255]);
		assertEquals(0x03, key.getE()[255]);
		byte[] cipher = new byte[236];
		// Offset 96 is L, which comes after x, y and M, so getCLength reads 128.
		System.arraycopy(Bytes.int2bytes(128), 0, cipher, 96, 4);
		SM2refCipher refCipher = new SM2refCipher();
		refCipher.decode(cipher);
		assertEquals(128, refCipher.getCLength());
		// Offset 1 reads bytes 1 to 4 and skips the leading 9.
		assertEquals(0x01020304, Bytes.bytes2int(new byte[] { 9, 1, 2, 3, 4 }, 1));
	}

	@Test
	public void retValAndErrorText() throws Exception {
		// Status 0, followed by data {5, 6}.
		RetVal ok = new RetVal(new byte[] { 0, 0, 0, 0, 5, 6 });
		assertTrue(ok.isCorrect());
		assertArrayEquals(new byte[] { 5, 6 }, ok.getData());
		// A bare 4-byte reply. 0x01000008 is table index 7, and 0x01000016 is one past the table's
		// last code.
		RetVal bad = new RetVal(Bytes.int2bytes(0x01000008));
		assertFalse(bad.isCorrect());
		assertTrue(bad.getErrInfo().startsWith("不存在的密钥调用"));
		assertTrue(SwError.toErrorInfo(0x01000001).startsWith("未知错误"));
		assertTrue(SwError.toErrorInfo(0x01000015).startsWith("密钥错误"));
		assertTrue(SwError.toErrorInfo(0x01000016).contains("0x1000016"));
		assertEquals("成功", SwError.toErrorInfo(0));
	}

	@Test
	public void deviceInfoDecodes() throws Exception {
		byte[] data = new byte[100];
		System.arraycopy("Issuer".getBytes(), 0, data, 0, 6);
		System.arraycopy("Card".getBytes(), 0, data, 40, 4);
		// Offset 96 holds the last int, the buffer size, which toString prints in decimal.
		System.arraycopy(Bytes.int2bytes(8192), 0, data, 96, 4);
		DeviceInfo info = new DeviceInfo();
		info.decode(data);
		assertTrue(info.toString().contains("Issuer"));
		assertTrue(info.toString().contains("Card"));
		assertTrue(info.toString().contains("8192"));
		try {
			// 99 bytes must be refused.
			info.decode(new byte[99]);
			fail();
		} catch (CryptoException expected) {
		}
	}
}
