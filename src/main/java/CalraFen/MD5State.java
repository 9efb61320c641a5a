/*
 * Holds the working state of an MD5 computation: four chaining words, a two-int bit count and a
 * 64-byte block buffer.
 */
package CalraFen;

class MD5State 
{ 
    int[] state;     // state (ABCD) 
    int[] count;     // number of bits, modulo 2^64 (lsbit first) 
    byte[] buffer;   // input buffer 

    public MD5State()  
    { 
	buffer = new byte[64];
        count = new int[2];         
	state = new int[4];         

	// The standard MD5 starting values for words A to D.
	state[0] = 0x67452301; 
	state[1] = 0xefcdab89; 
	state[2] = 0x98badcfe; 
	state[3] = 0x10325476;     
	count[0] = count[1] = 0;     
     } 

    // copy constructor
    public MD5State( MD5State from )
    {
	// this() allocates fresh arrays first, so the loops copy values and the copy never shares
	// arrays with from.
	this();

	for( int i = 0; i < buffer.length; i++ )
	    buffer[i] = from.buffer[i];

	for( int i = 0; i < state.length; i++ )
	    state[i] = from.state[i];

	for( int i = 0; i < count.length; i++ )
	    count[i] = from.count[i];
    }
}
