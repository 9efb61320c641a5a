/*
 * Computes the MD5 digest of RFC 1321 over the strings given to Update, keeping its working state
 * in an MD5State; asHex gives the digest as lower-case hex, the form APOP (RFC 1939) sends.
 */
package CalraFen;

public class MD5
{
    // Per-round shift amounts, four for each of the four rounds.
    private static final int[] SHIFT = { 7, 12, 17, 22, 5, 9, 14, 20,
                                         4, 11, 16, 23, 6, 10, 15, 21 };

    // T[i] = the integer part of 2^32 * abs(sin(i + 1)), as RFC 1321 defines it.
    private static final int[] T = new int[64];

    static
    {
        for( int i = 0; i < 64; i++ )
            T[i] = (int)(long)( Math.abs( Math.sin( i + 1 )) * 4294967296.0 );
    }

    private MD5State state_ = new MD5State();

    public void Update( String s )
    {
        update( state_, s.getBytes() );
    }

    public String asHex()
    {
        // The padding is added to a copy, so the running state is left as it was.
        MD5State fin = new MD5State( state_ );
        byte[] bits = encode( fin.count, 8 );
        int index = ( fin.count[0] >>> 3 ) & 0x3f;
        byte[] padding = new byte[ ( index < 56 ) ? ( 56 - index ) : ( 120 - index ) ];

        padding[0] = (byte)0x80;
        update( fin, padding );
        update( fin, bits );

        byte[] digest = encode( fin.state, 16 );
        StringBuffer hex = new StringBuffer();

        for( int i = 0; i < digest.length; i++ )
            hex.append( Integer.toHexString( 0x100 | ( digest[i] & 0xff )).substring( 1 ));

        return hex.toString();
    }

    private static void update( MD5State st, byte[] input )
    {
        int index = ( st.count[0] >>> 3 ) & 0x3f;
        long bits = ( ( (long)st.count[1] << 32 ) | ( st.count[0] & 0xffffffffL ))
                    + ( (long)input.length << 3 );

        st.count[0] = (int)bits;
        st.count[1] = (int)( bits >>> 32 );

        for( int i = 0; i < input.length; i++ )
        {
            st.buffer[index++] = input[i];

            if( index == 64 )
            {
                transform( st );
                index = 0;
            }
        }
    }

    private static void transform( MD5State st )
    {
        int[] x = new int[16];

        for( int i = 0; i < 64; i++ )
            x[i >>> 2] |= ( st.buffer[i] & 0xff ) << ( 8 * ( i & 3 ));

        int a = st.state[0], b = st.state[1], c = st.state[2], d = st.state[3];

        for( int i = 0; i < 64; i++ )
        {
            int f, g;

            if( i < 16 )      { f = ( b & c ) | ( ~b & d ); g = i; }
            else if( i < 32 ) { f = ( d & b ) | ( ~d & c ); g = ( 5 * i + 1 ) & 15; }
            else if( i < 48 ) { f = b ^ c ^ d;              g = ( 3 * i + 5 ) & 15; }
            else              { f = c ^ ( b | ~d );         g = ( 7 * i ) & 15; }

            int t = d;
            d = c;
            c = b;
            b += Integer.rotateLeft( a + f + x[g] + T[i], SHIFT[ ( i >>> 4 ) * 4 + ( i & 3 ) ] );
            a = t;
        }

        st.state[0] += a;
        st.state[1] += b;
        st.state[2] += c;
        st.state[3] += d;
    }

    // Little-endian bytes of the first len / 4 words.
    private static byte[] encode( int[] words, int len )
    {
        byte[] out = new byte[len];

        for( int i = 0; i < len; i++ )
            out[i] = (byte)( words[i >>> 2] >>> ( 8 * ( i & 3 )));

        return out;
    }
}
