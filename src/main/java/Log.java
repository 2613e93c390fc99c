/**
 * Single shared logger. setProgress records a percentage with its text and prints them, while
 * print writes tag plus message only when the call's level is at or below the configured level,
 * which starts at 0.
 */
public class Log {
    public static final Log instance = new Log();
    int level;
    int progress;
    String progressText;

    public void setProgress(int percent, String text) {
        progress = percent;
        progressText = text;
        System.out.println(percent + "% " + text);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void print(String tag, int level, String message) {
        if (level <= this.level) {
            System.out.println(tag + message);
        }
    }
}
