package de.dalredor.EVAClient.module.kim.admin;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyHostnameVerifier;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummySSLSocketFactory;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyX509TrustManager;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import okhttp3.OkHttpClient;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class AccountOverviewDialog extends JDialog {
	
	// Pfad und Passwort für Client-Authentifizierung:
	private static String certDirectoryName;  // Pfad zum Verzeichnis, in dem die Zertifikate liegen.
	private static String clientsystemCertPin;
	
	// Hilfsmethode zum Testen, ob sich ein bestimmter Eintrag (Passwort, Zertifikat o.ä.) in der Datenbank befindet
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String testCertInDatabase(String[] mumpsIndices) {
		
		StringBuilder sbMumpsCommand = new StringBuilder("W $D(^PRM(\"");
		int length = mumpsIndices.length;
		
		for (int i=0; i < length - 1; i++) {
			sbMumpsCommand.append(mumpsIndices[i]).append("\",\"");
		}
		sbMumpsCommand.append(mumpsIndices[length - 1]).append("\"))");
		
		try {
			return KIM.evaConnector.executeCommand(KIM.uci, sbMumpsCommand.toString());
		}
		catch (RemoteException | MumpsExecuteException ex){
			String message = "Fehler bei der Abfrage eines Zertifikats aus der Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
	}
	
	// get PKCS10-Serial
	public static String getPKCS10Serial() {
		try {
			return KIM.evaConnector.executeCommand(KIM.uci, "W $$getPKCS10Serial^KIMAM()");
		} catch (MumpsExecuteException | RemoteException ex ) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return "";
		}
	}

	// create OkHttpClient for Partnerdienste
	// Option: create OkHttpClient using the DGN certificate from the database
	public static OkHttpClient createPartnerHttpClient() {
		// DGN Cert
		String dgnCertAsBase64 = getCertFromDatabase(new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"});

		OkHttpClient client;
		if ("".equals(dgnCertAsBase64)) {
			String message = "DGN-Zertifikat nicht gefunden.";
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
					"Http-Client für den Zugriff auf die Partnerschnittstelle", message);
			client = new OkHttpClient.Builder()
					.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
					.hostnameVerifier(new DummyHostnameVerifier())
					.readTimeout(60, TimeUnit.SECONDS)
					.build();
			return client;
		}
		X509TrustManager x509TrustManager = new DummyX509TrustManager(); // use dummyX509TrustManager to ignore server cert

		// with DGNcert and DGNCertPassword:
		KeyManager keyManager = SSLHelper.getKeyManager(
				Base64.getDecoder().decode(dgnCertAsBase64.getBytes()),
				getDgnCertPassword().toCharArray(),
				"PKIX",
				KIM.logger);
		SSLContext sslContext = SSLHelper.getSSLContext(keyManager, x509TrustManager, KIM.logger);
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		client = new OkHttpClient.Builder()
				.sslSocketFactory(sslSocketFactory, x509TrustManager)
				.hostnameVerifier(new DummyHostnameVerifier())
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		return client;
	}

	// create OkHttpClient ignoring server certificate
	public static OkHttpClient createDummyHttpClient() {
		OkHttpClient client = new OkHttpClient.Builder()
				.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
				.hostnameVerifier(new DummyHostnameVerifier())
				.readTimeout(60, TimeUnit.SECONDS)
				.build();

		return client;
	}

	// create OkHttpClient for Konnektordienste
	// Option: create OkHttpClient using the clientsystem certificate from the database
	public static OkHttpClient createKonnektorHttpClient(String konnektorId) {

		String[] mumpsIndices;
		if ( (konnektorId != null) && konnektorId.matches("\\d+")) mumpsIndices = new String[]{"TI", "KONNEKTOR", konnektorId, "eva.p12"};
		else mumpsIndices = new String[]{"TI", "KONNEKTOR", "eva.p12"};

		OkHttpClient client;


		// create client using keystore with cert saved in an internal global
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			Base64.Decoder decoder = Base64.getDecoder();

			// get client cert from database:
			byte[] keyStoreBytes = decoder.decode(getCertFromDatabase(mumpsIndices));
			if ((keyStoreBytes == null) || (keyStoreBytes.length == 0)) {
				String message = "Fehler beim Setzen der Variablenwerte: Das Clientsystemzertifikat konnte nicht aus der Datenbank gelesen werden.";
				KIM.logger.log(Level.SEVERE, message);
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Http-Client für Konnektordienste", "Clientsystem-Zertifikat nicht in der Datenbank gefunden.");
			} else {
				keyStore.load(new ByteArrayInputStream(keyStoreBytes), clientsystemCertPin.toCharArray());

				// Create a KeyManagerFactory using the keyStore

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
				kmf.init(keyStore, clientsystemCertPin.toCharArray());

				//  create SSLContext with the client cert's KeyManager and DummyX509TrustManager (to ignore server cert)

				// Create the SSLContext which will use the KeyManagerFactory's KeyManager
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), new X509TrustManager[]{new DummyX509TrustManager()}, new SecureRandom());

				// Build OkHttpClient using this SSL Socket Factory
				SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.sslSocketFactory(sslSocketFactory, new DummyX509TrustManager())
						.hostnameVerifier(new DummyHostnameVerifier())
						.readTimeout(60, TimeUnit.SECONDS);

				client = builder
						.build();
				return client;
			}
		}
		catch (KeyStoreException|IOException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException|KeyManagementException ex) {
			String message = "Fehler beim Erstellen des Http-Clients für Konnektordienste: " + ex.getMessage();
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Http-Client für Konnektordienste", message);
			KIM.logger.log(Level.SEVERE, message);
		}

		// fallback: create Client using dummy-parameters
		client = new OkHttpClient.Builder()
				.sslSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault(), new DummyX509TrustManager())
				.hostnameVerifier(new DummyHostnameVerifier())
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		return client;
	}

	// Hilfsfunktion zur Erzeugung eines HttpClients mit SSL-Zertifikat
	public static OkHttpClient createHttpClientUsingKeyStore(KeyStore keyStore, char[] keyStorePassword) {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
			kmf.init(keyStore, keyStorePassword);

			//  create SSLContext with the keyStore's KeyManager and DummyX509TrustManager (to ignore server cert)

			X509TrustManager x509TrustManager = new DummyX509TrustManager();

			// Create the SSLContext which will use the KeyManagerFactory's KeyManager
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), new X509TrustManager[]{x509TrustManager}, new SecureRandom());

			// Build OkHttpClient using this SSL Socket Factory
			SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, new DummyX509TrustManager())
					.hostnameVerifier(new DummyHostnameVerifier())
					.readTimeout(60, TimeUnit.SECONDS);

			OkHttpClient client = builder
					.build();

			return client;
		} catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException ex) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return null;
		}
	}

	// Hilfsmethode zum Speichern eines X509Certificate certificate in eine Datei mit dem String filename (ggf. inkl. Verzeichnis)
	public static String writeX509CertificateToFile(X509Certificate certificate, String filename) {

		String message;
		try (
				JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new FileWriter(filename));) {
			jcaPEMWriter.writeObject(certificate);
		} catch (IOException ex) {
			message = "Fehler beim Schreiben eines Zertifikats in eine Datei: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;

		}
		return "SUCCESS";
	}

	// Hilfsmethode zum Speichern eines InputStreams (z.B. aus einem String) inputStream mit der Buffer-Größe bufferSize als Base64 String in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeInputStreamToGlobal(InputStream inputStream, int bufferSize, String[] mumpsIndices) {

		String reason;
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Zertifikats in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		String certAsBase64;

		try (BufferedInputStream bis = new BufferedInputStream(inputStream,bufferSize)) {
			int numBytes = bis.available();
			byte[] bytes = new byte[bis.available()];
			bis.read(bytes, 0, numBytes);
			certAsBase64 = Base64.getEncoder().encodeToString(bytes);

			KIM.evaConnector.killGlobal(KIM.uci, "^PRM", mumpsIndices);
			Globals partnerGlo = new Globals("PRM", globalIndices);
			Global subGlo = new Global(new String[]{valueName});
			if  (certAsBase64.length() < 255) {
				// write value to Global
				subGlo.setValue(certAsBase64);
			} else {
				// Der String wird in Stücken zu je 255 Zeichen in die Globale geschrieben

				subGlo.setValue(certAsBase64.substring(0,255));
				int bufferCount = 0;
				certAsBase64 = certAsBase64.substring(255);
				while (certAsBase64.length() > 255) {
					partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(certAsBase64.substring(0,255));
					certAsBase64 = certAsBase64.substring(255);

				}
				if (certAsBase64.length() > 0) {
					partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(certAsBase64);
				}
			}
			partnerGlo.addGlobal(subGlo);
			KIM.evaConnector.setGlobals(KIM.uci, partnerGlo);
		}
		catch (IOException|MumpsExecuteException ex) {
			String message = "Fehler beim Schreiben eines Zertifikats in die Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;

		}
		return "SUCCESS";
	}

	// Hilfsmethode zum Speichern eines Werts value in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeValueToGlobal(String value, String[] mumpsIndices) {

		String reason;
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Werts in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		Globals partnerGlo = new Globals("PRM", globalIndices);
		Global subGlo = new Global(new String[]{valueName});
		if (value.length() < 255) {
			subGlo.setValue(value);
		} else {
			// Der String wird in Stücken zu je 255 Zeichen in die Globale geschrieben
			subGlo.setValue(value.substring(0, 255));
			int bufferCount = 0;
			value = value.substring(255);
			while (value.length() > 255) {
				partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(value.substring(0, 255));
				value = value.substring(255);
			}
			if (value.length() > 0) {
				partnerGlo.addGlobal(new String[]{valueName, String.valueOf(++bufferCount)}).setValue(value);
			}
		}
		partnerGlo.addGlobal(subGlo);
		try {
			KIM.evaConnector.setGlobals(KIM.uci, partnerGlo);

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Schreiben eines Werts in die Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
		return "SUCCESS";
	}

	// Hilfsmethode zum verschlüsselten Speichern eines Passworts password als char Array in die Datenbank
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writePasswordToGlobal(String[] mumpsIndices, char[] password) {

		String reason;
		if (mumpsIndices == null || mumpsIndices.length < 1) {
			reason = "Fehler beim Schreiben eines Werts in die Datenbank: Keine Indizes angegeben.";
			KIM.logger.log(Level.SEVERE, reason);
			return "ERROR&&" + reason;
		}

		int length = mumpsIndices.length;
		String[] globalIndices = new String[length - 1];
		for (int i = 0; i < length - 1; i++) {
			globalIndices[i] = mumpsIndices[i];
		}
		String valueName = mumpsIndices[length - 1];

		Globals globals = new Globals("PRM", globalIndices);
		Global subGlo = new Global(new String[]{valueName});

		try {
			String enc = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, "W $$PASSENC^UTIL1(\"" + prepare(new String(password)) + "\")");
			if (enc.length() > 256) {
				String message = "Fehler beim Schreiben des Passworts: Das Passwort ist zu lang.";
				KIM.logger.log(Level.SEVERE, message);
				return "ERROR&&" + message;
			} else {
				subGlo.setValue(enc);
			}

			globals.addGlobal(subGlo);
			KIM.evaConnector.setGlobals(KIM.uci, globals);

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Schreiben des Passworts: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			return "ERROR&&" + message;
		}
		return "SUCCESS";
	}


	// Hilfsmethode zum Speichern der Datei in "filename" als Base64 String kodiert in die Datenbank (z.B. Clientsystem Zertifikat)
	// Die ersten Indizes in mumpsIndices bilden den Pfad in ^PRM,
	//  und der letzte Index ist der Name des Eintrags, der sich in der Datenbank in ^PRM hinter diesem Pfad befindet
	public static String writeFileToGlobal(String filename, String[] mumpsIndices) {
		try (FileInputStream fis = new FileInputStream(filename);) {
			int buffersize = 8192;
			String message = writeInputStreamToGlobal(fis, buffersize, mumpsIndices);
			return message;
		} catch (IOException | NullPointerException ex) {
			KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
			return "ERROR&&" + ex.getMessage();
		}

	}


	/**
	 * Shows an informative message and lets the user select a directory.
	 *
	 * @return the selected directory with a trailing separator, otherwise certDirectoryName
	 */
	public static String updateCertDirectoryName(String filename) {
		String message;
		if (filename != null && !filename.isEmpty()) {
			message = "Bitte wählen Sie das Verzeichnis aus, in dem sich die Datei " + filename + " befindet.";
		} else {
			message = "Bitte wählen Sie das Verzeichnis aus, in dem die Zertifikate abgelegt werden.";
		}
		EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", message);

		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int option = fc.showDialog(KIM.evaClient.getMainFrame(), "Verzeichnis auswählen");

		if (option == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().toString() + File.separator;
		} else if (option == JFileChooser.ERROR_OPTION) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Bei der Auswahl des Verzeichnisses ist ein Fehler aufgetreten.");
			return certDirectoryName;
		} else if (option == JFileChooser.CANCEL_OPTION) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Die Auswahl des Verzeichnisses wurde abgebrochen.");
			return certDirectoryName;
		} else {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benutzerkonto erstellen", "Es wurde kein Verzeichnis ausgewählt.");
			return certDirectoryName;
		}
	}


}
