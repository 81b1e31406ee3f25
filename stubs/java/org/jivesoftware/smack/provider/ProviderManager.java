// Stand-in for the Smack 3 fork's ProviderManager: the registry of extension and IQ providers, keyed by element
// name and namespace.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {
    private static final ProviderManager INSTANCE = new ProviderManager();

    private final Map<String, Object> mExtensionProviders = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> mIQProviders = new ConcurrentHashMap<String, Object>();

    public static ProviderManager getInstance() {
        return INSTANCE;
    }

    private static String key(String elementName, String namespace) {
        return "<" + elementName + "/><" + namespace + "/>";
    }

    /** provider is a PacketExtensionProvider or a PacketExtension class. */
    public void addExtensionProvider(String elementName, String namespace, Object provider) {
        if (!(provider instanceof PacketExtensionProvider || provider instanceof Class)) {
            throw new IllegalArgumentException("Provider must be a PacketExtensionProvider or a Class instance.");
        }
        mExtensionProviders.put(key(elementName, namespace), provider);
    }

    public Object getExtensionProvider(String elementName, String namespace) {
        return mExtensionProviders.get(key(elementName, namespace));
    }

    public void removeExtensionProvider(String elementName, String namespace) {
        mExtensionProviders.remove(key(elementName, namespace));
    }

    /** provider is an IQProvider or an IQ class. */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        if (!(provider instanceof IQProvider || provider instanceof Class)) {
            throw new IllegalArgumentException("Provider must be an IQProvider or a Class instance.");
        }
        mIQProviders.put(key(elementName, namespace), provider);
    }

    public Object getIQProvider(String elementName, String namespace) {
        return mIQProviders.get(key(elementName, namespace));
    }

    public void removeIQProvider(String elementName, String namespace) {
        mIQProviders.remove(key(elementName, namespace));
    }
}
