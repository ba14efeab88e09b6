package com.sysalor.cxs.client;

/**
 * Runs execute() on a worker thread and waits for it a limited time. A worker that outlives the
 * wait is left to finish on its own; its result is dropped.
 */
public abstract class TimeoutHandler {
    private Object result;
    private Exception failure;
    private boolean done = false;

    public abstract Object execute() throws Exception;

    /**
     * Returns what execute() returned, or rethrows what it threw. Throws InterruptedException
     * when execute() has not finished within ms milliseconds.
     */
    public Object start(long ms) throws InterruptedException, Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Object r = null;
                Exception e = null;
                try {
                    r = execute();
                } catch (Exception ex) {
                    e = ex;
                }
                synchronized (TimeoutHandler.this) {
                    result = r;
                    failure = e;
                    done = true;
                    TimeoutHandler.this.notifyAll();
                }
            }
        }, getClass().getSimpleName());
        worker.setDaemon(true);

        synchronized (this) {
            worker.start();
            long deadline = System.currentTimeMillis() + ms;
            long left = ms;
            while (!done && left > 0) {
                wait(left);
                left = deadline - System.currentTimeMillis();
            }
            if (!done) {
                throw new InterruptedException("no result within " + ms + " ms");
            }
            if (failure != null) {
                throw failure;
            }
            return result;
        }
    }
}
