package com.privavik.pulse2.model;

import java.util.Date;

/**
 * A blueprint as the server's realm model holds it.
 */
public interface IRealmBlueprint {

	/** Null when the blueprint has no icon. */
	public IIcon getIcon();

	public IRealm getRealm();

	public String getTitle();

	public String getDescription();

	public String getAudience();

	public String getProvider();

	public String getVersion();

	public String getWorkspaceName();

	public String getProductBundle();

	public Date getModifiedOn();

	public EnumSet<UserEnablementType> getRequiredEnablements();

	public interface IIcon {
		public IImage getImage();
	}

	public interface IImage {
		public byte[] asRawBytes();
	}

	public interface IRealm {
		public int getId();
	}
}
