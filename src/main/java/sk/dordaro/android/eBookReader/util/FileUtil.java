/*
 * Static helpers for device files and key material: recursive chmod, directory creation, recursive
 * deletion, directory size, path splitting, text reading, and loading an X.509 certificate or an
 * RSA private key from PEM, DER or PKCS12 input. The recursive tree walkers join child names with
 * "/" and handle a directory's children before the directory itself, which lets deletion remove a
 * directory once it is empty. The stream-reading methods close the stream they are given, so
 * callers must not reuse it afterwards.
 */
package sk.dordaro.android.eBookReader.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.TextHelper;

public class FileUtil {

	public static final String LOGTAG = "eBookReader";

	/**
	 * Sets permissions 664 on files and 775 on directories in the path tree.
	 * 
	 * @param path
	 *            root of the path tree
	 */
	public static void chmodAllReadable(String path) {
		// An IOException from starting chmod is swallowed here. Each child runs in its own
		// recursive call with its own catch, so one failure does not stop its siblings.
		try {
			File dir = new File(path);
			if (dir.isFile()) {
				// The chmod process is waited for, so permissions are set when this call returns.
				runChmod("664", dir);
			}
			// Recursion skips entries named "." and ".."; a directory whose listing fails gives a
			// null list here and its children are skipped.
			if ((dir.isDirectory()) && (!dir.getName().equals(".")) && (!dir.getName().equals(".."))) {
				String[] filelist = dir.list();
				int numOfFiles = filelist == null ? 0 : filelist.length;
				for (int i = 0; i < numOfFiles; i++) {
					chmodAllReadable(path + "/" + filelist[i]);
				}
			}
			// A directory gets 775 only after all its children have been visited, so it keeps its
			// previous mode while they are processed.
			if (dir.isDirectory()) {
				runChmod("775", dir);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Runs chmod as an external process with the mode and the absolute path as separate arguments,
	 * so a path with spaces needs no quoting. If the wait is interrupted, the thread's interrupt
	 * flag is restored and the method returns without the exit status; destroy in finally releases
	 * the process either way.
	 */
	private static void runChmod(String mode, File f) throws IOException {
		Process p = Runtime.getRuntime().exec(new String[] { "chmod", mode, f.getAbsolutePath() });
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			p.destroy();
		}
	}

	/**
	 * Creates dir(s) path tree.
	 */
	public static boolean createDir(String path) {
		File folder = new File(path);
		// An existing writable directory returns true at once. Otherwise mkdirs is tried, and it
		// returns false when the directory already exists, so an existing directory that is not
		// writable also gives false.
		if (folder.isDirectory() && folder.canWrite())
			return true;
		return folder.mkdirs();
	}

	/**
	 * Same as deleteFolder, so a directory path is removed with all its contents.
	 */
	public static void deleteFile(String path) {
		deleteFolder(path);
	}

	/**
	 * Deleting single file or directory path tree.
	 */
	public static void deleteFolder(String path) {
		Log.i(LOGTAG, "deleting file =" + path);
		// The path is recorded as a Crashlytics custom key, so a crash report raised during
		// deletion shows the last path tried.
		Crashlytics.setString(CrashlyticsCustomKeys.CRASHLYTICS_DELETING_FILE_NAME, path);
		File folder = new File(path);
		if (folder.isFile()) {
			folder.delete();
		}
		// Children are deleted first because File.delete removes a directory only when it is
		// empty.
		if ((folder.isDirectory()) && (!folder.getName().equals(".")) && (!folder.getName().equals(".."))) {
			String[] filelist = folder.list();
			if (filelist != null) {
				int numOfFiles = filelist.length;
				for (int i = 0; i < numOfFiles; i++) {
					deleteFolder(path + "/" + filelist[i]);
				}
			}
		}
		if (folder.isDirectory()) {
			// Results of delete are ignored, so an entry that cannot be removed stays in place and
			// the caller is not told.
			folder.delete();
		}
	}

	// Utility function to get dir size in all sub-folder
	/**
	 * Returns size of directory path tree.
	 */
	public static long dirSize(File dir) {
		// A null argument gives 0, and so does a plain file, since listFiles returns null for it.
		if (dir == null)
			return 0;

		long result = 0;

		// Walks the tree with an explicit stack instead of recursion, so deep trees do not grow
		// the call stack. Only regular-file lengths are summed: a directory holding a.txt of 100
		// bytes and sub/b.txt of 50 bytes gives 150.
		Stack<File> dirStack = new Stack<File>();
		dirStack.clear();

		dirStack.push(dir);

		while (!dirStack.isEmpty()) {
			File dirCurrent = dirStack.pop();

			File[] fileList = dirCurrent.listFiles();
			// not a directory or not readable
			if (fileList == null)
				continue;
			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory())
					dirStack.push(fileList[i]);
				else
					result += fileList[i].length();
			}
		}
		return result;
	}

	/**
	 * Returns the directory part of the file path, or an empty string.
	 */
	public static String getDirName(String fileName) {
		int index = fileName.lastIndexOf("/");
		// The index must be above 0, so "/a.txt" and "a.txt" both give an empty string rather than
		// "/", while "/sdcard/book/x.pdf" gives "/sdcard/book".
		if (index > 0) {
			return fileName.substring(0, index);
		} else {
			return "";
		}
	}

	/**
	 * Reads an X.509 certificate from PEM stream.
	 */
	public static X509Certificate readCertificateFromPem(InputStream pemIn) throws IOException, CertificateException {
		String line;
		String stringCert = new String();
		BufferedReader br = new BufferedReader(new InputStreamReader(pemIn, "ISO-8859-1"));
		boolean startCert = false;
		while ((line = br.readLine()) != null) {
			// END is checked before appending and BEGIN after it, so only lines strictly between
			// the markers are collected and neither marker line is included.
			if (line.lastIndexOf("--END CERTIFICATE--") != -1) {
				startCert = false;
			}
			if (startCert) {
				stringCert = TextHelper.concatStrings(stringCert, line);
			}
			if (line.lastIndexOf("--BEGIN CERTIFICATE--") != -1) {
				startCert = true;
			}
		}
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(Base64.decode(stringCert)));
			return certificate;
		} finally {
			// The stream is closed whether or not decoding succeeds.
			pemIn.close();
		}
	}

	/**
	 * Reads RSA private key from DER stream.
	 */
	public static PrivateKey readPrivateKeyFromDer(InputStream derIn) throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		DataInputStream dis = null;
		PrivateKey privateKey = null;
		try {
			// The input must be an unencrypted PKCS#8 DER key, read whole and handed to an RSA
			// KeyFactory.
			dis = new DataInputStream(derIn);
			// The stream is read until its end, so all key bytes are collected.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = dis.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			byte[] input = out.toByteArray();
			dis.close();

			KeyFactory factory = KeyFactory.getInstance("RSA");
			privateKey = (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(input));
		} finally {
			// Closing again in finally covers the case where reading throws before the close
			// above.
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
		return privateKey;
	}

	/**
	 * Reads private key from PKCS12 stream.
	 */
	public static PrivateKey readPrivateKeyFromPKCS(InputStream pkcsIn, String pass) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

		PrivateKey privateKey = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// The same password unlocks the store and, below, each key entry.
			ks.load(pkcsIn, pass.toCharArray());

			String alias;
			Enumeration<String> enu = ks.aliases();
			// Scans aliases in enumeration order for the first key entry whose key is a
			// PrivateKey. If none matches, null is returned from inside the loop. A matching key
			// that is not RSA makes the cast below throw ClassCastException.
			do {
				if (!enu.hasMoreElements()) {
					return privateKey;
				}
				alias = enu.nextElement();
			} while (!ks.isKeyEntry(alias) || !(ks.getKey(alias, pass.toCharArray()) instanceof PrivateKey));
			privateKey = (RSAPrivateKey) ks.getKey(alias, pass.toCharArray());
		} finally {
			if (pkcsIn != null) {
				try {
					pkcsIn.close();
				} catch (IOException e) {
				}
			}
		}
		return privateKey;
	}

	/**
	 * Reads RSA private key from PEM stream, decrypting a DES-EDE3-CBC
	 * encrypted key with the password.
	 */
	public static PrivateKey readPrivateKeyFromPem(InputStream pemIn, String pass) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException {
		String line;
		String stringKey = new String();

		// Expects an OpenSSL-style "RSA PRIVATE KEY" block. Blank lines and the Proc-Type header
		// are skipped, and the DEK-Info header is parsed rather than collected.
		BufferedReader br = new BufferedReader(new InputStreamReader(pemIn, "ISO-8859-1"));
		boolean startKey = false;
		String algByte = null;
		String byteValue = null;

		while ((line = br.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			if (line.lastIndexOf("Proc-Type:") != -1) {
				continue;
			}
			if (line.lastIndexOf("DEK-Info: DES-EDE3-CBC") != -1) {
				int ix = line.lastIndexOf(",");
				if (ix != -1) {
					// The offset 10 skips "DEK-Info: ", so "DEK-Info:
					// DES-EDE3-CBC,0011223344556677" gives algByte "DES-EDE3-CBC" and byteValue
					// "0011223344556677". algByte serves only as the flag that the key is
					// encrypted.
					algByte = line.substring(10, ix);
					byteValue = line.substring(ix + 1);
				}
				continue;
			}
			if (line.lastIndexOf("--END RSA PRIVATE KEY--") != -1) {
				startKey = false;
			}
			if (startKey) {
				stringKey = TextHelper.concatStrings(stringKey, line);
			}
			if (line.lastIndexOf("--BEGIN RSA PRIVATE KEY--") != -1) {
				startKey = true;
			}
		}
		br.close();
		PKCS8EncodedKeySpec spec = null;
		// Without a DEK-Info line the decoded bytes are used directly as the key spec, and the
		// password is ignored.
		if (algByte == null) {
			spec = new PKCS8EncodedKeySpec(Base64.decode(stringKey));
		} else {
			byte[] cipherData = Base64.decode(stringKey);
			// The IV comes from the header hex, and StringUtil derives the 3DES key from the
			// password and that IV.
			byte[] iv = StringUtil.hexStringToByteArray(byteValue);
			byte[] desKey = StringUtil.getOpenSsl3DesKey(iv, pass, 1, 2);
			SecretKeySpec encryptKey = new SecretKeySpec(desKey, "DESEDE");
			IvParameterSpec encryptIV = new IvParameterSpec(iv);
			Cipher encrypt = Cipher.getInstance("DESEDE/CBC/PKCS5Padding");
			encrypt.init(Cipher.DECRYPT_MODE, encryptKey, encryptIV);
			// doFinal decrypts all blocks and removes the block padding.
			byte[] clearData;
			try {
				clearData = encrypt.doFinal(cipherData);
			} catch (GeneralSecurityException e) {
				// Decryption failures, such as bad padding from a wrong password, are rethrown as
				// InvalidKeySpecException so they fit the declared exceptions.
				throw new InvalidKeySpecException(e.getMessage(), e);
			}
			spec = new PKCS8EncodedKeySpec(clearData);
		}
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return (RSAPrivateKey) kf.generatePrivate(spec);
	}

	/**
	 * Reading text from file.
	 */
	public static String readText(InputStreamReader in) {
		// Returns "" when reading fails, because text is assigned only after the whole stream has
		// been read. The reader is closed in finally either way.
		String text = "";
		try {
			char[] inputBuffer = new char[256];
			StringBuffer outputBuffer = new StringBuffer();
			int charactersRead = 0;
			while ((charactersRead = in.read(inputBuffer)) != -1) {
				outputBuffer.append(inputBuffer, 0, charactersRead);
			}
			text = outputBuffer.toString();
		} catch (IOException e) {
			Log.e(LOGTAG, "IOEXception", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return text;
	}

	/**
	 * Reading PKCS from inputStream with password.
	 * 
	 * @param PKCS12in
	 *            .p12 input stream
	 */
	public static KeyStore readerPKCS12(InputStream PKCS12in, String PKCSpass) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS12");
			// A null password throws NullPointerException before loading, and the stream is still
			// closed by finally.
			ks.load(PKCS12in, PKCSpass.toCharArray());
		} finally {
			if (PKCS12in != null) {
				try {
					PKCS12in.close();
				} catch (IOException e) {
				}
			}
		}
		return ks;
	}

	/**
	 * Printing (debug) all files in path tree tree.
	 */
	public static void showFiles(String path) {
		File dir = new File(path);
		if (dir.isFile()) {
			Log.i(
					LOGTAG,
					TextHelper.startBuilder("file:").append(dir.getAbsolutePath()).append(",").append(dir.length())
							.toString());
		}
		if ((dir.isDirectory()) && (!dir.getName().equals(".")) && (!dir.getName().equals(".."))) {
			String[] filelist = dir.list();
			int numOfFiles = filelist.length;
			for (int i = 0; i < numOfFiles; i++) {
				showFiles(path + "/" + filelist[i]);
			}
		}
		if (dir.isDirectory()) {
			Log.i(LOGTAG, TextHelper.startBuilder("dir:").append(dir.getAbsolutePath()).toString());
		}
	}

}
