package com.torbetix.util;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * An extension of <code>ResourceBundle</code> that allows for keys to be assigned timeouts.  This uses
 * a <code>BundleCache</code> object as its resource store.
 */
public class CachingResourceBundle extends java.util.ResourceBundle {
  public static String RCS_REVISION = "$Revision: 1.7 $";
  private BundleCache cache;

  /**
   * Read-only view over a wrapped ResourceBundle; the Cache base decides expiry and calls these
   * handlers to reach the bundle.
   */
  private static class BundleCache extends Cache {
    private CachingResourceBundle owner;
    ResourceBundle bundle;
    
    BundleCache(CachingResourceBundle owner, ResourceBundle bundle) {
      super();
      this.owner = owner;
      this.bundle = bundle;
    }
    
    BundleCache(CachingResourceBundle owner,ResourceBundle bundle,long lifetime) {
      super(lifetime);
      this.owner = owner;
      this.bundle = bundle;
    }
    
    /**
     * Values come only from the wrapped bundle, so stores through the cache are dropped and
     * nothing is returned as a previous value.
     */
    protected synchronized Object handlePut(Object key,Object value) {
      // Ignore put call
      return null;
    }

    /**
     * Keys are cast to String, so a non-String key fails with ClassCastException rather than
     * returning false.
     */
    protected synchronized boolean handleContainsKey(Object key) {
      try {
        bundle.getObject((String) key);
        return true;
      } catch (java.util.MissingResourceException e) {
        return false;
      }
    }
    
    /**
     * A missing key maps to null; the outer handleGetObject turns that null back into
     * MissingResourceException.
     */
    protected synchronized Object handleGet(Object key) {
      try {
        return bundle.getObject((String) key);
      } catch (java.util.MissingResourceException e) {
        return null;
      }
    }
    
    /**
     * Removal is ignored to match the ignored put; the bundle itself is never altered.
     */
    protected synchronized Object handleRemove(Object key) {
      // Put is being ignored, so don't listen to removes
      return null;
    }

    protected Enumeration handleKeys() {
      return bundle.getKeys();
    }
  }

  /**
   * Create a resource bundle with an underlying <code>Cache</code> that uses its default lifetime.
   *
   * @param bundle the encapsulated resource bundle.
   */
  public CachingResourceBundle(ResourceBundle bundle) {
    super();
    cache = new BundleCache(this,bundle);
  }
  
  /**
   * Create a resource bundle with underlying <code>Cache</code> and therefore with lifetime
   * specifiable/overriden at object creation.
   *
   * @param lifetime the lifetime for new objects in the underlying <code>Cache</code>, this
   * overrides any given in the <code>Cache</code> object.
   * @param bundle the encapsulated resource bundle.
   */
  public CachingResourceBundle(ResourceBundle bundle,long lifetime) {
    super();
    cache = new BundleCache(this,bundle,lifetime);
  }

  /**
   * A null from the cache, whether the key is absent or its value resolved to null, is reported as
   * a missing resource, as ResourceBundle requires.
   */
  protected Object handleGetObject(String key) throws java.util.MissingResourceException {
    Object o = cache.get(key);
    if (o == null) throw new java.util.MissingResourceException("Key " + key + " not found",this.toString(),key);
    return o;
  }
  
  /**
   * Keys are taken from the wrapped bundle through the cache, not from what has been cached so
   * far.
   */
  public Enumeration getKeys() {
    return cache.keys();
  }

  public void setExpiryTime(String key,long lifeLeft) {
    cache.setExpiryTime(key,lifeLeft);
  }

  public void flush(String key) {
    cache.flush(key);
  }

  public void flushAll() {
    cache.flushAll();
  }
  
  public void setLifetime(String key,long lifetime) {
    cache.setLifetime(key,lifetime);
  }
  
  public Object getObjectNoCache(String key) {
    return cache.getObjectNoCache(key);
  }
}
