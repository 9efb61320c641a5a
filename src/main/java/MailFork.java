/*
 * Polls a POP3 mailbox on a fixed interval and relays each new, unfiltered message to every
 * configured destination over SMTP. main reads its settings through Prop, then loops forever: it
 * fetches the mailbox and skips messages whose sender or reply-to is filtered, or whose copy
 * already sits in the old or new directory. It sends the rest through fork, then empties the old
 * directory and moves every fetched message into it. The old and new directories, relative to the
 * working directory, are the only state carried from one cycle to the next.
 */
import CalraFen.Log;
import CalraFen.MailMessage;
import CalraFen.Pop3Client;
import CalraFen.SMTPClient;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class MailFork
{
  private final static String  old_ = "old";
  private final static String  new_ = "new";



  public static void main( String [] argv )
  {
    System.out.println( "MailFork Version 1.0 (Build 19970606)" );
    System.out.println( "(C) Copyright 1997, Sample Vendor Inc. (www.vendor.example)" );

    String propFile = "mailfork.prp";

    int arg = 0;

    while( arg < argv.length )
    {
      if( argv[ arg ].equals( "+d" ))
      {
        Log.setDebug( true );
      }
      else if( argv[ arg ].startsWith( "f=" ))
      {
        // f=relay.prp selects relay.prp; a bare f= leaves an empty name, which makes Prop.init
        // fail and the program stop.
        propFile = argv[ arg ].substring( 2 );
      }
      else
      {
        usage();
        return;
      }

      arg++;
    }

    try
    {
      Log.log( "Using property file: " + propFile, Log.EVENT );

      // Prop.init must succeed before any Prop getter is called; a missing or unreadable file is
      // logged and ends the program.
      Prop.init( propFile );
    }
    catch( IOException e )
    {
      Log.log( e );

      return;
    }

    System.out.println( "Forks mail every "
                        + Prop.getFrequencyMinutes()
                        + " minutes" );
    System.out.println( "" );

    // socks setup (must be done before any connection is made)
    if( !Prop.getSOCKSHost().equals( "" ))
    {
      // Setting the JVM-wide socksProxyHost and socksProxyPort properties routes every later plain
      // Socket, including those opened by Client, through the proxy.
      Properties p = System.getProperties();

      p.put( "socksProxyHost", Prop.getSOCKSHost() );
      p.put( "socksProxyPort", String.valueOf( Prop.getSOCKSPort() ));

      System.setProperties( p );
    }

    // create message directories
    File f = new File( new_ );

    if( !f.exists() )
    {
      f.mkdir();
    }

    f = new File( old_ );

    if( !f.exists() )
    {
      f.mkdir();
    }

    // The first cycle runs at once; every later one first sleeps FREQ_MIN minutes, e.g. 10 gives
    // 10 * 60 * 1000 = 600000 ms.
    boolean first = true;

    while( true )
    {
      if( !first )
      {
        Log.log( "Sleeping", Log.EVENT );

        // An interrupt only ends the sleep early and the cycle proceeds.
        try
        {
          Thread.sleep( Prop.getFrequencyMinutes() * 60 * 1000 );
        }
        catch( InterruptedException ie )
        {
        }
      }

      first = false;

      Pop3Client pc = null;

      try
      {
        // A failed POP3 connection or login skips the whole cycle, leaving old untouched; the next
        // try comes after the usual sleep.
        pc = new Pop3Client( Prop.getPOP3Host(),
                             Prop.getPOP3User(),
                             Prop.getPOP3Password(),
                             Prop.leaveMessageOnServer(),
                             Prop.useAPOP() );
      }
      catch( Exception e )
      {
        Log.log( "Exception while getting mail: " + e, Log.EVENT );

        continue;
      }

      MailMessage msg;

      SMTPClient smtp = null;

      if( pc.getMessageCount() == 0 )
      {
        deleteAllFiles( old_ );

        // no messages, skip to next cycle
        continue;
      }

      // Message ids are 1-based, matching POP3 numbering.
      for( int id = 1; id <= pc.getMessageCount(); id++ )
      {
        msg = pc.getMessage( id );

        if( msg == null )
        {
          continue;
        }

        try
        {
          // A message whose header cannot be parsed is neither filtered nor sent in this cycle,
          // but the second pass below still moves it into old.
          msg.parseHeader();
        }
        catch( Exception e )
        {
          Log.log( "Exception while parsing message header: " + e, Log.EVENT );

          continue;
        }

        // filter messages
        if( shouldFilter( msg ) )
        {
          // no one cares for these messages
          continue;
        }

        // The message's file name is looked up in both old and new; a match means it was handled
        // in an earlier cycle, so it is not sent again.
        if( msg.sameMessage( old_ + "/" +
                             msg.getFile(),
                             new_ + "/" +
                             msg.getFile() ))
        {
          // already seen this one, skip it.
          Log.log( "Message " + id + " is old", Log.EVENT );

          continue;
        }

        smtp = fork( smtp, msg );
      }

      if( smtp != null )
      {
        try { smtp.quit(); } catch( Exception e ) { }
      }

      // Clearing old before the move leaves it holding only the messages present on the server in
      // this cycle, so a message gone from the server is forgotten. Filtered and unparsable
      // messages are moved too, so every message is compared next cycle.
      deleteAllFiles( old_ );

      for( int id = 1; id <= pc.getMessageCount(); id++ )
      {
        msg = pc.getMessage( id );

        if( msg == null )
        {
          continue;
        }

        msg.move( old_, msg.getFile() );
      }
    }
  }

  /**
   * Returns true when the sender equals any FILTER_FROM_n or the reply-to equals any
   * FILTER_REPLY_TO_n. Matching is exact and case-sensitive; numbering starts at 1 and stops at
   * the first missing or empty entry, so with FILTER_FROM_1 and FILTER_FROM_3 set only
   * FILTER_FROM_1 is checked.
   */
  private static boolean shouldFilter( MailMessage msg )
  {
    // iterate over all filter from
    int arg = 1;

    for( String filterFrom = Prop.getFilterFrom( arg );
         !filterFrom.equals( "" );
         filterFrom = Prop.getFilterFrom( ++arg ) )
    {
      if( filterFrom.equals( msg.getSender() ) )
      {
        Log.log( "Filtering out sender " + msg.getSender(), Log.EVENT );
        return true;
      }
    }

    // iterate over all filter reply-to
    arg = 1;

    for( String filterReplyTo = Prop.getFilterReplyTo( arg );
         !filterReplyTo.equals( "" );
         filterReplyTo = Prop.getFilterReplyTo( ++arg ) )
    {
      if( filterReplyTo.equals( msg.getReplyTo() ) )
      {
        Log.log( "Filtering out reply to " + msg.getReplyTo(), Log.EVENT );
        return true;
      }
    }

    return false;
  }

  /**
   * Logs the message, opens an SMTP connection when none is given, and sends the message to each
   * DEST_ADDR_n in order. Destination n with DEST_ADDR_OPTIMIZE_SIZE_n=T gets only the sender and
   * a body cut to SHORT_BODY_SIZE; the others get the full message. The first send failure ends
   * the method, so later destinations miss this message.
   *
   * @return The connection used, for the next message of the cycle; null if none could be opened.
   */
  private static SMTPClient fork( SMTPClient smtp, MailMessage msg )
  {
    Log.log( "sender: " + msg.getSender(), Log.EVENT );
    Log.log( "subject: " + msg.getSubject(), Log.EVENT );

    if( smtp == null )
    {
      try
      {
        smtp = new SMTPClient( Prop.getSMTPHost() );
      }
      catch( Exception e )
      {
        Log.log( "Exception while connecting to SMTP server: " + e, Log.EVENT );

        // Without a connection the message reaches no destination.
        return null;
      }
    }

    int arg = 1;

    for( String dest = Prop.getDestAddr( arg );
         !dest.equals( "" );
         dest = Prop.getDestAddr( ++arg ) )
    {
      Log.log( "Sending to: " + dest, Log.EVENT );

      try
      {
        if( Prop.optimizeForSize( arg ))
        {
          smtp.sendMessage( msg.getSender(),
                            dest,
                            null,
                            msg.getShortBody( Prop.getShortBodySize() ));
        }
        else
        {
          smtp.sendMessage( msg, dest );
        }
      }
      catch( Exception e )
      {
        Log.log( "Exception while sending message to SMTP server: " + e, Log.EVENT );

        return smtp;
      }
    }

    return smtp;
  }

  /**
   * Deletes all files from a directory.
   *
   * @param dir    Directory whose files are deleted.
   */
  private static void deleteAllFiles( String dir )
  {
    // A missing path or a plain file is left alone.
    File f = new File( dir );

    if( !f.isDirectory() )
    {
      return;
    }

    String[] files = f.list();

    for( int i = 0; i < files.length; i++ )
    {
      // Only entries directly inside dir are removed; delete fails on a non-empty subdirectory and
      // its result is ignored.
      new File( dir, files[ i ] ).delete();
    }
  }
  
  private static void usage()
  {
    System.out.println( "" );
    System.out.println( "usage: MailFork [+d] [f=propertyFile]" );
    System.out.println( " +d enable debug" );
    System.out.println( " f= specifies which property file to use; default: mailfork.prp" );
  }
}
