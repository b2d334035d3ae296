/*
 * Stores one email entry of a ClientUser together with its verification flag, which each server or
 * cache response refreshes through updateForResponse.
 */
package com.privavik.pulse2.client.common.provisioning.user;

import org.w3c.dom.Element;

public class ClientUserEmail {

	private String email;
	private ClientUser user;
	private boolean isVerified;

	/**
	 * ClientUser passes the email element's id attribute here, and getEmail returns that value.
	 */
	public ClientUserEmail(String userEmail, ClientUser user) {
		this.email = userEmail;
		this.user = user;
	}

	/**
	 * Only the text "true", in any case, sets the flag; a missing or other value clears it.
	 */
	public void updateForResponse(Element el) {
		String verifiedText = el.getAttribute("verified");
		isVerified = Boolean.parseBoolean(verifiedText);
	}

	public boolean isVerified() {
		return isVerified;
	}

	public String getEmail() {
		return email;
	}

	public ClientUser getUser() {
		return user;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

}
