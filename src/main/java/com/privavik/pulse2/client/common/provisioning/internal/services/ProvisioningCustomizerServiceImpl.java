/*
 * Gathers provisioning customizers contributed through the provisioningCustomizer extension point
 * and merges their boolean uninstall parameters. getAllUninstallParameters calls getCustomizers,
 * which instantiates fresh customizer objects from the registry on each call, then collects each
 * customizer's parameters into one set sorted by ProvisioningParameterComparator.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ProvisioningCustomizerServiceImpl implements
        IPulseProvisioningCustomizerService {

    /**
     * Returns null rather than an empty set when no customizer supplies any parameter. The set
     * uses the comparator for equality, so two parameters with the same ordering weight and id
     * count as one and only the first added is kept.
     */
    public SortedSet<ProvisioningParameter<Boolean>> getAllUninstallParameters() {
        List<IPulseProvisioningCustomizer> customizers = this.getCustomizers();
        if (customizers != null) {            
            SortedSet<ProvisioningParameter<Boolean>> uninstallParameters = new TreeSet<ProvisioningParameter<Boolean>>(
                    new ProvisioningParameterComparator<Boolean>());
            for (IPulseProvisioningCustomizer customizer : customizers) {
                if ( customizer.getCustomUninstallBooleanParameters() != null ) {
                    uninstallParameters.addAll(customizer.getCustomUninstallBooleanParameters());
                }
            }
            if (uninstallParameters.size() > 0)
                return uninstallParameters;
            return null;
        }
        return null;
    }

    /**
     * Builds a new list on every call from the class attribute of each contributed element. An
     * element that fails to load is logged at SEVERE and skipped, so the list can be shorter than
     * the contributions or empty, but is never null.
     */
    public List<IPulseProvisioningCustomizer> getCustomizers() {
    	List<IPulseProvisioningCustomizer> customizers = new ArrayList<IPulseProvisioningCustomizer>();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry
                .getConfigurationElementsFor("com.privavik.pulse2.client.common.provisioning.provisioningCustomizer");
        for (IConfigurationElement element : elements) {
            try {
                customizers.add((IPulseProvisioningCustomizer) element
                        .createExecutableExtension("class"));
            } catch (Exception e) {
                Logger
                        .getLogger(ProvisioningCustomizerServiceImpl.class.getName())
                        .log(Level.SEVERE,
                                "Could not instantiate IPulseProvisioningCustomizer  "
                                        + element.getAttribute("class"), e);
            }
        }

        return customizers;
    }

}
