/**
 * Holds three global size values; totalSize is 256 chunks of 51200, which is 13,107,200.
 */
public class SizeLimits {

    public static int dataLimit;

    public static int chunkSize;

    public static int totalSize;
    
    static {
    	dataLimit = 16359986;
    	chunkSize = 51200;
    	totalSize = chunkSize * 256;
    }

}
