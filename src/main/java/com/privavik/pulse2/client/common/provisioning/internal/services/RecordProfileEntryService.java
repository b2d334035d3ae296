/*
 * Reports the contents of a p2 profile to a remote service through one recordProfileEntry action
 * request, and turns the reply into an InstalledBundleRegister. recordProfile first rejects three
 * cases by throwing RecordingDisabledException before any request is built: identifiers without
 * the rmb- prefix, a null profile, and runs with the recording property switched off. It then
 * fills the request element with environment attributes, the caller's properties and one iu child
 * per installable unit, while collecting the bundle units into the register. A hex signature in
 * the reply is attached to that register; transport or decoding failures yield null instead of an
 * exception.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.ws.RecordProfileEntryConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.w3c.dom.Element;

public class RecordProfileEntryService implements RecordProfileEntryConstants {
    /**
     * Returns the register only when the server answers with response data, and null when the
     * reply has no data or any later step throws. The properties map may be null, in which case no
     * property elements are sent.
     */
    public static InstalledBundleRegister recordProfile(String rmb, IProfile profile,
            Map<String, String> properties) throws RecordingDisabledException {
        // A null rmb throws NullPointerException here rather than RecordingDisabledException. For
        // example, "rmb-42" passes this check while "anon" is refused.
        if (!rmb.startsWith("rmb-")) {
            // anonymous instances are not recorded
            Logger.getLogger(RecordProfileEntryService.class.getName()).log(
                    Level.INFO,
                    "Recording of anonymous profile entries is disabled");
            throw new RecordingDisabledException();
        }
        if (profile == null) {
            // no profile
            Logger
                    .getLogger(RecordProfileEntryService.class.getName())
                    .log(
                            Level.WARNING,
                            "Recording of a profile entry without an IProfile is not allowed");
            throw new RecordingDisabledException();
        }
        // The property defaults to true, so recording stays on unless the property is explicitly
        // set to false.
        if (!DelegatingPropertyService.getInstance().getBooleanProperty(
                "com.privavik.pulse.client.record.profile.install.entries", true)) {
            // recording is switched off by property
            Logger
                    .getLogger(RecordProfileEntryService.class.getName())
                    .log(
                            Level.WARNING,
                            "Recording of a profile entries is administratively disabled");
            throw new RecordingDisabledException();
        }
        // Queries every installable unit in the profile; NullProgressMonitor means no progress is
        // reported for this query.
        IQueryResult ir = profile.query(QueryUtil.createIUAnyQuery(),
                new NullProgressMonitor());
        MaynstallActionRequest req = new MaynstallActionRequest();
        req.setAction("recordProfileEntry");
        Element data = req.getRequestData();
        data.setAttribute("rmb", rmb);

        // Collect environment information
        Element envinfo = MaynstallElements.createElement(data, "envinfo");
        // The EnvironmentInfo service may be unavailable; then nl, os, arch and ws are simply left
        // out, while the profile and path attributes below are still written.
        EnvironmentInfo envInfo = P2Provider
                .service(EnvironmentInfo.class);
        if (envInfo != null) {
            setAttr(envinfo, "nl", envInfo.getNL());
            setAttr(envinfo, "os", envInfo.getOS());
            setAttr(envinfo, "arch", envInfo.getOSArch());
            setAttr(envinfo, "ws", envInfo.getWS());
        }
        // Missing profile properties come back null and setAttr drops them, so the server may
        // receive any subset of these attributes.
        setAttr(envinfo, "install", profile
                .getProperty("org.eclipse.equinox.p2.installFolder"));
        setAttr(envinfo, "cache", profile
                .getProperty("org.eclipse.equinox.p2.cache"));
        setAttr(envinfo, "shared", profile
                .getProperty("org.eclipse.equinox.p2.cache.shared"));
        setAttr(envinfo, "base", PulseClientPaths.getInstance().getBaseDirectory().getAbsolutePath());
        // setAttr writes non-string values through toString, so the legacy flag reaches the server
        // as its text form.
        setAttr(envinfo, "legacy", PulseClientPaths.getInstance().isLegacyMode());

        // Add instance properties
        if (properties != null) {
            // Each entry becomes its own property child; a null value gives a property element
            // with only a key attribute, because setAttr skips null.
            for (String key : properties.keySet()) {
                Element elem = MaynstallElements.createElement(data,
                        "property");
                setAttr(elem, "key", key);
                setAttr(elem, "value", properties.get(key));
            }
        }

        // add the IU data
        Iterator<?> it = ir.iterator();
        // The register receives only bundle units, whereas the request lists every unit returned
        // by the query.
        InstalledBundleRegister br = new InstalledBundleRegister();
        while (it.hasNext()) {
            IInstallableUnit iu = (IInstallableUnit) it.next();
            Element elem = MaynstallElements.createElement(data, "iu");
            elem.setAttribute("name", iu.getId());
            elem.setAttribute("version", iu.getVersion().toString());
            if (isBundleIU(iu)) {
                br.add(iu);
                // Non-bundle units get no isBundle attribute at all, rather than the value false.
                elem.setAttribute("isBundle", String.valueOf(true));
            }
        }

        // Sending, reading the reply and decoding the signature all sit inside this try, so a
        // transport error or malformed hex ends in the catch below and returns null.
        try {
            MaynstallActionResponse response = req.execute();
            // Without response data no register is returned, even though one was already filled
            // above.
            if (response.getResponseData() == null)
                return null;

            // check if there is a signature included
            Element sigElem = MaynstallElements.findFirstChild(response
                    .getResponseData(), "signature");
            // The signature is optional; when it is absent or its text is empty, the register is
            // returned unsigned.
            if (sigElem != null) {
                String text = MaynstallElements.extractText(sigElem);
                if (text != null && text.length() > 0) {
                    byte[] signature = BinarySignatureService
                            .convertFromHex(sigElem.getTextContent());
                    br.setSignature(signature);
                }
            }
            Logger.getLogger(RecordProfileEntryService.class.getName()).log(
                    Level.INFO,
                    "Recorded profile entry for instance " + rmb + " / "
                            + profile.getProfileId());
            return br;
        } catch (Exception e) {
            // log and go on without a register
            Logger.getLogger(RecordProfileEntryService.class.getName()).log(
                    Level.WARNING, "Unable to record profile entry", e);
            return null;
        }
    }

    /**
     * A unit counts as a bundle when any single provided capability has both the name bundle and
     * the namespace org.eclipse.equinox.p2.eclipse.type; a unit with no such capability yields
     * false.
     */
    private static boolean isBundleIU(IInstallableUnit iu) {
        Iterator<?> it = iu.getProvidedCapabilities().iterator();
        while (it.hasNext()) {
            IProvidedCapability pc = (IProvidedCapability) it.next();
            if ("bundle".equals(pc.getName())) {
                if ("org.eclipse.equinox.p2.eclipse.type".equals(pc
                        .getNamespace()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Writes the attribute only when the value is non-null and its text is non-empty. For example,
     * an empty install folder produces no install attribute instead of install="".
     */
    private static void setAttr(Element node, String name, Object value) {
        if (value == null)
            return;
        String text = value.toString();
        if (text.length() > 0)
            node.setAttribute(name, text);
    }
}
