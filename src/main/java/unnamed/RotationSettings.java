package unnamed;

import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;

/**
 * xlog's size-based log backup at its default size: a log file reaching 1 MB is moved aside to a
 * backup and a new one is started.
 */
public final class RotationSettings extends FileSizeBackupStrategy {
    /** @param kind the caller's backup kind; the size-based one is the only one */
    public RotationSettings(byte kind) {
        super(1024 * 1024);
    }
}
