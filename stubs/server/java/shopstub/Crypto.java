/*
 * Stand-in for the shop server's key and certificate service (replacement for tests and runs):
 * X.509 certificates written as DER by hand, device PKCS#12 files, the per-device encryption of downloads
 * in the form the app's AbstractBook.createAesCipher reads, and the TLS context of the loopback server.
 */
package shopstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Crypto {
	static final SecureRandom RANDOM = new SecureRandom();
	static final String TRUST_PASS = "changeit";

	private Crypto() { }

	/** Lowercase hex SHA-1, the password the app derives for the device PKCS#12. */
	static String sha1Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomToken(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return new BigInteger(1, b).toString(36);
	}

	static KeyPair rsaKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, RANDOM);
		return g.generateKeyPair();
	}

	// ---- DER, just what a certificate needs ----
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.writeBytes(p);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = body.size();
		if (n < 128) {
			out.write(n);
		} else {
			byte[] len = BigInteger.valueOf(n).toByteArray();
			int skip = len[0] == 0 ? 1 : 0;
			out.write(0x80 | (len.length - skip));
			out.write(len, skip, len.length - skip);
		}
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static byte[] seq(byte[]... p) { return der(0x30, p); }

	private static byte[] oid(String dotted) {
		String[] s = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(s[0]) * 40 + Integer.parseInt(s[1]));
		for (int i = 2; i < s.length; i++) {
			long v = Long.parseLong(s[i]);
			int shift = 63 - Long.numberOfLeadingZeros(v | 1);
			for (int k = shift / 7; k > 0; k--) {
				out.write((int) (0x80 | ((v >> (7 * k)) & 0x7f)));
			}
			out.write((int) (v & 0x7f));
		}
		return der(0x06, out.toByteArray());
	}

	private static byte[] name(String cn) {
		return seq(der(0x31, seq(oid("2.5.4.10"), der(0x0C, "ShopStub".getBytes(StandardCharsets.UTF_8)))),
				der(0x31, seq(oid("2.5.4.3"), der(0x0C, cn.getBytes(StandardCharsets.UTF_8)))));
	}

	private static byte[] time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, f.format(d).getBytes(StandardCharsets.US_ASCII));
	}

	/** An X.509 v3 certificate for subjectKey, signed by issuerKey (self-signed when they are one pair). */
	static X509Certificate certificate(String subjectCn, PublicKey subjectKey, String issuerCn, PrivateKey issuerKey,
			boolean ca, boolean loopbackNames) throws GeneralSecurityException {
		byte[] alg = seq(oid("1.2.840.113549.1.1.11"), der(0x05));
		long now = System.currentTimeMillis();
		ByteArrayOutputStream exts = new ByteArrayOutputStream();
		if (ca) {
			exts.writeBytes(seq(oid("2.5.29.19"), der(0x01, new byte[] {(byte) 0xff}),
					der(0x04, seq(der(0x01, new byte[] {(byte) 0xff})))));
		}
		if (loopbackNames) {
			exts.writeBytes(seq(oid("2.5.29.17"), der(0x04, seq(der(0x87, InetAddress.getLoopbackAddress().getAddress()),
					der(0x82, "localhost".getBytes(StandardCharsets.US_ASCII))))));
		}
		byte[] tbs = seq(der(0xA0, der(0x02, new byte[] {2})),
				der(0x02, new BigInteger(63, RANDOM).add(BigInteger.ONE).toByteArray()), alg, name(issuerCn),
				seq(time(new Date(now - 86_400_000L)), time(new Date(now + 20L * 365 * 86_400_000L))), name(subjectCn),
				subjectKey.getEncoded(), exts.size() == 0 ? new byte[0] : der(0xA3, seq(exts.toByteArray())));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(issuerKey);
		sig.update(tbs);
		byte[] s = sig.sign();
		byte[] bits = new byte[s.length + 1];
		System.arraycopy(s, 0, bits, 1, s.length);
		byte[] cert = seq(tbs, alg, der(0x03, bits));
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(cert));
	}

	static String pem(String label, byte[] der) {
		return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
				+ "\n-----END " + label + "-----\n";
	}

	/** PKCS#12 holding one key entry with its chain, under the given password. */
	static byte[] pkcs12(PrivateKey key, X509Certificate[] chain, String password) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("device", key, password.toCharArray(), chain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	// ---- downloads ----
	/** Writes one "version 1" block: 0x01, RSA-wrapped AES key (256 bytes), IV (16 bytes), AES/CBC data. */
	static byte[] encryptBlock(byte[] plain, PublicKey deviceKey) throws GeneralSecurityException {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128, RANDOM);
		SecretKey aes = kg.generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.WRAP_MODE, deviceKey);
		byte[] wrapped = rsa.wrap(aes);
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
		byte[] body = c.doFinal(plain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.writeBytes(wrapped);
		out.writeBytes(iv);
		out.writeBytes(body);
		return out.toByteArray();
	}

	/** A zip whose entries each hold an encrypted block of the source entry, stored uncompressed. */
	static byte[] encryptZipEntries(File zip, PublicKey deviceKey) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)); ZipOutputStream zo = new ZipOutputStream(out)) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (e.isDirectory()) {
					continue;
				}
				byte[] data = encryptBlock(in.readAllBytes(), deviceKey);
				ZipEntry n = new ZipEntry(e.getName());
				n.setMethod(ZipEntry.STORED);
				n.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				n.setCrc(crc.getValue());
				zo.putNextEntry(n);
				zo.write(data);
				zo.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// ---- TLS ----
	/** Loads or makes the server's TLS key in dir, writes the trust store beside it, returns the context. */
	static SSLContext tls(File dir) throws GeneralSecurityException, IOException {
		File keyFile = new File(dir, "tls-key.p12");
		char[] pass = TRUST_PASS.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (keyFile.exists()) {
			try (InputStream in = new FileInputStream(keyFile)) {
				ks.load(in, pass);
			}
		} else {
			KeyPair kp = rsaKeyPair();
			X509Certificate c = certificate("127.0.0.1", kp.getPublic(), "127.0.0.1", kp.getPrivate(), true, true);
			ks.load(null, null);
			ks.setKeyEntry("server", kp.getPrivate(), pass, new X509Certificate[] {c});
			store(ks, keyFile);
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("shopstub", c);
			store(trust, trustStoreFile(dir));
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, RANDOM);
		return ctx;
	}

	static File trustStoreFile(File dir) {
		return new File(dir, "truststore.p12");
	}

	/** The server's own key pair and certificate, used to sign device certificates. */
	static KeyStore.PrivateKeyEntry serverKey(File dir) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "tls-key.p12"))) {
			ks.load(in, TRUST_PASS.toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry("server", new KeyStore.PasswordProtection(TRUST_PASS.toCharArray()));
	}

	private static void store(KeyStore ks, File f) throws GeneralSecurityException, IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, TRUST_PASS.toCharArray());
		}
	}
}
