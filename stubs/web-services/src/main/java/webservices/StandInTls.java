package webservices;

// The self-signed certificate of the stand-ins served over https. On first use, keytool makes a
// key pair for localhost and 127.0.0.1 in <dir>/stand-in.p12, and <dir>/truststore.p12 is written
// with the JVM's own trusted certificates plus this one, for the web app's JVM:
// -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// Nothing here is committed; the files are made at run time.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandInTls {

	static final String PASSWORD = "changeit";
	private static final String ALIAS = "explore-stand-in";

	private StandInTls() {
	}

	static File defaultDir() {
		return new File(System.getProperty("java.io.tmpdir"), "explore-stand-ins");
	}

	static File trustStore(File dir) {
		return new File(dir, "truststore.p12");
	}

	// The server side context of the stand-in certificate, made (with the trust store) if missing.
	static synchronized SSLContext serverContext(File dir) throws Exception {
		File keyStoreFile = new File(dir, "stand-in.p12");
		if (!keyStoreFile.exists()) {
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IllegalStateException("Cannot create " + dir);
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
					"-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
					"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0 || !keyStoreFile.exists())
				throw new IllegalStateException("keytool could not make " + keyStoreFile);
			trustStore(dir).delete();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		if (!trustStore(dir).exists())
			writeTrustStore(keyStore.getCertificate(ALIAS), trustStore(dir));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void writeTrustStore(Certificate certificate, File file) throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
			trusted.load(in, null);
		}
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		for (String alias : java.util.Collections.list(trusted.aliases()))
			if (trusted.isCertificateEntry(alias))
				trustStore.setCertificateEntry(alias, trusted.getCertificate(alias));
		trustStore.setCertificateEntry(ALIAS, certificate);
		try (OutputStream out = new FileOutputStream(file)) {
			trustStore.store(out, PASSWORD.toCharArray());
		}
	}
}
