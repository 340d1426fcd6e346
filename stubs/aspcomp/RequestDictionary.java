/*
 * Stand-in for the IIS/ASP intrinsic objects (package aspcomp): a request
 * collection such as QueryString or ServerVariables.
 */
package aspcomp;

import java.util.Hashtable;

public class RequestDictionary
{
    private Hashtable values = new Hashtable();

    /** Host side: sets an entry of the collection. */
    public void put(String name, String value)
    {
        values.put(name, value);
    }

    /** The entry's value, or null when the collection holds no such entry. */
    public String getString(String name)
    {
        return (String) values.get(name);
    }
}
