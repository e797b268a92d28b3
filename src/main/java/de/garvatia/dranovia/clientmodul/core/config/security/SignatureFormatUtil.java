package de.garvatia.dranovia.clientmodul.core.config.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureFormatUtil {

	private static final Logger LOG = LoggerFactory.getLogger(SignatureFormatUtil.class);

	/**
	 * Prüft, ob die gegebenen Signatur-Bytes im ASN.1-Format vorliegen.
	 * <p>
	 * Diese Methode analysiert das ASN.1-Format der Signatur und prüft, ob die
	 * erwartete Struktur mit zwei ganzzahligen Elementen im ASN.1-Sequence-Format
	 * vorliegt.
	 *
	 * @param signatureBytes Die Signatur-Bytes, die geprüft werden sollen.
	 * @return {@code true}, wenn die Signatur im ASN.1-Format vorliegt,
	 *         {@code false} andernfalls.
	 */
	public static boolean isAsn1Format(byte[] signatureBytes) {
		LOG.info("Checking if signature is in ASN.1 format");
		if (signatureBytes == null || signatureBytes.length < 8) {
			LOG.info("SignatureBytes is null or size is less than 8. Signature size: {}", signatureBytes == null ? "null" : signatureBytes.length);
			return false; // Check for minimum length.
		}
		try (ASN1InputStream asn1InputStream = new ASN1InputStream(signatureBytes)) {
			ASN1Primitive primitive = asn1InputStream.readObject();
			if (primitive instanceof ASN1Sequence) {
				ASN1Sequence sequence = (ASN1Sequence) primitive;
				if (sequence.size() != 2) {
					LOG.info("ASN.1 sequence does not contain exactly two elements. Size: {}", sequence.size());
					return false;
				}
				if (!(sequence.getObjectAt(0) instanceof ASN1Integer)) {
					LOG.info("First element of ASN.1 sequence is not an INTEGER");
					return false;
				}
				if (!(sequence.getObjectAt(1) instanceof ASN1Integer)) {
					LOG.info("Second element of ASN.1 sequence is not an INTEGER");
					return false;
				}
				LOG.info("Successfully checked: Signature is in ASN.1 format");
				return true;
			}
		} catch (IOException | ClassCastException e) {
			LOG.info("Parsing ASN.1 signature failed: {}", e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Konvertiert eine RAW-ECDSA-Signatur in das ASN.1-Format.
	 *
	 * @param rawSignature Die RAW-ECDSA-Signatur als Byte-Array.
	 * @return Die konvertierte ASN.1-Signatur als Byte-Array.
	 * @throws IllegalArgumentException Wenn die RAW-Signatur ungültig ist oder die
	 *                                  Länge nicht übereinstimmt.
	 * @throws IllegalStateException    Wenn ein Fehler bei der Konvertierung
	 *                                  auftritt.
	 */
	public static byte[] convertRawECDSAToAsn1(byte[] rawSignature) {
		if (rawSignature == null) {
			throw new IllegalArgumentException("Signature is null");
		}

		if (rawSignature.length % 2 != 0) {
			throw new IllegalArgumentException("This Signature length does not match a RAW signature. It has only " + rawSignature.length + " bytes");
		}

		if (rawSignature.length != 64) {
			throw new IllegalArgumentException("This Signature length does not match a BP256R1 signature. It has only " + rawSignature.length + " bytes");
		}

		LOG.info("Converting RAW ECDSA signature to ASN.1 format");

		// Berechne die Hälften (r und s)
		int lengthOfRAndSParts = rawSignature.length / 2;
		byte[] rBytes = Arrays.copyOfRange(rawSignature, 0, lengthOfRAndSParts);
		byte[] sBytes = Arrays.copyOfRange(rawSignature, lengthOfRAndSParts, rawSignature.length);

		BigInteger r = new BigInteger(1, rBytes);
		BigInteger s = new BigInteger(1, sBytes);

		// Erzeuge ASN.1-Struktur
		ASN1EncodableVector vec = new ASN1EncodableVector();
		vec.add(new ASN1Integer(r));
		vec.add(new ASN1Integer(s));

		DERSequence sequence = new DERSequence(vec);

		// Konvertiere zurück zu einem Byte-Array
		try {
			byte[] asn1Signature = sequence.getEncoded(ASN1Encoding.DER);
			LOG.info("Successfully converted RAW ECDSA signature to ASN.1 format");
			return asn1Signature;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to encode RAW ECDSA signature to ASN.1", e);
		}
	}

	public static byte[] convertAsn1ToRaw(byte[] asn1Signature) {
		// Prüfe ASN.1-Signatur
		if (asn1Signature == null) {
			throw new IllegalArgumentException("ASN.1 signature must not be null");
		}

		if (!isAsn1Format(asn1Signature)) {
			throw new IllegalArgumentException("Signature is not in ASN.1 format");
		}

		// Parse ASN.1-Signatur
		try {
			ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(asn1Signature);

			if (sequence.size() != 2) {
				throw new IllegalArgumentException("ASN.1 sequence must contain exactly two elements (r and s)");
			}

			// Extrahiere r und s als BigInteger
			BigInteger r = ((ASN1Integer) sequence.getObjectAt(0)).getValue();
			BigInteger s = ((ASN1Integer) sequence.getObjectAt(1)).getValue();

			// Konvertiere r und s in fixe Längen (z. B. 32 Bytes)
			byte[] rBytes = toFixedLength(r.toByteArray(), 32);
			byte[] sBytes = toFixedLength(s.toByteArray(), 32);

			// Kombiniere r und s zu einem RAW-Format
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(rBytes);
			outputStream.write(sBytes);

			LOG.debug("Successfully converted ASN.1 to RAW");
			return outputStream.toByteArray();
		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			throw new IllegalStateException("Failed to decode ASN.1 signature to RAW", e);
		}
	}

	private static byte[] toFixedLength(byte[] input, int length) {
		if (input.length == length) {
			return input;
		}

		byte[] result = new byte[length];
		int start = Math.max(0, input.length - length); // Threshold check
		System.arraycopy(input, start, result, length - (input.length - start), input.length - start);
		return result;
	}
}
