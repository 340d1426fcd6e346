package com.torbetix.util;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HashTable which holds Objects with associated expiry times.
 * You can set the default lifetimes for negative and positive objects.
 * You can also set the expiry time for objects, using the setExpiryTime()
 * and setLifetime() methods. Otherwise the default lifetimes will be used.
 *
 * This cache mechanism is implemented by storing objects wrapped in
 * Cache.Entry's, which define the expiry time and a "exists" flag.
 *
 * Positive lifetime applies to objects that have been found, negative lifetime applies
 * to objects that have not been found.
 *
 * You can set the behaviour of the cache on certain operations:
 * <ul>
 *   <li>expiry times for objects (use setLifetime or setExpiryTime)</li>
 *   <li>default lifetimes for positive and negative entries</li>
 *   <li>whether reading from the cache restarts the expiry time (use setReadKeepsAlive)</li>
 * </ul>
 * Special lifetimes:
 * <ul>
 *   <li><code>setNeverExpire()</code> ensures that cache never expires</li>
 *   <li><code>setBypass()</code> sets lifetimes to zero which forces the cache to bypass its internal storage
 *       by calling handleGet everytime</li>
 * </ul>
 *
 * The flusher thread is automatically started as a daemon, with lowest priority,
 * so it won't prevent exit. It periodically removes expired entries.
 */
public class Cache extends Hashtable {

  /**
   * CVC revision information string.
   */
  public static String RCS_REVISION = "$Revision: 1.12 $";

  /**
   * long difference from now representing expires never!
   */
  public static final long FOREVER = Long.MAX_VALUE;

  /**
   * the daemon garbage collector period (msecs),
   * ie time the garbage collector thread sleeps for
   */
  private static final long GC_INTERVAL = 60*60*1000;     // once an hour

  /**
   * default lifetime for positive objects (msecs)
   */
  private static final long DEFAULT_LIFETIME_POS = 24*60*60*1000;     // once per day

  /**
   * default lifetime for negative objects (msecs)
   */
  private static final long DEFAULT_LIFETIME_NEG = 60*60*1000;     // if it doesn't exist, an hour

  /**
   * default lifetimes, indexed by the exists flag (0 = negative, 1 = positive)
   */
  private long[] defaultLifetime = {DEFAULT_LIFETIME_NEG, DEFAULT_LIFETIME_POS};

  /**
   * whether successfully reading an object resets it's age*
   */
  private boolean readKeepsAlive = false;

  /**
   * garbage collector
   */
  private Flusher flusher;

  /**
   * construct a new Cache - uses defaults
   */
  public Cache() {
    super();
    // init runs before the lifetimes are set, so the flusher may start while defaultLifetime still
    // holds the defaults, which only matters if it wakes within that gap.
    init();
  }

  /**
   * construct a new Cache with positive lifetime set in msecs
   * @param positiveLifetime default positive lifetime (msecs)
   */
  public Cache(long positiveLifetime) {
    super();
    init();
    defaultLifetime[1] = positiveLifetime;
  }

  /**
   * construct a new Cache with associated lifetimes (msecs)
   * @param positiveLifetime default positive lifetime
   * @param negativeLifetime default negative lifetime
   */
  public Cache(long positiveLifetime, long negativeLifetime) {
    super();
    init();
    defaultLifetime[0] = negativeLifetime;
    defaultLifetime[1] = positiveLifetime;
  }

  /**
   * construct a new Cache
   * @param positiveLifetime default positive lifetime (msecs)
   * @param negativeLifetime default negative lifetime (msecs)
   * @param initialCapacity initial bucket size
   * @param loadFactor factor used to determine when to rehash
   */
  public Cache(long positiveLifetime, long negativeLifetime, int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
    init();
    defaultLifetime[0] = negativeLifetime;
    defaultLifetime[1] = positiveLifetime;
  }

  /**
   * start garbage collector thread.
   * flusher is the garbage collector, and runs as a daemon so it won't prevent system
   * exit.
   */
  private void init() {
    // Each Cache gets its own flusher thread; the thread holds only a weak reference to this cache,
    // so the cache can still be finalized while it runs.
    if (flusher == null || !flusher.isAlive()) {
      flusher = new Flusher(this);
      flusher.setDaemon(true);
      flusher.start();
      flusher.setPriority(Thread.MIN_PRIORITY);   // as low as we'll go!
    }
  }

  /**
   * kill the flusher thread.
   */
  protected void finalize() throws Throwable {
    if (flusher != null) {
      flusher.kill();
    }
    super.finalize();
  }

  public String toString() {
    return "Cache@" + Integer.toHexString(hashCode());
  }

  /**
   * Clears this hashtable so that it contains no keys.
   * Overload this to ensure that the View is kept updated!
   */
  protected void handleClear() {
  }

  /**
   * Tests if some key maps into 
   * the specified value in this hashtable. 
   * This operation is more expensive than the containsKey method.
   *
   * We convert values into actual objects (rather than Entries) here.
   * This in turn means we can search properly by Object content with Object.equals
   * @param value the value to search for
   * @return true if some key maps to the value argument in this hashtable as
   * determined by the equals method; false otherwise.
   */
  protected boolean handleContains(Object value) {
    // Searches the unwrapped objects, so negative entries and null values never match, and expired
    // entries still in the table can match.
    return getObjects().contains(value);
  }

  /**
   * Tests if the real store contains a mapping for the specified key.
   * Overload this to return some boolean for existence.
   * @param key possible key
   * @return always false here
   */
  protected boolean handleContainsKey(Object key) {
    return false;
  }

  /**
   * Returns an enumeration of the values in this hashtable.  Use the Enumeration
   * methods on the returned object to fetch the elements sequentially.
   * Overload this to return real elements and also keep internal view in sync.
   *
   * We convert all entry values into real values here
   * @return an enumeration of the values in this hashtable.
   */
  protected Enumeration handleElements() {
    return getObjects().elements();
  }


  /**
   * Wind up all the non-null objects from this Cache
   * into a Vector
   * @return all the non-null objects in this cache
   */
  private Vector getObjects() {
    Enumeration e = super.elements();
    Vector v = new Vector();
    Cache.Entry ce;
    while (e.hasMoreElements()) {
      ce = (Cache.Entry)e.nextElement();
      // Skips negative hits and null objects; the same filter in getKeys keeps keys() and
      // elements() in step.
      if (ce.exists && ce.obj != null) v.addElement(ce.obj);
    }
    return v;
  }


  /**
   * Wind up the keys of all the non-null objects from this Cache
   * into a Vector
   * @return the keys of all the non-null objects in this cache
   */
  private Vector getKeys() {
    Enumeration e = super.elements();
    Vector v = new Vector();
    Cache.Entry ce;
    while (e.hasMoreElements()) {
      ce = (Cache.Entry)e.nextElement();
      if (ce.exists && ce.obj != null) v.addElement(ce.key);
    }
    return v;
  }


  /**
   * Returns the value to which the specified key is mapped in the real store.
   * Load will always wrap an entry around the object, even if null,
   * so you don't need to worry if you want to avoid looking up properties for the same key
   * more than once.
   * Overload this to return the associated object.
   * @param key a key in the hashtable.
   * @return the value to which the key is mapped;
   * null if the key is not mapped to any value.
   */
  protected Object handleGet(Object key) {
    // Default store knows nothing, so a plain Cache only ever returns what was put; with no entry,
    // get stores a negative entry for the key.
    return null;
  }

  /**
   * Tests if this hashtable maps no keys to values.
   * @return true if this hashtable maps no keys to values; false otherwise.
   */
  protected boolean handleIsEmpty() {
    return super.isEmpty();
  }

  /**
   * Returns an enumeration of the keys in this hashtable.
   * @return an enumeration of the keys in this hashtable.
   */
  protected Enumeration handleKeys() {
    return getKeys().elements();
  }

  /**
   * Maps the specified key to the specified value.
   * Overload this to store val and keep the View in sync.
   * @param key the hashtable key.
   * @param val the value.
   * @return the value
   */
  protected Object handlePut(Object key, Object val) {
    // do nothing else - will be inserted to cache by put
    return val;
  }

  /**
   * Removes the key (and its corresponding value).
   * Overload this to delete from real store and keep View in sync.
   * @param key the key that needs to be removed.
   * @return the value to which the key had been mapped in this cache,
   * or null if the key did not have a mapping.
   */
  protected Object handleRemove(Object key) {
    Entry e = (Entry)super.get(key);
    if (e == null) return null;
    // Reads the raw entry without an expiry check, so an expired but not yet flushed value is
    // still returned.
    return e.obj;     // object that was in the cache before
  }

  /**
   * Returns the number of keys in this hashtable.
   * Override this if this isn't sufficient!
   * @return the number of keys in this hashtable.
   */
  protected int handleSize() {
    // Counts raw entries, including negative and expired ones not yet flushed.
    return super.size();
  }

  /**
   * Called when the hashtable is rehashed.
   */
  protected void handleRehash() {
  }

  /**
   * Clears this hashtable so that it contains no keys.
   */
  public synchronized void clear() {
    handleClear();
    // handleClear runs first so a subclass can clear its real store before the cached entries go.
    flushAll();
  }

  /**
   * Returns a clone of this hashtable.
   * @return a clone of the hashtable.
   */
  public synchronized Object clone() {
    return super.clone();
  }

  /**
   * Tests if some key maps into 
   * the specified value in this hashtable. 
   * This operation is more expensive than the containsKey method.
   * @param value the value to search for
   * @return true if some key maps to the value argument in this hashtable as
   * determined by the equals method; false otherwise.
   */
  public synchronized boolean contains(Object value) {
    return handleContains(value);
  }

  /**
   * Tests if the specified key exists in this Cache. A valid cached entry
   * answers with its exists flag, otherwise the real store is asked.
   * @param key key to search for
   * @return true if key is known in this Cache, false otherwise
   */
  public synchronized boolean containsKey(Object key) {
    Entry ce;
    if ((ce = getEntry(key)) != null) {
      return ce.exists;
    }
    if (handleContainsKey(key)) {
      return true;
    }
    return false;
  }

  /**
   * Returns an enumeration of the values in this hashtable.  Use the Enumeration
   * methods on the returned object to fetch the elements sequentially.
   * This returns the real objects in cache, not the Entries.
   * @return an enumeration of the values in this hashtable.
   */
  public synchronized Enumeration elements() {
    return handleElements();
  }

  /**
   * Returns the value to which the specified key is mapped in this hashtable.
   * If no such object exists, return null.
   * @param key a key in the hashtable.
   * @return the value to which the key is mapped in this hashtable;
   * null if the key is not mapped to any value in this hashtable.
   * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
   */
  public synchronized Object get(Object key) {
    // load never returns null here: a miss inserts an entry even for a null value, so a get on an
    // unknown key adds a negative entry and grows size().
    return load(key, false).obj;
  }

  /**
   * Tests if this hashtable maps no keys to values.
   * This will flush if handleIsEmpty() claims it is empty.
   * @return true if this hashtable maps no keys to values; false otherwise.
   */
  public synchronized boolean isEmpty() {
    if (handleIsEmpty()) {
      // Only clears when already empty by the handle's own test; with a subclass this can discard
      // entries the handle does not count.
      flushAll();
      return true;
    }
    return false;
  }

  /**
   * Returns an enumeration of the keys in this hashtable. Use the methods of the
   * returned enumeration to step through the elements.
   * @return an enumeration of the keys in this hashtable.
   */
  public synchronized Enumeration keys() {
    return handleKeys();
  }

  /**
   * Maps the specified key to the specified value in this hashtable.
   * The entry gets the default lifetime.
   * @param key the hashtable key.
   * @param val the value.
   * @return the value
   */
  public synchronized Object put(Object key, Object val) {
    handlePut(key, val);
    // Always stored as a positive entry with the default positive lifetime, even when val is null.
    insert(key, true, val);
    return val;
  }


  /**
   * Removes the key (and its corresponding value) from this
   * hashtable. This method does nothing if the key is not in the hashtable.
   * @param key the key that needs to be removed.
   * @return the value to which the key had been mapped in this hashtable,
   * or null if the key did not have a mapping.
   */
  public synchronized Object remove(Object key) {
    // Must run before super.remove, since handleRemove reads the entry that the removal deletes.
    Object obj = handleRemove(key);   // return old entry
    super.remove(key);
    return obj;
  }

  /**
   * Returns the number of keys in this hashtable.
   * This includes entries for non-existent objects.
   * @return the number of keys in this hashtable.
   */
  public synchronized int size() {
    return handleSize();
  }


  /**
   * Called when the hashtable is rehashed, and adjusts the threshold and
   * loadFactor.
   */
  protected synchronized void rehash() {
    super.rehash();
    handleRehash();
  }


  /**
   * Get obj, will go out to real store to get it.
   * @param key key for obj
   * @return object corresponding to key
   */
  public synchronized Object getObjectNoCache(Object key) {
    // Always asks the real store and replaces any cached entry, resetting its expiry.
    return load(key, true).obj;   // set cache bypass to true
  }

  /**
   * Dumps content of Cache for debug - remove expired objects.
   *
   * - remove any expired cache elements
   * - print heading and then each item
   * - log a summary on level 4.
   *
   * this is called by the flusher.
   *
   * @param pw - to print to, may be null
   */
  public synchronized void dump(PrintWriter pw) {
    // Besides printing, this purges: getEntry removes each expired entry while the key enumeration
    // is still live.
    long count = 0;     // no. of entries examined
    long expired = 0;     // no. of expired objects cleared up
    long pos = 0;     // count of remaining entries
    long now = System.currentTimeMillis();

    // super.keys is a Hashtable enumeration, which tolerates removals made through getEntry during
    // the walk.
    Enumeration e = super.keys();
    if (pw != null) pw.println("Dump of " + toString() + ":");

    Object k; Entry ce;
    while (e.hasMoreElements()) {
      count++;
      if ( (ce = getEntry(k = e.nextElement(), now)) == null) {
        expired++;
        if (pw != null) pw.println("  " + k + " just expired");
      } else {
        pos++;
        if (pw != null) pw.println("  " + k + "=" + ce.obj + " (" + (ce.exists?"exists":"does not exist") + ")");
     }
    }
    Debug.println(4, toString() + ": " + expired + " expired entries removed, " + pos + " remaining");
  }


  /**
   * set default lifetimes (msecs) for positive and negative objects
   * @param positive positive lifetime (msecs).  if less than 0 leave as-is
   * @param negative negative lifetime (msecs).  if less than 0 leave as-is
   */
  public synchronized void setDefaultLifetime(long positive, long negative) {
    // Negative values leave the setting unchanged, so only lifetimes of zero or more can be set;
    // existing entries keep their expiry until touched or reloaded.
    if (negative >= 0) defaultLifetime[0] = negative;
    if (positive >= 0) defaultLifetime[1] = positive;
  }

  /**
   * set default lifetime to zero so we are effectively bypassing cache
   * forcing all queries to go to real store.
   */
  public synchronized void setBypass() {
    // A zero lifetime gives expiry == now, which isValid treats as expired, so every lookup goes
    // to handleGet.
    setDefaultLifetime(0, 0);
  }

  /**
   * set default lifetime to FOREVER so you can manually control the expiry times
   * for your objects.
   */
  public synchronized void setNeverExpire() {
    setDefaultLifetime(FOREVER, FOREVER);
  }

  /**
   * update an object's expiry - specify in absolute time
   * if the object exists, reschedule it to the required expiry time
   *
   * If this is negative, we use default lifetime
   * @param key key to be touched
   * @param expiryTime absolute expiry time in msecs
   */
  public synchronized void setExpiryTime(Object key, long expiryTime) {
    setExpiry(key, expiryTime);
  }

  /**
   * update an object's expiry - specify lifetime from now
   * if the object exists, reschedule it to the required expiry time
   *
   * @param key key to be touched
   * @param lifetime lifetime in msecs
   */
  public synchronized void setLifetime(Object key, long lifetime) {
    setExpiry(key, expiryAfter(lifetime));
  }

  /**
   * update an object's expiry (uses default lifetime)
   * @param key key to be touched
   */
  public void touch(Object key) {
    // Not synchronized itself, but setExpiry locks the cache.
    setExpiry(key, -1);
  }

  /**
   * if true, successfully reading from Cache pushes back expiry time
   * @param val whether or not to allow read to set life
   */
  public void setReadKeepsAlive(boolean val) {
    readKeepsAlive = val;
  }

  /**
   * discard Cache entry for key
   * Just remove from cache - and hence underlying super Hashtable.
   * @param key key for entry to be removed
   */
  public synchronized void flush(Object key) {
    // Skips handleRemove, so a subclass's real store is left untouched.
    super.remove(key);    // bypass our remove
  }

  /**
   * flush whole cache!
   */
  public synchronized void flushAll() {
    super.clear();
  }

  /// *********************************************** ///
  /// *************   INTERNAL METHODS   **********   ///
  /// *********************************************** ///

  /**
   * Return cache entry for key if it exists, if it is valid
   * Validity now taken as expiry after now
   * @param key object key
   */
  private synchronized Entry getEntry(Object key) {
    return getEntry(key, System.currentTimeMillis());
  }

  /**
   * Return cache entry for key if it exists, if it is valid
   * Expired entries are removed.
   * @param key object to get
   * @param atTime timestamp at which to check validity
   */
  private synchronized Entry getEntry(Object key, long atTime) {
    // Removes the entry as a side effect when it has expired, so even read-only callers such as
    // containsKey and dump change the table.
    Entry ce = (Entry)super.get(key);
    if (ce == null) return null;
    if (ce.isValid(atTime)) {
      Debug.println(4, toString() + ": using cached entry for " + key);
      return ce;
    } else {
      Debug.println(4, toString() + ": entry for " + key + " expired");
      super.remove(key);    // push it away!
      return null;
    }
  }

  /**
   * absolute time a lifetime from now ends; a lifetime such as FOREVER that would overflow the sum
   * gives Long.MAX_VALUE
   */
  private static long expiryAfter(long lifetime) {
    long now = System.currentTimeMillis();
    return (lifetime > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + lifetime;
  }

  /**
   * set the expiry time for an object - if expiry < 0 then use default lifetime
   * for that object's result.
   * @param key key for obj
   * @param expiry absolute expiry time for obj
   */
  private synchronized void setExpiry(Object key, long expiry) {
    Entry ce = (Entry)super.get(key);
    // Unknown keys are ignored, not created; an expired but unflushed entry still gets its new
    // expiry and comes back to life.
    if (ce == null) return;     // WE DO NOT SET IN THE CACHE IF IT DOESN'T EXIST!
    ce.setExpiry(expiry);
  }


  /**
   * create a Cache.Entry for a key, holding the supplied object against this key
   * If the object is already a Cache.Entry, just place it in this cache UNMODIFIED
   * @param key key for obj
   * @param exists whether this entry exists (ie positive hit, or
   * negative, indicating that data is no where to be found)
   * @param val object for key
   * @return created entry
   */
  private synchronized Entry insert(Object key, boolean exists, Object val) {

    Entry ce;
    // An Entry passed as a value is stored as it is, keeping its own key, exists flag and expiry,
    // not the arguments given here.
    if (val instanceof Entry) {
      ce = (Entry)val;
    } else {
      // -1 makes the entry take the default lifetime matching its exists flag.
      ce = new Entry(key, exists, val, -1);    // timestamp it!
    }
    super.put(key, ce);
    Debug.println(4, toString() + ": new entry stored for " + key);
    return ce;
  }


  /**
   * Load a java object from cache, if it doesn't already exist, then
   * from the original datasource.
   * The result is stored in the cache wrapped in an Entry.
   * @param key key for obj
   * @param forceDataSource don't use cache on search
   * @return the Entry storing the object
   */
  private synchronized Entry load(Object key, boolean forceDataSource) {
    Object fetch = null;
    Entry ce;
    if (forceDataSource || ((ce = getEntry(key)) == null)) {
       Debug.println(4, toString() + ": fetching " + key + " from real store");
      fetch = handleGet(key);
      // A null result still gets an entry, negative unless handleContainsKey says the key exists,
      // so repeated misses do not reach the real store until the negative lifetime runs out.
      ce = insert(key, fetch != null ? true : handleContainsKey(key), fetch);
    }
    // Only the lifetime is restarted, from now; a freshly inserted entry gets restarted with the
    // same result.
    if ((ce != null) && readKeepsAlive) ce.touch();     // reset timeout
    return ce;
  }


  /**
   * a cached object with its key, exists flag and expiry time
   */
  private class Entry {
    private Object key;     // entry key
    private boolean exists;   // exists or does not exist, ie negative hit
    private Object obj;       // entry data
    private long expiry;      // absolute msec time of timeout

    /**
     * don't allow empty construction
     */
    private Entry() {}

    /**
     * @param key the entry key
     * @param exists indicates postive or negative "nature" of entry
     * @param obj the entry data
     * @param expiry absolute expiry time, or less than zero to use the default lifetime
     */
    private Entry(Object key, boolean exists, Object obj, long expiry) {
      this.key = key;
      this.exists = exists;
      this.obj = obj;
      setExpiry(expiry);
    }

    /**
     * set the timeout
     * @param expiryTime absolute time to set expiry to. If less than zero, use now plus
     * the default lifetime for this entry (positive or negative)
     */
    private void setExpiry(long expiryTime) {
      if (expiryTime < 0) {
        expiryTime = expiryAfter(defaultLifetime[exists?1:0]);   // if true, Entry exists
      }
      expiry = expiryTime;
    }

    /**
     * restart the expiry time using the default lifetime
     */
    private void touch() {
      setExpiry(-1);
    }

    /**
     * checks whether this entry has not yet expired
     * @param now the "as of" time from which we investigate expiry
     * @return true if the expiry time is positive and after now
     */
    private boolean isValid(long now) {
      // A zero or negative expiry is always invalid; since setExpiry turns negatives into now +
      // lifetime, this only applies if the time itself is not positive.
      if (expiry <= 0) return false;
      // Expiry is exclusive: at exactly the expiry millisecond the entry is already dead.
      if (now >= expiry) return false;  // it's timed out!
      return true;
    }

    /**
     * use above isValid, with current time
     */
    private boolean isValid() {
      return isValid(System.currentTimeMillis());
    }

  }


  /**
   * Flushes the cache when run as a Thread. Sleeps on a set interval and then
   * removes expired entries. Runs until killed.
   */
  private static class Flusher extends Thread {

    /**
     * the cache that we garbage collect, held weakly so the thread does not keep it alive
     */
    private WeakReference ref;
    /**
     * Set by another thread in kill and read without synchronization or volatile, so the loop may
     * only see it after the interrupt wakes it.
     */
    private boolean killme;

    /**
     * kill this thread: sets killme and interrupts the sleep.
     */
    public void kill() {
      Debug.println(getName() + ": killing flusher thread");
      killme = true;
      interrupt();
    }

    public void run() {
      Debug.println(getName() + ": flusher thread started");

      while (!killme) {
        try {
          // An interrupt only cuts the sleep short; the cache is still dumped once more before the
          // loop re-tests killme.
          sleep(GC_INTERVAL);
        } catch (InterruptedException ie) {
          Debug.println(getName() + ": flusher thread interrupted");
        }
        // dump locks the cache, so a purge briefly blocks every other cache operation.
        Cache c = (Cache)ref.get();
        if (c == null) break;   // cache no longer referenced
        c.dump(null);
        c = null;
      }

      Debug.println(getName() + ": flusher thread stopped");
    }   // run

    /**
     * Construct a new thread, set to flush cache every GC_INTERVAL
     * @param cache the Cache to be gc'ed
     */
    Flusher(Cache cache) {
      super();
      this.ref = new WeakReference(cache);
      killme = false;
    }

  }   // Flusher


  /**
   * test cache
   * @param inp input to read with
   * @param c cache to store data in
   * @throws IOException on failure to read from console
   */
  static void testCache(UtilInputStream inp, Cache c) throws IOException {
    String prop = "", val = "", ans = "yes";

    while (ans.length() > 0) {

      System.out.print("Read keeps alive? [CR for no]: ");
      // Any non-empty answer turns read-keeps-alive on.
      c.setReadKeepsAlive((inp.readLine()).length() > 0);

      System.out.print("Name of property to put [CR to finish]: ");
      while ((prop = inp.readLine()).length() > 0) {
        System.out.print("Value for property " + prop + " [CR for null]: ");
        val = inp.readLine();
        // An empty answer stores a null value, which put still records as a positive entry.
        if (val.length() == 0) val = null;
        c.put(prop, val);
        System.out.print("Name of property to put [CR to finish]: ");
      }
      System.out.println("===========================================");

      System.out.print("Name of property to get [CR to finish]: ");
      while ((prop = inp.readLine()).length() > 0) {
        System.out.println("Property " + prop + "=" + c.get(prop));
        System.out.println("  Cache contains key " + prop + "? " + (c.containsKey(prop)));
        System.out.print("Name of property to get [CR to finish]: ");
      }
      System.out.println("===========================================");

      System.out.print("Value to test [CR to finish]: ");
      while ((prop = inp.readLine()).length() > 0) {
        System.out.println("  Cache contains value " + prop + "? " + (c.contains(prop)));
        System.out.print("Value to test [CR to finish]: ");
      }
      System.out.println("===========================================");


      System.out.println("Keys in cache = "+ StringUtil.enumToString(c.keys(), ","));
      System.out.println("Values in cache = "+ StringUtil.enumToString(c.elements(), ","));
      System.out.println("===========================================");

      System.out.print("\n\nRun put and get again? [CR to finish]: ");

      ans = inp.readLine();
    }
  }

  /**
   * test harness
   * @param args none needed
   */
  public static void main(String[] args) {
    UtilInputStream inp = new UtilInputStream(System.in);
    String buf;

    try {
      if (args.length != 0) {
        System.out.println("Usage: java [-Ddebug.level=4] com.torbetix.util.Cache");
        System.exit(1);
      }

      System.out.println("============================================\n" +
                         "============================================\n" +
                         "============================================\n" +
                         "Cache Test\n" +
                         "============================================\n");

      System.out.print("positive lifetime (ms) [CR to use default]: ");
      buf = inp.readLine();
      // -1 marks "not given"; the branches below pick the widest constructor for which all of its
      // values were entered.
      int pl = -1;
      if (buf.length() > 0) {
          pl = Integer.parseInt(buf);
      }
      System.out.print("negative lifetime (ms) [CR to use default]: ");
      buf = inp.readLine();
      int nl = -1;
      if (buf.length() > 0) {
          nl = Integer.parseInt(buf);
      }
      System.out.print("initial capacity [CR to use default]: ");
      buf = inp.readLine();
      int ic = -1;
      if (buf.length() > 0) {
          ic = Integer.parseInt(buf);
      }
      System.out.print("load factor [CR to use default]: ");
      buf = inp.readLine();
      float lf = -1;
      if (buf.length() > 0) {
          lf = Float.valueOf(buf).floatValue();
      }
      System.out.println();

      Cache c = null;

      // Capacity and load factor are only used when both lifetimes are also given.
      if ((pl >= 0) && (nl >= 0) && (ic >= 0) && (lf >= 0)) {
          System.out.println("Creating new Cache: \n" +
                             "  positive lifetime: " + pl + "\n" +
                             "  negative lifetime: " + nl + "\n" +
                             "  initial capacity: " + ic + "\n" +
                             "  load factor: " + lf );
          c = new Cache(pl, nl, ic, lf);
      } else if ((pl >= 0) && (nl >= 0)) {
          if ((ic >= 0) || (lf >= 0)) {
              System.out.println("Ignoring initial capacity or load factor " +
                                 "\n  - both must be set or neither."
                                 );
          }
          System.out.println("Creating new Cache: \n" +
                             "  positive lifetime: " + pl + "\n" +
                             "  negative lifetime: " + nl);
          c = new Cache(pl, nl);
      } else if (pl >= 0) {
          if ((ic >= 0) || (lf >= 0)) {
              System.out.println("Ignoring initial capacity or load factor " +
                                 "\n  - both must be set or neither," +
                                 " along with negative lifetime."
                                 );
          }
          System.out.println("Creating new Cache: \n" +
                             "  positive lifetime: " + pl);
          c = new Cache(pl);
      } else {
          System.out.println("Creating new Cache: default\n");
          c = new Cache();
      }
      System.out.println();

      testCache(inp, c);

    } catch (Exception iue) {
      iue.printStackTrace();
    }

  }   // main

}
