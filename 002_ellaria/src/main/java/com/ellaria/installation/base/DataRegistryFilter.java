package com.ellaria.installation.base;

import java.io.Serializable;

/**
 * The interface that is defined to allow clients of a <code>DataRegistry</code>
 * implementation to be informed of values that are being pulled from the
 * registry.
 */
public interface DataRegistryFilter extends Serializable {

    /**
     * If defined within the <code>DataRegistry</code>, each value that is retrieved
     * from a registry implementation is passed to this call to allow clients to track
     * access to the registry contents.
     *
     * @param dataRegistry the source of the value.
     * @param key the key whose value is being retrieved.
     * @param value the value that is to be returned from a call to
     *   {@link DataRegistry#retrieveValue(String) }.
     *
     * @return the value to be formally returned from the <code>DataRegistry</code>.
     */
    String filterRetrieveValue(DataRegistry dataRegistry, String key, String value);
}
