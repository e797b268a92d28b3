package de.garvatia.dranovia.clientmodul.core.crypto;

import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;
import de.garvatia.dranovia.clientmodul.core.util.ShaUtils;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diese Klasse stellt Methoden zur Verschlüsselung und Entschlüsselung von Daten mit dem AES-GCM-Algorithmus bereit.
 */
public class AESGCM {
	/**
	 * Länge der verwendeten AES Schlüssel in Bits
	 */
	public static final int AES_KEY_BIT_LENGTH = 256;
	
	/**
	 * Die Länge des Initialisierungsvektors in Bits
	 */
	public static final int IV_BIT_LENGTH = 96;
	
	/**
	 * Die Länge des Authentifizierungs-Tags in Bits
	 */
	public static final int AUTH_TAG_BIT_LENGTH = 128;
	
	private AESGCM() {
		// Private Konstruktor, um die Instanziierung der Klasse zu verhindern.
	}
	
	/**
	 * Erzeugt einen AES Schlüssel.
	 *
	 * @param seed Wird nicht verwendet.
	 * @return Der erzeugte Schlüssel als Base64-codierte Zeichenkette.
	 * @throws NoSuchAlgorithmException Wenn der erforderliche Algorithmus nicht verfügbar ist.
	 */
	public static String generateEncryptionKey(byte[] seed) throws NoSuchAlgorithmException {
		LogTool.logOperation(LogTool.LogSeverity.INFO, "Generiere AES Schlüssel mit einer Länge von {}", AES_KEY_BIT_LENGTH);

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(AES_KEY_BIT_LENGTH);

		return new String(
			Base64.getEncoder().encode(
				keyGenerator.generateKey().getEncoded()
			),
			StandardCharsets.UTF_8
		);
	}
	
	private static byte[] generateIV(byte[] seed) {
		LogTool.logOperation(LogTool.LogSeverity.INFO, "Generiere IV mit einer Länge von {}", IV_BIT_LENGTH);

		SecureRandom randomGen = SecureRandomUtil.newInstance();
		byte[] bytes = new byte[IV_BIT_LENGTH / 8];
		randomGen.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Verschlüsselt die übergebenen Daten mit AES GCM mit einem zufällig generierten
	 * initialization vector (IV). Der IV wird dann dem ciphertext vorangestellt, um
	 * die Entschlüsselung zu ermöglichen.
	 *
	 * @param plainData       Die zu verschlüsselnden Daten.
	 * @param encryptionKey   Der Schlüssel zur Verschlüsselung der Daten.
	 * @param associatedData  Das Additional Authenticated Data (AAD), nullable. Wenn "null" übergeben wird, wird auch kein AAD angewendet.
	 * @param seed            Wird nicht verwendet.
	 * @return                Ein Objekt mit allen relevanten verschlüsselten Daten.
	 * @throws Exception      Wenn ein Fehler bei der Verschlüsselung auftritt.
	 */
	public static AuthenticatedCipherText encrypt(byte[] plainData, String encryptionKey, byte[] associatedData, byte[] seed) throws Exception {
		// IV generieren
		byte[] iv = generateIV(seed);
		
		// Cipher mit Initialisierungsvektor initialisieren
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		GCMParameterSpec parameterSpec = new GCMParameterSpec(AUTH_TAG_BIT_LENGTH, iv);
		SecretKeySpec secretKey = new SecretKeySpec(
			Base64.getDecoder().decode(encryptionKey.getBytes(StandardCharsets.UTF_8)),
			"AES"
		);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
		
		// additionale authentifizierte Daten festlegen
		if (associatedData != null) {
			cipher.updateAAD(associatedData);
		}
		
		LogTool.logOperation(LogTool.LogSeverity.INFO, "Verschlüssele Daten mit AES GCM");
		
		// Verschlüsseln
		byte[] cipherText = cipher.doFinal(plainData);
		
		// IV der Nachricht voranstellen
		ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
		byteBuffer.put(iv);
		byteBuffer.put(cipherText);
		
		// Bereinige den cipherText aus dem Speicher
		MemoryUtils.cleanVariable(cipherText);

		LogTool.logOperation(LogTool.LogSeverity.INFO, "Verschlüsselung erfolgreich");
		
		return new AuthenticatedCipherText(byteBuffer.array(), encryptionKey);
	}
	
	/**
	 * Entschlüsselt die übergebenen Daten mit AES GCM. Der dabei verwendete Initialisierungs-Parameter wird dabei
	 * direkt aus den Daten extrahiert. Hier kann kein separater IV übergeben werden, da dieser den Daten
	 * vorangestellt ist.
	 *
	 * @param cipherMessage   Die verschlüsselten Daten mit vorangestelltem IV.
	 * @param encryptionKey   Der Schlüssel zur Entschlüsselung der Daten.
	 * @param associatedData  Das Additional Authenticated Data (AAD), nullable. Wenn "null" übergeben wird,
	 *                        wird auch kein AAD angewendet.
	 * @return                Die entschlüsselten Daten.
	 * @throws Exception      Wenn ein Fehler bei der Entschlüsselung auftritt.
	 */
	public static byte[] decrypt(byte[] cipherMessage, String encryptionKey, byte[] associatedData) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

		SecretKeySpec secretKeySpec = new SecretKeySpec(
			Base64.getDecoder().decode(encryptionKey.getBytes((StandardCharsets.UTF_8))),
			"AES"
		);

		// Liest den initialization vector vom Anfang der Nachricht
		AlgorithmParameterSpec gcmIv = new GCMParameterSpec(AUTH_TAG_BIT_LENGTH, cipherMessage, 0, IV_BIT_LENGTH / 8);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmIv);

		if (associatedData != null) {
			cipher.updateAAD(associatedData);
		}

		return cipher.doFinal(cipherMessage, IV_BIT_LENGTH / 8, cipherMessage.length - IV_BIT_LENGTH / 8);
	}
	
	/**
	 * Erzeugt den SHA-256-Hash der übergebenen Daten.
	 *
	 * @param data  Die Bytes, von denen der Hash erzeugt werden soll.
	 * @return      Der erzeugte Hash in Base64-Form.
	 * @throws NoSuchAlgorithmException Wenn der erforderliche Algorithmus nicht verfügbar ist.
	 */
	public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
		LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge SHA256 Hash");
		byte[] hash = ShaUtils.createSha256Hash(data);
		// Konvertiere die Bytes in einen Base64-String
		return new String(
			Base64.getEncoder().encode(hash)
		);
	}
}
