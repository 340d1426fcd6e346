package com.torbetix.protocols;

import com.torbetix.util.Debug;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/***
<code>TimedSocketConnect</code> attempts to connect a socket to a remote
server, within the given timeout. The code uses a separate thread for the
connection attempt.

***/

public class TimedSocketConnect extends Thread
{
   static public String RCS_REVISION = "$Revision: 1.1 $";

   public static final short SOCKTYPE_Normal = 0;
   public static final short SOCKTYPE_SSL = 1;

   /**
    * Shared by all callers; setPollTime keeps it at 50 ms or more.
    */
   private static long POLL_DELAY = 100; // in millisecs
   /**
    * A value of 0 means connectSocket connects on the calling thread with no timeout.
    */
   private static long DEFAULT_TIMEOUT = 30000; // in millisecs

   private short type = SOCKTYPE_Normal;
   private int port = -1;
   private String host;
   private Thread spawner;
   /**
    * Written by the connect thread and polled by the caller, hence volatile.
    */
   private volatile Socket sock;
   private volatile Exception exception;

   private TimedSocketConnect(Thread spawner) {
      super();
      this.spawner = spawner;
   }

   /***
     Sets the type of connection you wish to perform
     @param type must be from 0 - 1
   ***/
   public void setType(short type) {
      this.type = type;
   }

   /***
     Sets the port on which to connect
     @param port  must that of a valid port
   ***/
   public void setPort(int port) {
      this.port = port;
   }

   /***
     Sets the host name/address of the server
     @param host hostname (DNS) or dotted address can be passed
   ***/
   public void setHost(String host) {
      this.host = host;
   }

   /***
     Returns the Socket that was created
     @return Socket as created on the host/port etc.
   ***/
   public Socket getSocket() {
      return(sock);
   }
      
   /***
     Returns the Exception that was raised during connection
     @return Exception resulting from connect attempt
   ***/
   public Exception getException() {
      return(exception);
   }

   /***
     The thread to naturally connect with the server.
   ***/
   public void run() {
     try
     {
		// Exactly one of sock or exception ends up set, unless the thread is still blocked when
		// the caller gives up.
		sock = doConnection(type, host, port);
     }
     catch (Exception e)
     {
		exception = e;
		Debug.println("TimedSocketConnect: exception: " +
			 			  e.getClass().getName() + ": "+ e.getMessage() +
		                  " spawned from: " + spawner.getName());
     }
   }
  
   /***
     The actual work horse of the class - does the connect
     @param type  the type of socket to connect (currently 0-1)
     @param host  the target host
     @param port  the target port
     @return Socket created
   ***/
   private static Socket doConnection(short type, String host, int port)
                     throws Exception
   {
      Socket tmpSock = null;

      switch (type)
      {
         case TimedSocketConnect.SOCKTYPE_Normal:
            tmpSock = new Socket(host, port);
            break;

		case TimedSocketConnect.SOCKTYPE_SSL:
			tmpSock = createSSLSocket(host, port);
			break;

         default:
            throw new ProtocolIOException("Unknown connection type");
      }
      return(tmpSock);
   }

   /***
     The default timeout when the timeout < 0 is passed in the
     connectSocket methods
     @param millis  number of milliseconds to wait. If set to 0 then
                    there is no timeout, ever!
   ***/
   public static void setDefaultTimeout(long millis)
   {
      // Negative values are clamped to 0, which disables the timeout thread entirely.
      if (millis < 0)
      {
         millis = 0;
      }
      DEFAULT_TIMEOUT = millis;
   }

   /***
     This determines the time between repeate checks on the return position
     of the connection thread (at least 50 millisecs).
   ***/
   public static void setPollTime(long millis)
   {
      if (millis < 50)
      {
         millis = 50;
      }
      POLL_DELAY = millis;
   }

   /***
     The main access method to this class. It attempts to connect to the
     given host/port within DEFAULT_TIMEOUT millisecs.
     @param type  the type of socket to connect (currently 0-1)
     @param host  the target host
     @param port  the target port
     @return Socket created
   ***/
   public static Socket connectSocket(short type, String host, int port)
                     throws IOException
   {
      // A timeout of -1 selects DEFAULT_TIMEOUT.
      return(TimedSocketConnect.connectSocket(type, host, port, -1));
   }

   /***
     The main access method to this class. It attempts to connect to the
     given host/port within the specifed millisecs.
     @param type     the type of socket to connect (currently 0-1)
     @param host     the target host
     @param port     the target port
     @param timeout  timeout value when waiting for connection
     @return Socket created
   ***/
   public static Socket connectSocket(short type, String host,
                                      int port, long timeout)
                                      throws IOException
   {
      Socket sock = null;
      TimedSocketConnect tmpObject = null;
 
      try
	  {
		 long targetTime = 0;

		 // Any negative timeout means the default; 0 means connect directly with no timeout.
		 if (timeout < 0)
		 {
		    timeout = DEFAULT_TIMEOUT;
		 }
		 
		 if (timeout > 0)
		 {
		    tmpObject = new TimedSocketConnect(Thread.currentThread());
		    tmpObject.setType(type);
		    tmpObject.setHost(host);
		    tmpObject.setPort(port);
		    // For example, a timeout of 30000 started at t sets the deadline to t + 30000; the
		    // loop stops once the socket appears, the connect thread reports an exception, or the
		    // deadline passes. Checks happen every POLL_DELAY, so a timeout can overrun by up to
		    // one poll period.
		    targetTime = timeout + System.currentTimeMillis();
		    // Get the connection via this thread
		    tmpObject.start();
		    // now we have to wait for the sock to appear
		    while ((sock = tmpObject.getSocket()) == null &&
		           (targetTime == 0 || System.currentTimeMillis() < targetTime))
		    {
		       Exception ex;
		       // An exception from the connect thread is rethrown here and then wrapped unless it
		       // is already an IOException.
		       if ((ex = tmpObject.getException()) != null)
		       {
		          // rethrow the exception
		          throw(ex);
		       }
		       // else continue polling
		       Thread.sleep(TimedSocketConnect.POLL_DELAY);
		    }
		    // if we didn't get a connection
		    if (sock == null)
		    {
		       // On timeout the connect thread is only interrupted in finally; a socket it opens
		       // later is never returned or closed here.
		       throw(new ProtocolIOException("Timed socket connection " +
		                   "failure - took more than " + timeout + "ms" ));
		    }
		 }
		 else
		 {
		    // With no timeout the connect runs on the caller's thread and can block indefinitely.
		    sock = TimedSocketConnect.doConnection(type, host, port);
		 }
	  }
      catch(InterruptedException e)
	  {
		 throw(new ProtocolIOException(e,
		                "Connection poll wait was interrupted"));
	  }
      catch(IOException e)
	  {
		 // IOExceptions, including ProtocolIOException, pass through unchanged so callers see the
		 // original type.
		 throw(e);  // rethrow
	  }
      catch(Exception e)
	  {
         throw(new ProtocolIOException(e, "Timed socket connect failure"));
	  }
      finally
	  {
		 if (tmpObject != null)
		 {
            // Runs on every exit path, including success, where the thread has already finished.
            tmpObject.interrupt();  // interrupt the thread if it's still there.
		 }
      }
      return(sock);
   }

   private static Socket createSSLSocket(String host, int port) 
         throws Exception
   {
      Object s = null;
      Class c; 
      Method m;
      Object sFactory = null;

      try {
         // The factory is reached by reflection, so nothing here depends at compile time on the
         // SSL classes.
         c = Class.forName("javax.net.ssl.SSLSocketFactory");
         m = c.getMethod("getDefault");
         sFactory = m.invoke(null);
   
         if (sFactory == null) {
            throw new ProtocolIOException("Couldn't obtain SSLSocketFactory");
         }

         // Looked up on the public factory type: the JDK's own factory class is not exported.
         m = c.getMethod("createSocket", 
                         new Class[] { String.class, Integer.TYPE });
         s = m.invoke(sFactory, new Object[] { host, new Integer(port) });

         // Have the handshake check that the server certificate matches the host name.
         Class sc = Class.forName("javax.net.ssl.SSLSocket");
         Class pc = Class.forName("javax.net.ssl.SSLParameters");
         Object params = sc.getMethod("getSSLParameters").invoke(s);
         pc.getMethod("setEndpointIdentificationAlgorithm", new Class[] { String.class })
           .invoke(params, new Object[] { "HTTPS" });
         sc.getMethod("setSSLParameters", new Class[] { pc })
           .invoke(s, new Object[] { params });
      } catch (ProtocolIOException e) {
         throw e;
      } catch (InvocationTargetException e) {
         // Unwraps the real cause of a failed reflective call, such as an IOException from
         // createSocket, so connectSocket can rethrow it unchanged.
         throw (Exception) (e.getTargetException());
      } catch (Exception e) {
         throw new ProtocolIOException(e,
               "Error creating socket using JSSE - is it installed?");
      }
      return (Socket) s;
      
   } // end createSSLSocket
   
} // end TimedSocketConnect
