/*
 * Certificate entry whose identifier is a bare mail address, with helpers that encode recipients
 * into a DER attribute under a fixed OID and recognize that attribute again. Each recipient with a
 * certificate becomes a SEQUENCE of the address as IA5String and a RecipientIdentifier built from
 * issuer name and serial number. toDER(Collection) gathers these into a SET inside a CMS
 * Attribute, and isRecipientEmailsAttribute checks for that same shape.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import de.garvatia.dranovia.clientmodul.core.dto.Recipient;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipientInfo extends CertificateInfo {

	public static final String RECIPIENT_INFOS_OID = "1.2.276.0.76.4.173";
	public static final ASN1ObjectIdentifier ASN1_RECIPIENT_INFOS_OID = new ASN1ObjectIdentifier(RECIPIENT_INFOS_OID);

	private static final Logger LOG = LoggerFactory.getLogger(RecipientInfo.class);

	public RecipientInfo(InternetAddress identifier, X509Certificate cert) {
		// Stores only the address without the personal name; a null address becomes a null
		// identifier, which the superclass constructor rejects with IllegalArgumentException.
		super(Optional.ofNullable(identifier) //
				.map(InternetAddress::getAddress).orElse(null), //
				cert);
	}

	public RecipientInfo(String identifier, X509Certificate cert) {
		super(identifier, cert);
	}

	public Optional<DERSequence> toDER() {
		if (hasCertificate()) {
			return Optional.of(new DERSequence(new ASN1Encodable[] {new DERIA5String(getIdentifier()),
							new RecipientIdentifier(new IssuerAndSerialNumber(new X500Name(certificate.getIssuerX500Principal().getName()),
											certificate.getSerialNumber())) }));
		} else {
			return Optional.empty();
		}
	}

	public static byte[] toDER(Collection<RecipientInfo> recipients) {
		// Recipients without a certificate are skipped, so an empty input, or one with no
		// certificates, still yields an attribute with an empty SET.
		List<DERSequence> recipientInfos = recipients.stream()
				.map(RecipientInfo::toDER)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());

		try {
			return new Attribute(ASN1_RECIPIENT_INFOS_OID, new DERSet(recipientInfos.toArray(new ASN1Encodable[recipientInfos.size()])))
					.getEncoded();
		} catch (IOException e) {
			// On an encoding failure the error is logged and a zero-length array is returned
			// instead of throwing.
			LOG.error("encoding of recipient list failed", e);
			return new byte[0];
		}
	}

	public static boolean isRecipientEmailsAttribute(ASN1Encodable encodable) {
		// Matches a sequence of exactly two elements, this OID first and a SET second: the layout
		// that toDER(Collection) writes.
		return encodable instanceof ASN1Sequence && //
				((ASN1Sequence) encodable).size() == 2 && //
				ASN1_RECIPIENT_INFOS_OID.equals(((ASN1Sequence) encodable).getObjectAt(0)) && //
				((ASN1Sequence) encodable).getObjectAt(1) instanceof ASN1Set;
	}

	public static boolean containsValidInfo(Collection<RecipientInfo> recipients, Address address,
			Predicate<X509Certificate> validator) {
		// Addresses that are not InternetAddress never match; others are compared by their bare
		// address, case-sensitively.
		if (address instanceof InternetAddress) {
			return CertificateInfo.containsValidInfo(recipients, ((InternetAddress) address).getAddress(), validator);
		}
		return false;
	}

	public static List<Recipient> toRecipients(Collection<RecipientInfo> infos) {
		// Includes entries without a certificate; each identifier becomes one Recipient.
		return infos.stream().map(CertificateInfo::getIdentifier).map(Recipient::new).collect(Collectors.toList());
	}

}
