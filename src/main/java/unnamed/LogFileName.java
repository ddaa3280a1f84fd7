package unnamed;

import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

/**
 * xlog file naming that always writes the same file.
 */
public final class LogFileName extends ChangelessFileNameGenerator {
    public LogFileName(String fileName) {
        super(fileName);
    }
}
