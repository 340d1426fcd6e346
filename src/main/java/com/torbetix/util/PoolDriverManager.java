package com.torbetix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class to manage driver connects - a wrapper for DriverManager.getConnection().
 */
public class PoolDriverManager
{
   public static String RCS_REVISION = "$Revision: 1.5 $";

   /**
    * Synchronized on the class, so every connection opened through this class is made one at a
    * time, including calls from instances.
    */
   public static synchronized Connection getConnection(String url, Properties info)
      throws SQLException
   {
      Debug.println("getConnection for URL " + url);
      return DriverManager.getConnection(url, info);
   }

   private String     url;
   private Properties info;

   /**
    * Non-static connector so it can be set up with the url and
    * the other properties.
    *
    * @param url     URL of the database (can include name & password)
    * @param info    Properties to specify name/password
    */
   public PoolDriverManager(String url, Properties info)
   {
      this.url = url;
      this.info = info;
   }

   /**
    * Similar to above, but specifies name and password as separate strings.
    * Full url including name/password should not be specified if this is used.
    *
    * @param url        URL of the database
    * @param name       name (if null, not set in Properties)
    * @param password   password (if null, not set in Properties)
    */
   public PoolDriverManager(String url, String name, String password)
   {
      // Only non-null credentials go in, so a driver sees no "user" or "password" key at all
      // rather than a null value.
      Properties info = new Properties();
      if (name != null)
         info.put("user", name);
      if (password != null)
         info.put("password", password);
      this.url = url;
      this.info = info;
   }

   /**
    * Similar to above, but specifies name and password in the url
    * (and so the url cannot be null).
    *
    * @param url     full URL used (must contain user/password if needed)
    */
   public PoolDriverManager(String url)
   {
      this.url = url;
      // An empty Properties object instead of null, so the static getConnection always gets a
      // Properties object from this constructor.
      this.info = new Properties();
   }

   /**
    * Get a connection using the previously specified url, etc.
    */
   public Connection getConnection()
      throws SQLException
   {
      // Uses the same Properties object on each call, so later changes to a caller-held info
      // object show up in later connections.
      return getConnection(url, info);
   }
}
