package com.torbetix.protocols.crypto;

import com.torbetix.protocols.Base64Codec;
import com.torbetix.protocols.Codec;
import com.torbetix.protocols.ProtocolCodecException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Hashtable;

/** Key storage base class.
Key files are stored as "private-" / "public-" + revision + ".key" in the store location.
@version $Revision: 1.12 $ **/

public abstract class KeyStore {

	public static String RCS_REVISION = "$Revision: 1.12 $";

	/** Use KeySpec then Key as fallback when storing key? **/
	protected boolean useKeySpec = false;

	/** the codec used to convert the key to characters **/
	private static Codec codec = new Base64Codec();
	/**
	 * Written as the first line of a key file and checked on read; changing it makes existing key
	 * files unreadable.
	 */
	private static String TAG_Key = "Key";
	private static String TAG_KeySpec = "KeySpec";
	/** the number of rep lines **/
	public static int REP_Lines = 4;

	/** Name of the store **/
	protected String storeTag;

	/** Product name: **/
	protected String storeProd;

	/** Global store **/
	private static Hashtable keyStore  = new Hashtable();
	/** Key/Revision hash separator **/
	private static String tagSep = "-";

	/** cached java.io.InputStream class **/
	static Class inputStreamClass;

	/** Get the root folder for the KeyStore.
	This function is used to locate the store.
	The actual key files will bs stored in a sub-directory.
	@throws CryptoException **/
	protected abstract String getStoreRoot() throws CryptoException;


	/** get the alias of the key in the store
	@return String the key tag
	@throws CryptoException, NoKeysException **/
	public String getCurrentKeyTag() throws CryptoException, NoKeysException {
		int revision;

		// A revision of 0 means no pair has been created yet, which is the state of a freshly
		// created store directory.
		if ((revision=getRevision())==0) {
			throw new NoKeysException("KeyStore empty: "+getStoreLocation());
		} else {
			// For example, store tag "abc" at revision 3 gives the tag "abc-3".
			return getKeyTag(revision);
		}
	}

	/** get the physical key.
	@param privateFlag true for private key, false for public key
	@param revision key revision
	@return Key object
	@throws CryptoException **/
	protected Key getKey(boolean privateFlag,int revision) throws CryptoException {
		// The cache is static and shared by every store, so the cache key carries product and
		// store tag to keep stores apart.
		String hashKey = getKeyHash(privateFlag, revision);
		Key key = (Key) keyStore.get(hashKey);
		// Double-checked lookup: the unlocked read is the fast path, and the second read under the
		// lock stops two threads loading the same file twice.
		if (key==null) {
			synchronized (keyStore) {
				key = (Key) keyStore.get(hashKey);
				if (key==null) {
					key = getPhysicalKey(privateFlag,revision);
					keyStore.put(hashKey,key);
				}
			}
		}
		// Reached only if the file read returned null; a failed read throws before this point, so
		// nothing is cached for it.
		if (key==null) {
			throw new CryptoException("Failed to read "+(privateFlag ? "private" : "public")+
			  " key revision "+revision+" from "+getStoreLocation());
		}
		return key;
	}

	/** get the physical key from the store.
	@param privateFlag true for private key, false for public key.
	@param tag String tag used to specify the revision 
	@return Key object
	@throws CryptoException **/
	protected Key getKey(boolean privateFlag,String tag) throws CryptoException {
		// A tag from another store is rejected here rather than being mapped onto this store's
		// revision number.
		if(!getKeyTagSource(tag).equals(storeTag)){
			throw new CryptoException("KeyTag not for this KeyStore");
		}

		return getKey(privateFlag,getKeyTagRevision(tag));
	}

	/** Read key from Store.
	@param privateFlag true for private, false for public key
	@param revision key revision
	@return Key object
	@throws CryptoException **/
	private Key getPhysicalKey(boolean privateFlag,int revision) throws CryptoException {
		String fileName = getKeyFile(storeTag,privateFlag,revision);
		ObjectInputStream file = null;
		// Sized by REP_Lines, the same count the loop below reads.
		String[] rep = new String[REP_Lines];
		Key key = null;

		try {
			// note: read in same order as writing from class ??? is there a smarter way!
			// open file and read in the representation of key
			file = new ObjectInputStream(new FileInputStream(fileName));
			// Lines must be read in the order setPhysicalKey wrote them: tag, class name, pub/priv
			// marker, encoded bytes.
			for (int i=0;i<REP_Lines;i++) {
				rep[i]=(String)file.readObject();
			}
			// convert representation to key
			key = keyInput(rep);
			// A null result means the first line was neither "Key" nor "KeySpec".
			if (key==null) {
				throw new CryptoException("Unknown Key file Type: "+fileName);
			}
		} catch (FileNotFoundException e) {
			throw new CryptoException(e,"Key file not found:"+fileName);
		} catch (SecurityException e) {
			throw new CryptoException(e,"Security disallowed file access:"+fileName);
		} catch (ClassNotFoundException e) {
			throw new CryptoException(e,"Invalid key, Class Not Found:"+fileName);
		} catch (InvalidClassException e) {
			throw new CryptoException(e,"Invalid key, invalid Class:"+fileName);
		} catch (StreamCorruptedException e) {
			throw new CryptoException(e,"Invalid key, stream:"+fileName);
		} catch (OptionalDataException e) {
			throw new CryptoException(e,"Invalid key file: " + fileName);
		} catch (IOException e) {
			throw new CryptoException(e,"Error reading key file: " + fileName);
		}
		return key;
	}

	/** Construct a key from a representation in an array of Strings.
	Conversion of Key needs to match exporting code.
	@param rep array of Strings (Also class name that generated Key representation).
	@return Key Key object
	@throws CryptoException **/
	public static Key keyInput(String[] rep) throws CryptoException {
		Key key = null;
		try {
			// rep[2], the pub/priv marker, is never read; the type of the key comes from the class
			// named in rep[1].
			String tag = rep[0];

			// Files tagged KeySpec are recognised but always rejected.
			if (tag.equals(TAG_KeySpec)) {
				// convert to KeySpecFormat then KeyFormat
				throw new CryptoException("KeySpec not supported in this code version");
			} else if (tag.equals(TAG_Key)) {
				// Key class
				// read class to use
				Class[] param = {inputStreamClass!=null ? inputStreamClass : 
						(inputStreamClass = classForName("java.io.InputStream"))};

				// The class named in the file must have a public constructor taking an InputStream
				// over the encoded key bytes.
				Constructor constructor = Class.forName(rep[1]).getConstructor(param);

				// read rep[3]
				byte[] inBytes = codec.decode(rep[3].getBytes("ISO-8859-1"));

				// write any bytes into a byte array
				Object[] arg = new Object[1];
				arg[0] = new ByteArrayInputStream(inBytes);

				// convert array to Object of required type
				key = (Key)constructor.newInstance(arg);
			}
		} catch (ProtocolCodecException e) {
			throw new CryptoException(e,"Failed to decode bytes");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e,"Cannot convert key bytes");
		} catch (NoSuchMethodException e) {
			throw new CryptoException(e,"Key doesn't support encoding construction from stream");
		} catch (ClassNotFoundException e){
			throw new CryptoException(e,"Key generation class not found");
		} catch (InvocationTargetException e) {
			// Rethrows what the key constructor threw, so callers see the real parse failure and
			// not the reflection wrapper.
			throw new CryptoException((Exception)e.getTargetException(),"Creating Key object");
		} catch (InstantiationException e) {
			throw new CryptoException(e,"Creating Key object");
		} catch (IllegalAccessException e) {
			throw new CryptoException(e,"Key generation class has wrong interface");
		}
		return key;
	}

	/** set the physical key.
	@param privateFlag true for private key, false for public key.
	@param tag String tag used to specify the revision 
	@param key Key object 
	@throws CryptoException **/

	protected void setKey(boolean privateFlag,String tag,Key key) throws CryptoException {
		// Same check as in getKey: the tag's source must be this store's tag.
		if(!getKeyTagSource(tag).equals(storeTag)){
			throw new CryptoException("KeyTag not for this KeyStore");
		}
		setKey(privateFlag,getKeyTagRevision(tag),key);
	}

	/** set the physical key.
	@param privateFlag true for private key, false for public key.
	@param revision int key revision
	@param key Key object
	@throws CryptoException **/

	protected void setKey(boolean privateFlag,int revision,Key key) throws CryptoException {
		// The file write and the cache update happen under one lock, so a reader never sees the
		// cache ahead of the file.
		synchronized (keyStore) {
			setPhysicalKey(privateFlag,revision,key);
			keyStore.put(getKeyHash(privateFlag,revision),key);
		}
	}

	/** Write key to Store.
	@param privateFlag true for private, false for public key
	@param revision key revision
	@param key Key object to save
	@throws CryptoException **/
	private void setPhysicalKey(boolean privateFlag,int revision,Key key) throws CryptoException {
		String fileName = getKeyFile(storeTag,privateFlag,revision);
		ObjectOutputStream file = null;
		try {
			// convert key to representation
			String[] rep = keyOutput(key,useKeySpec);
			// note: write in same order as reading ??? is there a smarter way!
			// Create file and write representation of key into it
			file = new ObjectOutputStream(new FileOutputStream(fileName));
			// The write order must match the read loop in getPhysicalKey.
			for (int i=0;i<REP_Lines;i++) {
				file.writeObject(rep[i]);
			}
			file.close();
		} catch (SecurityException e) {
			throw new CryptoException(e,"Security disallowed file access");
		} catch (NotSerializableException e) {
			throw new CryptoException(e,"Failed to write key");
		} catch (IOException e) {
			throw new CryptoException(e,"Error writing key file");
                }
	}

	/** Returns an array of Strings (Also class name that generated Key representation)s which represent the key.
	Conversion of Key needs to match importing code.
	@param key The key to store
	@param keySpec Use keySpec conversion (if available)
	@return Object
	@throws CryptoException **/
	public static String[] keyOutput(Key key,boolean keySpec) throws CryptoException {
		String[] rep = new String[REP_Lines];
		try {
			if (keySpec) {
				// convert to KeySpecFormat then KeyFormat
				throw new CryptoException("KeySpec not supported in this code release");
			} else {
				// Key class
				// first line is for class used
				rep[0] = TAG_Key;
				// second line is class of the key to be used
				rep[1] = key.getClass().getName();
				// third line tells whether a public or private key
				rep[2] = ((key instanceof PublicKey) ? "pub" : "priv");

				// 4th line is data. use default encoding of key, write in BASE64 string
				byte[] bytes = key.getEncoded();
				// Base64 text, so the key bytes survive the round trip through a String; keyInput
				// reads it back as ISO-8859-1.
				rep[3] = new String(codec.encode(bytes));
			}
			return rep;
		} catch (ProtocolCodecException e) {
			throw new CryptoException(e,"Failed to encode bytes");
                } catch (Exception e) {
			throw new CryptoException(e,"Failed to encode bytes");
		}
	}

	/** get the revision from the store.
	@return int revision
	@throws CryptoException **/
	protected int getRevision() throws CryptoException {
		String hashKey = getRevisionHash();
		Integer rev = (Integer) keyStore.get(hashKey);
		if (rev==null) {
			synchronized (keyStore) {
				rev = (Integer) keyStore.get(hashKey);
				if (rev==null) {
					rev = getPhysicalRevision();
					keyStore.put(hashKey,rev);
				}
			}
		}
		// Only reached if the revision file held a null; read failures throw before this point.
		if (rev==null) {
			throw new CryptoException("Failed to read revision");
		}
		return rev.intValue();
	}

	/** Get key revision from Store.
	@return Integer revision
	@throws CryptoException **/
	private Integer getPhysicalRevision() throws CryptoException {
		// The 0 default is always overwritten or thrown past; every exit path either reads a value
		// or throws.
		Integer revision = new Integer(0);
		String fileName = getRevisionFile(storeTag);
		ObjectInputStream file = null;

		try {
			file = new ObjectInputStream(new FileInputStream(fileName));
			revision = (Integer) file.readObject();
			file.close();
		} catch (FileNotFoundException e) {
			throw new CryptoException(e,"Revision file not found.");
		} catch (SecurityException e) {
			throw new CryptoException(e,"Security disallowed file access");
		} catch (StreamCorruptedException e) {
			throw new CryptoException(e,"File contents invalid");
		} catch (ClassNotFoundException e) {
			throw new CryptoException(e,"Invalid revision file");
		} catch (InvalidClassException e) {
			throw new CryptoException(e,"Invalid revision file");
		} catch (OptionalDataException e) {
			throw new CryptoException(e,"Invalid revision file");
		} catch (IOException e) {
			throw new CryptoException(e,"Error reading revision file");
		}
		return revision;
	}

	/** increment revision .
	@return int revision
	@throws CryptoException **/
	protected int incRevision() throws CryptoException {
		// Reads the revision back from the cache rather than returning the sum. For example,
		// revision 2 becomes 3.
		setRevision(getRevision()+1);
		return getRevision();
	}

	/** set the revision.
	@param rev Integer revission
	@throws CryptoException **/
	protected void setRevision(int rev) throws CryptoException {
		Integer revision = new Integer(rev);

		synchronized (keyStore) {
			// The file is written before the cache, so a failed write leaves the cached revision
			// unchanged.
			setPhysicalRevision(revision);
			keyStore.put(getRevisionHash(),revision);
		}
	}

	/** Write revision to Store.
	@param revision revision to save
	@throws CryptoException **/
	private void setPhysicalRevision(Integer revision) throws CryptoException {
		String fileName = getRevisionFile(storeTag);
		ObjectOutputStream file = null;
		
		try {
			file = new ObjectOutputStream(new FileOutputStream(fileName));
			file.writeObject(revision);
			file.close();
                }  catch (SecurityException e) {
                        throw new CryptoException(e,"Security disallowed file access.  Please check that '" + fileName + "' does not exist and is in a writable directory.");
		} catch (InvalidClassException e) {
			throw new CryptoException(e,"Failed to write revision");
		} catch (NotSerializableException e) {
				throw new CryptoException(e,"Failed to write revision");
		} catch (IOException e) {
			throw new CryptoException(e,"Error writing revision file.  Please check that '" + fileName + "' does not exist and is in a writable directory.");
		}
	}

	/** get the KeyStore hash..
	@return String KeyStore hash
	@throws CryptoException **/
	private String getHashBase() throws CryptoException  {
		if (storeProd==null) {
			throw new CryptoException("No KeyStore product identifier");
		}
		if (storeTag==null) {
			throw new CryptoException("No KeyStore instance identifier given");
		}
		// For example, product "p" and tag "s" give "p-s", the prefix of every cache key for that
		// store.
		return storeProd+tagSep+storeTag;
	}

	/** Get the cache key for the revision. Used for quick access.
	@return String revision hash
	@throws CryptoException **/
	private String getRevisionHash() throws CryptoException {
		return getHashBase()+tagSep+"revision";
	}

	/** Get the cache key for the key of the specified revision. Used for quick access.
	@param privateFlag true for private key, false for public key.
	@param revision int key revision
	@return String key hash
	@throws CryptoException **/
	private String getKeyHash(boolean privateFlag,int revision) throws CryptoException {
		// For example "p-s-priv-key-3" for private key revision 3 of store "s".
		return getHashBase()+(privateFlag ? (tagSep+"priv") : (tagSep+"pub"))+tagSep+"key"+tagSep+revision;
	}

	/** get the KeyStore location hash.
	@return String KeyStore hash
	@throws CryptoException **/

	private String getStoreLocationHash() throws CryptoException {
		return getHashBase()+tagSep+"store";
	}

	/** get the KeyStore Key filename.
	@param tag java.lang.String tag to identify KeyStore isntance 
	@param privateFlag true for private key, false for public key.
	@param revision int key revision
	@return String 
	@throws CryptoException **/
	private String getKeyFile(String tag,boolean privateFlag,int revision) throws CryptoException {
		// The tag parameter is ignored; the file name depends only on this store's location. For
		// example ".../s/private-3.key".
		return getStoreLocation()+(privateFlag ? "private-" : "public-")+revision+".key";
	}

	/** get the KeyStore revision filename.
	@param tag java.lang.String KeyStore instance name
	@return String KeyStore hash
	@throws CryptoException **/
	private String getRevisionFile(String tag) throws CryptoException {
		return getStoreLocation()+"revision";
	}

	/** get the KeyStore location. 
		This function will be called continually, so the result is cached to reduce disk access.
	@return String KeyStore location
	@throws CryptoException **/
	private String getStoreLocation() throws CryptoException {
		String storePath;

		String hashKey = getStoreLocationHash();
		storePath = (String) keyStore.get(hashKey);

		if (storePath==null) {
			synchronized (keyStore) {
				// check again under the lock
				storePath = (String) keyStore.get(hashKey);
				if (storePath==null) {
					// need to get path
					storePath = getStoreRoot();
					// getStoreRoot is supplied by the subclass; a null from it is reported here
					// instead of building a path starting with "null".
					if (storePath==null) {
						throw new CryptoException("Cannot find key store root");
					}
					if (!storePath.endsWith(File.separator)) {
						storePath=storePath+File.separator;
					}
					storePath=storePath+storeTag;

					File testPath = new File(storePath);
					// A new directory is given revision 0 in both the cache and the revision file,
					// so getRevision then finds a file and no keys.
					if (!testPath.exists()) {

						// the directory doesn't exist so it'll be empty.
						// The empty directory's revision will be zero.
						// We can skip several calls to disk.

						Integer revision = new Integer(0);
						if (!testPath.mkdirs()) {
							throw new CryptoException("Cannot create keystorage directory '" +
								testPath.getAbsolutePath() + "'.");
						}
						// Cached with a trailing separator so the path is ready to append file
						// names to, matching the value stored by other threads.
						keyStore.put(hashKey,storePath+File.separator);
						keyStore.put(getRevisionHash(),revision);
						setPhysicalRevision(revision);
					}
					// Also catches the case where the path already exists as a plain file, which
					// mkdirs would not have handled.
					if (!testPath.isDirectory()) {
						throw new CryptoException("'" + testPath.getAbsolutePath() + "' already exists as a file.  " +
							"Please delete this file.");
					}
					// Only the local value gets the separator; when the directory already existed,
					// the location is not put into the cache here.
					storePath = storePath+File.separator;
				}
			}
		}
		return storePath;
	}

	/** parse revision from key tag.
	@param tag java.lang.String tag to identify KeyStore isntance and key revision
	@return int
	@throws CryptoException **/
	protected static int getKeyTagRevision(String tag) throws CryptoException {
		int revUsed = -1;
		if (tag!=null) {
			// The split is at the first "-", so a store tag containing "-" cannot round-trip
			// through getKeyTag.
			int index = tag.indexOf(tagSep);
			if (index!=-1) {
				// A non-numeric suffix throws NumberFormatException, not CryptoException, and an
				// explicit "-1" is reported as invalid.
				revUsed = Integer.valueOf(tag.substring(index+tagSep.length())).intValue();
			}
		}
		if (revUsed==-1) {
			throw new CryptoException("Invalid Select Key Tag");
		}
		return revUsed;
	}

	/** parse Source from key tag.
	@param tag java.lang.String tag to identify KeyStore isntance and key revision
	@return String
	@throws CryptoException **/
	protected static String getKeyTagSource(String tag) throws CryptoException {
		String source = null;
		if (tag!=null) {
			int index = tag.indexOf(tagSep);
			if (index!=-1) {
				// The part before the first "-"; a tag without "-" is taken whole as the source.
				source = tag.substring(0,index);
			}
			else {
				source = tag;
			}
		}
		// Both a null tag and a tag starting with "-" are rejected.
		if (source==null || source.length()==0) {
			throw new CryptoException("Invalid Select Key Tag");
		}
		return source;
	}

	/** create key tag.
	@param revision int
	@return String key tag **/
	protected String getKeyTag(int revision) {
		return storeTag+tagSep+revision;
	}

	/** convert Key to PublicKey.
	@param key Key Key object
	@return PublicKey PublicKey object
	@throws CryptoException **/
	protected PublicKey castToPublicKey(Key key) throws CryptoException {
		PublicKey pkey=null;
                try {
			// A null key gives null back rather than an exception.
			if (key!=null) {
				pkey = (PublicKey) key;
			}
                } catch (ClassCastException e) {
                        throw new CryptoException(e,"Not a public key");
                }
		return pkey;
	}

	/** convert Key to PrivateKey.
	@param key Key Key object
	@return PrivateKey PrivateKey object
	@throws CryptoException **/
	protected PrivateKey castToPrivateKey(Key key) throws CryptoException {
		PrivateKey pkey=null;
		try {
			// A null key gives null back rather than an exception.
			if (key!=null) {
				pkey = (PrivateKey) key;
			}
		} catch (ClassCastException e) {
			throw new CryptoException(e,"Not a private key");
		}
		return pkey;
	}
	/** get the class from the specified class name.
	@param className java.lang.String class name
	@return Class **/
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing JDK class is a setup fault, so it is turned into an Error rather than a
			// checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
} // KeyStore class
