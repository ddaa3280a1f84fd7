package com.dortaren.anywhere.xposed.core;

/**
 * One hook installation step. HookInstaller.run reports what it throws.
 */
public interface HookAction {
    void execute() throws Exception;
}
