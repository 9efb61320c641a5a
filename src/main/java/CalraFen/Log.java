/*
 * Prints messages to standard output; DEBUG-level messages appear only after setDebug(true), while
 * EVENT messages and exceptions always print.
 */
package CalraFen;

public final class Log
{
  public final static int DEBUG = 1;

  public final static int EVENT = 2;

  private static boolean  debug_;


  private Log()
  {
    // disallow
  }

  public static void log( String str, int level )
  {
    if( ( level == DEBUG ) && !debug_ )
    {
      return;
    }

    System.out.println( str );
  }

  public static void log( Exception e )
  {
    System.out.println( e );
  }

  public static void setDebug( boolean debug )
  {
    debug_ = debug;
  }
}
