package com.torbetix.util.permit;

import java.util.Hashtable;

/**
 * This class provides the ability to manage protected values
 *
 */
public   class ProtectedValues  extends ProtContainer {
  /** CVS revision string */
  public  static String RCS_REVISION  = "$Revision: 1.10 $";

  // Operations
  /**
   * Operation ID for OP_set
   */
  public  final static int OP_set         = 0;
  /**
   * Operation ID for get
   */
  public  final static int OP_get         = 1;
  /**
   * Operation ID for check
   */
  public  final static int OP_check       = 2;
  /**
   * This is the number of operation ids above. It is passed as nOps to the ProtContainer
   * constructor.
   */
  public static final int  N_OPs          = 3;

  /**
   * Values are keyed by the ProtValueKey object itself. The no-argument constructor leaves this
   * null, so a subclass must set it before any get or set is called.
   */
  protected  Hashtable values;

  /**
   * Just for subclassing
   */
  public ProtectedValues() {
  }

  /**
   * Construct a container for protected values.
   * @param  key          Key for this container
   * @param  ops          Operations supported by this containers
   * @param  capacity     Capacity of the container (initial)
   * @param  nOps         Number of operations supported by this containers
   */
  public ProtectedValues( Object key, Class[] ops, int capacity, int nOps ) {
    super( key, ops, nOps );
    values = new Hashtable( capacity );
  }

  // Create a yucky string to indicate the index
  private String  getName( ProtValueKey key ) {
    // This name is used only in messages, for example "7" for index 7.
    return String.valueOf(key.getIndex());
  }

  /**
   * Check whether the type of the key matches a specific type and throw
   * a NotPermittedException if it does not
   * @param  key  The key to be tested
   * @param  type The type that the key should be
   * @exception NotPermittedException
   */
  public void checkTypeEx( ProtValueKey key, int type ) throws NotPermittedException {
    // The message uses the expected type name in both places, so it never shows the key's actual
    // type.
    if ( key.getType() != type )
      throw new NotPermittedException( "Attempt to set "+ProtValueKey.getTypeName(type)+", key "+getName(key)+" with key of type "+ProtValueKey.getTypeName(type) );
  }

  /**
   * Check whether an operation on this container is permitted and throw
   * a NotPermittedException if it is not
   * @param  passport   Passport requesting the operation
   * @param  key        Key required for this operation
   * @param  operation Operation to be done
   * @exception NotPermittedException
   * @exception PermitException
   */
  public void checkOpEx( Passport passport, ProtValueKey key, int operation )
  throws NotPermittedException, PermitException {
    // This check is shared by get and check, though the message always says "set".
    if ( !canDoOperation( passport, key, operation ) )
      throw new NotPermittedException( "Not permitted to set this value on key "+getName(key) );
  }

  // Int
  public synchronized void setInt( Passport passport, ProtValueKey key, int value ) throws NotPermittedException, PermitException {
    // The type check runs before the permission check, so a wrong key type fails even without a
    // permit.
    checkTypeEx( key, ProtValueKey.TYPE_int );
    checkOpEx( passport, key, OP_set );
    // A later set replaces the earlier value for the same key.
    values.put(key,new Integer(value));
  }

  public synchronized int getInt( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_int );
    checkOpEx( passport, key, OP_get );
    // A value never set throws NotFoundException rather than returning a default.
    Integer value = (Integer)values.get( key );
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.intValue();
  }

  // Short
  public synchronized void setShort( Passport passport, ProtValueKey key, short value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_short );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Short(value));
  }

  public synchronized short getShort( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_short );
    checkOpEx( passport, key, OP_get );
    Short value = (Short)values.get( key );
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.shortValue();
  }

  // Long
  public synchronized void setLong( Passport passport, ProtValueKey key, long value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_long );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Long(value));
  }

  public synchronized long getLong( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_long );
    checkOpEx( passport, key, OP_get );
    Long value = (Long)values.get( key );
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.longValue();
  }

  // Float
  public synchronized void setFloat( Passport passport, ProtValueKey key, float value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_float );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Float(value));
  }

  public    synchronized float getFloat( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_float );
    checkOpEx( passport, key, OP_get );
    Float value = (Float)values.get( key );
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.floatValue();
  }

  // Double
  public synchronized void setDouble( Passport passport, ProtValueKey key, double value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_double );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Double(value));
  }

  public synchronized double getDouble( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_double );
    checkOpEx( passport, key, OP_get );
    Double value = (Double)values.get( key );
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.doubleValue();
  }

  // Boolean
  public    synchronized void setBoolean( Passport passport, ProtValueKey key, boolean value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_boolean );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Boolean(value));
  }

  public    synchronized boolean getBoolean( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_boolean );
    checkOpEx( passport, key, OP_get );
    Boolean value = (Boolean)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.booleanValue();
  }

  // Character
  public synchronized void setChar( Passport passport, ProtValueKey key, char value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_char );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Character(value));
  }

  public    synchronized char getChar( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_char );
    checkOpEx( passport, key, OP_get );
    Character value = (Character)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.charValue();
  }

  // Byte
  public synchronized void setByte( Passport passport, ProtValueKey key, byte value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_byte );
    checkOpEx( passport, key, OP_set );
    values.put(key,new Byte(value));
  }

  public    synchronized byte getByte( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_byte );
    checkOpEx( passport, key, OP_get );
    Byte value = (Byte)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.byteValue();
  }

  // String
  public    synchronized void setString( Passport passport, ProtValueKey key, String value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_string );
    checkOpEx( passport, key, OP_set );
    // A null string is stored as "", so getString never reports a null string as not found.
    values.put(key,value==null?"":value);
  }

  public    synchronized String getString( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_string );
    checkOpEx( passport, key, OP_get );
    String value = (String)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value;
  }

  // Password
  public    synchronized void setPassword( Passport passport, ProtValueKey key, String value ) throws NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_password );
    checkOpEx( passport, key, OP_set );
    // Unlike setString, a null password is passed to Hashtable.put, which throws
    // NullPointerException.
    values.put(key,value);
  }

  public    synchronized String getPassword( Passport passport, ProtValueKey key ) throws NotPermittedException, NotFoundException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_password );
    checkOpEx( passport, key, OP_get );
    String value = (String)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value;
  }

  /**
   * Uses OP_check, so a passport may verify a password without being allowed to read it.
   */
  public    synchronized boolean checkPassword( Passport passport, ProtValueKey key, String value ) throws NotFoundException, NotPermittedException, PermitException {
    checkTypeEx( key, ProtValueKey.TYPE_password );
    checkOpEx( passport, key, OP_check );
    String hold = (String)values.get(key);
    if ( hold == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    // This is an exact, case-sensitive comparison; a null value returns false.
    return hold.equals( value );
  }

  /**
   * Test whether  the value for the specified key can be got (get)
   * @param  key        Key of the value to be tested
   * @return        True if it can be got
   * @exception PermitException
   */
  public    synchronized boolean canGet( Passport passport, ProtValueKey key ) throws PermitException {
    return canDoOperation( passport, key, OP_get );
  }

  /**
   * Test whether  the value for the specified key can be set (set)
   * @param  key        Key of the value to be tested
   * @return        True if it can be set
   * @exception PermitException
   */
  public    synchronized boolean canSet( Passport passport, ProtValueKey key ) throws PermitException {
    return canDoOperation( passport, key, OP_set );
  }

  /**
   * Test whether  the value for the specified key can be got (check)
   * @param  key        Key of the value to be tested
   * @return        True if it can be got
   * @exception PermitException
   */
  public    synchronized boolean canCheck( Passport passport, ProtValueKey key ) throws PermitException {
    return canDoOperation( passport, key, OP_check );
  }

  /**
   * Insert or overwrite a (protected) value into the container
   * @param  key        Key used to reference the value
   * @param  value        Value to be inserted
   */
  // Int
  public synchronized void setInt( ProtValueKey key, int value ) {
    // These overloads skip both the type check and the permission check. A key of another type can
    // therefore store a value that the checked getter will not accept for it.
    values.put(key,new Integer(value));
  }

  public synchronized int getInt( ProtValueKey key ) throws NotFoundException {
    // A value stored under this key with a different wrapper type throws ClassCastException here.
    Integer value = (Integer)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.intValue();
  }

  // Short
  public synchronized void setShort( ProtValueKey key, short value ) {
    values.put(key,new Short(value));
  }

  public synchronized short getShort( ProtValueKey key ) throws NotFoundException {
    Short value = (Short)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.shortValue();
  }

  // Long
  public synchronized void setLong( ProtValueKey key, long value ) {
    values.put(key,new Long(value));
  }

  public synchronized long getLong( ProtValueKey key ) throws NotFoundException {
    Long value = (Long)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.longValue();
  }

  // Float
  public synchronized void setFloat( ProtValueKey key, float value ) {
    values.put(key,new Float(value));
  }

  public    synchronized float getFloat( ProtValueKey key ) throws NotFoundException {
    Float value = (Float)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.floatValue();
  }

  // Double
  public synchronized void setDouble( ProtValueKey key, double value ) {
    values.put(key,new Double(value));
  }

  public synchronized double getDouble( ProtValueKey key ) throws NotFoundException {
    Double value = (Double)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.doubleValue();
  }

  // Boolean
  public    synchronized void setBoolean( ProtValueKey key, boolean value ) {
    values.put(key,new Boolean(value));
  }

  public    synchronized boolean getBoolean( ProtValueKey key ) throws NotFoundException {
    Boolean value = (Boolean)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.booleanValue();
  }

  // Character
  public synchronized void setChar( ProtValueKey key, char value ) {
    values.put(key,new Character(value));
  }

  public    synchronized char getChar( ProtValueKey key ) throws NotFoundException {
    Character value = (Character)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.charValue();
  }

  // Byte
  public synchronized void setByte( ProtValueKey key, byte value ) {
    values.put(key,new Byte(value));
  }

  public    synchronized byte getByte( ProtValueKey key ) throws NotFoundException {
    Byte value = (Byte)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value.byteValue();
  }

  // String
  public    synchronized void setString( ProtValueKey key, String value ) {
    // As in the checked setter, a null string is stored as "".
    values.put(key,value==null?"":value);
  }

  public    synchronized String getString( ProtValueKey key ) throws NotFoundException {
    String value = (String)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value;
  }

  // Password
  public    synchronized void setPassword( ProtValueKey key, String value ) {
    values.put(key,value);
  }

  public    synchronized String getPassword( ProtValueKey key ) throws NotFoundException {
    String value = (String)values.get(key);
    if ( value == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return value;
  }

  /**
   * This checks the password without any passport or type check.
   */
  public    synchronized boolean checkPassword( ProtValueKey key, String value ) throws NotFoundException {
    String hold = (String)values.get(key);
    if ( hold == null )
      throw new NotFoundException("Value not found for key "+getName(key));
    return hold.equals( value );
  }

}
