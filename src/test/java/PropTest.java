/*
 * Checks Prop's defaults and parsing: each case writes a property file, loads it with Prop.init,
 * and reads the values through Prop's static getters. A second init on the same path replaces the
 * values the first one loaded.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class PropTest
{
  @Test
  void defaultsAndFlags( @TempDir Path dir ) throws Exception
  {
    Path file = dir.resolve( "a.prp" );
    // An empty file leaves every setting at its default.
    Files.writeString( file, "" );
    Prop.init( file.toString() );
    assertEquals( 10, Prop.getFrequencyMinutes() );
    assertEquals( 200, Prop.getShortBodySize() );
    assertEquals( 1080, Prop.getSOCKSPort() );
    assertTrue( Prop.leaveMessageOnServer() );
    assertFalse( Prop.useAPOP() );

    // flags hold only for T; numbers that do not parse fall back to the defaults
    Files.writeString( file, "LEAVE_MSG_ON_SERVER=t\nAPOP=true\nDEST_ADDR_OPTIMIZE_SIZE_2=T\n"
                             + "FREQ_MIN=x\nSHORT_BODY_SIZE=\nSOCKS_PORT=1o80\n" );
    Prop.init( file.toString() );
    // "t" is not T, yet LEAVE_MSG_ON_SERVER still turns false while APOP=true leaves APOP off.
    assertFalse( Prop.leaveMessageOnServer() );
    assertFalse( Prop.useAPOP() );
    assertTrue( Prop.optimizeForSize( 2 ));
    // The flag is kept per index; index 1 is unset and reads false.
    assertFalse( Prop.optimizeForSize( 1 ));
    assertEquals( 10, Prop.getFrequencyMinutes() );
    assertEquals( 200, Prop.getShortBodySize() );
    // "1o80" holds a letter, so it fails to parse and falls back to 1080.
    assertEquals( 1080, Prop.getSOCKSPort() );
  }
}
