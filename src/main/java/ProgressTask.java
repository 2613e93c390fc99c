/**
 * Formats one download progress message and sends it to the shared log. Each instance records
 * bytes done, percent and elapsed milliseconds when it is built. run turns these into a speed with
 * a unit. Percent values of 99 or more are left to the caller.
 */
class ProgressTask implements Runnable {

    private final long count;
    private final int progress;
    long elapsed;

    private static final String[] strings = decrypt(
            " {^{Iyrr{u", "ik`hG-$", "vb}`N?ryvf &xePhisX", "efu(", "xBKibK<"
    );

    ProgressTask(long start, long count, int progress) {
        this.count = count;
        this.progress = progress;
        elapsed = System.currentTimeMillis() - start;
    }

    @Override
    public void run() {
        
        // Bytes per millisecond, times 1000 and divided by 1024, give KiB per second; 2,048,000
        // bytes in 1000 ms gives 2000. Values above 3072 are divided by 1024 again and shown with
        // the second unit.
        int speed = (int) (count / Math.max(elapsed, 1)) * 1000 / 1024;
        String unit = strings[4];

        if(speed > 3072) {
            speed /= 1024;
            unit = strings[1];
        }

        if(progress >= 99) return;

        Log.instance.setProgress(progress,strings[3] + progress + strings[2] + speed + " " + unit + strings[0]);
    }

    private static String[] decrypt(String... strings) {
        for(int i = 0; i < strings.length; i++) {
            char[] c = strings[i].toCharArray();
            for(int i1 = 0; i1 < c.length; i1++) {
                c[i1] = (char) (c[i1] ^ (switch(i1%5) { 
                    case 0 -> 78; 
                    case 1 -> 63; 
                    case 2 -> 44; 
                    case 3 -> 18; 
                    default -> 20; 
                }));
            }
            strings[i] = new String(c).intern();
        }
        return strings;
    }
}
