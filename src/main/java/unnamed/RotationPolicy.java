package unnamed;

import com.elvishew.xlog.internal.printer.file.backup.BackupStrategyWrapper;
import com.elvishew.xlog.printer.file.backup.BackupStrategy;

/**
 * A backup strategy in xlog's current form (one backup file, named with ".bak.1").
 */
public final class RotationPolicy extends BackupStrategyWrapper {
    public RotationPolicy(BackupStrategy strategy) {
        super(strategy);
    }
}
