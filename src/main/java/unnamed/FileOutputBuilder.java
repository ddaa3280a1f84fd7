package unnamed;

import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.BackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

/**
 * Settings for an xlog FilePrinter, filled in as fields. Unset ones get xlog's defaults.
 */
public final class FileOutputBuilder {
    public String folderPath;
    public FileNameGenerator fileName;
    public BackupStrategy backupPolicy;
    /** Maximum age in ms: log files in the folder not modified for longer are deleted. */
    public ValueHolder cleanPolicy;

    /** @param kind the caller's output kind; a log file is the only one */
    public FileOutputBuilder(byte kind) {
    }

    public WifiStateSource build() {
        FilePrinter.Builder builder = new FilePrinter.Builder(folderPath);
        if (fileName != null) {
            builder.fileNameGenerator(fileName);
        }
        if (backupPolicy != null) {
            builder.backupStrategy(backupPolicy);
        }
        if (cleanPolicy != null) {
            builder.cleanStrategy(new FileLastModifiedCleanStrategy(cleanPolicy.value));
        }
        return new WifiStateSource(builder.build());
    }
}
