/*
 * Reads a local software definition stored as XML at persistLocation and exposes its update sites,
 * required capabilities, their services counterparts and a version number. Every getter calls
 * loadData, which parses the file afresh through readDocument and turns the DOM into a
 * DefinitionData holder with asDefinitionData, so nothing is cached between calls. A missing file
 * yields an empty DefinitionData with version 0. The inner PulseServicesLocalSoftwareDefinition
 * reads the same file through the outer instance's loadData, and writeDocument serializes a DOM
 * document back to disk.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import com.privavik.pulse.compatibility.URIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LegacyLocalSoftwareDefinition {

   private static final String REQUIRED_CAPABILITY_TAG = "requiredCapability";
   private static final String REQUIRED_CAPABILITIES_TAG = "requiredCapabilities";
   private static final String SERVICES_REQUIRED_CAPABILITIES_TAG = "psRequiredCapabilities";
   private static final String NAME_ATT = "name";
   private static final String URL_ATT = "url";
   private static final String UPDATE_SITE_TAG = "updateSite";
   private static final String UPDATE_SITES_TAG = "updateSites";
   private static final String SERVICES_UPDATE_SITES_TAG = "psUpdateSites";
   private static final String NAMESPACE_ATT = "namespace";
   private static final String VERSION_ATT = "version";
   private static final String FILTER_ATT = "filter";
   private static final String OPTIONAL_ATT = "optional";
   private static final String MULTIPLE_ATT = "multiple";

   /**
    * Pads the number to at least ten digits without grouping separators, using the default locale,
    * so 42 becomes "0000000042" and -5 becomes "-0000000005". Larger values keep all their digits.
    */
   public static String formatVersion( int rawVersion ) {
      NumberFormat formatter = NumberFormat.getInstance();
      formatter.setMinimumIntegerDigits( 10 );
      formatter.setGroupingUsed( false );
      return formatter.format( rawVersion );
   }

   /**
    * Only handed back by getAssociatedProfile. The reading and writing code does not use it.
    */
   private IProfile profile;
   private final File persistLocation;
   /**
    * Created once per instance. Being an inner class, it reads through this instance's
    * persistLocation.
    */
   private final PulseServicesLocalSoftwareDefinition pulseServicesLocalSoftwareDefinition;

   public LegacyLocalSoftwareDefinition( IProfile profile, File persistLocation ) {
      this.profile = profile;
      this.persistLocation = persistLocation;
      this.pulseServicesLocalSoftwareDefinition = new PulseServicesLocalSoftwareDefinition();
   }

   /**
    * Expects a root element with an integer version attribute. If that attribute is absent,
    * getAttribute returns an empty string and Integer.parseInt throws NumberFormatException. Each
    * of the four sections is optional, and only the first element with each section tag is read.
    */
   private DefinitionData asDefinitionData( Document document ) {
      DefinitionData sd = new DefinitionData();
      Element root = document.getDocumentElement();

      String version = root.getAttribute( VERSION_ATT );
      // The version is set before any entry is added, and every add below increments it. A file
      // with version 5, two update sites and one required capability therefore reports version 8.
      sd.setVersion( Integer.parseInt( version ) );

      // read update sites
      Element updateSitesNode = MaynstallElements.findFirstChild( root, UPDATE_SITES_TAG );
      if( updateSitesNode != null ) {
         MaynstallElements updateSites = MaynstallElements.findChildren( updateSitesNode, UPDATE_SITE_TAG );
         if( updateSites != null && updateSites.isEmpty() == false ) {
            for( Iterator<Element> i = updateSites.iterator(); i.hasNext(); ) {
               Element updateSiteNode = i.next();
               // An entry with an unparseable URL comes back null and is skipped. A duplicate
               // update site makes addUpdateSite throw, which aborts the whole load.
               LegacyUpdateSiteReference site = readUpdateSite( updateSiteNode );
               if( site != null ) {
                  sd.addUpdateSite( site );
               }
            }
         }
      }

      // read pulse services update sites
      Element servicesUpdateSitesNode = MaynstallElements.findFirstChild( root, SERVICES_UPDATE_SITES_TAG );
      if( servicesUpdateSitesNode != null ) {
         MaynstallElements servicesUpdateSites = MaynstallElements.findChildren( servicesUpdateSitesNode, UPDATE_SITE_TAG );
         if( ( servicesUpdateSites != null ) && ( servicesUpdateSites.isEmpty() == false ) ) {
            for( Iterator<Element> i = servicesUpdateSites.iterator(); i.hasNext(); ) {
               Element updateSiteNode = i.next();
               // The URL is kept as a raw string here, so a bad one is only noticed and dropped
               // later in getServicesUpdateSites. An identical repeated string makes
               // addServicesUpdateSite throw.
               String site = readServicesUpdateSite( updateSiteNode );
               if( site != null ) {
                  sd.addServicesUpdateSite( site );
               }
            }
         }
      }

      // read required capabilities
      Element requiredCapabilitiesNode = MaynstallElements.findFirstChild( root, REQUIRED_CAPABILITIES_TAG );
      if( requiredCapabilitiesNode != null ) {
         MaynstallElements requiredCapabilities = MaynstallElements.findChildren( requiredCapabilitiesNode, REQUIRED_CAPABILITY_TAG );
         if( requiredCapabilities != null && requiredCapabilities.isEmpty() == false ) {
            for( Iterator<Element> i = requiredCapabilities.iterator(); i.hasNext(); ) {
               Element requiredCapabilityNode = i.next();
               // A capability whose nested update site cannot be parsed is skipped. A repeat with
               // the same namespace and name makes addRequiredCapability throw.
               LegacyRequiredCapability requiredCapability = readRequiredCapability( requiredCapabilityNode );
               if( requiredCapability != null ) {
                  sd.addRequiredCapability( requiredCapability );
               }
            }
         }
      }

      // read pulse services required capabilities
      Element servicesRequiredCapabilitiesNode = MaynstallElements.findFirstChild( root, SERVICES_REQUIRED_CAPABILITIES_TAG );
      if( servicesRequiredCapabilitiesNode != null ) {
         MaynstallElements servicesRequiredCapabilities = MaynstallElements.findChildren( servicesRequiredCapabilitiesNode, REQUIRED_CAPABILITY_TAG );
         if( servicesRequiredCapabilities != null && servicesRequiredCapabilities.isEmpty() == false ) {
            for( Iterator<Element> i = servicesRequiredCapabilities.iterator(); i.hasNext(); ) {
               Element each = i.next();
               // Unlike in the other sections, duplicates here are ignored by
               // addServicesRequiredCapability rather than rejected.
               IRequirement requirement = readServicesRequiredCapability( each );
               if( requirement != null ) {
                  sd.addServicesRequiredCapability( requirement );
               }
            }
         }
      }

      return sd;
   }

   private LegacyRequiredCapability readRequiredCapability( Element requiredCapabilityNode ) {
      String name = requiredCapabilityNode.getAttribute( NAME_ATT );
      String namespace = requiredCapabilityNode.getAttribute( NAMESPACE_ATT );

      // Uses the first nested update site element. A capability read here has managed set to
      // false, so its constructor requires that site.
      Element updateSiteNode = MaynstallElements.findFirstChild( requiredCapabilityNode, UPDATE_SITE_TAG );
      LegacyUpdateSiteReference updateSite = readUpdateSite( updateSiteNode );
      // Returning null here keeps LegacyRequiredCapability from rejecting a null site and lets
      // asDefinitionData skip the entry.
      if( updateSite == null ) {
         return null;
      }

      return new LegacyRequiredCapability( namespace, name, updateSite, false );
   }

   private IRequirement readServicesRequiredCapability( Element requiredCapabilityNode ) {
      String name = requiredCapabilityNode.getAttribute( NAME_ATT );
      String namespace = requiredCapabilityNode.getAttribute( NAMESPACE_ATT );
      String versionRange = requiredCapabilityNode.getAttribute( VERSION_ATT );
      String filter = requiredCapabilityNode.getAttribute( FILTER_ATT );
      // An absent filter attribute reads as an empty string, which is turned into null so the
      // requirement carries no filter.
      if( filter.length() == 0 ) {
         filter = null;
      }

      // Boolean.parseBoolean yields false for a missing attribute or for any text other than a
      // case-insensitive "true".
      boolean optional = Boolean.parseBoolean( requiredCapabilityNode.getAttribute( OPTIONAL_ATT ) );
      boolean multiple = Boolean.parseBoolean( requiredCapabilityNode.getAttribute( MULTIPLE_ATT ) );

      // The final argument is the p2 greedy flag, set to true for every requirement read here.
      return MetadataFactory.createRequirement( namespace,
                                                name,
                                                new VersionRange( versionRange ),
                                                filter,
                                                optional,
                                                multiple,
                                                true );
   }

   private LegacyUpdateSiteReference readUpdateSite( Element updateSiteNode ) {
      String name = updateSiteNode.getAttribute( NAME_ATT );
      try {
         // A syntax error is logged together with the element's text and gives a null result
         // rather than an exception.
         URI uri = URIUtil.fromString( updateSiteNode.getAttribute( URL_ATT ) );
         return new LegacyUpdateSiteReference( uri, name, false );
      } catch( URISyntaxException e ) {
         Logger.getLogger( LegacyLocalSoftwareDefinition.class.getName() )
               .log( Level.WARNING,
                     "Could not create update site reference for: "
                           + MaynstallElements.getElementAsString( updateSiteNode ),
                     e );
      }
      return null;
   }

   private String readServicesUpdateSite( Element updateSiteNode ) {
      return updateSiteNode.getAttribute( URL_ATT );
   }

   public IProfile getAssociatedProfile() {
      return this.profile;
   }

   public Set<LegacyUpdateSiteReference> getUpdateSites() {
      return loadData().getUpdateSites();
   }

   public Set<LegacyRequiredCapability> getRequiredCapabilities() {
      return loadData().getRequiredCapabilities();
   }

   /**
    * The file is parsed again on every call, so two getter calls can see different contents if the
    * file changes between them.
    */
   protected DefinitionData loadData() {
      Document document = readDocument( this.persistLocation );
      if( document == null ) {
         return new DefinitionData();
      }
      return asDefinitionData( document );
   }

   /**
    * Creates missing parent directories first. Any failure while opening, transforming or closing
    * is rethrown as a RuntimeException with the cause attached.
    */
   public void writeDocument( Document document, File location ) {
      File parent = location.getParentFile();
      if( parent.exists() == false ) {
         parent.mkdirs();
      }

      Source source = new DOMSource( document );
      try {
         FileOutputStream output = new FileOutputStream( location );
         try {
            Result result = new StreamResult( new BufferedOutputStream( output ) );
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            // Sets a four-space indent through the xml.apache.org indent-amount property, used
            // alongside INDENT.
            xformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
            xformer.transform( source, result );
         } finally {
            // The stream is closed in finally, so the file handle is released even when transform
            // throws.
            output.close();
         }
      } catch( Exception e ) {
         throw new RuntimeException( "Could not write local software definition.", e );
      }
   }

   private Document readDocument( File location ) {
      try {
         // A missing file is not an error; loadData turns the null into an empty DefinitionData.
         if( location.exists() == false ) {
            return null;
         }
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // do not resolve external entities
         factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         DocumentBuilder builder = factory.newDocumentBuilder();
         // Each checked parser exception below is wrapped in the same RuntimeException, so callers
         // see a single unchecked type.
         return builder.parse( location );
      } catch( SAXException e ) {
         throw new RuntimeException( "Could not read local software definition.", e );
      } catch( IOException e ) {
         throw new RuntimeException( "Could not read local software definition.", e );
      } catch( ParserConfigurationException e ) {
         throw new RuntimeException( "Could not read local software definition.", e );
      }
   }

   /**
    * Returns the version attribute plus one per entry loaded, as traced in asDefinitionData, or 0
    * when the file is missing.
    */
   public int getRawVersion() {
      return loadData().getVersion();
   }

   public String getVersion() {
      return formatVersion( getRawVersion() );
   }

   public PulseServicesLocalSoftwareDefinition getPulseServicesLocalSoftwareDefinition() {
      return this.pulseServicesLocalSoftwareDefinition;
   }

   /**
    * Mutable holder for one parse of the file. The three sorted sets order entries and detect
    * duplicates through their comparators rather than equals. The services update sites are plain
    * strings in a HashSet. Every successful add or remove increments version.
    */
   static class DefinitionData {

      private SortedSet<LegacyUpdateSiteReference> updateSites = new TreeSet<LegacyUpdateSiteReference>( new LegacyUpdateSiteReferenceComparator() );
      private SortedSet<LegacyRequiredCapability> requiredCapabilities = new TreeSet<LegacyRequiredCapability>( new LegacyRequiredCapabilityComparator() );
      private Set<String> servicesUpdateSites = new HashSet<String>();
      private SortedSet<IRequirement> servicesRequiredCapabilities = new TreeSet<IRequirement>( new RequiredCapabilityComparator() );

      private int version = 0;

      public void addUpdateSite( LegacyUpdateSiteReference updateSite ) {
         if( updateSites.contains( updateSite ) ) {
            throw new IllegalArgumentException( "update site has already been added" );
         }
         updateSites.add( updateSite );
         version++;
      }

      /**
       * Returns a fresh sorted copy, so changing the returned set does not touch this holder. The
       * other getters copy in the same way.
       */
      public Set<LegacyUpdateSiteReference> getUpdateSites() {
         Set<LegacyUpdateSiteReference> set = new TreeSet<LegacyUpdateSiteReference>( new LegacyUpdateSiteReferenceComparator() );
         set.addAll( updateSites );
         return set;
      }

      /**
       * Removal also goes through the comparator, and version changes only when something was
       * actually removed.
       */
      public boolean removeUpdateSite( LegacyUpdateSiteReference updateSite ) {
         boolean removed = updateSites.remove( updateSite );
         if( removed ) {
            version++;
         }
         return removed;
      }

      public Set<LegacyRequiredCapability> getRequiredCapabilities() {
         SortedSet<LegacyRequiredCapability> set = new TreeSet<LegacyRequiredCapability>( new LegacyRequiredCapabilityComparator() );
         set.addAll( requiredCapabilities );
         return set;
      }

      public void addRequiredCapability( LegacyRequiredCapability requiredCapability ) {
         if( requiredCapabilities.contains( requiredCapability ) ) {
            throw new IllegalArgumentException( "required capability has already been added" );
         }
         requiredCapabilities.add( requiredCapability );
         version++;
      }

      public boolean removeRequiredCapability( LegacyRequiredCapability requiredCapability ) {
         boolean removed = requiredCapabilities.remove( requiredCapability );
         if( removed ) {
            version++;
         }
         return removed;
      }

      public void addServicesUpdateSite( String updateSite ) {
         if( servicesUpdateSites.contains( updateSite ) ) {
            throw new IllegalArgumentException( "update site has already been added" );
         }
         servicesUpdateSites.add( updateSite );
         version++;
      }

      /**
       * Converts the stored strings to URIs on each call. Strings that fail to parse are logged
       * and left out, so the result may hold fewer entries than were read. Iteration order is not
       * defined, since both sets are HashSets.
       */
      public Set<URI> getServicesUpdateSites() {
         Set<URI> set = new HashSet<URI>();
         if( this.servicesUpdateSites != null ) {
            for( String each : this.servicesUpdateSites ) {
               URI uri;
               try {
                  uri = URIUtil.fromString( each );
                  set.add( uri );
               } catch( URISyntaxException e ) {
                  Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Could not read URI: " + each, e );
               }
            }
         }
         return set;
      }

      public boolean removeServicesUpdateSite( String updateSite ) {
         boolean removed = servicesUpdateSites.remove( updateSite );
         if( removed ) {
            version++;
         }
         return removed;
      }

      public Set<IRequirement> getServicesRequiredCapabilities() {
         SortedSet<IRequirement> set = new TreeSet<IRequirement>( new RequiredCapabilityComparator() );
         set.addAll( servicesRequiredCapabilities );
         return set;
      }

      public void addServicesRequiredCapability( IRequirement requiredCapability ) {
         // Duplicates are judged by RequiredCapabilityComparator, not by IRequirement.equals.
         if( servicesRequiredCapabilities.contains( requiredCapability ) ) {
            // duplicates are silently ignored
            return;
         }
         servicesRequiredCapabilities.add( requiredCapability );
         version++;
      }

      public boolean removeServicesRequiredCapability( IRequirement requiredCapability ) {
         boolean removed = servicesRequiredCapabilities.remove( requiredCapability );
         if( removed ) {
            version++;
         }
         return removed;
      }

      public int getVersion() {
         return this.version;
      }

      /**
       * Overwrites the counter outright. asDefinitionData calls it before adding entries, so the
       * adds count on top of the stored value.
       */
      public void setVersion( int version ) {
         this.version = version;

      }
   }

   /**
    * Non-static so it can call the enclosing instance's loadData. Its getters therefore parse the
    * same file as the outer getters and likewise reread it on each call.
    */
   public class PulseServicesLocalSoftwareDefinition {

      protected PulseServicesLocalSoftwareDefinition() {
      }

      public Set<URI> getServicesUpdateSites() {
         return loadData().getServicesUpdateSites();
      }

      public Set<IRequirement> getServicesRequiredCapabilities() {
         return loadData().getServicesRequiredCapabilities();
      }
   }
}
