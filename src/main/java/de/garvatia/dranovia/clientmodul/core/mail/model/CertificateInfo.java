/*
 * Pairs an identifier string with an optional X.509 certificate and offers stream helpers over
 * collections of such pairs. The helpers check whether any certificate for an identifier passes a
 * predicate, collect DER encodings, and group certificates by identifier. The constructor rejects
 * a null identifier, so grouping keys are never null. A null certificate is allowed and is
 * reported by hasCertificate.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CertificateInfo {

	/**
	 * Read directly by subclasses such as RecipientInfo; may be null.
	 */
	protected X509Certificate certificate;

	private String identifier;

	public CertificateInfo(String identifier, X509Certificate cert) {
		if (identifier == null) {
			throw new IllegalArgumentException("identifier may not be null");
		}

		this.identifier = identifier;
		this.certificate = cert;
	}

	public boolean hasCertificate() {
		return certificate != null;
	}

	public String getIdentifier() {
		return identifier;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * True only if some entry has exactly this identifier (null-safe, case-sensitive compare), has
	 * a non-null certificate, and that certificate satisfies the validator; an empty collection
	 * gives false.
	 */
	public static boolean containsValidInfo(
			Collection<? extends CertificateInfo> certInfos, String identifier,
			Predicate<X509Certificate> validator) {
		return certInfos
				.stream()
				.filter(cert -> Objects.equals(cert.getIdentifier(), identifier))
				.filter(CertificateInfo::hasCertificate)
				.map(info -> info.certificate)
				.anyMatch(validator);
	}

	/**
	 * Returns one DER byte array per entry in iteration order; an encoding failure is rethrown
	 * unchecked as InvalidMessageException.
	 */
	public static List<byte[]> extractCertificates(Collection<? extends CertificateInfo> certificate) {
		return certificate.stream() //
				.map(info -> info.certificate) //
				.map(cert -> {
					try {
						return cert.getEncoded();
					} catch (CertificateEncodingException e) {
						throw new InvalidMessageException("certificate encoding failed", e);
					}
				}).collect(Collectors.toList());
	}

	/**
	 * Entries without a certificate still add a null element to their identifier's list.
	 */
	public static Map<String, List<X509Certificate>> groupByIdentifier(Collection<? extends CertificateInfo> infos) {
		return infos.stream() //
				.collect(Collectors.groupingBy(CertificateInfo::getIdentifier,
						Collectors.mapping(CertificateInfo::getCertificate, Collectors.toList())));
	}

	@Override
	public int hashCode() {
		return Objects.hash(certificate, identifier);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CertificateInfo other)) {
			return false;
		}
		return Objects.equals(certificate, other.certificate) && Objects.equals(identifier, other.identifier);
	}

}
