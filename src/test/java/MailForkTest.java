/*
 * Runs MailFork as its users do, as a process in a working directory of its own, against GreenMail
 * serving POP3 on port 110 and SMTP on port 25 of 127.0.0.1; one test a job of ../shared/JOBS.md.
 */
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each run waits on a separate process, and the limit ends a test whose process never prints the
 * awaited Sleeping line.
 */
@Timeout( 60 )
public class MailForkTest
{
  /**
   * Shared by the GreenMail servers and by send, so test mail goes in through the same SMTP server
   * that MailFork relays to.
   */
  private final static ServerSetup smtp_ = new ServerSetup( 25, "127.0.0.1", "smtp" );

  @RegisterExtension
  static GreenMailExtension mail_ = new GreenMailExtension( new ServerSetup[] {
    smtp_, new ServerSetup( 110, "127.0.0.1", "pop3" ) } );

  @TempDir
  Path dir_;

  @BeforeEach
  void mailbox()
  {
    // Matches POP3_USER and POP3_PASSWORD in prp, so MailFork logs in to this mailbox.
    mail_.setUser( "box@src.test", "box", "secret" );
  }

  @Test
  void startAndOptions() throws Exception
  {
    // With no f= argument MailFork reads mailfork.prp from its working directory.
    prp( "mailfork.prp" );

    String out = run( 1 );
    assertTrue( out.startsWith( "MailFork Version 1.0" ));
    assertTrue( out.contains( "Using property file: mailfork.prp\nForks mail every 10 minutes\n" ));
    assertTrue( Files.isDirectory( dir_.resolve( "new" )) && Files.isDirectory( dir_.resolve( "old" )));
    // Without +d the POP3 dialogue is not echoed.
    assertFalse( out.contains( "USER box" ));

    // +d echoes each POP3 command and reply, one per line.
    out = run( 1, "+d", "f=mailfork.prp" );
    assertTrue( out.contains( "USER box\n+OK\nPASS secret\n+OK\nLIST\n" ));

    // An unknown option prints the usage line and no property file is read.
    out = run( 1, "-x" );
    assertTrue( out.contains( "usage: MailFork [+d] [f=propertyFile]" ));
    assertFalse( out.contains( "Using property file" ));

    out = run( 1, "f=missing.prp" );
    // MailFork stops before sleeping, so run returns when the output ends.
    assertTrue( out.endsWith( "java.io.FileNotFoundException: missing.prp (No such file or directory)\n" ));
  }

  @Test
  void fetchesDeletesAndSurvivesServerFaults() throws Exception
  {
    send( "a@src.test", null, "one", "first" );
    send( "b@src.test", null, "two", "second" );

    // SMTP_HOST has no server: each message logs the failure and the cycle goes on.
    String out = run( 1, "f=" + prp( "mail.prp", "LEAVE_MSG_ON_SERVER=F", "SMTP_HOST=127.0.0.2" ));
    assertTrue( out.contains( "Deleting message 2" ));
    // Counting by split: two occurrences inside the output give three pieces, so one failure for
    // each message.
    assertEquals( 2, out.split( "Exception while connecting to SMTP server" ).length - 1 );
    // The message is stored under old even though relaying it failed.
    assertTrue( Files.readString( dir_.resolve( "old/2.txt" )).contains( "Subject: two" ));
    // With LEAVE_MSG_ON_SERVER=F both messages are gone from the mailbox despite the SMTP
    // failures.
    assertEquals( 0, inbox( "box@src.test" ).length );

    // A later line repeats POP3_PASSWORD; the test relies on the later value winning, so the login
    // is refused with -ERR.
    out = run( 1, "f=" + prp( "mail.prp", "POP3_PASSWORD=wrong" ));
    assertTrue( out.contains( "Exception while getting mail: java.io.IOException: -ERR" ));
    // A failed login still ends the cycle with Sleeping.
    assertTrue( out.endsWith( "Sleeping\n" ));
  }

  @Test
  void apopNeedsTimestampInGreeting() throws Exception
  {
    send( "a@src.test", null, "one", "first" );

    // The test expects GreenMail's POP3 greeting to lack the timestamp APOP needs, so the login
    // stops before any download.
    String out = run( 1, "f=" + prp( "mail.prp", "APOP=T" ));
    assertTrue( out.contains( "Exception while getting mail: java.io.IOException: Server does not support APOP" ));
    assertFalse( out.contains( "Downloading" ));
  }

  @Test
  void filtersSenderAndReplyTo() throws Exception
  {
    send( "a@src.test", null, "one", "first" );
    send( "b@src.test", null, "two", "second" );
    // Message c is sent from an unfiltered sender but carries a filtered Reply-To.
    send( "c@src.test", "r@src.test", "three", "third" );

    // FILTER_FROM_3 stands behind a gap, so it is never read.
    String out = run( 1, "f=" + prp( "mail.prp", "FILTER_FROM_1=a@src.test", "FILTER_FROM_3=b@src.test",
                                     "FILTER_REPLY_TO_1=r@src.test" ));
    // a is dropped by sender and c by reply-to; FILTER_FROM_3 is never read, so only b is relayed.
    assertTrue( out.contains( "Filtering out sender a@src.test" ));
    assertTrue( out.contains( "Filtering out reply to r@src.test" ));
    MimeMessage[] got = inbox( "one@full.test" );
    assertEquals( 1, got.length );
    assertEquals( "two", got[0].getSubject() );
  }

  @Test
  void relaysFullAndShortCopiesOverOneConnection() throws Exception
  {
    // A leading dot and a line holding only a dot test SMTP's dot handling; the full copy must
    // arrive unchanged.
    send( "a@src.test", null, "one", ".First line\r\n> quoted\r\n.\r\n----\r\nsecond line here" );
    send( "b@src.test", null, "two", "other" );

    // DEST_ADDR_2 with DEST_ADDR_OPTIMIZE_SIZE_2=T gets the short copy, cut to 20 characters.
    String out = run( 1, "+d", "f=" + prp( "mail.prp", "DEST_ADDR_2=two@short.test",
                                           "DEST_ADDR_OPTIMIZE_SIZE_2=T", "SHORT_BODY_SIZE=20" ));
    MimeMessage[] full = inbox( "one@full.test" );
    assertEquals( 2, full.length );
    assertEquals( "a@src.test", full[0].getFrom()[0].toString() );
    assertEquals( "one", full[0].getSubject() );
    assertTrue( GreenMailUtil.getBody( full[0] ).startsWith( ".First line\r\n> quoted\r\n.\r\n----\r\nsecond line here" ));

    MimeMessage[] brief = inbox( "two@short.test" );
    assertEquals( 2, brief.length );
    assertEquals( "a@src.test", brief[0].getFrom()[0].toString() );
    // The short copy carries the sender but no subject.
    assertNull( brief[0].getSubject() );
    // ".First line" (11), a space (1) and "second l" (8) make the 20 characters; the quoted,
    // lone-dot and dash lines are left out.
    assertEquals( ".First line second l", GreenMailUtil.getBody( brief[0] ).trim() );

    // one SMTP greeting a cycle; QUIT once for POP3 and once for SMTP
    assertEquals( 1, out.split( "\n220 " ).length - 1 );
    assertEquals( 2, out.split( "\nQUIT\n" ).length - 1 );
  }

  @Test
  void stopsAtRefusedRecipient() throws Exception
  {
    send( "a@src.test", null, "one", "first" );

    // An SMTP server on 127.0.0.2 that refuses every recipient, then hangs up after QUIT or a ".".
    try( ServerSocket server = new ServerSocket( 25, 1, InetAddress.getByName( "127.0.0.2" )))
    {
      new Thread( () -> {
        try( Socket s = server.accept() )
        {
          // All replies go out at once: greeting, HELO, MAIL FROM, a 550 refusal for the
          // recipient, then 221 for QUIT.
          s.getOutputStream().write( "220 x\r\n250 x\r\n250 OK\r\n550 No such user\r\n221 x\r\n".getBytes() );
          BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ));
          // Reads until QUIT, a lone dot or end of stream, so the socket stays open until MailFork
          // is done.
          for( String line = ""; line != null && !line.equals( "QUIT" ) && !line.equals( "." ); line = in.readLine() );
        }
        catch( Exception e )
        {
        }
      } ).start();

      String out = run( 1, "+d", "f=" + prp( "mail.prp", "SMTP_HOST=127.0.0.2" ));
      // After the 550 no DATA is sent; the client sends QUIT and reads the 221.
      assertTrue( out.contains( "550 No such user\nException while sending message to SMTP server: "
                                + "java.io.IOException: 550 No such user\nQUIT\n221 x\n" ));
    }
  }

  @Test
  void relaysEachMessageOnce() throws Exception
  {
    String prp = "f=" + prp( "mail.prp" );
    send( "a@src.test", null, "one", "first" );
    // The first run relays message 1 and records it under old; by default it stays on the server.
    run( 1, prp );

    // A record with no message on the server.
    Files.writeString( dir_.resolve( "old/9.txt" ), "gone from the server" );
    send( "b@src.test", null, "two", "second" );
    String out = run( 1, prp );
    // Message 1 is still on the server but already recorded, so it is not relayed again; the two
    // received copies are one from each run.
    assertTrue( out.contains( "Message 1 is old" ));
    assertEquals( 2, inbox( "one@full.test" ).length );
    assertTrue( Files.exists( dir_.resolve( "old/2.txt" )));
    // Message 2 is recorded and the record without a server message is removed.
    assertFalse( Files.exists( dir_.resolve( "old/9.txt" )));
  }

  @Test
  void cyclesAfterSleeping() throws Exception
  {
    send( "a@src.test", null, "one", "first" );

    // FREQ_MIN=0 lets a second cycle start at once; run waits for two Sleeping lines.
    String out = run( 2, "f=" + prp( "mail.prp", "FREQ_MIN=0" ));
    assertTrue( out.contains( "Forks mail every 0 minutes" ));
    // The second cycle downloads message 1 again and skips it as old.
    assertTrue( out.contains( "Sleeping\nDownloading 1 message(s)\nMessage 1 is old\nSleeping\n" ));
  }

  @Test
  void connectsThroughSocksProxy() throws Exception
  {
    // Nothing listens on the default SOCKS_PORT 1080, so going through the proxy must fail.
    String out = run( 1, "f=" + prp( "mail.prp", "SOCKS_HOST=127.0.0.1" ));
    assertTrue( out.contains( "Exception while getting mail: java.net.SocketException: Can't connect to SOCKS proxy" ));
  }

  /**
   * Writes a property file into the working directory: the common settings, then the given lines.
   *
   * @return The file's name.
   */
  private String prp( String name, String... lines ) throws Exception
  {
    // Common settings come first; lines passed in are appended after them.
    List<String> all = new ArrayList<>( List.of( "POP3_HOST=127.0.0.1", "POP3_USER=box",
                                                 "POP3_PASSWORD=secret", "SMTP_HOST=127.0.0.1",
                                                 "DEST_ADDR_1=one@full.test" ));
    all.addAll( List.of( lines ));
    Files.write( dir_.resolve( name ), all );

    return name;
  }

  /**
   * Starts MailFork in the working directory and reads its output until it has slept the given
   * number of times or ended, then ends it.
   */
  private String run( int cycles, String... args ) throws Exception
  {
    // The class path is made absolute because the process runs in the temporary directory, not the
    // project root.
    List<String> cmd = new ArrayList<>( List.of(
      Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-DsocksNonProxyHosts=",
      "-cp", Path.of( "target", "classes" ).toAbsolutePath().toString(), "MailFork" ));
    cmd.addAll( List.of( args ));

    // Standard error is merged, so exception messages appear in the captured output.
    Process p = new ProcessBuilder( cmd ).directory( dir_.toFile() ).redirectErrorStream( true ).start();
    StringBuilder out = new StringBuilder();

    try( BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() )))
    {
      // cycles is tested before readLine, so reading stops right after the last awaited Sleeping
      // instead of blocking on the next line.
      for( String line; cycles > 0 && ( line = in.readLine() ) != null; )
      {
        out.append( line ).append( '\n' );

        if( line.equals( "Sleeping" ))
        {
          cycles--;
        }
      }
    }
    finally
    {
      // MailFork keeps cycling, so the process is ended and waited for, even when reading failed.
      p.destroy();
      p.waitFor();
    }

    return out.toString();
  }

  private static void send( String from, String replyTo, String subject, String body ) throws Exception
  {
    // The mail goes to the POP3 mailbox, from the given sender, through the shared SMTP server.
    MimeMessage m = GreenMailUtil.createTextEmail( "box@src.test", from, subject, body, smtp_ );

    if( replyTo != null )
    {
      m.setReplyTo( new Address[] { new InternetAddress( replyTo ) } );
    }

    GreenMailUtil.sendMimeMessage( m );
  }

  private static MimeMessage[] inbox( String email )
  {
    // Selects every message received by the user with this address.
    return mail_.findReceivedMessages( u -> u.getEmail().equals( email ), m -> true )
                .toArray( MimeMessage[]::new );
  }
}
