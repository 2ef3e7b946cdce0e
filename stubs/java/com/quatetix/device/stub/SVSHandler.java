/*
 * Stand-in for the signature server behind the network HSM's port: answers the SVSCmd commands (key status
 * tables, public key by label, certificate check, PKCS#1 and PKCS#7 sign / verify) with BouncyCastle. Each
 * label given at start gets RSA 2048 and SM2 signing and encryption pairs and a self-signed certificate for
 * each signing key, written as DER to <certDir>/<label>_rsa.cer and <label>_sm2.cer; the server trusts
 * exactly these certificates.
 */
package com.quatetix.device.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcContentSignerBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class SVSHandler {
	static final int EXP_PUB_KEY_BY_LABEL = 0x00040000, VERIFY_CERT = 0x10000000, P1_SIGN = 0x10000001,
			P1_VERIFY = 0x10000002, P7_SIGN = 0x10000013, P7_VERIFY = 0x10000014, RSA_STATUS = 0x10000031,
			SM2_STATUS = 0x10000032;
	private static final Provider BC = new BouncyCastleProvider();

	private final String[] labels;
	/** per label, indexed by key type - 0x11 (RSA sign, RSA enc, SM2 sign, SM2 enc): {pub, pri} and the certificates */
	private final Map<String, byte[][][]> pairs = new HashMap<>();
	private final Map<String, X509CertificateHolder[]> certs = new HashMap<>();
	private final List<X509CertificateHolder> trusted = new ArrayList<>();

	public SVSHandler(File certDir, String[] labels) {
		this.labels = labels;
		certDir.mkdirs();
		for (String label : labels) {
			byte[][][] p = { StubCrypto.rsaGenerate(2048), StubCrypto.rsaGenerate(2048), StubCrypto.sm2Generate(),
					StubCrypto.sm2Generate() };
			X509CertificateHolder[] c = new X509CertificateHolder[4];
			for (int i = 0; i < 4; i += 2) {
				String name = label + (i == 0 ? "_rsa" : "_sm2");
				try {
					c[i] = new X509CertificateHolder(certificate(name, p[i][0], p[i][1]));
					Files.write(new File(certDir, name + ".cer").toPath(), c[i].getEncoded());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				trusted.add(c[i]);
			}
			pairs.put(label, p);
			certs.put(label, c);
		}
	}

	public boolean handles(int command) {
		return command == EXP_PUB_KEY_BY_LABEL || command == VERIFY_CERT || command == P1_SIGN || command == P1_VERIFY
				|| command == P7_SIGN || command == P7_VERIFY || command == RSA_STATUS || command == SM2_STATUS;
	}

	/** The response data of one command; throws StubCrypto.Failure with the error code. */
	public byte[] handle(int command, byte[] params) {
		ByteBuffer in = ByteBuffer.wrap(params == null ? new byte[0] : params);
		try {
			switch (command) {
			case RSA_STATUS:
				// This stub reports a fixed table, 20 RSA slots at 2048 bits and 50 SM2 slots at
				// 256 bits, filled with the start-up labels in order, rather than sizes read from
				// the pairs it holds.
				return status(20, 2048);
			case SM2_STATUS:
				return status(50, 256);
			case EXP_PUB_KEY_BY_LABEL: {
				int type = in.getInt();
				byte[][][] p = pairsOf(new String(HSMServer.bytes(in)));
				if (type < 0x11 || type > 0x14)
					throw new StubCrypto.Failure(StubCrypto.SDR_KEYTYPEERR);
				return HSMServer.lv(p[type - 0x11][0]);
			}
			case VERIFY_CERT: {
				X509CertificateHolder c = new X509CertificateHolder(HSMServer.bytes(in));
				// Only the self-signed certificates made at start are trusted. A certificate
				// passes when one of them names its issuer, the current date is inside its
				// validity and that certificate's key checks its signature. No chain building,
				// revocation or key-usage check is made.
				for (X509CertificateHolder t : trusted)
					if (t.getSubject().equals(c.getIssuer()) && c.isValidOn(new Date())
							&& c.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(t)))
						return new byte[0];
				throw new StubCrypto.Failure(StubCrypto.SDR_VERIFYERR);
			}
			case P1_SIGN: {
				in.getInt();
				String label = new String(HSMServer.bytes(in));
				int hash = in.getInt();
				boolean sm2 = isSM2(in.getInt());
				byte[] key = HSMServer.bytes(in), id = HSMServer.bytes(in), data = HSMServer.bytes(in);
				Signer s = signer(StubCrypto.digest(hash), sm2);
				s.init(true, withId(privateParams(key.length > 0 ? key : pairsOf(label)[sm2 ? 2 : 0][1]), sm2, id));
				s.update(data, 0, data.length);
				return HSMServer.lv(s.generateSignature());
			}
			case P1_VERIFY: {
				int hash = in.getInt();
				boolean sm2 = isSM2(in.getInt());
				Signer s = signer(StubCrypto.digest(hash), sm2);
				SubjectPublicKeyInfo k = new X509CertificateHolder(HSMServer.bytes(in)).getSubjectPublicKeyInfo();
				s.init(false, withId(PublicKeyFactory.createKey(k), sm2, HSMServer.bytes(in)));
				byte[] data = HSMServer.bytes(in);
				s.update(data, 0, data.length);
				if (!s.verifySignature(HSMServer.bytes(in)))
					throw new StubCrypto.Failure(StubCrypto.SDR_VERIFYERR);
				return new byte[0];
			}
			case P7_SIGN: {
				in.getInt();
				String label = new String(HSMServer.bytes(in));
				int hash = in.getInt();
				boolean sm2 = isSM2(in.getInt());
				byte[] cert = HSMServer.bytes(in), key = HSMServer.bytes(in), data = HSMServer.bytes(in);
				if (key.length == 0) {
					key = pairsOf(label)[sm2 ? 2 : 0][1];
					if (cert.length == 0)
						cert = certs.get(label)[sm2 ? 2 : 0].getEncoded();
				}
				X509CertificateHolder c = new X509CertificateHolder(cert);
				CMSSignedDataGenerator g = new CMSSignedDataGenerator();
				g.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
						.build(contentSigner(hash, sm2, key), c));
				g.addCertificate(c);
				return HSMServer.lv(g.generate(new CMSProcessableByteArray(data), true).getEncoded());
			}
			case P7_VERIFY: {
				CMSSignedData sd = new CMSSignedData(HSMServer.bytes(in));
				Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
				boolean ok = !signers.isEmpty();
				for (SignerInformation si : signers) {
					X509CertificateHolder c = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
					ok &= si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(c));
				}
				if (!ok)
					throw new StubCrypto.Failure(StubCrypto.SDR_VERIFYERR);
				return new byte[0];
			}
			default:
				throw new StubCrypto.Failure(StubCrypto.SDR_NOTSUPPORT);
			}
		} catch (StubCrypto.Failure f) {
			throw f;
		} catch (Exception e) {
			// Every other exception, including a parse error from malformed parameters, becomes
			// one code: the sign error for the two sign commands and the verify error for all the
			// rest.
			throw new StubCrypto.Failure(command == P1_SIGN || command == P7_SIGN ? StubCrypto.SDR_SIGNERR
					: StubCrypto.SDR_VERIFYERR);
		}
	}

	/** A self-signed X.509 certificate (DER) for a key pair in the raw layouts, subject CN=name. */
	public static byte[] certificate(String name, byte[] pub, byte[] pri) throws IOException {
		boolean sm2 = pub.length == 68;
		SubjectPublicKeyInfo info = sm2
				? new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
						GMObjectIdentifiers.sm2p256v1), StubCrypto.sm2PublicParams(pub).getQ().getEncoded(false))
				: SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(StubCrypto.rsaPublicParams(pub));
		X500Name dn = new X500Name("CN=" + name);
		long now = System.currentTimeMillis();
		// The serial number is the current time in milliseconds, and validity runs from one day
		// back to 3650 days ahead. Two certificates made in the same millisecond therefore share a
		// serial.
		return new X509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 3650 * 86400000L), dn, info).build(contentSigner(sm2 ? 1 : 4, sm2, pri)).getEncoded();
	}

	private byte[][][] pairsOf(String label) {
		byte[][][] p = pairs.get(label);
		if (p == null)
			throw new StubCrypto.Failure(StubCrypto.SDR_KEYNOTEXIST);
		return p;
	}

	/** Leading int counting itself, then per slot: label lengths, 128-byte labels, sign and enc key bits. */
	private byte[] status(int slots, int bits) {
		ByteBuffer b = ByteBuffer.allocate(4 + 140 * slots).putInt(4 + 140 * slots);
		int n = Math.min(slots, labels.length);
		for (int i = 0; i < slots; i++)
			b.putInt(i < n ? labels[i].getBytes().length : 0);
		for (int i = 0; i < slots; i++)
			b.put(i < n ? labels[i].getBytes() : new byte[0]).position(4 + 4 * slots + 128 * (i + 1));
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < slots; i++)
				b.putInt(i < n ? bits : 0);
		return b.array();
	}

	private static boolean isSM2(int algoSign) {
		if (algoSign != 0x10000 && algoSign != 0x20000)
			throw new StubCrypto.Failure(StubCrypto.SDR_ALGNOTSUPPORT);
		return algoSign == 0x20000;
	}

	/** RSA PKCS#1 v1.5 or SM2 signer over the digest d. */
	private static Signer signer(Digest d, boolean sm2) {
		return sm2 ? new SM2Signer(d)
				: new RSADigestSigner(d, new DefaultDigestAlgorithmIdentifierFinder().find(d.getAlgorithmName()).getAlgorithm());
	}

	private static AsymmetricKeyParameter privateParams(byte[] pri) {
		return pri.length == 36 ? StubCrypto.sm2PrivateParams(pri) : StubCrypto.rsaPrivateParams(pri);
	}

	/** SM2 keys carry the user id, "1234567812345678" when none is sent. */
	private static CipherParameters withId(AsymmetricKeyParameter k, boolean sm2, byte[] id) {
		return !sm2 ? k : new ParametersWithID(k, id.length > 0 ? id : "1234567812345678".getBytes());
	}

	private static ContentSigner contentSigner(int hash, boolean sm2, byte[] pri) {
		final Digest d = StubCrypto.digest(hash);
		try {
			AlgorithmIdentifier sigId = new DefaultSignatureAlgorithmIdentifierFinder()
					.find(d.getAlgorithmName().replace("-", "") + "WITH" + (sm2 ? "SM2" : "RSA"));
			return new BcContentSignerBuilder(sigId, new DefaultDigestAlgorithmIdentifierFinder().find(sigId)) {
				protected Signer createSigner(AlgorithmIdentifier a, AlgorithmIdentifier b) {
					return signer(d, sm2);
				}
			}.build(privateParams(pri));
		} catch (IllegalArgumentException | OperatorCreationException e) {
			throw new StubCrypto.Failure(StubCrypto.SDR_ALGNOTSUPPORT);
		}
	}
}
