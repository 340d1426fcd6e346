/*
 * Reads a file in the named charset, splits each line at its first "=" into key and value, and
 * prints the collected pairs to standard output in Properties file format.
 */
package com.torbetix.tools;

import com.torbetix.io.UtilReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropsConvert {

  public static void main(String[] args) {
    UtilReader reader = null;
    Properties props = new Properties();

    if ( (args == null) || (args.length < 2) || (args.length > 2) ) {
      System.err.println("ARGS: < file> <encoding>");
      return;
    }

    try {
      String line;
      reader = new UtilReader( new InputStreamReader( new FileInputStream(args[0]), args[1]) );
      while ( (line = reader.readLine()) != null ) {
        String key, val;
        // Only the first "=" splits, so "a=b=c" gives key "a" and value "b=c".
        int loc = line.indexOf("=");
        if (loc != -1) {
          key = line.substring(0, loc);
          val = line.substring(loc + 1);
        } else {
          key = line;
          val = "";
        }
        // A repeated key replaces the value from its earlier line.
        props.put(key, val);
      }

      props.save(System.out, "Converted using PropsConvert");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
