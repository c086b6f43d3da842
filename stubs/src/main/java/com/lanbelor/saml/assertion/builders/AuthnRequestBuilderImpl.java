/*
 * Stand-in for the maker's SAML library: builds empty OpenSAML objects and signs SAML objects
 * (enveloped signature, exclusive canonicalization, the signer's certificate in the KeyInfo).
 */
package com.lanbelor.saml.assertion.builders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.SecurityException;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.w3c.dom.Element;

public final class AuthnRequestBuilderImpl {
	private AuthnRequestBuilderImpl() {
	}

	/** A new, empty object of the given OpenSAML type, built under its DEFAULT_ELEMENT_NAME. */
	@SuppressWarnings("unchecked")
	public static <T> T buildSAMLObject(final Class<T> clazz) throws IllegalAccessException, NoSuchFieldException {
		final QName name = (QName) clazz.getDeclaredField("DEFAULT_ELEMENT_NAME").get(null);
		return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/** Marshals the object and, when a key is given, signs it; returns its DOM. */
	public static Element sign(final SignableSAMLObject object, final X509Certificate certificate, final PrivateKey key,
			final String signatureAlgorithm, final String digestAlgorithm) throws GeneralSAMLException {
		try {
			if (key == null) {
				return XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object);
			}
			final SignatureSigningParameters parameters = new SignatureSigningParameters();
			parameters.setSigningCredential(new BasicX509Credential(certificate, key));
			parameters.setSignatureAlgorithm(signatureAlgorithm == null ? SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256 : signatureAlgorithm);
			parameters.setSignatureReferenceDigestMethod(digestAlgorithm == null ? SignatureConstants.ALGO_ID_DIGEST_SHA256 : digestAlgorithm);
			parameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			final X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
			keyInfo.setEmitEntityCertificate(true);
			parameters.setKeyInfoGenerator(keyInfo.newInstance());
			SignatureSupport.signObject(object, parameters);
			return object.getDOM();
		} catch (SecurityException | MarshallingException | SignatureException e) {
			throw new GeneralSAMLException("Unable to sign the " + object.getElementQName().getLocalPart(), e);
		}
	}
}
