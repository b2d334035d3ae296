/*
 * Holds a blueprint requirement made of an optional language and a key-to-value property map, with
 * copy, merge, equality, XML round-tripping and similarity checks. The map stays null until
 * setProperty, mergeWith, clone or fromXML creates it, so every reader first checks for null and
 * treats that as no properties. Any two instances of this type conflict, and merging combines them
 * into a fresh object without changing either side. The requirement never takes part in install
 * checks: its install state is always not applicable.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class ClientBlueprintProperties extends ClientBlueprintRequirement {

    /**
     * Read from the language attribute by fromXML and written by toXML; mergeWith keeps this value
     * unless it is empty.
     */
    private String language;
    // kept in a TreeMap so keys are ordered alphabetically
    private Map<String, String> properties;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        checkUpdateOK();
        this.language = language;
    }

    public String getProperty(String key) {
        if (properties == null) {
            return null;
        }
        return properties.get(key);
    }

    /**
     * Creates the map on first use; a null value deletes the key, so this method never stores a
     * null value in the map.
     */
    public void setProperty(String key, String value) {
        if (properties == null) {
            properties = new TreeMap<String, String>();
        }
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public String removeProperty(String key) {
        if (properties == null) {
            return null;
        }
        return properties.remove(key);
    }

    /**
     * Returns the map's live key set, so removing a key through it also removes the entry; an
     * immutable empty set is returned when no map exists yet.
     */
    public Set<String> getPropertyKeys() {
        if (properties == null) {
            return Collections.emptySet();
        }
        return properties.keySet();
    }

    @Override
    public boolean conflictsWith(ClientBlueprintRequirement requirement) {
        // Any two property requirements conflict, whatever their language or entries; requirements
        // of other types never do.
        if (!(requirement instanceof ClientBlueprintProperties)) {
            return false;
        }
        return true;
    }

    @Override
    public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement requirement) {
        if (!(requirement instanceof ClientBlueprintProperties)) {
            return null;
        }
        ClientBlueprintProperties other = (ClientBlueprintProperties) requirement;
        ClientBlueprintProperties merged = new ClientBlueprintProperties();
        merged.language = isEmpty(language) ? other.getLanguage() : language;
        merged.properties = new TreeMap<String, String>();
        if (properties != null) {
            merged.properties.putAll(properties);
        }
        if (other.properties != null) {
            merged.properties.putAll(other.getProperties());
        }
        return merged;
    }

    @Override
    public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
        // Always valid, whatever the other requirements in the set are.
        return Status.OK_STATUS;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares language and map through eq; the other side's map arrives as its unmodifiable
        // view, whose equality follows the underlying entries.
        if (!(obj instanceof ClientBlueprintProperties)) {
            return false;
        }
        ClientBlueprintProperties other = (ClientBlueprintProperties) obj;
        if (!eq(this.language, other.getLanguage())) {
            return false;
        }
        if (!eq(this.properties, other.getProperties())) {
            return false;
        }
        return true;
    }

    /**
     * Returns a read-only view over the live map, so later setProperty calls show through it;
     * returns null, not an empty map, when no map exists.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            return null;
        }

        return Collections.unmodifiableMap(properties);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = addToHash(hash, language);
        hash = addToHash(hash, properties);
        return hash;
    }

    @Override
    public String toString() {
        // Prints the language, then each key::value pair in sorted key order, or 'empty' when
        // there is no map or it has no entries.
        StringBuffer buf = new StringBuffer();
        buf.append("Properties [language=");
        buf.append(language);
        buf.append("; properties [");
        if (properties == null || properties.isEmpty()) {
            buf.append("empty");
        } else {
            // len marks where the entries start, so a comma goes before every entry except the
            // first: {a=1, b=2} prints a::1,b::2.
            int len = buf.length();
            for (String p : new TreeSet<String>(properties.keySet())) {
                if (buf.length() != len) {
                    buf.append(",");
                }
                buf.append(p);
                buf.append("::");
                buf.append(properties.get(p));
            }
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public ClientBlueprintRequirement clone() {
        // The map is copied into a new TreeMap so the clone and the original can change
        // independently; the key and value strings themselves are shared.
        ClientBlueprintProperties clone = new ClientBlueprintProperties();
        clone.language = language;
        if (properties != null) {
            clone.properties = new TreeMap<String, String>(properties);
        }
        return clone;
    }

    @Override
    public void fromXML(Element rootElement) {
        language = getAttr(rootElement, "language");
        // Replaces any earlier map with a fresh one, so after loading the map is never null, even
        // with no property children.
        properties = new TreeMap<String, String>();
        for (Iterator<?> iterator = MaynstallElements.findChildren(rootElement, "property").iterator(); iterator
                .hasNext();) {
            Element propertyElement = (Element) iterator.next();
            // A property element lacking either the key or the value attribute is skipped; when
            // two elements share a key, the later one wins.
            if (propertyElement.hasAttribute("key") && propertyElement.hasAttribute("value")) {
                properties.put(propertyElement.getAttribute("key"), propertyElement.getAttribute("value"));
            }
        }
    }

    @Override
    public void toXML(Element rootElement) {
        setAttr(rootElement, "language", language);
        if (properties == null) {
            return;
        }
        // Iterates in the map's sorted key order, so the property elements come out sorted by key;
        // with no map, only the language attribute is written.
        for (String key : properties.keySet()) {
            Element keyElement = rootElement.getOwnerDocument().createElement("property");
            keyElement.setAttribute("key", key);
            keyElement.setAttribute("value", properties.get(key));
            rootElement.appendChild(keyElement);
        }
    }

    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile profile) {
        return RequirementInstallState.NOTAPPLICABLE;
    }

    @Override
    public String toPrettyString() {
        return "custom property changes";
    }

    @Override
    public boolean isSimilarTo(ClientBlueprintRequirement r) {
        // Similar means similar scopes and the same language, with two null languages counting as
        // equal; the property maps are not compared.
        if (r instanceof ClientBlueprintProperties) {
            if (!areScopesSimilar(r)) {
                return false;
            }
            ClientBlueprintProperties other = (ClientBlueprintProperties) r;
            if (getLanguage() == null) {
                if (other.getLanguage() != null) {
                    return false;
                }
            } else {
                if (other.getLanguage() == null) {
                    return false;
                } else if (!getLanguage().equals(other.getLanguage())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
