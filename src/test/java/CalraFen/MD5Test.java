/*
 * Checks the MD5 class against known digests: each case feeds one or more strings through Update
 * into a fresh instance and compares the lower-case hex from asHex.
 */
package CalraFen;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class MD5Test
{
  /**
   * Every part goes into one MD5 in order, so the digest covers their concatenation, not each part
   * alone.
   */
  private static String md5( String... parts )
  {
    MD5 md5 = new MD5();

    for( String part : parts )
    {
      md5.Update( part );
    }

    return md5.asHex();
  }

  @Test
  void matchesRfcTestValues()
  {
    // RFC 1321's test suite, one input spanning two blocks
    assertEquals( "d41d8cd98f00b204e9800998ecf8427e", md5( "" ));
    assertEquals( "900150983cd24fb0d6963f7d28e17f72", md5( "abc" ));
    // Two 40-character Update calls make 80 bytes, so bytes left over from the first call have to
    // carry into the second.
    assertEquals( "57edf4a22be3c955ac49da2e2107b67a",
                  md5( "1234567890123456789012345678901234567890", "1234567890123456789012345678901234567890" ));

    // RFC 1939's APOP example: timestamp, then secret
    assertEquals( "c4c9334bac560ecc979e58001b3e22fb", md5( "<1896.697170952@dbc.mtview.ca.us>", "tanstaaf" ));
  }
}
