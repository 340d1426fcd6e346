package com.torbetix.util.permit;

/**
 * Keys to use to access protected values
 *
 */
public class  ProtValueKey extends ProtKey {
  /**
   * CVS revision string
   */
  public  static String RCS_REVISION  = "$Revision: 1.5 $";

  // Types
  /**
   * Type ID for short
   */
  public static final int     TYPE_short    = 0;
  /**
   * Type ID for int
   */
  public static final int     TYPE_int      = 1;
  /**
   * Type ID for long
   */
  public static final int     TYPE_long     = 2;
  /**
   * Type ID for float
   */
  public static final int     TYPE_float    = 3;
  /**
   * Type ID for double
   */
  public static final int     TYPE_double   = 4;
  /**
   * Type ID for boolean
   */
  public static final int     TYPE_boolean  = 5;
  /**
   * Type ID for char
   */
  public static final int     TYPE_char     = 6;
  /**
   * Type ID for byte
   */
  public static final int     TYPE_byte     = 7;
  /**
   * Type ID for String
   */
  public static final int     TYPE_string   = 8;
  /**
   * Type ID for Password
   */
  public static final int     TYPE_password = 9;

  /**
   * The order must match the TYPE_ constants, because getTypeName indexes this array by type id.
   */
  public static final String[] typeStrings  = {
                                                "short",
                                                "integer",
                                                "long",
                                                "float",
                                                "double",
                                                "boolean",
                                                "character",
                                                "byte",
                                                "string",
                                                "password"
                                              };

  /**
   * Type of this key
   */
  int type;

  /**
   * Construct the key
   * @param  index Index for this key
   * @param  type  Type for this key
   */
  public ProtValueKey( int index, int type ) {
    // The index is held by ProtKey; ProtectedValues uses it in error messages.
    super( index );
    // The type is not checked here; only values 0 to 9 have names in typeStrings.
    this.type = type;
  }

  /**
   * Return the type of this key
   * @return  The type of this key
   */
  public  int   getType() {
    return type;
  }

  /**
   * A type outside 0 to 9 throws ArrayIndexOutOfBoundsException.
   */
  static public String getTypeName( int type ) {
    return typeStrings[ type ];
  }

}
