/*
 * Opens a TCP socket to a host and port and wraps it in a line reader and a writer; subclasses
 * speak line-based protocols through send and readLine, and disconnect closes the socket.
 */
package CalraFen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This is the parent class for all clients.
 *
 */
public class Client 
{
  protected Socket         sock_;

  protected PrintWriter    out_;

  protected BufferedReader in_;

  public Client( String host, int port )
    throws UnknownHostException,
           IOException 
  {
    sock_ = new Socket( host, port );
    
    in_ = new BufferedReader( new InputStreamReader( sock_.getInputStream() ));
    // The writer does not flush by itself; send relies on checkError, which flushes, to push each
    // line out.
    out_ = new PrintWriter( sock_.getOutputStream() );
  }

  protected void finalize()
  {
    disconnect();
  }

  public void disconnect()
  {
    if( sock_ != null )
    {
      try 
      {
        sock_.close(); 
      } 
      catch( IOException ex )
      {
        // this is fine; connection gone
      }
      
      // Nulling the socket makes repeated disconnect calls, including the one from finalize, do
      // nothing.
      sock_ = null;
    }
  }

  public void send( String str )
    throws IOException
  {
    Log.log( str, Log.DEBUG );

    // Lines end in CR LF, as mail protocols require.
    out_.print( str + "\r\n" );
    
    if( out_.checkError() )
    {
      throw new IOException( "send" );
    }
  }

  public String readLine()
    throws IOException
  {
    String retStr = in_.readLine();

    if( retStr == null )
    {
      // End of stream means the server closed the connection, so it is reported as an IOException.
      throw new IOException();
    }

    return retStr;
  }
  
}
