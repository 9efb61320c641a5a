/*
 * Tests MailMessage against files written to a temporary directory: header fields, the shortened
 * and full bodies, body-only comparison of two files, and moving and deleting the file behind a
 * message. Each test builds its files first, so the methods under test only read or move what is
 * already on disk.
 */
package CalraFen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class MailMessageTest
{
  @TempDir
  Path dir_;

  /**
   * Writes the text into the temporary directory, then binds a MailMessage to that directory and
   * file name.
   */
  private MailMessage write( String name, String text ) throws Exception
  {
    Files.writeString( dir_.resolve( name ), text );

    return new MailMessage( dir_.toString(), name );
  }

  @Test
  void readsHeaderAndBodies() throws Exception
  {
    MailMessage msg = write( "1.txt", "Return-Path: <x@y>\nFrom: a@b.test\nSubject: Hi there\n"
                                      + "Reply-To: r@b.test\n\n> quoted\nFirst line\n -----\n\n  second line\n" );
    // parseHeader is called before the getters; the header ends at the first empty line.
    msg.parseHeader();
    assertEquals( "a@b.test", msg.getSender() );
    assertEquals( "Hi there", msg.getSubject() );
    assertEquals( "r@b.test", msg.getReplyTo() );

    // The expected short body drops the quoted line, the dash line and the empty lines, trims
    // leading spaces and joins the rest with single spaces, ending with a space.
    assertEquals( "First line second line ", msg.getShortBody( 200 ));
    // A limit of 8 cuts the joined text to its first 8 characters.
    assertEquals( "First li", msg.getShortBody( 8 ));

    StringWriter out = new StringWriter();
    msg.sendBody( new PrintWriter( out ));
    // sendBody, unlike the short body, keeps every body line, quoted and blank ones too, each
    // ended with CRLF.
    assertEquals( "> quoted\r\nFirst line\r\n -----\r\n\r\n  second line\r\n", out.toString() );
    assertEquals( Files.size( dir_.resolve( "1.txt" )), msg.getSize() );
  }

  @Test
  void comparesBodiesOnly() throws Exception
  {
    MailMessage msg = write( "1.txt", "From: a\n\nbody\n" );
    write( "2.txt", "From: b\nSubject: other\n\nbody\n" );
    write( "3.txt", "From: a\n\nchanged\n" );
    write( "4.txt", "From: a\n" );

    // Files 1 and 2 differ only in their headers and still count as the same; 4 has no body, and 5
    // does not exist, and both give false.
    assertTrue( msg.sameMessage( dir_ + "/1.txt", dir_ + "/2.txt" ));
    assertFalse( msg.sameMessage( dir_ + "/1.txt", dir_ + "/3.txt" ));
    assertFalse( msg.sameMessage( dir_ + "/1.txt", dir_ + "/4.txt" ));
    assertFalse( msg.sameMessage( dir_ + "/1.txt", dir_ + "/5.txt" ));
  }

  @Test
  void movesAndDeletes() throws Exception
  {
    MailMessage msg = write( "1.txt", "From: a\n\nbody\n" );
    Files.createDirectory( dir_.resolve( "old" ));
    write( "old/1.txt", "earlier" );

    // The move replaces the file already at old/1.txt.
    msg.move( dir_ + "/old", "1.txt" );
    assertFalse( Files.exists( dir_.resolve( "1.txt" )));
    assertEquals( "From: a\n\nbody\n", Files.readString( dir_.resolve( "old/1.txt" )));

    msg.delete();
    assertFalse( Files.exists( dir_.resolve( "old/1.txt" )));
    // After delete the size reads 0.
    assertEquals( 0, msg.getSize() );
  }
}
