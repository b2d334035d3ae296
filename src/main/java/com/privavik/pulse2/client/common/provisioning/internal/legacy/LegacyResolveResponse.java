/*
 * Turns a resolve response XML element into p2 objects: requirements, repository URIs, installable
 * units, launch arguments and excluded licenses. The element comes either from a login action
 * response or from a resolve.xml file cached under a profile's install folder. Both entry points
 * go through fromXML, which runs one private extractor per part, calls the constructor and keeps
 * the source element. Per-requirement pulse version ranges are collected into a map while
 * requirements are parsed. calculateRequiredPulseVersion later intersects them with the top-level
 * range to get one combined range, or null when they do not overlap.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.model.ExcludedLicense;
import com.privavik.pulse2.model.WSConstants;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class LegacyResolveResponse implements WSConstants {

	/**
	 * Relative path; getCachedResolveResponse(IProfile) resolves it against the profile's install
	 * folder.
	 */
	private static final String RESOLVE_RESPONSE_CACHE_PATH = "configuration/com.privavik.pulse2.client.common.exec/resolve.xml";
	
	/**
	 * Built from the requirements array, so duplicates collapse and input order is lost. The same
	 * requirement objects are the keys of requiredPulseVersions.
	 */
	private final Set<IRequirement> capabilities;
    private final Set<URI> metadataRepos;
    private final Set<URI> artifactRepos;
    private final String   product;
    private final String   commandLineArguments;
    private final String   vmArguments;
    private final String   version;
    private final IInstallableUnit[] ius;
    private final VersionRange requiredPulseVersion;
    /**
     * Holds an entry only for requirements whose required_cap element had a requiredpulseversion
     * attribute. Not final, and getRequiredPulseVersion tolerates it being null.
     */
    private Map<IRequirement, VersionRange> requiredPulseVersions;
    private final String blueprintID;
    private final Set<ExcludedLicense> excludedLicenses;
    private final int rcbID;
    private final boolean bypassFreelanceEnforcement;
    
    /**
     * Set only by fromXML after construction, so an instance built directly with the constructor
     * returns null from getResolveResponseXML.
     */
    private Element resolveResponseXML;
    
    public LegacyResolveResponse(String blueprintID,
    							 int rcbID,
                                 String version,
                                 IRequirement[] requirements, 
                                 URI[] metadataUris,
                                 URI[] artifactUris,
                                 IInstallableUnit[] ius,
                                 String product,
                                 String commandLineArguments,
                                 String vmArguments,
                                 VersionRange requiredPulseVersion,
                                 Map<IRequirement, VersionRange> requiredPulseVersions,
                                 Set<ExcludedLicense> excludedLicenses,
                                 boolean bypassFreelanceEnforcement) {
    	this.blueprintID = blueprintID;
    	this.rcbID = rcbID;
    	this.ius = ius;
    	this.product = product;
    	this.commandLineArguments = commandLineArguments;
    	this.vmArguments = vmArguments;
    	this.version = version;
        this.requiredPulseVersion = requiredPulseVersion;
        this.requiredPulseVersions = requiredPulseVersions;
        this.excludedLicenses = excludedLicenses;
        this.bypassFreelanceEnforcement = bypassFreelanceEnforcement;
    	// All three arrays must be non-null. Copying into HashSets drops duplicates, and the array
    	// getters below build a fresh array on each call, in hash order rather than input order.
    	metadataRepos = new HashSet<URI>( Arrays.asList( metadataUris ) );
    	artifactRepos = new HashSet<URI>( Arrays.asList( artifactUris ) );
    	capabilities = new HashSet<IRequirement>( Arrays.asList( requirements ) );
    }
    
  
    public String getProduct() {
		return product;
	}


	public IRequirement[] getRequiredCapabilities() {
		return capabilities.toArray( new IRequirement[ capabilities.size() ] );
	}


	public URI[] getMetadataRepositories() {
		return metadataRepos.toArray( new URI[ metadataRepos.size() ] );
	}


	public URI[] getArtifactRepositories() {
		return artifactRepos.toArray( new URI[ artifactRepos.size() ] );
	}


	/**
	 * @return the blueprint ID given in the resolve response
	 */
	public String getActualBlueprintId() {
		return blueprintID;
	}



	public String getCommandLineArguments() {
		return commandLineArguments;
	}


	public String getVmArguments() {
		return vmArguments;
	}


	/**
	 * Logs the whole server XML at INFO before parsing, so everything in it, launch arguments
	 * included, ends up in the log.
	 */
	public static LegacyResolveResponse fromLoginActionResponse( MaynstallActionResponse response ) throws Exception {
		final Element responseData = response.getResponseData();
		Logger.getLogger("com.privavik.pulse2.client.common.exec").log(Level.INFO, "Server provided the following definition for the blueprint:\n\n" + MaynstallElements.getElementAsString(responseData));
		return fromXML(responseData);
	}
	
	public static LegacyResolveResponse fromCachedXML(Element cachedResponseXML) throws Exception {
		Logger.getLogger("com.privavik.pulse2.client.common.exec").log(Level.INFO, "Cached meta; using the following definition for the blueprint:\n\n" + MaynstallElements.getElementAsString(cachedResponseXML));
		return fromXML(cachedResponseXML);
	}
	
	/**
	 * Order matters for the map: extractRequiredCapabilities fills requiredPulseVersions before
	 * the constructor stores it. Parse errors, such as a malformed rcb_id, version or range,
	 * propagate to the caller.
	 */
	private static LegacyResolveResponse fromXML( Element element ) throws Exception {
		Map<IRequirement, VersionRange> requiredPulseVersions = new HashMap<IRequirement, VersionRange>();
	    IRequirement[] requirements = extractRequiredCapabilities(element, requiredPulseVersions);
	    URI[] metadataUris = extractURLs( element, "metadata_repo" );
        URI[] artifactUris = extractURLs( element, "artifact_repo" );
        IInstallableUnit[] ius = extractInstallableUnits(element);
        // -1 marks a response without rcb_id; a non-numeric value throws NumberFormatException and
        // aborts the parse.
        int rcbID = -1;
        if(element.hasAttribute("rcb_id")) {
        	rcbID = Integer.parseInt(element.getAttribute("rcb_id"));
        }
        String product = extractProduct(element);
        String commandLineArguments = extractCommandLineArguments(element);
        String vmArguments = extractVMArguments(element);
        String version = element.getAttribute( "version" );
        String requiredPulseVersionStr = element.getAttribute( "requiredpulseversion" );
        VersionRange requiredPulseVersion = requiredPulseVersionStr == null ? null : new VersionRange(requiredPulseVersionStr) ;
        Set<ExcludedLicense> excludedLicenses = extractExcludedLicenses(element);
        // Only the exact string "true" enables the bypass; "TRUE" or an absent attribute leave it
        // false.
        boolean bypassFreelanceEnforcement = "true".equals(element.getAttribute("bypassFreelanceEnforcement"));
		LegacyResolveResponse response = new LegacyResolveResponse(element.getAttribute("blueprint_id"), rcbID, version, requirements, metadataUris, artifactUris, ius, product, commandLineArguments, vmArguments, requiredPulseVersion, requiredPulseVersions, excludedLicenses, bypassFreelanceEnforcement);
		response.resolveResponseXML = element;
		return response;
	}

	/**
	 * Returns null, not an empty set, when there are no excludedlicense children, so callers of
	 * getExcludedLicenses must handle null. The id, namespace and range attributes are copied as
	 * plain strings without validation.
	 */
	private static Set<ExcludedLicense> extractExcludedLicenses(Element element) {
		Set<ExcludedLicense> excludedLicenses = new HashSet<ExcludedLicense>();
        final MaynstallElements excludedLicenseElements = MaynstallElements.findChildren(element, "excludedlicense");
        if(excludedLicenseElements != null && !excludedLicenseElements.isEmpty()) {
	        for(Element excludedLycenseElement: excludedLicenseElements) {
	        	ExcludedLicense excludedLicense = new ExcludedLicense();
	        	excludedLicense.setId(excludedLycenseElement.getAttribute("id"));
	        	excludedLicense.setNamespace(excludedLycenseElement.getAttribute("namespace"));
	        	excludedLicense.setRange(excludedLycenseElement.getAttribute("range"));
	        	excludedLicenses.add(excludedLicense);
	        }
	        return excludedLicenses;
        }
        return null;
	}

	/**
	 * Returns null without a vmargs child, otherwise its text; extractCommandLineArguments below
	 * follows the same rule for commandlineargs.
	 */
	private static String extractVMArguments(Element element) {
		final Element vmArgumentsElement = MaynstallElements.findFirstChild( element, "vmargs" );
        if( vmArgumentsElement == null ) {
        	return null;
        }
        return MaynstallElements.extractText( vmArgumentsElement );
	}


	private static String extractCommandLineArguments(Element element) {
		final Element commandLineArgumentsElement = MaynstallElements.findFirstChild( element, "commandlineargs" );
        if( commandLineArgumentsElement == null ) {
        	return null;
        }
        return MaynstallElements.extractText( commandLineArgumentsElement );
	}


	/**
	 * Extract product id
	 */
	private static String extractProduct(Element element) {
		// Unlike the vmargs and commandlineargs extractors there is no null check here, so the
		// response is expected to contain a product child.
		return MaynstallElements.findFirstChild( element, "product" ).getAttribute( "id" );
	}

	private static IInstallableUnit[] extractInstallableUnits(Element element) {
        // The TreeSet sorts the units and drops any two with the same id and version. Ids are
        // compared case-insensitively first, then case-sensitively, then by version. For example,
        // "a.core" 1.0 and "A.core" 1.0 tie on the first test but differ on the second, so both
        // are kept, with "A.core" first because uppercase sorts lower.
        Set<IInstallableUnit> ius = new TreeSet<IInstallableUnit>( new Comparator<IInstallableUnit>() {
        	public int compare( final IInstallableUnit iu1, final IInstallableUnit iu2 ) {
        		int result = iu1.getId().compareToIgnoreCase( iu2.getId() );
        		if( result != 0 ) {
        			return result;
        		}
        		
        		result = iu1.getId().compareTo( iu2.getId() );
        		if( result != 0 ) {
        			return result;
        		}

        		return iu1.getVersion().compareTo( iu2.getVersion() );
        	}
        } );

        final MaynstallElements iuElements = MaynstallElements.findChildren( element, "iu" );
        for( Element iuElement : iuElements ) {
            final String id = iuElement.getAttribute( "name" );
            // Version.parseVersion throws on a malformed version string, which aborts the whole
            // fromXML call.
            final Version version = Version.parseVersion( iuElement.getAttribute( "version" ) );
            String filter = null;
            if (iuElement.hasAttribute("filter")) {
            	filter = iuElement.getAttribute( "filter" );
            }
            
            // Only an exact "true" marks the unit as singleton; optional and multiple on
            // requirements follow the same rule.
            boolean singleton = false;
            if (iuElement.hasAttribute("singleton")) {
            	singleton = "true".equals( iuElement.getAttribute( "singleton" ) );
            }
            
            final MetadataFactory.InstallableUnitDescription iuDesc = new MetadataFactory.InstallableUnitDescription();            
            iuDesc.setSingleton(singleton);
            iuDesc.setId( id ); 
            iuDesc.setVersion( version ); 
            iuDesc.setFilter(filter);

            // Each unit gets an update descriptor that names its own id, with
            // VersionRange.emptyRange and severity 0.
            final IUpdateDescriptor updateDesc = MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, 0, "Standard update"); //$NON-NLS-1$ //$NON-NLS-2$
            iuDesc.setUpdateDescriptor(updateDesc);
            iuDesc.setCapabilities(extractProvidedCapabilities(iuElement));
            // A throwaway map is passed. requiredpulseversion attributes on requirements nested in
            // an iu element are still parsed, and a malformed one still throws, but they are not
            // recorded anywhere.
            iuDesc.setRequirements( extractRequiredCapabilities(iuElement, new HashMap<IRequirement, VersionRange>()) );

            final MaynstallElements propElements = MaynstallElements.findChildren( iuElement, "prop" );
            for( Element propElement : propElements ) {
                iuDesc.setProperty(propElement.getAttribute( "name" ), MaynstallElements.extractText( propElement ) );
            }
            
            ius.add( MetadataFactory.createInstallableUnit( iuDesc ) );
        }

        return ius.toArray( new IInstallableUnit[ ius.size()  ] );
	}

	/**
	 * Each provided_cap child becomes one capability, in document order; its version attribute
	 * must parse as a p2 Version.
	 */
	private static IProvidedCapability[] extractProvidedCapabilities(Element element) {
		final List<IProvidedCapability> caps = new ArrayList<IProvidedCapability>();
		
        final MaynstallElements capElements = MaynstallElements.findChildren( element, "provided_cap" );
        for( Element capElement : capElements ) {
            final IProvidedCapability cap = MetadataFactory.createProvidedCapability(
            		capElement.getAttribute( "namespace" ),
            		capElement.getAttribute( "name" ),
                    Version.parseVersion( capElement.getAttribute( "version" ) ) );
            caps.add( cap );
        }
        
        return caps.toArray( new IProvidedCapability[ caps.size() ] );
	}

	/**
	 * Shared by the top level and by each iu element, and returns requirements in document order.
	 * Range and filter stay null when their attributes are absent. The final true argument to
	 * createRequirement makes each requirement greedy.
	 */
	private static IRequirement[] extractRequiredCapabilities(Element element, Map<IRequirement, VersionRange> requiredPulseVersions) {
		final List<IRequirement> caps = new ArrayList<IRequirement>();
		
        final MaynstallElements capElements = MaynstallElements.findChildren( element, "required_cap" );
        for( Element capElement : capElements ) {
        	String namespace = capElement.getAttribute( "namespace" );
        	String name = capElement.getAttribute( "name" );
        	VersionRange versionRange = null;
        	if (capElement.hasAttribute("range")) {
        		versionRange = new VersionRange( capElement.getAttribute( "range" ) );
        	}
        	String filter = null;
        	if (capElement.hasAttribute("filter")) {
        		filter = capElement.getAttribute( "filter" );
        	}
        	boolean optional = false;
        	if (capElement.hasAttribute("optional")) {
        		optional = "true".equals( capElement.getAttribute( "optional" ) );
        	}
        	boolean multiple = false;
        	if (capElement.hasAttribute("multiple")) {
        		multiple = "true".equals( capElement.getAttribute( "multiple" ) );
        	}
        	VersionRange requiredPulseVersion = null;
        	if (capElement.hasAttribute("requiredpulseversion")) {
        		requiredPulseVersion = new VersionRange( capElement.getAttribute( "requiredpulseversion" ) );
        	}
            final IRequirement cap = MetadataFactory.createRequirement(
            		namespace,
            		name,
                    versionRange, 
                    filter,
                    optional, multiple, true);
            caps.add( cap );
            
            // The key is the requirement instance just created, the same object the constructor
            // later puts into capabilities, so getRequiredPulseVersion can find it.
            if(requiredPulseVersion != null) {
            	requiredPulseVersions.put(cap, requiredPulseVersion);
            }
        }
        
        return caps.toArray( new IRequirement[ caps.size() ] );
	}

	/**
	 * Collects the url attribute of every child element with the given tag, in document order,
	 * converting each one with URIUtil.fromString.
	 */
	private static URI[] extractURLs( Element element, String tag ) throws Exception {
        final List<URI> urls = new ArrayList<URI>();
		final MaynstallElements reposElements = MaynstallElements.findChildren( element, tag );
        for( Element repoElement : reposElements ) {
        	urls.add( URIUtil.fromString( repoElement.getAttribute( "url" ) ) );
        }
        
        return urls.toArray( new URI[ urls.size() ] );
	}


	/**
	 * Returns the stored array itself, not a copy, unlike the requirement and repository getters.
	 */
	public IInstallableUnit[] getInstallableUnits() {
		return ius;
	}
	
	
	public Element getResolveResponseXML() {
		return resolveResponseXML;	
	}

	public String getVersion() {
		return version;
	}


	public VersionRange getRequiredPulseVersion() {
		return requiredPulseVersion;
	}


	/**
	 * Folds the top-level range and each requirement's range into one by repeated intersect. It
	 * starts from VersionRange.emptyRange, which in p2 spans every version. A requirement without
	 * a range leaves the result unchanged, and once the ranges stop overlapping the result is null
	 * and the loop returns early. Example: top-level [1.0,3.0) and one requirement [2.0,4.0) give
	 * [2.0,3.0).
	 */
	public VersionRange calculateRequiredPulseVersion() {
		VersionRange result = VersionRange.emptyRange;
		result = intersect(result, getRequiredPulseVersion());
		for(IRequirement requirement: getRequiredCapabilities()) {
			result = intersect(result, getRequiredPulseVersion(requirement));
			if(result == null) {
				return null;
			}
		}
		return result;
	}
	
	/**
	 * A null result means no overlap. A null range1, from an earlier empty result, stays null,
	 * while a null range2 means no constraint and leaves range1 unchanged. When range2 lies wholly
	 * inside range1 it is returned as is, e.g. [2.0,3.0) within [1.0,5.0]. When only its minimum
	 * is inside, its upper end is cut to range1's maximum.
	 */
	private VersionRange intersect(VersionRange range1, VersionRange range2) {
		if(range1 == null) {
			return null;
		}
		
		if(range2 == null) {
			return range1;
		}
		
		if(range1.isIncluded(range2.getMinimum())) {
			if(range1.isIncluded(range2.getMaximum())) {
				return range2;
			} else {
				return new VersionRange(range2.getMinimum(), range2.getIncludeMinimum(), range1.getMaximum(), range1.getIncludeMaximum());
			}
		}
		
		// Here range2 starts below range1 but ends inside it, so the result is range1's lower
		// bound with range2's upper bound. If range2 ends above range1 instead, it encloses
		// range1, which is then the result.
		if(range1.isIncluded(range2.getMaximum())) {
			return new VersionRange(range1.getMinimum(), range1.getIncludeMinimum(), range2.getMaximum(), range2.getIncludeMaximum());
		} else if(range2.getMinimum().compareTo(range1.getMinimum()) <= 0 && range2.getMaximum().compareTo(range1.getMaximum()) >= 0) {
			return range1;
		} else {
			// Neither end of range2 lies in range1 and range2 does not enclose it, so the two are
			// disjoint, e.g. [1.0,2.0) against [3.0,4.0).
			return null;
		}
	}

	public int getRealmCustomizedBlueprintID() {
		return rcbID;
	}

	/**
	 * Returns null when no map was given or when the requirement had no requiredpulseversion
	 * attribute.
	 */
	public VersionRange getRequiredPulseVersion(IRequirement requirement) {
		if(requiredPulseVersions == null) {
			return null;
		}
		return requiredPulseVersions.get(requirement);
	}


	public Set<ExcludedLicense> getExcludedLicenses() {
		return excludedLicenses;
	}


	public boolean bypassFreelanceEnforcement() {
		return bypassFreelanceEnforcement;
	}
	
	/**
	 * Reads the cache file under the profile's install folder if it exists; returns null when it
	 * is missing or cannot be parsed.
	 */
	public static LegacyResolveResponse getCachedResolveResponse( IProfile profile ) {
		final File folder = new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) );
		File resolveFile = new File(folder,RESOLVE_RESPONSE_CACHE_PATH);
		return getCachedResolveResponse( resolveFile );		
	}
	
    private static LegacyResolveResponse getCachedResolveResponse( File resolveFile ) {
	    // check if a cached response is available
		if(resolveFile != null && resolveFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off and entity references
				// are not expanded, so parsing the cached file does not pull in external content.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				// Any failure from here, including one thrown inside fromXML, is caught below, so
				// a partly valid cache yields null rather than a partial response.
				return LegacyResolveResponse.fromCachedXML(factory.newDocumentBuilder().parse(resolveFile).getDocumentElement());
			} catch (Throwable e) {
				// unreadable cache is treated as missing
			}
		}
	    return null;
	}
	
}
