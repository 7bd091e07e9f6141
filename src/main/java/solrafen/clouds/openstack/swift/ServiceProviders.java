/*
 * Fills missing Swift identity URL, endpoint region and identity method settings on a service
 * config from the config's provider property table, keyed by the storage host name.
 * enhanceWithDefaults is the entry point and runs the three lookups in that order; each acts only
 * when neither the given properties nor the config already hold the setting. URL and method
 * lookups fall back to ever shorter dot-separated host prefixes, while region uses the exact host
 * only.
 */
package solrafen.clouds.openstack.swift;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviders implements SwiftConstants {
    static final Logger sLog = LoggerFactory.getLogger(ServiceProviders.class);
    
    private ServiceProviders() {
    }
    
    static Properties enhanceWithDefaults(String pHost, Properties pProps, SwiftServiceConfig pConfig) {
        // An explicit auth-spec property turns off all defaults, and null props or an empty host
        // leave everything unchanged; the same props object is returned in every case, since the
        // defaults are written to the config, not to the props.
        if (pProps == null || pHost == null || pHost.isEmpty() || pProps.getProperty("solrafen.swift.identity.auth-spec") != null) {
            return pProps;
        }

        enhanceIdentityServiceUrl(pHost, pProps, pConfig);
        enhanceEndpointRegion(pHost, pProps, pConfig);
        enhanceIdentityMethod(pHost, pProps, pConfig);

        return pProps;
        
    }

    static void enhanceIdentityServiceUrl(String pHost, Properties pProps, SwiftServiceConfig pConfig) {
        // Proceeds only when props lack the URL, a config exists and the config has no URL yet.
        if(!(pProps.getProperty("solrafen.swift.identity.url") == null && pConfig != null && pConfig.getSwiftIdentityUrl() == null)) {
            return;
        }
        
        Properties props = pConfig.getPovidersProperties();
        String result = props.getProperty(pHost + ".identity.url");
        if(result ==null) {
            // Fall back to ever shorter host prefixes
            int idx = pHost.lastIndexOf('.');
            // E.g. host "a.b.c" first tries "a.b.c.identity.url" above, then "a.b", then "a"; the
            // loop stops once no dot is left before the current index.
            while ((result == null) && (idx > 0)) {
                String parentHost = pHost.substring( 0, idx);
                result = props.getProperty( parentHost + ".identity.url");
                
                if(result==null) {
                    idx = pHost.lastIndexOf('.', idx-1); 
                }
            }
        }
        // When no key matches, the config is left unchanged.
        if(result != null) {
            sLog.debug("Setting identity service url to: "+ result);
            pConfig.setSwiftIdentityUrl(result);
        }
        
    }

    static void enhanceEndpointRegion(String pHost, Properties pProps, SwiftServiceConfig pConfig) {
        // Region uses the exact host only, with no prefix fallback, and only when neither source
        // sets it and there is a config to fill.
        if(!(pProps.getProperty("solrafen.swift.endpoint.region") == null && pConfig != null && pConfig.getSwiftEndpointRegion() == null)) {
            sLog.debug("NOT Setting end point region to: "+ pProps.getProperty("solrafen.swift.endpoint.region") +".");
            sLog.debug("NOT Setting end point region to: "+ (pConfig == null ? null : pConfig.getSwiftEndpointRegion()) +".");
            return;
        }

        Properties props = pConfig.getPovidersProperties();
        String result = props.getProperty(pHost + ".endpoint.region");
        sLog.debug("end point region for: "+ pHost + ".endpoint.region" + ", result: "+ result);
        if(result != null) {
            sLog.debug("Setting end point region to: "+ result);
            pConfig.setSwiftEndpointRegion(result);
        }
        
    }

    static void enhanceIdentityMethod(String pHost, Properties pProps, SwiftServiceConfig pConfig) {
        // Same guard as the URL lookup written the other way round: the body runs only when props
        // lack the method, a config exists and the config has no method yet.
        if(!(pProps.getProperty("solrafen.swift.identity.method") != null || pConfig == null || pConfig.getSwiftIdentityMethod() != null) ) {
            Properties props = pConfig.getPovidersProperties();
            String result = props.getProperty(pHost + ".identity.method");
            if(result ==null) {
                // Fall back to ever shorter host prefixes
                int idx = pHost.lastIndexOf('.');
                while ((result == null) && (idx > 0)) {
                    String parentHost = pHost.substring( 0, idx);
                    result = props.getProperty( parentHost + ".identity.method");
                    
                    if(result==null) {
                        idx = pHost.lastIndexOf('.', idx-1); 
                    }
                }
            }
            if(result != null) {
                sLog.debug("Setting identity method to: "+ result);
                pConfig.setSwiftIdentityMethod(result);
            }
        }
    }
    
}
