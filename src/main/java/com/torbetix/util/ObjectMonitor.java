package com.torbetix.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class monitors objects as they are created and destroyed.
 */
public final class ObjectMonitor {

  public static String RCS_REVISION = "$Revision: 1.4 $";

  /**
   * A table of all objects.
   */
  private static Hashtable objects = new Hashtable();

  /**
   * Register an object with the monitor.
   * @param obj Object to register.
   */
  public synchronized static void register(Object obj) {
    // Keyed by the runtime class name, so subclasses are counted apart from their parents. A null
    // obj throws.
    String className = obj.getClass().getName();
    Instance instance;
    
    if (objects.containsKey(className)) {
      instance = (Instance)objects.get(className);
      instance.incrementInstances();
    } else {
      instance = new Instance();
      instance.incrementInstances();
      objects.put(className, instance);
    }
  }

  /**
   * Unregister an object with the monitor.
   * @param obj Object to unregister.
   */
  public synchronized static void unregister(Object obj) {
    String className = obj.getClass().getName();
    Instance instance;
    
    if (objects.containsKey(className)) {
      instance = (Instance)objects.get(className);
      instance.decrementInstances();
    } else {
      // An unregister call for a class never registered still creates an entry, which then shows a
      // negative remaining count.
      instance = new Instance();
      instance.decrementInstances();
      objects.put(className, instance);
    }
  }

  /**
   * Print a summary of objects registered including how many and of what type.
   * @param gc Passed on to Debug.printMemory().
   * @param mem Passed on to Debug.printMemory().
   */
  public static void printSummary(boolean gc, long mem) {
    // Not synchronized with register/unregister, so counts can change while the table is printed.
    Enumeration enumElement;
    Instance instance;
		String name;

    name = null;
    instance = null;

    // Print memory statistics
    Debug.printMemory(gc, mem);
    
    // Print header
    Debug.println("--------------------------------------------------------------------");
    Debug.println(" Object Class                     Just    Total   Total   Lingering ");
    Debug.println("                                  Freed   Alloc   Freed             ");
    Debug.println("--------------------------------------------------------------------");

    // Print details
    enumElement = objects.keys();
    while (enumElement.hasMoreElements()) {
    	name = (String)enumElement.nextElement();
    	instance = (Instance)objects.get(name);
	    
			// Get short class name
			int j = name.lastIndexOf(".");
			// Keeps the text after the last dot. For "a.b.Foo", j=3 and the result is "Foo".
			String shortName = name.substring(j+1, name.length());
			
			// Adjust class name (so its length = length of model)
			String model = "                               ";
			// Pads or cuts the name to the 31-character model so the columns line up.
			if (shortName.length() != model.length()) {
				if (shortName.length() > model.length()) {
					// Remove chars from name until == length model
					shortName = shortName.substring(0, model.length());
				} else {
					// Add spaces to name until == length model
					int k = shortName.length();
					shortName += model.substring(0,model.length()-k);
				}
			}
			
			// Adjust create, destroy and remaining (so lengths align)
			String model2 = "      ";
			String created = String.valueOf(instance.getInstancesCreated());
			String destroyed = String.valueOf(instance.getInstancesDestroyed());
			String remaining = String.valueOf(instance.getRemainingInstances());
			String justFreed = String.valueOf(instance.getJustFreed());
			
			// Numbers are padded to 6 characters. Longer numbers are left as they are and push the
			// later columns out of line.
			if (model2.length() > created.length()) 
				created = created + model2.substring(0,model2.length()-created.length());
			
			if (model2.length() > destroyed.length()) 
				destroyed = destroyed + 
						model2.substring(0,model2.length()-destroyed.length());
			
			if (model2.length() > remaining.length()) 
				remaining = remaining + 
						model2.substring(0,model2.length()-remaining.length());

			if (model2.length() > justFreed.length()) 
				justFreed = justFreed + 
						model2.substring(0,model2.length()-justFreed.length());
					
			Debug.println(" "+shortName+"  "+
	                			justFreed+"  "+
	                			created +"  "+
	                			destroyed+"  "+
	                			remaining); 
			// The "just freed" count starts again from the next summary.
			instance.resetJustFreed();
		}
    
    // Print footer
    Debug.println("--------------------------------------------------------------------");
  }

	/**
	 * An Instance keeps track of the number of total instances and the number
	 * of freed instances for a certain object type.
	 */
  private static final class Instance {
  
  	/**
  	 * Plain int counters. They are updated only inside the synchronized static methods of the
  	 * outer class.
  	 */
  	private int instancesCreated;
  	private int instancesDestroyed;
  	private int justFreed;

		/**
		 * Call to reset the just freed counter.
		 */
  	public void resetJustFreed() {
  		justFreed = 0;
  	}
  	
		/**
		 * Return just freed.
		 */
  	public int getJustFreed() {
  		return justFreed;
  	}
  	
  	public void incrementInstances() {
  		instancesCreated++;
  	}
  	
  	public void decrementInstances() {
  		instancesDestroyed++;
  		justFreed++;
  	}
  	
  	public int getInstancesCreated() {
  		return instancesCreated;
  	}
  	
  	public int getInstancesDestroyed() {
  		return instancesDestroyed;
  	}
  	
  	public int getRemainingInstances() {
  		return instancesCreated - instancesDestroyed;
  	}
  }
}
