package com.privavik.pulse2.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

	private static final String HEX_DIGITS = "0123456789abcdef"; //$NON-NLS-1$

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String convertToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX_DIGITS.charAt((b >> 4) & 0xf)).append(HEX_DIGITS.charAt(b & 0xf));
		}
		return sb.toString();
	}

	/**
	 * Inverse of convertToHex. Surrounding whitespace is ignored and either case is accepted; an
	 * odd length or any other character throws IllegalArgumentException.
	 */
	public static byte[] convertFromHex(String hex) {
		String s = hex.trim();
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + s); //$NON-NLS-1$
		}
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = HEX_DIGITS.indexOf(Character.toLowerCase(s.charAt(2 * i)));
			int low = HEX_DIGITS.indexOf(Character.toLowerCase(s.charAt(2 * i + 1)));
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex value: " + s); //$NON-NLS-1$
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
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
