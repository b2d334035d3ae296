package com.privavik.pulse2.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.SortedSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Hex encoding of signatures and SHA-256 checksums of what the server signs. Only computes; it
 * compares nothing.
 */
public class BinarySignatureService {

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String convertToHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	/**
	 * Inverse of convertToHex. Surrounding whitespace is ignored and either case is accepted; an
	 * odd length or any other character throws IllegalArgumentException.
	 */
	public static byte[] convertFromHex(String hex) {
		return HexFormat.of().parseHex(hex.trim());
	}

	/**
	 * Digests the element serialized as UTF-8 without XML declaration or indentation. The DOM
	 * keeps attributes ordered by name, so equal trees give equal checksums.
	 */
	public static byte[] calculateChecksum(Element element) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return newDigest().digest(out.toByteArray());
	}

	/**
	 * Digests "id\nversion\n" of each bundle in the set's order. An empty set gives the digest
	 * of no input.
	 */
	public static byte[] calculateChecksum(SortedSet<BundleIdentifier> bundles) {
		MessageDigest digest = newDigest();
		for (BundleIdentifier bundle : bundles) {
			digest.update((bundle.getId() + '\n' + bundle.getVersion() + '\n').getBytes(StandardCharsets.UTF_8));
		}
		return digest.digest();
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
	}
}
