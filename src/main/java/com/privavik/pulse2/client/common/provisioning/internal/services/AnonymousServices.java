/*
 * Gets a numeric user ID from the server through an anonymous login, and can then move blueprints
 * held under user -1 onto that ID. getAnonymousUserID first fetches the server's RSA key with
 * getPublicKey and encrypts the password with encode before sending the loginAnonymously action.
 * Its result, -1 on failure, feeds migrateClientOnlyAnonymousProfiles, which does nothing for -1.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class AnonymousServices {
	/**
	 * Only a failure to send the request throws CoreException. A response with no user element, or
	 * an id that is not an integer, yields -1 instead.
	 */
	public static int getAnonymousUserID(IProgressMonitor monitor)
			throws CoreException {
		RSAPublicKey key = getPublicKey(monitor);

		MaynstallActionRequest mar = new MaynstallActionRequest();
		mar.setAction("loginAnonymously");
		Element data = mar.getRequestData();
		data.setAttribute("display_name", "Anonymous User");
		// The password is sent RSA-encrypted with the server's key, so that key must be fetched
		// before the request is built.
		data.setAttribute("password", encode("anonymous", key));
		data.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));
		MaynstallActionResponse response;
		try {
			response = mar.execute();
		} catch (RemoteCoreException e) {
			// The remote exception already carries a status, so that status is reused rather than
			// wrapped.
			throw new CoreException(e.getStatus());
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning",
					"Could not get make anonymous request.", e));
		}
		try {
			Element userElement = MaynstallElements.findFirstChild(response
					.getResponseData(), "user");
			return Integer.parseInt(userElement.getAttribute("id"));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Encrypts the UTF-8 bytes with PKCS#1 v1.5 padding and returns Base64 text split into
	 * 76-character lines joined by newlines. Input longer than the key size minus 11 bytes fails,
	 * and every failure becomes a RuntimeException.
	 */
	public static String encode(String in, RSAPublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] inBytes = in.getBytes("UTF-8");
			byte[] outBytes = cipher.doFinal(inBytes);
			return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(outBytes);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses a key sent as two hex numbers split at the first colon, e.g. "ab:3" gives modulus 171
	 * and exponent 3. Returns null when the attribute is null or has no colon, and non-hex text
	 * throws NumberFormatException.
	 */
	public static RSAPublicKey getPublicKey(IProgressMonitor monitor)
			throws CoreException {
		MaynstallActionRequest mar = new MaynstallActionRequest();
		mar.setAction("getPublicKey");

		MaynstallActionResponse response;
		try {
			response = mar.execute();
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning",
					"Could not get public key.", e));
		}
		String publicKey = response.getResponseData().getAttribute("public_key");
		if (publicKey == null) {
			return null;
		}
		// the key arrives as "<hex modulus>:<hex public exponent>"
		int sep = publicKey.indexOf(':');
		if (sep < 0) {
			return null;
		}

		String mods = publicKey.substring(0, sep);
		String pubs = publicKey.substring(sep + 1);
		BigInteger modulus = new BigInteger(mods, 16);
		BigInteger pubExponent = new BigInteger(pubs, 16);

		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, pubExponent);
		try {
			return (RSAPublicKey) keyFactory
					.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	public static void migrateClientOnlyAnonymousProfiles(int userID,
			IProgressMonitor monitor) throws CoreException {
		// -1 is what getAnonymousUserID returns on failure, so there is no user to migrate to.
		if (userID == -1)
			return;
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("Converting offline anonymous profiles", 100);
		try {
			Set<ClientBlueprint> cbs = ClientBlueprintServices
					.getClientBlueprints(-1, mon.newChild(20));
			if (cbs.isEmpty())
				return;
			// Each blueprint takes two units, one for migration and one for sync, so three
			// blueprints leave 6.
			mon.setWorkRemaining(2 * cbs.size());
			for (ClientBlueprint cb : cbs) {
				Logger.getLogger(AnonymousServices.class.getName()).log(
						Level.INFO,
						"Migrating client only anonymous profile: "
								+ cb.getPrimaryID());
				try {
					// An IOException here ends the whole loop, so later blueprints stay
					// unmigrated.
					cb.migrateUser(userID, (String) MaynstallActionServices
									.getInstance().getSession().get(
											"_credentials"));
					mon.worked(1);
				} catch (IOException e) {
					throw new CoreException(
							new Status(
									IStatus.ERROR,
									"com.privavik.pulse2.client.common.provisioning",
									"Unable to save migrated anonymous profile.",
									e));
				}
				// A failed sync is only logged, which keeps the migrated local copy and moves on.
				try {
				ClientBlueprintServices.getBlueprint(cb.getPrimaryID(),
						ClientBlueprintFreshness.SERVERPREFERRED,
						mon.newChild(1));
				} catch (CoreException e) {
					Logger.getLogger(AnonymousServices.class.getName()).log(
							Level.WARNING,
							"Unable to sync blueprint with server: "
									+ cb.getPrimaryID(), e);
				}
			}
		} finally {
			mon.done();
		}
	}
}
