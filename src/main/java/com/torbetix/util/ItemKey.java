package com.torbetix.util;

/**
 * A parent class for a database key or foreign key.
 *
 *@version    $Revision: 1.5 $
 */
public abstract class ItemKey {
    /**
     * Stores the CVS Revision number assigned to each delivered file.
     */
    public static String RCS_REVISION = "$Revision: 1.5 $";

    /**
     *  short int type.
     */
    public final static int TYPE_short = 1;

    /**
     *  int type.
     */
    public final static int TYPE_int = 2;

    /**
     *  long type.
     */
    public final static int TYPE_long = 3;

    /**
     *  float type.
     */
    public final static int TYPE_float = 4;

    /**
     *  double type.
     */
    public final static int TYPE_double = 5;

    /**
     *  boolean
     */
    public final static int TYPE_boolean = 6;

    /**
     *  char
     */
    public final static int TYPE_char = 7;

    /**
     *  byte
     */
    public final static int TYPE_byte = 8;

    /**
     *  string
     */
    public final static int TYPE_string = 9;

    /**
     *  for passwords .. a string, but treat it different when mucking with it.
     */
    public final static int TYPE_pw = 10;

    /**
     *  Key Value.
     */
    int value;

    /**
     *  Type of the key's value.
     */
    int type;



    /**
     *  Sets the value and type attribute of the ItemKey object
     *
     *@param  aValue  The key value
     *@param  aType   The type of the key's value
     */
    public ItemKey(int aValue, int aType) {
	// The value is always an int whatever the type code says; the type only records how the key is
	// meant to be treated.
	value = aValue;
	// Expected to be one of the TYPE_ constants, from 1 to 10; the constructor does not check it.
	type = aType;
    }


    /**
     *  Gets the value attribute of the ItemKey object
     *
     *@return    The value value
     */
    public int getValue() {
	return value;
    }


    /**
     * Returns the type of the key's value.
     *
     *@return    The type, one of the TYPE_* values.
     */
    public int getType() {
	return type;
    }
}
