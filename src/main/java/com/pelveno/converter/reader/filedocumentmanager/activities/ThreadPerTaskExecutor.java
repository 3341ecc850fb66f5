/*
 * Runs each submitted task on its own newly started thread, without pooling.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {
    @Override
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
