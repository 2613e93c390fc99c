/**
 * Parses a block table from a ByteBuffer2, every value an unsigned 16-bit number: a block count,
 * one size per block, one array length per block, then each block's values in block order. Both
 * constructors read this same layout.
 */
public final class BlockReader {	
	public final int[] sizes;	//one value per block
	public final int[][] data;	//per-block value arrays
	// the second argument is not used
	public BlockReader(ByteBuffer2 b, int bitFlags) {
	    // A count of zero leaves both arrays empty and reads nothing further.
	    int blocks = b.readUnsignedShort();
	    this.sizes = new int[blocks]; 
	    this.data = new int[blocks][];
	    for(int idx=0;idx<blocks;idx++) {
	    	this.sizes[idx] = b.readUnsignedShort();
	    }
	    // All lengths come before any values, so every data array is sized before the value pass
	    // starts.
	    for(int idx=0;idx<blocks;idx++) {
	    	this.data[idx] = new int[b.readUnsignedShort()];
	    }
	    
	    for(int idx=0;idx<blocks;idx++) {
	    	for(int idx2=0;idx2<this.data[idx].length;idx2++) {
	    		this.data[idx][idx2]=b.readUnsignedShort(); 
	    	}
	    }
	}
	
	public BlockReader(ByteBuffer2 b) {
	    int blocks = b.readUnsignedShort();
	    this.sizes = new int[blocks]; 
	    this.data = new int[blocks][];
	    
	    for(int idx=0;idx<blocks;idx++) {
	    	this.sizes[idx]=b.readUnsignedShort();
	    }
	    for(int idx=0;idx<blocks;idx++) {
	    	this.data[idx]=new int[b.readUnsignedShort()];
	    }
	    for(int idx=0;idx<blocks;idx++) {
	    	for(int idx2=0;idx2<this.data[idx].length;idx2++) {
	    		this.data[idx][idx2]=b.readUnsignedShort();
	    	}
	    }
	  }
}
