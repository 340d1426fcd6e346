package com.torbetix.util.permit;

/**
 * This class provides the ability to control access to protected
 * values. Instances of this class are created via a Passport instance.
 * A Passport for a particular Id (e.g. a User Id) gives a limited
 * number of permits to access to specific protected values.
 *
 */
public   abstract  class  Permit {
  /**
   * Until init runs, getId throws; passportId is accepted by init but not stored here.
   */
  private       Object    id;
  private       boolean   isInit  = false;

  /**
   * Initialise the permit
   * @param passportId  Id of the passport giving this permit
   * @param id          Id for this permit
   * @return            This permit
   */
  public Permit init ( Object passportId, Object id ) throws PermitException {
    this.id       = id;
    isInit        = true;
    return this;
  }

  /**
   * Throws until init has been called, so a permit is never matched on an unset id.
   */
  public Object getId() throws PermitException {
    if ( !isInit )
      throw new PermitException( "Permit has not been initialised" );
    return id;
  }

  /**
   * Tell whether this permit allows an operation on the item of a given key
   * @param  key        Key of the item
   * @param  operation  Operation to be done
   * @return            True if the operation is allowed
   */
  public abstract boolean isPermitted( ProtValueKey key, int operation ) throws PermitException;  
  
  /**
   * Subclass of a permit used for managing lists of permits
   *
   */
  public static class List extends com.torbetix.util.List {

    /**
     * Create an empty list
     */
    public List() {
    }

    /**
     * Initialise a (sub)list from a number of individual Permits
     * @param  permits List of permits
     */
    public List( Permit[] permits ) {
      // A null array gives an empty list.
      if ( permits != null )
        for ( int i=0; i<permits.length; i++ )
          append( permits[i] );
    }
    /**
     * Prepend a new permit to the list
     * @param permit Permit to be added to the front of the list
     */
    public  void           prepend       ( Permit permit ) {
        super.prependItem( permit );
    }
    /**
     * Append a new permit to the list
     * @param permit Permit to be added to the end of the list
     */
    public  void           append       ( Permit permit ) {
        super.appendItem( permit );
    }

    /**
     * Return the next element in the list
     * @param  iterator Iterator identifying the position in the list
     * @return          The permit at that point, incrementing the list
     */
    public  Permit         next          ( Permit.Iterator iterator ) {
      // Returns null at the end of the list; Passport.getPermit relies on this to stop its search.
      return (Permit)nextItem( iterator );
    }

    /**
     * Return the first element in the list
     * @return  The permit at that point
     */
    public  Permit         first         () {
        return (Permit)firstItem();
    }

    /**
     * Return the last element in the list
     * @return  The permit at that point
     */
    public  Permit         last         () {
        return (Permit)lastItem();
    }

    /**
     * Return the element at position position in the list
     * @param  position  The position of the required permit
     * @return           The permit at that point or null if invalid position
     */
    public  Permit         at            ( int position ) {
        return (Permit)itemAt( position );
    }

    /**
     * Remove the specified permit from the list
     * @param  permit       The permit to be removed
     * @return              True of the permit was removed, false otherwise
     */
    public  boolean        remove            ( Permit permit ) {
        return removeItem( permit );
    }

    /**
     * Remove the first permit in the list
     * @return              The permit removed
     */
    public  Permit         removeFirst       () {
        return (Permit)removeFirstItem();
    }

    /**
     * Remove the last permit in the list
     * @return              The permit removed
     */
    public  Permit         removeLast        () {
      return (Permit)removeLastItem();
    }

    /**
     * Test whether a given permit exists
     * @param  permit Permit to be tested for
     * @return            True if it is in the list, false otherwise
     */
    public  boolean  contains    ( Permit  permit ) {
      return containsItem( permit );
    }

    /**
     * Get an iterator for this object
     * @return iterator instance to be used to navigate the opaque object using next
     */
    public  Permit.Iterator  getIterator() {
      // Each call returns an independent position, so several scans can run at once.
      return  new Permit.Iterator();
    }

    /**
     * Restart the iterator
     * @param iterator instance to be restarted
     */
    public  void           restart       ( Permit.Iterator iterator ) {
        iterator.restart();
    }
  }

  /**
   * Iterator class
   *
   */
  public static class Iterator extends com.torbetix.util.List.Iterator {
  }

}
