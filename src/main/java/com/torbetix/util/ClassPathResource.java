package com.torbetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the <code>ResourceInfo</code> interface that should be used to handle resources
 * derived from the class path.
 */
public class ClassPathResource extends ResourceInfo {
  private ResourceInfo resource;
  private String resourceName;

  private ResourceInfo[] candidates;
  /**
   * Create a new resource given only a resource name.  It must be fully qualified.
   *
   * @param resourceName the "fully qualified" name of the resource.
   */
  public ClassPathResource(String resourceName) {
    // Each class path entry is tried in order; the first entry in which a candidate resource
    // exists wins.
    String classPath = System.getProperty("java.class.path");
    int curpos = 0;
    int nextpos;
    
    // With no class path or no name, nothing is loaded: candidates and resourceName stay null, so
    // exists() is false and findMatchingResources returns an empty list.
    if (classPath != null && classPath.length() > 0 && resourceName != null && resourceName.length() > 0) {
      loadCandidates(resourceName);

      do {
        // Entries are split on the platform separator; for "a:b:c", curpos moves 0, 2, 4 and the
        // final "c" goes to the else branch.
        if ((nextpos = classPath.indexOf(File.pathSeparator,curpos)) != -1) {
          // checkAndUse always returns false, so this break never fires; the loop ends through the
          // resource == null test instead.
          if (checkAndUse(new File(classPath.substring(curpos,nextpos)))) break;
        } else {
          // A trailing separator leaves curpos at the string length, so an empty last entry is
          // skipped.
          if (curpos < classPath.length()) checkAndUse(new File(classPath.substring(curpos)));
          break;
        }
        
        curpos = nextpos + File.pathSeparator.length();
      } while (resource == null);
      
      // Set only after the search, so findMatchingResources on an instance built with no class
      // path does nothing.
      this.resourceName = resourceName;
    }
  }
  
  /**
   * Given a candidate containing resource, let the underlying candidates check it; the first
   * candidate that accepts it and exists becomes the used resource.
   *
   * @param candidate the candidate containing resource that all underlying objects should
   * check and use if it is acceptable.
   * @return always <code>false</code>; use <code>exists()</code> to find out whether a
   * resource was found.
   */
  public boolean checkAndUse(File candidate) {
    // resp is never changed; callers must check exists() to learn whether a resource was chosen.
    boolean resp = false;
    
    // Be negative at start
    if (candidate != null) {
      // Initialise current resource
      resource = null;
      
      if (candidate.exists() && candidate.canRead()) {
        // Candidate order gives precedence: an archive match is taken before a plain file match.
        for (int i=0;i < candidates.length;i++) {
          if (candidates[i].checkAndUse(candidate)) {
            if (candidates[i].exists()) {
              resource = candidates[i];
              break;
            }
          }
        }
      }
    }
    return resp;
  }
  
  /**
   * Each candidate adds its own matches to the shared list; nothing here removes duplicates.
   */
  private void doCandidateMatching(ResourceInfo.List list,File candidate) {
    for (int i=0;i < candidates.length;i++) {
      candidates[i].findMatchingResources(candidate,list);
    }
  }

  /**
   * Implementing classes should return a list of resources that match this named object, a candidate
   * containing resource can be supplied to limit the scope of the search space.
   *
   * @param candidate the candidate containing resource to search for resources, if <code>null</code>
   * then all reachable resources are searched.
   * @param list the resource list to be populated with any matching resources, if this value is
   * <code>null</code> then a new resource list is created and returned.
   * @return A list containing any matches that were found or which were already in the list and which
   * still match!
   */
  public ResourceInfo.List findMatchingResources(File candidate,ResourceInfo.List list) {
    // Unlike the constructor, this scans every class path entry and does not stop at the first
    // match.
    if (list == null) list = new ResourceInfo.List();

    if (resourceName != null && resourceName.length() > 0) {
      if (candidate != null) {
        doCandidateMatching(list,candidate);
      } else {
        String classPath = System.getProperty("java.class.path");
        int curpos = 0;
        int nextpos;
        
        if (classPath != null && classPath.length() > 0) {
          do {
            // Same splitting as the constructor: an empty trailing entry after a final separator
            // is skipped.
            if ((nextpos = classPath.indexOf(File.pathSeparator,curpos)) != -1) {
              doCandidateMatching(list,new File(classPath.substring(curpos,nextpos)));
            } else {
              if (curpos < classPath.length()) doCandidateMatching(list,new File(classPath.substring(curpos)));
              break;
            }
            
            curpos = nextpos + File.pathSeparator.length();
          } while (true);
        }
      }
    }

    return list;
  }

  private void loadCandidates(String resName) {
    // Order matters: checkAndUse takes the first candidate that accepts and exists, so ZipResource
    // wins over FileResource.
    candidates = new ResourceInfo[2];
    
    candidates[0] = new ZipResource(resName);
    candidates[1] = new FileResource(resName);
  }

  /**
   * Does this resource exist?  It may be reachable, writeable etc.
   *
   * @return true if the resource exists, false otherwise
   */
  public boolean exists() {
    // Checked again on every call, so a resource removed after construction reports as absent.
    return ((resource != null) && (resource.exists()));
  }
  
  /**
   * Get an <code>InputStream</code> representing the access to the reading part of the resource.
   *
   * @return an open <code>InputStream</code> to the encapsulated resource, <code>null</code> if
   * the resource does not exist.
   * @throws <code>IOException</code> if the resource is not open for read access.
   * @see ResourceInfo#exists()
   */
  public InputStream getInputStream() throws IOException {
    if (exists()) return resource.getInputStream();
    
    return null;
  }
  
  /**
   * Get the "fully qualified" name of this resource.
   *
   * @return the "fully qualified" name of this resource.
   */
  public String getName() {
    if (exists()) return resource.getName();
    
    return null;
  }
  
  /**
   * Get the root name of this resource, it will always be a directory name.
   *
   * @return the root name of this resource.
   */
  public String getLeaf() {
    if (exists()) return resource.getLeaf();
    
    return null;
  }
  
  /**
   * Get the resource access point, this is the filesystem/zip file/whatever that gives access
   * to the resource name given (and relative to the resource name we are freshly initialised 
   * with).
   *
   * @return the access point to the resource, this will be a filesystem candidate containing resource.
   */
  public File getBase() {
    if (exists()) return resource.getBase();
    
    return null;
  }
  
  /**
   * Get a new instance of this implementation of <code>ResourceInfo</code>.
   *
   * @param name the fully qualified name of the resource the new instance should be initialised with.
   * @return the newly allocated and initiased resource.
   */
  public ResourceInfo getNewInstance(String name) {
    return new ClassPathResource(name);
  }

  /**
   * Get an <code>OutputStream</code> to the encapsulated resource.
   *
   * @return an <code>OutputStream</code> to the underlying resource, <code>null</code> if
   * the resource does not exist.
   */
  public OutputStream getOutputStream() throws IOException {
    if (exists()) return resource.getOutputStream();
    return null;
  }
  
  /**
   * Is this resource update-able?  The resource must be writeable and we must have write access to
   * it, it must also have update support in the underlying class.
   *
   * @return true if the resoure is writeable, false otherwise.
   */
  public boolean isUpdateable() {
    if (exists()) return resource.canModify();
    return false;
  }

  /**
   * Get the modification time of this resource, the number of milliseconds since the epoch which this
   * resource was last updated.
   *
   * @return the number of milliseconds since the epoch which this resource was last updated.
   */
  public long getModificationTime() {
    // Zero stands for both "absent" and "epoch"; use exists() to tell them apart.
    return (exists() ? resource.getModificationTime() : 0);
  }

  /**
   * Get the length in bytes of this resource.
   *
   * @return the length in bytes of this resource, or zero if the resource does not exist.
   */
  public long getLength() {
    return (exists() ? resource.getLength() : 0);
  }
}
