/*
 * Categories of error report; each name also selects a filter property.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

public enum ErrorReportType {
	FAILSAFE, RESOLVEFAILED, INSTALLFAILED, FREELANCECHECKFAILED, CATALOGIMPORTFAILED, REALMIMPORTFAILED, SYNCFAILED, OTHER;
}
