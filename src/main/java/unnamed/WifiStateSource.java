package unnamed;

import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;

/**
 * The xlog printer that writes log lines to a file, built by FileOutputBuilder.
 */
public final class WifiStateSource implements Printer {
    private final FilePrinter filePrinter;

    WifiStateSource(FilePrinter filePrinter) {
        this.filePrinter = filePrinter;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        filePrinter.println(logLevel, tag, msg);
    }
}
