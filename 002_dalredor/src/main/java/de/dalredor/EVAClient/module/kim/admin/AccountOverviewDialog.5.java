package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.partner.CertResponse;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import javax.swing.JDialog;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class AccountOverviewDialog extends JDialog {

	private static String certDirectoryName;
	
	private static String dgnKimManagementApiKey;
		
	/**
	 * Erstellt mit BouncyCastle ein 2048 Bit langes RSA-Schlüsselpaar und einen CSR,
	 * lässt den CSR über die Partnerschnittstelle signieren und speichert das
	 * KIM-Clientmodulzertifikat mit dem privaten Schlüssel in einem PKCS12-Keystore.
	 * Keystore, Passwort und Ablaufdatum werden in die Datenbank geschrieben.
	 */
	public static CertResponse createKimClientmodulCert(String commonName, String serialNumber, String organization, char[] keyStorePassword) {

		// 8192 bytes, passed as the buffer size for writing the CSR to the global.
		int buffersize = 1024 * 8;
		String serviceUrl = getDgnKimManagementUrl();
		// Codes used here: 2 exception, 3 no body or script missing, 4 not deserializable or
		// script not executable, 5 no response or validTo write failed, 6 database write, 7 CSR
		// write, 10 API key, 11 Windows, directory or backup, 12 and 13 DGN certificate.
		CertResponse certResponse = new CertResponse();
		try {
			// Runs the routine before the key is read. A RemoteException or MumpsExecuteException
			// from either call ends with code 10 before any key pair is generated.
			KIM.evaConnector.executeCommand(KIM.uci, "D KIMPRM^KIMAM");
			dgnKimManagementApiKey = KIM.evaConnector.getPassword(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"admin\"\",\"\"partner\"\",\"\"X-API-KEY\"\")");
		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "<html>Fehler beim Erstellen des X-API-Key<br>" + ex.getMessage() + "</html>";
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(10);
			certResponse.setErrortext(message);
			return certResponse;
		}
		String xApiKey = getDgnKimManagementApiKey();
		if ((xApiKey == null) || xApiKey.isEmpty()) {
			certResponse.setCode(10);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
		}

		String responseString = "";
		// Definiere MediaType. ("Media type" ist der neue Begriff für den alten "MIME type" )
		MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

		// Erstelle die Request-URL
		HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder().addPathSegment("csr");

		try {
			// Start: Erstelle einen CSR (Certificate Signing Request)

			// Erstelle einen Keypair-Generator für den Algorithmus RSA
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
			keyPairGenerator.initialize(2048);	// Die RSA-Size
			// Erstelle ein Schlüsselpaar(Public-Private-Key)
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			// Erstelle ein Subject
			X500Name dnName = new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.CN, commonName)
				.addRDN(BCStyle.SERIALNUMBER, serialNumber)
				.addRDN(BCStyle.O, organization)
				.addRDN(BCStyle.C, "DE")
				.build();

			// Erstelle einen PKCS10-Builder und gebe das Subject und den Public Key an, ...
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(dnName, keyPair.getPublic());
			// ... bestimme den Private key für den Signer
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
								.setProvider("BC")
								.build(keyPair.getPrivate());
			// Erstelle den CSR
			PKCS10CertificationRequest csr = p10Builder.build(signer);

			// Wandle CSR in byte array um
			byte[] csrBytes = csr.getEncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(csrBytes);
			
			String[] mumpsIndices = {"TI", "KIM", "kimCSR.pem"};
			
			// Schreibe das InputStream in die Globals, so dass es später angezeigt werden kann
			String returnString = writeInputStreamToGlobal(bais, buffersize, mumpsIndices);
			// A null or empty result from the CSR write counts as a failure, just like an explicit
			// "ERROR&&" prefix.
			if ((returnString == null) || returnString.isEmpty()) {
				certResponse.setCode(6);
				String message = "Beim Schreiben des CSR in die Datenbank ist ein Fehler aufgetreten.";
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			} else if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				// split treats "ERROR&&" as a regex with no special characters. Element [1] is the
				// text after the prefix, up to any further "ERROR&&". This assumes text follows
				// the prefix, because split drops a trailing empty element.
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			}
			
			// Sichere den erzeugten CSR als Datei
			String kimCSRFilename = getCertDirectoryName() + "kimCSR.cer";
			// erzeuge ein Backup für bereits existierende Dateien mit gleichem Namen
			returnString = createBackupFile(kimCSRFilename);
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(11);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
				return certResponse;
			}
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(kimCSRFilename))) {
				bos.write(csrBytes);
				bos.flush();
			}
			// Trage den CSR base64-kodiert in den body des Requests ein.
			String csrBody = Base64.getEncoder().encodeToString(csrBytes);
			
			// Ende: Erstelle einen CSR
			
			
			// Start: Erstelle eine Zertifikatsanfrage und hole ein kim-Clientzertifikat als Base64-Wert (dann muss es noch in einen Keystore geschrieben werden)

			Request request = new Request.Builder()
					.url(httpUrlBuilder.build())
					.header("Authorization", "X-API-KEY " + xApiKey)
					.header("Content-Type", "application/json")
					.post(RequestBody.create(csrBody.getBytes(), mediaTypeApplicationJson))
					.build();
			
			Genson genson = new Genson();

			Call call = getPartnerHttpClient().newCall(request);
			
			try (Response response = call.execute()) {
				if (response != null) {
					
					ResponseBody responseBody = response.body();
					
					if (responseBody != null) {
						// Reads the whole body into memory. responseString uses the platform
						// charset and only feeds error messages.
						byte[] responseBytes = responseBody.byteString().toByteArray();
						// Der String dient nur der Information in Fehlermeldungen
						responseString = new String(responseBytes);
						// The deserialized object replaces certResponse, so from here on the code
						// and error text come from the partner interface. Codes set later in this
						// branch overwrite the server's 0.
						certResponse = genson.deserialize(responseBytes, CertResponse.class);
								
						if (certResponse != null) {
							
							if (certResponse.getCode() == 0) {

								String cert = certResponse.getCert();								

								// Dem Zertifikat fehlen Header und Footer; sie werden ergänzt,
								// damit es als X509Certificate gelesen werden kann
								byte[] signedCertWithHeader = ("-----BEGIN CERTIFICATE-----" + System.lineSeparator() + cert + System.lineSeparator() + "-----END CERTIFICATE-----").getBytes();
								ByteArrayInputStream baisWithHeader = new ByteArrayInputStream(signedCertWithHeader);

								// Initialisiere einen leeren Keystore
								KeyStore keyStore = KeyStore.getInstance("pkcs12", "BC");
								// Loading with a null stream creates an empty keystore. The
								// keystore must be loaded before setKeyEntry, or a
								// KeyStoreException is thrown.
								keyStore.load(null, keyStorePassword);

								// Zertifikatskette mit dem signierten Zertifikat
								X509Certificate[] certChain = new X509Certificate[1];
								// generiere ein X509Certificate aus dem als Stream gelesenen Zertifikat
								certChain[0] = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(baisWithHeader);

								// trage den privaten Schlüssel und die Zertifikatskette unter dem Common Name ein
								keyStore.setKeyEntry(commonName, keyPair.getPrivate(), keyStorePassword, certChain);

								String keyStoreFilename = getCertDirectoryName() + getKimClientmodulCertFilename();
								
								// erzeuge ein Backup für bereits existierende Dateien mit gleichem Namen
								returnString = createBackupFile(keyStoreFilename);
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(11);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
									return certResponse;
								}
								try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(keyStoreFilename))) {
									keyStore.store(bos, keyStorePassword);
								}
								
								// Zurückschreiben der .p12 in die Datenbank
								returnString = writeFileToGlobal(keyStoreFilename, new String[]{"TI", "KIM", "kim.p12"});																		
								// The p12, password and validTo writes only record an error and do
								// not return, so all three are always attempted. If several fail,
								// the code and text of the last failure remain.
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(6);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
								}
								
								// PIN/Passwort des selbst erzeugten Keystores
								setKimClientmodulCertPin(String.valueOf(keyStorePassword));
								
								// Zurückschreiben des Passworts des selbst erzeugten Keystores
								returnString = writePasswordToGlobal(new String[]{"TI", "KIM", "kim.p12.pw"}, keyStorePassword);																		
								if (returnString.startsWith("ERROR&&")) {
									certResponse.setCode(6);
									String message = returnString.split(("ERROR&&"))[1];
									certResponse.setErrortext(message);
									KIM.logger.log(Level.SEVERE, message);
								}
								
								Date dateNotAfter = certChain[0].getNotAfter();
								if (dateNotAfter != null) {
									// Converts notAfter to a local date-time in the JVM's default
									// zone and drops the offset. LocalDateTime.toString gives ISO
									// form and leaves out seconds when they are zero, e.g.
									// "...T23:59".
									String dateNotAfterLocal = dateNotAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
									returnString = writeValueToGlobal(dateNotAfterLocal, new String[]{"TI", "KIM", "clientmodulCert", "validTo"});																		
									if (returnString.startsWith("ERROR&&")) {
										certResponse.setCode(5);
										String message = returnString.split(("ERROR&&"))[1];
										certResponse.setErrortext(message);
										KIM.logger.log(Level.SEVERE, message);
									}
								}
							} else {
								// Keeps the server's code and wraps its error text in HTML that
								// includes the request URL.
								String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
										+ "Code " + certResponse.getCode() + ": " + certResponse.getErrortext() + "</html>";
								certResponse.setErrortext(message);
								KIM.logger.log(Level.SEVERE, message);
							}
						} else {
							// A fresh object is needed because deserialization returned null.
							certResponse = new CertResponse();
							certResponse.setCode(4);
							String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
									+ "Die Antwort konnte nicht deserialisiert werden:"
									+ "<br>" + responseString + "</html>";
							certResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						}
					} else {
						certResponse.setCode(3);
						String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
								+ "Die Antwort konnte nicht verarbeitet werden.</html>";
						certResponse.setErrortext(message);
						KIM.logger.log(Level.SEVERE, message);
					}
				} else {
					certResponse.setCode(5);
					String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: "
							+ "Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
					certResponse.setErrortext(message);
					KIM.logger.log(Level.SEVERE, message);
				}
			} // end try CALL
		} // end try
		catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | OperatorCreationException | JsonBindingException ex) {
			// responseString is still empty if the failure happened before the response was read.
			String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build() + "<br>zum Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage() + "<br>" + responseString + "</html>";
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		}
		return certResponse;
	}
	
	/**
	 * Erstellt ein KIM-Clientmodulzertifikat mit dem Shellskript create-kim-certificate.sh
	 * im Zertifikatsverzeichnis (OpenSSL) und schreibt Keystore, Passwort und CSR in die Datenbank.
	 * Unter Windows nicht verfügbar.
	 */
	public static CertResponse createKimClientmodulCertOpenSSL(String commonName, String serialNumber, char[] keyStorePassword) {
		
		CertResponse certResponse = new CertResponse();
		
		String os = System.getProperty("os.name");
		// This only checks whether os.name contains "Windows". Every other system goes on to the
		// script.
		if ((os != null) && (os.contains("Windows"))) {
			certResponse.setCode(11);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Das Erstellen mit openSSL funktioniert nur auf einer Linux-EVA-Box.";
			certResponse.setErrortext(message);
			return certResponse;
		}
		
		String xApiKey = getDgnKimManagementApiKey();
		if ((xApiKey == null) || xApiKey.isEmpty()) {
			certResponse.setCode(10);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: API-Key nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
		}
		
		// If the configured directory is missing, it is looked up once more. If it is still
		// missing, the method ends with code 11.
		if (!new File(certDirectoryName).exists()) {
			certDirectoryName = updateCertDirectoryName("");
		}
		if (!new File(certDirectoryName).exists()) {
			certResponse.setCode(11);
			certResponse.setErrortext("Fehler beim Erstellen des KIM-Clientmodulzertifikats: Kein Verzeichnis für die Zertifikate gefunden.");
			return certResponse;	
		}
		
		String scriptFilename = certDirectoryName + "create-kim-certificate.sh";
		
		File scriptFile = new File(scriptFilename);
		if (!scriptFile.exists()) {

			certResponse.setCode(3);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Shellskript-Datei " + scriptFilename + " nicht gefunden.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		} else if (!scriptFile.canExecute()) {
			
			certResponse.setCode(4);
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Shellskript-Datei " + scriptFilename + " nicht ausführbar.";
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		}
		
		// The result is either the stored value or a string starting with "ERROR&&".
		String certString = getCertFromDatabase(new String[]{"TI", "KIM", "admin", "partner", "DGNcert.p12"});
		
		if (certString.startsWith("ERROR&&")) {
			
			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: DGN-Zertifikat konnte nicht gelesen werden.";
			certResponse.setCode(12);
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message);
			return certResponse;
			
		}
		
		String certFilename = certDirectoryName + "DGNcert_kim@vendor.example.p12";

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(certFilename))) {
			// The stored value is written as bytes in the platform charset.
			bos.write(certString.getBytes());
			bos.flush();
		} catch (IOException ex) {

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: DGN-Zertifikat konnte nicht in Datei geschrieben werden.";
			certResponse.setCode(13);
			certResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message, ex);
			return certResponse;
			
		}
		
		// Each array element is passed to the script as one positional argument, without shell
		// word splitting. The order must match the parameter order the script reads.
		String[] cmd = {scriptFilename, commonName, serialNumber, getDgnCertPassword(), xApiKey, certDirectoryName, String.valueOf(keyStorePassword)};
		
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			// Der Rückgabewert des Skripts ist bei einem Fehler ungleich null.
			int exitValue = process.waitFor();

			// Das DGN-Zertifikat wird nicht weiter benötigt
			new File(certFilename).delete();
			
			if (exitValue != 0) {
				String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: Der Rückgabewert des Befehls ist " + exitValue;
				KIM.logger.log(Level.SEVERE, message);
				// The script's exit value becomes the response code, so script exit codes share
				// one code space with the fixed codes 2 to 13 used in this class.
				certResponse.setCode(exitValue);
				certResponse.setErrortext(message);
				return certResponse;
			}
			// Schreibe den vom Skript erzeugten Keystore in die Datenbank
			
			String keyStoreFilename = getCertDirectoryName() + getKimClientmodulCertFilename();
			
			String returnString = writeFileToGlobal(keyStoreFilename, new String[]{"TI", "KIM", "kim.p12"});																		
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}
			
			// PIN/Passwort des selbst erzeugten Keystores
			setKimClientmodulCertPin(String.valueOf(keyStorePassword));
				
			// Zurückschreiben des Passworts des selbst erzeugten Keystores
			returnString = writePasswordToGlobal(new String[]{"TI", "KIM", "kim.p12.pw"}, keyStorePassword);																		
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(6);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}

			
			// Schreibe den vom Skript erzeugten CSR in die Datenbank
			returnString = writePemFileToGlobal(certDirectoryName + "kimServerCertReq.pem", new String[]{"TI", "KIM", "kimCSR.pem"});
			if (returnString.startsWith("ERROR&&")) {
				certResponse.setCode(7);
				String message = returnString.split(("ERROR&&"))[1];
				certResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			}
			
		} catch (IOException ex) {
			
			new File(certFilename).delete();

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		} catch (InterruptedException ex) {
			
			// Restores the interrupt flag that waitFor cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			new File(certFilename).delete();

			String message = "Fehler beim Erstellen des KIM-Clientmodulzertifikats: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);
			certResponse.setCode(2);
			certResponse.setErrortext(message);
		}
		
		return certResponse;
	}
	
	/**
	 * Liest eine PEM-Datei, entfernt Header, Footer und Zeilenumbrüche
	 * und schreibt den Base64-Inhalt unter den angegebenen Indizes in die Datenbank.
	 */
	public static String writePemFileToGlobal(String filename, String[] mumpsIndices) {		
		
		try (BufferedReader buf = new BufferedReader(new FileReader(filename))) {

			String line = null;
			StringBuilder sb = new StringBuilder();
			
			while ((line = buf.readLine()) != null) {
				sb.append(line);
			}
			
			String base64String = sb.toString();
			
			int startIndex = base64String.indexOf("CERTIFICATE-----");
			int endIndex = base64String.indexOf("-----END");
			
			if ((startIndex > -1) && (endIndex > -1) && (startIndex < endIndex)) {
				// The offset 16 is the length of the marker "CERTIFICATE-----", so the substring
				// starts right after it and ends before "-----END". If either marker is missing or
				// they are out of order, the whole joined file text is stored unchanged.
				base64String = base64String.substring(startIndex + 16, endIndex);
			}
			base64String = base64String.replaceAll("\n", "");
			base64String = base64String.replaceAll("\r", "");
			
			String returnString = writeValueToGlobal(base64String, mumpsIndices);
			if (returnString.startsWith("ERROR&&")) {
				KIM.logger.log(Level.SEVERE, returnString.split(("ERROR&&"))[1]);
				return returnString;
			} else {
				// Callers check only for the "ERROR&&" prefix, so "SUCCESS" just needs to lack it.
				return "SUCCESS";
			}
			
		} catch (IOException ex) {
			
			KIM.logger.log(Level.SEVERE, null, ex);	
			return "ERROR&&" + ex.getMessage();

		}
	}
	
	/**
	 * Liest ein Zertifikat aus dem Global ^PRM mit den angegebenen Indizes.
	 */
	public static String getCertFromDatabase(String[] mumpsIndices) {		
		
		// Builds the global reference from the indices, with each index in doubled quotes. For
		// example, {"TI", "KIM", "kim.p12"} gives ^PRM(""TI"",""KIM"",""kim.p12""). The array must
		// hold at least one element, or mumpsIndices[length - 1] throws
		// ArrayIndexOutOfBoundsException.
		StringBuilder sbGlobalName = new StringBuilder("^PRM(\"\"");
		int length = mumpsIndices.length;
		for (int i = 0; i < length - 1; i++) {
			sbGlobalName.append(mumpsIndices[i]).append("\"\",\"\"");
		}
		sbGlobalName.append(mumpsIndices[length - 1]).append("\"\")");
		
		String returnString;
		try {
			returnString = KIM.evaConnector.getValue(KIM.uci, sbGlobalName.toString(), false);
		} catch (MumpsExecuteException | RemoteException ex) {
			
			String message = "Fehler beim Lesen eines Zertifikats aus der Datenbank: " + ex.getMessage();
			KIM.logger.log(Level.SEVERE, message, ex);	
			return "ERROR&&" + message;
			
		}

		return returnString;
	}
}
