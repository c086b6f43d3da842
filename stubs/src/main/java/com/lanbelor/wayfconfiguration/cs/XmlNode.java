/*
 * Part of the stand-in for the maker's WAYF configuration library: one element of a plain XML
 * configuration file, an element per value. Files named in it are read relative to the file's
 * directory.
 */
package com.lanbelor.wayfconfiguration.cs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlNode {
	private final Element element;
	private final File dir;

	private XmlNode(final Element element, final File dir) {
		this.element = element;
		this.dir = dir;
	}

	/** Reads the root element of the file. */
	public static XmlNode read(final File file) {
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new XmlNode(dbf.newDocumentBuilder().parse(file).getDocumentElement(),
					file.getAbsoluteFile().getParentFile());
		} catch (final Exception e) {
			throw new IllegalStateException("Unable to read the configuration file " + file.getAbsolutePath(), e);
		}
	}

	/** The child elements with the given name, in document order. */
	public List<XmlNode> children(final String name) {
		final List<XmlNode> list = new ArrayList<>();
		for (Node n = this.element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				list.add(new XmlNode((Element) n, this.dir));
			}
		}
		return list;
	}

	/** The first child element with the given name, or null. */
	public XmlNode child(final String name) {
		final List<XmlNode> list = children(name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child element with the given name, or null. */
	public String text(final String name) {
		final XmlNode child = child(name);
		return child == null ? null : child.text();
	}

	/** The trimmed text of this element. */
	public String text() {
		return this.element.getTextContent().trim();
	}

	public String attribute(final String name) {
		return this.element.hasAttribute(name) ? this.element.getAttribute(name) : null;
	}

	public boolean bool(final String name) {
		return Boolean.parseBoolean(text(name));
	}

	public int integer(final String name, final int absent) {
		final String value = text(name);
		return value == null ? absent : Integer.parseInt(value);
	}

	/** The file this element names, relative to the configuration file's directory. */
	public File file() {
		final File f = new File(text());
		return f.isAbsolute() ? f : new File(this.dir, text());
	}

	/** The X.509 certificate in the file this element names (PEM or DER). */
	public X509Certificate certificate() {
		try (InputStream in = new FileInputStream(file())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to read the certificate " + file(), e);
		}
	}

}
