/*
 * Loads one properties file into a static table and exposes each setting through a typed getter
 * with a built-in default. init must run first; until then every getter hits a null table.
 * Numbered settings such as DEST_ADDR_n are read one index at a time by callers, which stop at the
 * first empty result.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility class for accessing parameter file.
 */
public class Prop
{
  /**
   * Set only by init and shared by every getter.
   */
  private static Properties prop_;
    

  /**
   * Open property file for access.
   *
   * @param propFile    Name of property file.
   *
   * @exception IOException
   */
  public static void init( String propFile )
    throws IOException
  {
    prop_ = new Properties();

    FileInputStream fstr = new FileInputStream( propFile );

    prop_.load( fstr );

    fstr.close();
  }

  /**
   * @param arg  Destination # to return. First destination starts with 1.
   *
   * @return Destination email address
   */
  public static String getDestAddr( int arg )
  {
    // The containsKey check makes a missing key return empty, the same as a key with an empty
    // value, so either one ends the caller's numbered loop.
    if( !prop_.containsKey( "DEST_ADDR_" + arg ))
    {
      return "";
    }

    return prop_.getProperty( "DEST_ADDR_" + arg, "" );
  }

  /**
   * @return SOCKS proxy host, or empty if none.
   */
  public static String getSOCKSHost()
  {
    return prop_.getProperty( "SOCKS_HOST", "" );
  }

  /**
   * @return SOCKS proxy port.
   */
  public static int getSOCKSPort()
  {
    try
    {
      // A missing or non-numeric SOCKS_PORT yields 1080.
      return Integer.parseInt( prop_.getProperty( "SOCKS_PORT", "1080" ));
    }
    catch( NumberFormatException e )
    {
      return 1080;
    }
  }

  /**
   * @return POP3 host address.
   */
  public static String getPOP3Host()
  {
    return prop_.getProperty( "POP3_HOST", "" );
  }

  /**
   * @return SMTP host address.
   */
  public static String getSMTPHost()
  {
    return prop_.getProperty( "SMTP_HOST", "" );
  }

  /**
   * @return POP3 username.
   */
  public static String getPOP3User()
  {
    return prop_.getProperty( "POP3_USER", "" );
  }

  /**
   * @return POP3 password.
   */
  public static String getPOP3Password()
  {
    return prop_.getProperty( "POP3_PASSWORD", "" );
  }

  /**
   * @return True if short messages are to be sent.
   */
  public static boolean sendShort()
  {
    // Flags are true only for the exact value T; t, true or Y all count as false.
    if( prop_.getProperty( "SEND_SHORT", "F" ).equals( "T" ))
    {
      return true;
    }

    return false;
  }

  /**
   * @return True if message should be left on POP3 server.
   */
  public static boolean leaveMessageOnServer()
  {
    // Unlike the other flags this one defaults to true when the key is absent.
    if( prop_.getProperty( "LEAVE_MSG_ON_SERVER", "T" ).equals( "T" ))
    {
      return true;
    }

    return false;
  }

  /**
   * @param arg  Destination # to return. First destination starts with 1.
   *
   * @return True if destination should receive short messages.
   */
  public static boolean optimizeForSize( int arg )
  {
    // Index n pairs with DEST_ADDR_n; e.g. DEST_ADDR_OPTIMIZE_SIZE_2=T makes the second
    // destination get a short body.
    if( prop_.getProperty( "DEST_ADDR_OPTIMIZE_SIZE_" + arg, "F" ).equals( "T" ))
    {
      return true;
    }

    return false;
  }

  /**
   * @param arg  From sender filter # to return. First sender starts with 1.
   *
   * @return Sender address to filter out, or empty if none.
   */
  public static String getFilterFrom( int arg )
  {
    if( !prop_.containsKey( "FILTER_FROM_" + arg ))
    {
      return "";
    }

    return prop_.getProperty( "FILTER_FROM_" + arg, "" );
  }

  /**
   * @param arg  From reply-to filter # to return. First filter starts with 1.
   *
   * @return Reply-to address to filter out, or empty if none.
   */
  public static String getFilterReplyTo( int arg )
  {
    if( !prop_.containsKey( "FILTER_REPLY_TO_" + arg ))
    {
      return "";
    }

    return prop_.getProperty( "FILTER_REPLY_TO_" + arg, "" );
  }

  /**
   * @return How often to fork mail, in minutes.
   */
  public static int getFrequencyMinutes()
  {
    try
    {
      // A missing or unparsable FREQ_MIN falls back to 10; the value is not range-checked, so 0 or
      // a negative number is returned as is.
      return Integer.parseInt( prop_.getProperty( "FREQ_MIN", "10" ));
    }
    catch( NumberFormatException e )
    {
      return 10;
    }
  }

  /**
   * @return number of bytes in short message
   */
  public static int getShortBodySize()
  {
    try
    {
      // Falls back to 200 when SHORT_BODY_SIZE is missing or not a number; the result is the
      // length handed to MailMessage.getShortBody.
      return Integer.parseInt( prop_.getProperty( "SHORT_BODY_SIZE", "200" ));
    }
    catch( NumberFormatException e )
    {
      return 200;
    }
  }

  /**
   * @return True if APOP should be used instead of clear text passwords.
   */
  public static boolean useAPOP()
  {
    if( prop_.getProperty( "APOP", "F" ).equals( "T" ))
    {
      return true;
    }

    return false;
  }
}
